/*
 * Feeds FCM messages to a freshly created PushService, as the manifest's service would receive
 * them. It reads the outcome from NotificationManager's shadow, from the evaluated page
 * JavaScript, or from the requests of a Site on loopback. Before each test, notifications are
 * allowed and MainActivity.visible is cleared, so ringing pushes go to CallNotifier unless a test
 * opens the activity itself.
 */
package ru.zaldeto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Pushes as FCM hands them to the service that the manifest declares.
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each push is delivered to a newly created service instance.
     */
    private val service get() = Robolectric.buildService(PushService::class.java).create().get()
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun ringing(id: Int, vararg more: Pair<String, String>) =
        push("call_id" to "$id", "state" to "ringing", "url" to "https://zaldeto.ru/call?id=$id", *more)

    @Suppress("DEPRECATION")
    private fun Notification.call(key: String) = shadowOf(extras.getParcelable<PendingIntent>(key)).savedIntent

    // a fresh process: notifications allowed, no activity on screen
    @Before fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MainActivity.visible = null
    }

    @Test fun messageOpensItsUrl() {
        push("title" to "Анна", "body" to "Привет", "url" to "https://zaldeto.ru/im/5")
        val n = shown.single()
        assertEquals("messages", n.channelId)
        assertEquals("Анна", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("https://zaldeto.ru/im/5", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test fun ringingRingsOnceUntilCancelled() {
        ringing(101, "caller_name" to "Борис")
        val ring = shown.single()
        assertEquals(101, ring.call(Notification.EXTRA_ANSWER_INTENT).getIntExtra("mv_call_id", 0))
        val decline = ring.call(Notification.EXTRA_DECLINE_INTENT)
        assertEquals(101, decline.getIntExtra("mv_call_id", 0))
        assertTrue(decline.getBooleanExtra("mv_decline", false))
        // Insistent keeps the sound repeating until the notification is dismissed, and a
        // full-screen intent lets the call take the screen.
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0 && ring.fullScreenIntent != null)
        ringing(101, "repeat" to "1")
        // A repeated ringing for the same call leaves the very same notification object, so
        // nothing is posted again. After cancel, a late ringing for that id shows nothing.
        assertSame(ring, shown.single())
        push("call_id" to "101", "state" to "cancel")
        assertTrue(shown.isEmpty())
        ringing(101)
        assertTrue(shown.isEmpty())
    }

    @Test fun missedCallReplacesTheRinging() {
        ringing(102)
        push("call_id" to "102", "state" to "missed", "title" to "Пропущенный от Бориса")
        val missed = shown.single()
        // The missed push replaces the ring, leaving a single notification in the mv_calls_missed
        // channel.
        assertEquals("mv_calls_missed", missed.channelId)
        assertEquals("Пропущенный от Бориса", missed.extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test fun ringingWhileTheAppIsOpenAsksThePage() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the activity on screen, PushService calls incomingWhileVisible, and the page is
        // asked through mvCallCheck instead of getting a notification.
        ringing(103)
        shadowOf(a.mainLooper).idle()
        assertEquals("window.mvCallCheck&&mvCallCheck()",
            shadowOf(a.findViewById<WebView>(R.id.web)).lastEvaluatedJavascript)
        assertTrue(shown.isEmpty())
    }

    @Test fun newTokenReachesTheSiteOnce() {
        val site = Site(folder.root)
        AppUpdater.site = site.url
        CookieManager.getInstance().setCookie(site.url, "sid=7")
        PushRegistrar.setUserAgent("UA-test ZaldetoApp/1.0")
        service.onNewToken("tok-1")
        assertTrue(waitUntil { site.requests.isNotEmpty() })
        // The same token and cookie were already sent, so this register returns early. The sleep
        // gives any second send time to show up.
        PushRegistrar.register(app)
        Thread.sleep(300)
        assertEquals(listOf("POST /app/push-token token=tok-1 cookie=sid=7 user-agent=UA-test ZaldetoApp/1.0"), site.requests)
        site.stop()
    }
}
