// The start: plays the Android host's part under Robolectric (launcher, the user's taps, the
// WebView's page load) and FCM's part (pushes and new tokens to the app's messaging service),
// against the site's stand-in (Site.kt). Run by README's start command:
//   mvn -q test -Dtest=Start [-Dopen=URL] [-Dcookie=k=v] [-Dtoken=T] [-Dupdate[=accept]]
//       [-Dhome] [-Dpush='k=v,k=v;k=v'] [-Dtap=open|answer|decline] [-Dsite=off]
package ru.zaldeto.app

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Plays the Android host and FCM under Robolectric in one scripted run chosen by system
 * properties, printing what the app shows. Unlike a device, the WebView here loads nothing:
 * deliver calls onPageFinished by hand as soon as the loaded URL changes. settle waits a fixed 1.5
 * s, as 15 passes of 100 ms, instead of reacting to events, so slower threads go unseen. Each push
 * and each token goes to a newly built PushService, and home only pauses and stops the activity.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    private var home = false
    private var toasts = 0
    private var dialog: AlertDialog? = null
    private var js: String? = null
    private var notes = emptyList<Notification>()

    private fun opt(name: String): String? = System.getProperty(name)
    private val web get() = activity!!.get().findViewById<WebView>(R.id.web)

    @Test fun run() {
        // Android creates the app's content providers (FirebaseInitProvider among them) at process start
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val site = Site()
        AppUpdater.site = site.url
        println("host: site stand-in at ${site.url}")
        if (opt("site") == "off") { site.stop(); println("host: site stand-in stopped") }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        opt("cookie")?.let { CookieManager.getInstance().setCookie(site.url, it) }
        val launch = opt("open")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(app, MainActivity::class.java) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        deliver(launch)
        opt("token")?.let {
            println("fcm: new token $it")
            Robolectric.buildService(PushService::class.java).create().get().onNewToken(it)
            settle()
        }
        opt("update")?.let { choice ->
            println("page: ZaldetoApp.appVersion() = ${bridge().appVersion()}, ZaldetoApp.checkUpdate()")
            bridge().checkUpdate()
            settle()
            if (choice == "accept") dialog?.let {
                println("user: presses ${it.getButton(DialogInterface.BUTTON_POSITIVE).text}")
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                settle()
            }
        }
        if (opt("home") != null) {
            activity!!.pause().stop(); home = true
            println("user: goes to the home screen")
        }
        opt("push")?.split(';')?.forEach { p ->
            val data = p.split(',').associate { it.substringBefore('=').trim() to it.substringAfter('=') }
            println("fcm: push $data")
            Robolectric.buildService(PushService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build())
            settle()
        }
        opt("tap")?.let { tap(it) }
        site.stop()
    }

    private fun bridge() = shadowOf(web).getJavascriptInterface("ZaldetoApp") as ZaldetoBridge

    // the host hands an activity intent to MainActivity: a new intent to a running one
    private fun deliver(intent: Intent) {
        println("host: starts MainActivity with $intent ${intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}")
        val running = activity
        val before = running?.let { shadowOf(web).lastLoadedUrl }
        if (running == null) {
            activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        } else {
            running.newIntent(intent)
            if (home) { running.restart().resume(); home = false }
            settle()
        }
        val url = shadowOf(web).lastLoadedUrl
        if (url == before) return
        println("app shows: $url")
        println("user-agent: ${web.settings.userAgentString}")
        shadowOf(web).webViewClient.onPageFinished(web, url)
        settle()
    }

    private fun tap(what: String) {
        val key = mapOf("answer" to Notification.EXTRA_ANSWER_INTENT, "decline" to Notification.EXTRA_DECLINE_INTENT)[what]
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { key == null || it.extras.containsKey(key) }.maxByOrNull { it.`when` }
            ?: return println("user: no notification to $what")
        @Suppress("DEPRECATION")
        val pi = key?.let { n.extras.getParcelable<PendingIntent>(it) } ?: n.contentIntent
        println("user: taps $what on \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\"")
        deliver(shadowOf(pi).savedIntent)
    }

    // lets the app's threads and the main looper run, then prints what changed on the screen
    private fun settle() {
        repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val now = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // a notification posted again shows again, even with the same text
        if (now.size != notes.size || now.zip(notes).any { (a, b) -> a !== b }) println("notifications:" + now.joinToString("") {
            val x = it.extras
            "\n  [${it.channelId}] ${x.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${x.getCharSequence(Notification.EXTRA_TEXT)} actions=${(it.actions ?: emptyArray()).map { a -> a.title }}" +
                (if (it.flags and Notification.FLAG_INSISTENT != 0) " insistent" else "") +
                (if (it.fullScreenIntent != null) " full-screen" else "")
        }.ifEmpty { " none" })
        notes = now
        while (ShadowToast.shownToastCount() > toasts) { toasts++; println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it !== dialog && it.isShowing }?.let {
            dialog = it
            val s = shadowOf(it)
            println("dialog: ${s.title} / ${s.message} [${it.getButton(DialogInterface.BUTTON_NEGATIVE).text} | ${it.getButton(DialogInterface.BUTTON_POSITIVE).text}]")
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: ${it.action} ${it.data ?: ""}") }
        val last = activity?.let { shadowOf(web).lastEvaluatedJavascript }
        if (last != js) { js = last; println("page runs: ${last?.trim()?.lineSequence()?.first()}") }
    }
}
