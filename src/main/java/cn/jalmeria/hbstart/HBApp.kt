/*
 * On start, the app stores itself in a static holder, builds the shared AppContainer and registers
 * the push notification channel.
 */
package cn.jalmeria.hbstart

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import cn.jalmeria.hbstart.data.AppContainer

class HBApp : Application() {
	lateinit var container: AppContainer
	private set
	
	override fun onCreate() {
		super.onCreate()
		// Set before the container is built; get() throws if it is called before this line runs.
		instance = this
		container = AppContainer(this)
		createNotificationChannels()
	}
	
	private fun createNotificationChannels() {
		// If no manager is returned, no channel is created.
		val nm = getSystemService(NotificationManager::class.java) ?: return
		val pushChannel = NotificationChannel(
			CHANNEL_PUSH,
			"实验室通知",
			NotificationManager.IMPORTANCE_HIGH,
		).apply { description = "管理员群发与系统通知" }
		nm.createNotificationChannel(pushChannel)
	}
	
	companion object {
		const val CHANNEL_PUSH = "hb_push"
		
		@Volatile
		private var instance: HBApp? = null
		
		fun get(): HBApp = instance!!
	}
}
