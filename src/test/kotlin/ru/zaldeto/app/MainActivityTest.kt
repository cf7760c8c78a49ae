/*
 * Robolectric tests of MainActivity's WebView shell that read its behaviour from the WebView
 * shadow: which URL was loaded, which JavaScript was evaluated, and which clients and JS
 * interfaces were installed. Helpers build a launched activity, a main-frame request, and fake
 * PermissionRequest and FileChooserParams objects whose answers the tests inspect. Each test calls
 * the installed clients directly, the way the WebView engine would.
 */
package ru.zaldeto.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.print.PrintAttributes
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.web)

    /**
     * A main-frame GET with a user gesture, so shouldOverrideUrlLoading can be called as if a link
     * had been tapped.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records the activity's answer: granted keeps the resources passed to grant, and denied turns
     * true on deny.
     */
    private class Page(private val origin: String, private vararg val res: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private class Chooser(private vararg val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test fun launchOpensSite() {
        val a = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)).get()
        assertEquals("https://zaldeto.ru/", shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        // Only the suffix is checked, so the rest of the agent may stay WebView's default.
        assertTrue(a.web.settings.userAgentString.endsWith(" ZaldetoApp/1.0"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("messages"))
    }

    @Test fun linksGivenToTheAppOpenOnlyOurHost() {
        val url = "https://m.zaldeto.ru/im/5"
        assertEquals(url, shadowOf(launch(Intent().putExtra("url", url)).get().web).lastLoadedUrl)
        // A url extra is loaded as given, even on a subdomain. A VIEW link falls back to HOME when
        // its host is foreign, whether our name appears only in the path or only as the tail of a
        // longer label, as in xzaldeto.ru.
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/zaldeto.ru")))
        assertEquals(MainActivity.HOME, shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://xzaldeto.ru/")))
        assertEquals(MainActivity.HOME, shadowOf(c.get().web).lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://zaldeto.ru/news")))
        assertEquals("https://zaldeto.ru/news", shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun linkRoutingKeepsOurHttpLinks() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        // false keeps the load in the WebView, so plain http to our host stays in the app. Another
        // host or a tel: link goes out as an activity start and returns true.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("http://zaldeto.ru/a")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.com/")))
        assertEquals("https://example.com/", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("tel:+7900")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun pullToRefreshFollowsThePage() {
        val a = launch().get()
        shadowOf(a.web).webViewClient.onPageFinished(a.web, MainActivity.HOME)
        // Each finished page has PULL_JS evaluated in it; setPullAllowed on the MavApp interface
        // then decides whether a swipe may refresh.
        assertEquals(MainActivity.PULL_JS, shadowOf(a.web).lastEvaluatedJavascript)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val pull = shadowOf(a.web).getJavascriptInterface("MavApp") as MainActivity.PullBridge
        // SwipeRefreshLayout starts a refresh only when canChildScrollUp is false, so true here
        // means the pull is blocked, either by the page's call or by the WebView being scrolled
        // away from the top.
        assertFalse(swipe.canChildScrollUp())
        pull.setPullAllowed(false)
        assertTrue(swipe.canChildScrollUp())
        shadowOf(a.web).webViewClient.onPageFinished(a.web, MainActivity.HOME)   // a new page allows again
        assertFalse(swipe.canChildScrollUp())
        a.web.scrollTo(0, 50)
        assertTrue(swipe.canChildScrollUp())
    }

    @Test fun fullscreenVideoAndBack() {
        val a = launch().get()
        shadowOf(a.web).setCanGoBack(true)
        val video = View(a)
        var hidden = 0
        shadowOf(a.web).webChromeClient.onShowCustomView(video) { hidden++ }
        assertEquals(a.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.requestedOrientation)
        // Back first leaves fullscreen: the video view is detached, the hide callback runs once,
        // and orientation returns to unspecified. Only the next back walks the WebView history,
        // and with no history left the activity finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        // Android 12+ may keep the activity alive: back must still walk the history afterwards.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(a.web).goBackInvocations)
    }

    @Test fun uploadHandsTheCaptureOnceAndNeverEmpty() {
        val c = launch()
        val a = c.get()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Cam" } })
        val got = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(a.web).webChromeClient
        chrome.onShowFileChooser(a.web, { got += it }, Chooser("image/*"))
        // Without CAMERA granted, the first chooser only asks for it. The second call answers the
        // pending callback with null before it opens a new chooser.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(a.web, { got += it }, Chooser("image/*"))
        assertEquals(listOf<Array<Uri>?>(null), got)   // the earlier chooser is answered first
        val started = shadowOf(a).nextStartedActivityForResult.intent
        val camera = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val shot = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Capture file names change per call, so only the provider directory is compared.
        assertEquals("content://ru.zaldeto.app.files/capture/", shot.toString().substringBeforeLast('/') + "/")
        // RESULT_OK with no data means the photo is expected in the file behind EXTRA_OUTPUT, and
        // here that file is empty.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(2, got.size)
        assertNull(got[1])   // 0 bytes: nothing is handed on

        chrome.onShowFileChooser(a.web, { got += it }, Chooser(".jpg"))
        val next = shadowOf(a).nextStartedActivityForResult.intent
        val uri = (next.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test assumes the capture/ path of the content Uri maps to cacheDir/capture; writing
        // 4 bytes there makes the result hand on that Uri.
        File(File(a.cacheDir, "capture"), uri.lastPathSegment!!).writeText("jpeg")
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null)
        assertEquals(uri, got[2]!!.single())
    }

    @Test fun pagePermissionsOnlyForOurHost() {
        val a = launch().get()
        val chrome = shadowOf(a.web).webChromeClient
        val foreign = Page("https://evil.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(foreign)
        // The answer may come through the main looper, so the looper is drained before checking.
        shadowOf(a.mainLooper).idle()
        assertTrue(foreign.denied)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val call = Page("https://zaldeto.ru/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(call)
        shadowOf(a.mainLooper).idle()
        val asked = shadowOf(a).lastRequestedPermission
        // RECORD_AUDIO is already held, so for audio plus video only CAMERA is asked for. -1 is
        // PERMISSION_DENIED, after which only the audio resource is granted.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), call.granted)

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Page("https://zaldeto.ru/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        shadowOf(a.mainLooper).idle()
        val again = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(-1))
        // With the only requested permission refused, the whole request is denied and the user
        // sees the media_denied toast.
        assertTrue(mic.denied)
        assertEquals(a.getString(R.string.media_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test fun downloadsCarryCookieAndUserAgent() {
        val a = launch().get()
        android.webkit.CookieManager.getInstance().setCookie("https://zaldeto.ru/", "sid=42")
        val listener = shadowOf(a.web).downloadListener
        listener.onDownloadStart("https://zaldeto.ru/f/report.pdf", "UA-1", null, "application/pdf", 10)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The DownloadManager request carries the cookie that CookieManager holds for the file's
        // URL and the user agent the download was started with. The toast names the file by the
        // last path segment.
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("sid=42", headers["Cookie"])
        assertEquals("UA-1", headers["User-Agent"])
        assertEquals("Скачивается: report.pdf", ShadowToast.getTextOfLatestToast())
        // A data: URL is refused with a toast instead of being queued.
        listener.onDownloadStart("data:text/plain,hi", null, null, null, 2)
        assertEquals("Этот файл нельзя скачать", ShadowToast.getTextOfLatestToast())
    }

    @Test fun declineReachesThePageOrTheCallUrl() {
        val decline = Intent().putExtra("mv_call_id", 9).putExtra("mv_decline", true)
            .putExtra("mv_url", "https://zaldeto.ru/call?id=9")
        // A cold start by a decline loads mv_url with "&decline=1" appended. A running activity is
        // given mvCallDecline with the id instead, and a call intent without decline runs
        // mvCallCheck.
        assertEquals("https://zaldeto.ru/call?id=9&decline=1", shadowOf(launch(decline).get().web).lastLoadedUrl)
        val c = launch()
        // Intent(decline) copies the extras, so only the call id changes, to 10.
        c.newIntent(Intent(decline).putExtra("mv_call_id", 10))
        assertEquals("window.mvCallDecline&&mvCallDecline(10)", shadowOf(c.get().web).lastEvaluatedJavascript)
        c.newIntent(Intent().putExtra("mv_call_id", 11).putExtra("mv_url", "https://zaldeto.ru/call?id=11"))
        assertEquals("window.mvCallCheck&&mvCallCheck()", shadowOf(c.get().web).lastEvaluatedJavascript)
    }

    @Test fun callStateFromThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = launch().get()
        val bridge = shadowOf(a.web).getJavascriptInterface("ZaldetoApp") as ZaldetoBridge
        val am = app.getSystemService(AudioManager::class.java)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        val ring = { id: Int -> CallNotifier.handle(app, mapOf("call_id" to "$id", "state" to "ringing")) }
        ring(21)
        assertEquals(1, shown.allNotifications.size)
        // After callShown and setSpeakerphone, the ringing notification is gone, the audio mode is
        // in-communication and the screen is kept on.
        bridge.callShown(21)
        bridge.setSpeakerphone(true)
        shadowOf(a.mainLooper).idle()
        assertTrue(shown.allNotifications.isEmpty())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        ring(22)
        // callEnded also clears a ring that arrived after callShown, and it puts the audio mode
        // and the screen flag back.
        bridge.callEnded()
        shadowOf(a.mainLooper).idle()
        assertTrue(shown.allNotifications.isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test fun rotationRestoresThePageInsteadOfReloading() {
        val c = launch()
        c.get().web.loadUrl("https://zaldeto.ru/im")
        c.recreate()
        // lastLoadedUrl of the recreated WebView is null, so the page came from saved state and
        // not from loadUrl.
        assertNull(shadowOf(c.get().web).lastLoadedUrl)
    }

    @Test fun printsTheTitle() {
        val a = launch().get()
        val pull = shadowOf(a.web).getJavascriptInterface("MavApp") as MainActivity.PullBridge
        pull.print(" ")
        pull.print("Чат ".repeat(30))
        shadowOf(a.mainLooper).idle()
        // jobs lives in a companion object, so only this test's last two jobs are taken.
        val (blank, long) = ShadowPrintManager.jobs.takeLast(2)
        assertEquals("Zaldeto", blank.name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, blank.attributes.mediaSize)
        // A blank title falls back to "Zaldeto". "Чат " is 4 characters, so 30 repetitions make
        // 120, and the job name keeps the first 80, which is 20 repetitions.
        assertEquals("Чат ".repeat(20), long.name)
    }
}
