/*
 * Jetpack Compose cards for listing content items, in a compact form (ContentCard) and a large
 * hero form (FeaturedCard). typeLabel and typeColor turn a resource type string and an article
 * flag into a display label and accent colour, which callers pass to either card. ContentCard then
 * maps that label back to an icon, so the label strings here and the icon branches must stay in
 * step. Both cards share the private TypeBadge chip and make the whole outer Surface clickable
 * through motionClickable.
 */
package cn.jalmeria.hbstart.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.accentAmber
import cn.jalmeria.hbstart.ui.theme.accentTeal
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import cn.jalmeria.hbstart.ui.theme.surfaceCreamStrong

/**
 * 内容卡片：顶部为以给定颜色生成的渐变色块（类型图标 + 类型标签），下方为标题、摘要与元信息。
 */
@Composable
fun ContentCard(
    title: String,
    summary: String,
    typeLabel: String,
    color: Color,
    meta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The icon is chosen from the display label, not from the raw resource type. "PDF", "视频" and
    // "资源" are exactly the non-article values typeLabel returns. "文章" and any other label fall
    // through to Article. For example, typeLabel(null, false) gives "资源", which shows the Link
    // icon. Renaming a label in typeLabel without changing this match would silently switch that
    // type to the Article icon.
    val icon = when (typeLabel) {
        "PDF" -> Icons.Outlined.PictureAsPdf
        "视频" -> Icons.Outlined.PlayCircle
        "资源" -> Icons.Outlined.Link
        else -> Icons.Outlined.Article
    }
    // The caller's modifier comes first in the chain, so its size or padding applies outside
    // fillMaxWidth and the click area. The cover and the text area are therefore one tap target.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .motionClickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = surfaceCard,
    ) {
        // The cover gradient runs from the given colour to the same colour at 55% alpha. The card
        // fades into a lighter tint of one hue rather than into a second colour.
        Column {
            // 渐变色块封面
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(color, color.copy(alpha = 0.55f))),
                    )
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon's content description reuses the label, so screen readers announce
                    // the item type even though the badge beside it shows the same text.
                    Icon(
                        imageVector = icon,
                        contentDescription = typeLabel,
                        tint = Color.White,
                        modifier = Modifier.size(34.dp),
                    )
                    Spacer(modifier = Modifier.size(12.dp))
                    TypeBadge(typeLabel = typeLabel)
                }
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = ink,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The summary and meta blocks are each skipped together with their spacer when the
                // text is empty or whitespace-only. A card with neither ends right after the
                // title, with no stray gap.
                if (summary.isNotBlank()) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (meta.isNotBlank()) {
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        text = meta,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                    )
                }
            }
        }
    }
}

/**
 * A 25% white fill lets the gradient underneath show through the badge. This keeps the white label
 * readable on whatever accent colour the card uses.
 */
@Composable
private fun TypeBadge(typeLabel: String) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = Color.White.copy(alpha = 0.25f),
    ) {
        Text(
            text = typeLabel,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White,
        )
    }
}

/**
 * 大尺寸推荐卡片：渐变 hero 区内显示类型标签与标题，下方为摘要与“推荐”元信息。
 */
@Composable
fun FeaturedCard(
    title: String,
    summary: String,
    typeLabel: String,
    color: Color,
    meta: String,
    onClick: () -> Unit,
) {
    // Unlike ContentCard, this card takes no modifier parameter, so it always fills the available
    // width.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .motionClickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = surfaceCreamStrong,
    ) {
        Column {
            // The gradient goes from the given colour to coral. An article, whose colour from
            // typeColor is already coral, gets a flat coral hero. The badge and title are anchored
            // to the bottom-left corner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(
                        brush = Brush.linearGradient(listOf(color, coral)),
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                Column {
                    TypeBadge(typeLabel = typeLabel)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(modifier = Modifier.padding(20.dp)) {
                // The spacer sits inside the check, so it separates summary from meta only when a
                // summary is shown.
                if (summary.isNotBlank()) {
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                }
                // This line is always rendered, unlike ContentCard's meta. With a blank meta, it
                // shows the prefix and separator alone.
                Text(
                    text = "推荐 · $meta",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
        }
    }
}

/**
 * The article flag wins over resType. isArticle = true with resType "video" still gives coral.
 * Matching is exact and case-sensitive, so "PDF" or a null type falls to muted.
 */
fun typeColor(resType: String?, isArticle: Boolean): Color = when {
    isArticle -> coral
    resType == "video" -> accentTeal
    resType == "pdf" -> accentAmber
    else -> muted
}

/**
 * The branch order mirrors typeColor, so a label and its colour always describe the same case. The
 * returned strings are the keys ContentCard's icon match depends on.
 */
fun typeLabel(resType: String?, isArticle: Boolean): String = when {
    isArticle -> "文章"
    resType == "video" -> "视频"
    resType == "pdf" -> "PDF"
    else -> "资源"
}
