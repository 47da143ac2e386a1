package cn.jalmeria.hbstart.ui.chat

import android.content.Context
import coil.request.ImageRequest

/** 已上传图片的缩略图请求：相对地址按聊天页面的规则补全，按 sizePx 解码。 */
fun buildImageRequest(ctx: Context, url: String, sizePx: Int): ImageRequest =
    ImageRequest.Builder(ctx)
        .data(absoluteChatImageUrl(url))
        .size(sizePx)
        .crossfade(true)
        .build()
