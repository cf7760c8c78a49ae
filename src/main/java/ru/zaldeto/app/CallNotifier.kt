/*
 * Posts and withdraws call notifications driven by push data maps: handle reads call_id and state,
 * then shows a full-screen ringing notification, swaps it for a missed-call notice, or cancels it.
 * Two volatile ids are shared by handle, stop and showRinging. One records which call is on screen
 * and the other which call was last stopped, so late or repeated pushes neither revive a cancelled
 * call nor replay its sound. Each show path first ensures its channel exists and routes taps
 * through PendingIntents into MainActivity. It posts nothing without notification permission on
 * API 33+.
 */
package ru.zaldeto.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

object CallNotifier {
    /**
     * Fixed notification ids, so a new ringing or missed notice replaces the previous one of its
     * kind instead of stacking.
     */
    private const val ID_RING = 7001
    private const val ID_MISSED = 7002
    // v2: свой звук (res/raw/mvc_drone) + вибрация.
    private const val CH_RING = "mv_calls_ring_v2"
    /**
     * Extra keys under which openIntent stores the decline flag, call id and url.
     */
    const val EXTRA_DECLINE = "mv_decline"
    private const val CH_MISSED = "mv_calls_missed"
    const val EXTRA_CALL_ID = "mv_call_id"
    const val EXTRA_URL = "mv_url"
    // call_id последнего остановленного звонка. Если его уже отменили — не
    // поднимаем звонок заново.
    @Volatile private var stoppedCallId: Int = 0

    // call_id звонка, который сейчас показан. Repeat-пуш с тем же call_id
    // повторно не трогаем (не пересоздаём нотификацию = нет двойного
    // звука/вибрации). Другой call_id показываем всегда.
    @Volatile private var ringingCallId: Int = 0

    // state: ringing | missed | cancel
    fun handle(ctx: Context, d: Map<String, String>) {
        // A missing or non-numeric call_id, or a missing state, drops the push; an unrecognised
        // state falls through the when and is ignored.
        val callId = d["call_id"]?.toIntOrNull() ?: return
        when (d["state"] ?: return) {
            "ringing" -> {
                // Этот звонок уже отменён — ничего не поднимаем.
                if (callId == stoppedCallId) return
                // Repeat-повтор уже показанного звонка — не дёргаем звук
                // заново. Новый call_id всегда пересоздаёт (см. ringingCallId).
                if (d["repeat"] == "1" && ringingCallId == callId) return
                // Example: after stop(ctx, 7), a ringing push for 7 returns early, while one for 8
                // reaches here and replaces whatever is shown, since ID_RING is shared.
                showRinging(ctx, d, callId)
            }
            "missed"  -> { stop(ctx, callId); showMissed(ctx, d) }
            "cancel"  -> stop(ctx, callId)
        }
    }

    /**
     * Only one stopped id is kept, so stopping call 7 and then call 8 lets a later ringing push
     * for 7 through again.
     */
    fun stop(ctx: Context, callId: Int = 0) {
        if (callId != 0) stoppedCallId = callId   // запомнили, что отменён
        // Остановка чужого call_id не гасит звонок, который сейчас показан;
        // 0 гасит любой.
        if (callId != 0 && ringingCallId != 0 && callId != ringingCallId) return
        // Reset before cancelling so that the next ringing push, even a repeat of the same id, is
        // shown again.
        ringingCallId = 0
        NotificationManagerCompat.from(ctx).cancel(ID_RING)
    }

