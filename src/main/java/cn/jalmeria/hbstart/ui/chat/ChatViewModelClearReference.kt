/*
 * Wraps ChatViewModel.clear as a zero-argument function bound to a given receiver; invoke forwards
 * to invokeClear, which casts that receiver and calls clear.
 */
package cn.jalmeria.hbstart.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatViewModelClearReference(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "clear", "clear()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeClear()
    }

    /** 委托到目标 ViewModel 的 [ChatViewModel.clear]。 */
    fun invokeClear() {
        (this.receiver as ChatViewModel).clear()
    }
}
