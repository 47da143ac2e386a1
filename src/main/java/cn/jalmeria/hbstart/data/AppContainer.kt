package cn.jalmeria.hbstart.data

import android.content.Context
import cn.jalmeria.hbstart.data.notify.NotificationCenter

/**
 * The app's shared objects, created once by HBApp; the UI and NotificationService share one
 * notifyCenter.
 */
class AppContainer(context: Context) {
    val sessionStore = SessionStore(context)
    val introStore = IntroStore(context)
    val authRepo = AuthRepository(sessionStore)
    val notifyCenter = NotificationCenter()
}
