/*
 * Checks the site's app/version.json for a version code above the installed one and, when it finds
 * one, offers a dialog whose button opens the "apk" link with ACTION_VIEW. onResume limits quiet
 * checks to one per day through a timestamp kept in SharedPreferences. check fetches on a worker
 * thread and passes the parsed JSON, or null on any failure, to offer on the UI thread, which
 * toasts only for manual checks. site is read on that worker thread, hence @Volatile.
 */
package ru.zaldeto.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

// Обновление приложения: сайт отдаёт app/version.json {"code", "name", "apk"}.
object AppUpdater {
    // адрес сайта (проверка версии и регистрация push); старт и тесты ставят сюда заглушку
    @Volatile var site = MainActivity.HOME
    private const val DAY = 86_400_000L

    private fun info(ctx: Context) = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

    fun currentCode(ctx: Context): Long = PackageInfoCompat.getLongVersionCode(info(ctx))

    fun currentName(ctx: Context): String = info(ctx).versionName.orEmpty()

    // тихая проверка не чаще раза в сутки
    fun onResume(act: Activity) {
        val prefs = act.getSharedPreferences("updater", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The stamp is saved before the fetch, so a failed quiet check also waits a full day. A
        // clock set back makes the difference negative, which skips the check too.
        if (now - prefs.getLong("checked", 0) < DAY) return
        prefs.edit().putLong("checked", now).apply()
        check(act, false)
    }

    /** manual = true: also says when there is no update or the site did not answer. */
    fun check(act: Activity, manual: Boolean) {
        thread {
            // site is joined to the path as it stands, so it is expected to end with "/".
            val latest = runCatching { JSONObject(URL(site + "app/version.json").readText()) }.getOrNull()
            act.runOnUiThread { offer(act, latest, manual) }
        }
    }

    private fun offer(act: Activity, latest: JSONObject?, manual: Boolean) {
        when {
            latest == null -> if (manual) toast(act, "Не удалось проверить обновление")
            // optLong gives 0 for a missing code, so such a file never offers an update; served
            // code 2 against installed 1 shows the dialog.
            latest.optLong("code") <= currentCode(act) -> if (manual) toast(act, "Установлена последняя версия")
            else -> AlertDialog.Builder(act)
                .setTitle("Доступно обновление")
                .setMessage("Вышла версия ${latest.optString("name")}. Скачать и установить?")
                .setPositiveButton("Обновить") { _, _ ->
                    try {
                        act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.optString("apk"))))
                    } catch (_: ActivityNotFoundException) {}
                }
                .setNegativeButton("Позже", null)
                .show()
        }
    }

    private fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}
