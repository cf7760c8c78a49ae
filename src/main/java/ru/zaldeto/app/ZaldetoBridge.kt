/*
 * Exposes methods to page JavaScript in the WebView to route call audio, keep the screen on during
 * a call, dismiss the ringing notification and query or trigger app updates. JavaScript calls
 * arrive off the main thread, so each action touching audio, the window or notifications is posted
 * with runOnUiThread.
 */
package ru.zaldeto.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.view.WindowManager
import android.webkit.JavascriptInterface

// JS-мост страницы в WebView: звук звонка и обновление приложения.
class ZaldetoBridge(private val activity: MainActivity) {
    private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @JavascriptInterface
    fun setSpeakerphone(on: Boolean) {
        activity.runOnUiThread {
            // Режим разговора
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+: выбираем устройство разговора. Подключённая
                // гарнитура важнее; иначе динамик или разговорный динамик.
                val want = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val outs = am.availableCommunicationDevices
                // A connected headset wins over the on flag: with a Bluetooth SCO headset present,
                // setSpeakerphone(true) still routes to the headset. If no listed device matches,
                // routing is left unchanged.
                val head = outs.firstOrNull {
                    it.type in listOf(
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                    )
                }
                val dev = head ?: outs.firstOrNull { it.type == want }
                dev?.let { am.setCommunicationDevice(it) }
            } else {
                // Старые Android: тумблер напрямую
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
            }
            // Во время звонка экран держим включённым
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @JavascriptInterface
    fun callShown(callId: Int) {
        // Passes the page's call id, so only that call's ringing notification is cleared and the
        // id is remembered as stopped.
        activity.runOnUiThread { CallNotifier.stop(activity, callId) }
    }

    @JavascriptInterface
    fun callEnded() {
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
            // Звонок завершён — больше не держим экран и не показываемся
            // поверх блокировки.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.showOverLock(false)
            // Stop with no id cancels whatever is ringing without marking any call as stopped.
            CallNotifier.stop(activity)
        }
    }

    // --- Обновление приложения -------------------------------------
    @JavascriptInterface
    fun appVersion(): Int = AppUpdater.currentCode(activity).toInt()

    @JavascriptInterface
    fun checkUpdate() {
        // Returns to the page at once with no result, unlike appVersion, which answers on the
        // calling thread.
        activity.runOnUiThread { AppUpdater.check(activity, true) }
    }
}