    /**
     * True below API 33, where posting needs no runtime permission; from API 33 on,
     * POST_NOTIFICATIONS must be granted.
     */
    private fun allowed(ctx: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ringUri(ctx: Context): Uri =
        Uri.parse("android.resource://${ctx.packageName}/${R.raw.mvc_drone}")

    /**
     * Runs before every post, so it only looks each channel up and creates the missing ones.
     */
    private fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Старый канал v1 больше не нужен — убираем.
        try {
            nm.deleteNotificationChannel("mv_calls_ring_v1")
        } catch (_: Exception) { }
        // Канал создаётся один раз; существующий не пересоздаётся.
        if (nm.getNotificationChannel(CH_RING) == null) {
            // The app cannot change sound or vibration on an existing channel, so new values here
            // only take effect under a new CH_RING id.
            val ch = NotificationChannel(CH_RING, "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Звонок звенит мелодией, как обычный телефонный"
                setSound(ringUri(ctx), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                // The values alternate off and on times in milliseconds: no delay, then three 800
                // ms pulses split by 400 ms pauses, 3200 ms in total.
                vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(false)
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CH_MISSED) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH_MISSED, "Пропущенные звонки",
                    NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /**
     * The system treats PendingIntents with the same action and request code as one, and
     * FLAG_UPDATE_CURRENT then overwrites its extras. Callers therefore pass distinct req values,
     * 1 to 4, which keeps open and answer apart even though they share an action.
     */
    private fun openIntent(ctx: Context, url: String, callId: Int, decline: Boolean, req: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            action = if (decline) "mv.call.decline" else "mv.call.open"
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity on top
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_DECLINE, decline)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, req, i, flags)
    }

    private fun showRinging(ctx: Context, d: Map<String, String>, callId: Int) {
        channels(ctx)
        val video = d["video"] == "1"
        val name = d["caller_name"].orEmpty().ifEmpty { "Zaldeto" }
        val url = d["url"].orEmpty()
        val open = openIntent(ctx, url, callId, false, 1)
        val answer = openIntent(ctx, url, callId, false, 2)
        val decline = openIntent(ctx, url, callId, true, 3)

        // ttl is in seconds: ttl=30 gives 30000 ms, while a missing or non-numeric ttl gives 45000
        // ms.
        val ttlMs = (d["ttl"]?.toLongOrNull() ?: 45L) * 1000L

        val builder = NotificationCompat.Builder(ctx, CH_RING)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(ctx, R.color.brand))
            .setContentTitle(if (video) "Входящий видеозвонок" else "Входящий звонок")
            .setContentText(name)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            // Самоудаление по ttl, даже если отмена не пришла.
            .setTimeoutAfter(ttlMs)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)          // поверх блокировки, как телефон
            // Свой звук в потоке звонка и вибрация.
            .setSound(ringUri(ctx), AudioManager.STREAM_RING)
            .setVibrate(longArrayOf(0, 800, 400, 800, 400, 800))

        // Экран вызова через CallStyle; если не вышло — обычные кнопки.
        try {
            // If building the call style throws, the same decline and answer intents are attached
            // as plain actions instead.
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    Person.Builder().setName(name).setImportant(true).build(),
                    decline, answer
                ).setIsVideo(video)
            )
        } catch (_: Exception) {
            builder.addAction(0, "Отклонить", decline)
                .addAction(0, "Ответить", answer)
        }

        // Инсистентный флаг: звук повторяется, пока уведомление не отменят.
        val n = builder.build()
        n.flags = n.flags or Notification.FLAG_INSISTENT

        // Recorded before the permission check, so a repeat push with this id is skipped even when
        // nothing was posted.
        ringingCallId = callId   // зафиксировали: этот call_id сейчас на экране
        if (!allowed(ctx)) return
        try {
            NotificationManagerCompat.from(ctx).notify(ID_RING, n)
        } catch (e: SecurityException) { }
    }

    /**
     * Uses constant ID_MISSED, so each missed call replaces the previous notice; its tap opens the
     * url with call id 0 and request code 4.
     */
    private fun showMissed(ctx: Context, d: Map<String, String>) {
        channels(ctx)
        val n = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(d["title"].orEmpty().ifEmpty { "Пропущенный звонок" })
            .setContentText(d["body"].orEmpty())
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(openIntent(ctx, d["url"].orEmpty(), 0, false, 4))
            .build()
        if (!allowed(ctx)) return
        try {
            NotificationManagerCompat.from(ctx).notify(ID_MISSED, n)
        } catch (e: SecurityException) { }
    }

    /**
     * API 34+: если приложению не разрешён полноэкранный интент, один раз
     * объясняем зачем он нужен и открываем соответствующие настройки.
     */
    fun askFullScreenPermissionOnce(act: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val nm = act.getSystemService(NotificationManager::class.java)
        if (nm.canUseFullScreenIntent()) return
        val prefs = act.getSharedPreferences("mv_calls", Context.MODE_PRIVATE)
        if (prefs.getBoolean("fsi_asked", false)) return
        // The flag is saved before the dialog appears, so dismissing it or pressing the negative
        // button still counts as asked and it never shows again.
        prefs.edit().putBoolean("fsi_asked", true).apply()
        android.app.AlertDialog.Builder(act)
            .setTitle("Звонки на заблокированном экране")
            .setMessage("Чтобы входящий звонок показывался поверх экрана блокировки, как обычный телефонный, разрешите это приложению в следующем окне.")
            .setPositiveButton("Разрешить") { _, _ ->
                try {
                    // If the settings screen cannot be opened, the exception is swallowed and
                    // nothing else happens.
                    act.startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            android.net.Uri.parse("package:${act.packageName}")
                        )
                    )
                } catch (_: Exception) { }
            }
            .setNegativeButton("Не сейчас", null)
            .show()
    }
}
