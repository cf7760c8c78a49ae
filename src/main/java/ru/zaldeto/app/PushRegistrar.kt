package ru.zaldeto.app

import android.content.Context
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

// Отправляет push-токен устройства сайту вместе с cookie сессии и User-Agent приложения.
object PushRegistrar {
    @Volatile private var userAgent: String? = null

    fun setUserAgent(ua: String) { userAgent = ua }

    // новый токен от FCM (PushService.onNewToken)
    fun onNewToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString("token", token).apply()
        register(ctx)
    }

    /**
     * Runs after every page load, so it sends only when the token or the session cookie changed
     * since the last successful send.
     */
    fun register(ctx: Context) {
        val token = prefs(ctx).getString("token", null)
        if (token == null) {
            // Без Google Play services токена нет: запрос молча не удаётся.
            runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener { onNewToken(ctx, it) } }
            return
        }
        val site = AppUpdater.site
        val cookie = CookieManager.getInstance().getCookie(site)
        val sent = "$token|$cookie"
        if (prefs(ctx).getString("sent", null) == sent) return
        // Marked before sending, so a page load during the send does not send again; a failed
        // send is forgotten and tried on the next page load.
        prefs(ctx).edit().putString("sent", sent).apply()
        thread {
            if (!runCatching { post(site, token, cookie) }.getOrDefault(false))
                prefs(ctx).edit().remove("sent").apply()
        }
    }

    private fun post(site: String, token: String, cookie: String?): Boolean {
        val c = URL(site + "app/push-token").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        cookie?.let { c.setRequestProperty("Cookie", it) }
        userAgent?.let { c.setRequestProperty("User-Agent", it) }
        c.outputStream.use { it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray()) }
        return c.responseCode in 200..299
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
}
