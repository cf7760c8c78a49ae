/*
 * Drives the update check through the page's ZaldetoApp interface, against a Site on loopback
 * whose app/version.json is written into a temporary folder. Touching site starts the server and
 * repoints AppUpdater.site, so it has to happen before the activity is built. bridge() then waits
 * for the single quiet resume request before handing over the interface.
 */
package ru.zaldeto.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule val folder = TemporaryFolder()
    private val site by lazy { Site(folder.root).also { AppUpdater.site = it.url } }

    private fun serve(code: Int) = File(folder.root, "app").run {
        mkdirs()
        File(this, "version.json").writeText("""{"code": $code, "name": "9.9", "apk": "https://zaldeto.ru/app/z.apk"}""")
    }

    // the app as the launcher starts it; its quiet check on resume has been answered
    private fun bridge(): ZaldetoBridge {
        site.url   // starts the stand-in and points the app at it
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitUntil { site.requests.size == 1 })
        return shadowOf(a.findViewById<WebView>(R.id.web)).getJavascriptInterface("ZaldetoApp") as ZaldetoBridge
    }

    private fun offer() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
        ?.takeIf { shadowOf(it).title == "Доступно обновление" }

    @After fun stop() = site.stop()

    @Test fun newerVersionIsOffered() {
        val bridge = bridge()
        assertEquals(1, bridge.appVersion())
        // Served only after launch, so the quiet check got a 404 and the dialog can only come from
        // the manual check.
        serve(2)
        bridge.checkUpdate()
        assertTrue(waitUntil { offer() != null })
        offer()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work on the main looper, so the started install activity is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("https://zaldeto.ru/app/z.apk", install.dataString)
    }

    @Test fun manualCheckSaysUpToDateOrFailed() {
        serve(1)
        val bridge = bridge()
        bridge.checkUpdate()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" })
        // With the server down the fetch throws and offer receives null; because the check is
        // manual, it toasts the failure.
        site.stop()
        bridge.checkUpdate()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Не удалось проверить обновление" })
        assertNull(offer())
    }

    @Test fun resumeChecksQuietlyOncePerDay() {
        serve(2)
        site.url   // starts the stand-in and points the app at it
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitUntil { offer() != null })
        // The day stamp saved by the first resume makes this resume skip the fetch. The sleep
        // gives any stray thread time to reach the site before the request list is compared.
        c.pause().resume()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("GET /app/version.json"), site.requests)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
