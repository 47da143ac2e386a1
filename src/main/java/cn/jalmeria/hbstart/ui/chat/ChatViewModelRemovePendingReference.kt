/*
 * Binds ChatViewModel.removePending to a receiver as a one-argument PendingImage callback; each
 * call casts the receiver, which must be a ChatViewModel, and forwards the image.
 */
package cn.jalmeria.hbstart.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatViewModelRemovePendingReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "removePending", "removePending(Lcn/jalmeria/hbstart/ui/chat/PendingImage;)V", 0), Function1<PendingImage, Any?> {
    /** 委托到目标 ViewModel 的 [ChatViewModel.removePending]。 */
    override fun invoke(image: PendingImage) {
        (this.receiver as ChatViewModel).removePending(image)
    }
}
