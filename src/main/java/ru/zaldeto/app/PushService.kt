package ru.zaldeto.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Принимает push от FCM: звонки (с call_id) и сообщения.
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        if (d.containsKey("call_id")) {
            // Приложение на экране — звонок покажет сама страница, без звонка в шторке.
            val open = MainActivity.visible
            if (open != null && d["state"] == "ringing") open.incomingWhileVisible()
            else CallNotifier.handle(this, d)
            return
        }
        Notifications.show(this, d["title"] ?: getString(R.string.app_name), d["body"].orEmpty(),
            d["url"] ?: MainActivity.HOME, d["tag"])
    }

    override fun onNewToken(token: String) { PushRegistrar.onNewToken(this, token) }
}
