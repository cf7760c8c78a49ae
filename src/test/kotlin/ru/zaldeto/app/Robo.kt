package ru.zaldeto.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

// Runs the main looper until check() holds, giving the app's threads up to 5 s.
fun waitUntil(check: () -> Boolean): Boolean {
    repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return true
        Thread.sleep(100)
    }
    return false
}
