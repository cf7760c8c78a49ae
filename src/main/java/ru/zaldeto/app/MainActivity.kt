/*
 * Hosts the site in a WebView and links it to Android features: file upload with camera capture,
 * camera and microphone grants for the page, downloads, fullscreen video, printing,
 * pull-to-refresh and incoming-call intents. Only http(s) links to the site's host or its
 * subdomains stay in the WebView; other links go to external apps. Each permission flow keeps its
 * pending request in a field (pendingChooser, pendingWebPermission, fileCallback) until the
 * activity-result callback takes and clears it. Pull-to-refresh depends on a script injected after
 * every page load, which reports through a JavaScript interface into a volatile flag that the
 * swipe layout reads. The companion's visible field points to the resumed instance and is cleared
 * when that same instance stops or is destroyed.
 */
package ru.zaldeto.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File

/**
 * The lateinit views are bound at the start of onCreate, so every other method assumes onCreate
 * has already run.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * The site's pending upload callback. Every path answers it once, with null on cancel, and
     * then clears it so a later chooser cannot answer it again.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set only while the camera permission dialog is open; cameraForChooser takes it and clears
     * it.
     */
    private var pendingChooser: WebChromeClient.FileChooserParams? = null   // ждём разрешения камеры
    /**
     * Filled from the camera intents' ClipData just before launch and emptied after every result,
     * so a file left from an earlier chooser is never matched.
     */
    private var captureUris: List<Uri> = emptyList()                        // файлы, отснятые камерой

    // видео на полный экран
    private var fullView: View? = null
    /**
     * Non-null only while fullView is shown; exitFullscreen notifies it and clears both fields.
     */
    private var fullCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * parseResult returns null on cancel. On OK with no URIs, or with only capture files of 0
     * bytes, the first non-empty capture file is used instead. Example: a photo taken with no data
     * intent gives captureUris=[cap_X.jpg] of 2 MB, so uris=[cap_X.jpg].
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        // Берём файлы из данных результата. Снимки камеры (EXTRA_OUTPUT) в data обычно не приходят.
        var uris = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        if (res.resultCode == RESULT_OK) {
            // Из отснятого камерой берём ПЕРВЫЙ непустой файл: пустой (0 байт) отдавать сайту нельзя.
            if (uris.isNullOrEmpty() || uris.all { it in captureUris && capturedSize(it) == 0L }) {
                // firstOrNull gives null when no capture file has data, and that null reaches the
                // site as a cancel.
                uris = captureUris.firstOrNull { capturedSize(it) > 0 }?.let { arrayOf(it) }
            }
        }
        // The callback is answered first and then cleared, so the next onShowFileChooser does not
        // cancel one that was already answered.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
        captureUris = emptyList()
    }

    // разрешение камеры для <input type="file"> на сайте
    private val cameraForChooser = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val params = pendingChooser ?: return@registerForActivityResult
        pendingChooser = null
        // The chooser opens whatever the answer; a refusal only leaves the camera entries out of
        // it.
        launchChooser(params, granted)
    }

    @Volatile private var pullAllowed = true   // разрешён ли pull-to-refresh в текущем состоянии страницы

    /**
     * Answers the page's media request once the system dialog closes; the result map holds only
     * the permissions that were actually asked.
     */
    private val mediaPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val req = pendingWebPermission ?: return@registerForActivityResult
        pendingWebPermission = null
        grantWebPermission(req, result)
    }
    /**
     * At most one page media request waits for the dialog; handleWebPermission denies the older
     * one when a newer one arrives.
     */
    private var pendingWebPermission: PermissionRequest? = null

    /**
     * Registered only so askNotificationPermission can show the dialog; the answer is not acted
     * on.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    /**
     * Order matters: the views are bound, then cookies and settings are set, then the clients,
     * listeners and bridges are attached, and only then is state restored or the first URL loaded,
     * so the first page already gets the user agent, the bridges and the pull script.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)

        Notifications.createChannel(this)
        askNotificationPermission()

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The marker UA_SUFFIX and the value of AppUpdater.currentName are appended to the
            // WebView's default agent, so every request from the page carries them.
            userAgentString = userAgentString + UA_SUFFIX + AppUpdater.currentName(this@MainActivity)
        }
        // тот же User-Agent передаём регистрации push
        PushRegistrar.setUserAgent(web.settings.userAgentString)

        web.webViewClient = object : WebViewClient() {
            // Returning false keeps http(s) links to the site or its subdomains in the WebView.
            // Any other link, including other schemes, is handed to the system and cancelled here,
            // and it is dropped without notice if no app can open it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val ours = uri.scheme == "https" || uri.scheme == "http"
                if (ours && isOurHost(uri.host)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
                return true
            }
            // Runs after every load, including swipe reloads. It stops the spinner, resets
            // pullAllowed because the new page has not reported yet, and injects PULL_JS, which
            // guards itself against a second run with window.__mavPull. It also persists cookies
            // and repeats the push registration on each finished page.
            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
                pullAllowed = true     // на новой странице pull-to-refresh снова разрешён
                view.evaluateJavascript(PULL_JS, null)   // страница сообщает, когда pull-to-refresh допустим
                CookieManager.getInstance().flush()
                PushRegistrar.register(this@MainActivity)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A callback still unanswered from an earlier chooser gets null before it is
                // replaced, so it is never left hanging.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // Если сайт принимает фото/видео, а камера ещё не разрешена — спрашиваем здесь же.
                if (wantsCamera(fileChooserParams) && !has(Manifest.permission.CAMERA)) {
                    // fileCallback stays set while the dialog is open; cameraForChooser resumes
                    // with these params whatever the answer.
                    pendingChooser = fileChooserParams
                    cameraForChooser.launch(Manifest.permission.CAMERA)
                    return true
                }
                launchChooser(fileChooserParams, has(Manifest.permission.CAMERA))
                return true
            }

            // Posted to the UI thread because handleWebPermission may launch a permission dialog
            // or show a Toast.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread { handleWebPermission(request) }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Only the request still waiting for the dialog is dropped; when the dialog
                // returns later, mediaPermissions finds null and does nothing.
                if (pendingWebPermission == request) pendingWebPermission = null
            }

            // --- полноэкранное воспроизведение видео на сайте ---
            override fun onShowCustomView(view: View, cb: CustomViewCallback) {
                // A second fullscreen request while one is shown is refused at once by reporting
                // its view as hidden.
                if (fullView != null) { cb.onCustomViewHidden(); return }
                fullView = view
                fullCallback = cb
                (window.decorView as ViewGroup).addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The video view now covers the whole window above the WebView; system bars are
                // hidden but can be swiped back for a moment.
                WindowInsetsControllerCompat(window, window.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Full sensor lets the video turn to landscape; exitFullscreen sets the
                // orientation back to unspecified.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }

            override fun onHideCustomView() { exitFullscreen() }
        }

        // скачивание файлов
        web.setDownloadListener { url, ua, disposition, mime, _ ->
            downloadFile(url, ua, disposition, mime)
        }

        swipe.setColorSchemeResources(R.color.brand)
        // A pull reloads the page, and onPageFinished then clears the spinner.
        swipe.setOnRefreshListener { web.reload() }
        // pull-to-refresh: разрешён, пока страница наверху, ни одно окно/шторка не открыта
        // и касание не в прокрученном блоке (сигнал приходит из JS)
        web.addJavascriptInterface(PullBridge(), "MavApp")
        web.addJavascriptInterface(ZaldetoBridge(this), "ZaldetoApp")
        // The swipe starts only when this returns false, meaning the WebView is at the top and the
        // script's last report allowed it. Example: scrollY 0 with a modal open gives pullAllowed
        // false, this returns true, and no refresh starts.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 || !pullAllowed }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first closes fullscreen video, then steps back through WebView history, and
                // only then falls through to the default handling.
                when {
                    fullView != null -> exitFullscreen()
                    web.canGoBack() -> web.goBack()
                    else -> {
                        // Disabling this callback before dispatching again lets the default back
                        // handling run instead of looping back here. On Android 12+ that handling
                        // may keep the activity alive, so the callback is enabled again afterwards.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })

        // When the activity is recreated, the saved WebView history is restored instead of loading
        // from the intent, so intent URLs only count on a fresh start or in onNewIntent.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            // входящий звонок — сразу на страницу звонка,
            // иначе ссылка из интента или домашняя страница
            web.loadUrl(callUrlFromIntent(intent) ?: urlFromIntent(intent) ?: HOME)
        }

        // разрешение на полноэкранные уведомления о звонке спрашиваем один раз
        CallNotifier.askFullScreenPermissionOnce(this)
    }

    /**
     * setIntent keeps getIntent current. A call intent is handled entirely by handleCallIntent.
     * Otherwise a URL on the site's domain is loaded into the existing WebView, and any other URL
     * is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (handleCallIntent(intent)) return
        urlFromIntent(intent)?.let { web.loadUrl(it) }
    }

    // маячок «приложение сейчас на экране»
    override fun onResume() { super.onResume(); visible = this; AppUpdater.onResume(this) }
    /**
     * Cleared only if it still points to this instance, so a newer instance that has already
     * resumed is not wiped.
     */
    override fun onStop() { super.onStop(); if (visible === this) visible = null }
    override fun onDestroy() { if (visible === this) visible = null; super.onDestroy() }

    /**
     * Returns true for any positive call id, even if nothing gets loaded, and onNewIntent stops
     * there. When the site is already open, the page's own functions are called, guarded by
     * checking that they exist, instead of reloading. Otherwise the call URL from the intent is
     * loaded. Example: id 7 with decline stops notification 7, runs mvCallDecline(7) and moves the
     * task to the back.
     */
    private fun handleCallIntent(intent: Intent?): Boolean {
        val id = intent?.getIntExtra(CallNotifier.EXTRA_CALL_ID, 0) ?: 0
        if (id <= 0) return false
        val decline = intent?.getBooleanExtra(CallNotifier.EXTRA_DECLINE, false) == true
        CallNotifier.stop(this, id)                  // уведомление о звонке гасим сразу
        if (!decline) showOverLock(true)             // приём поверх экрана блокировки
        // web.url is null before the first load; a null host and a host off the site both lead to
        // loading the call URL instead.
        val here = web.url?.let { Uri.parse(it) }?.host
        if (here != null && isOurHost(here)) {
            val js = if (decline) "window.mvCallDecline&&mvCallDecline($id)" else "window.mvCallCheck&&mvCallCheck()"
            web.evaluateJavascript(js, null)
            if (decline) moveTaskToBack(true)        // отклонили — уходим на рабочий стол
        } else {
            callUrlFromIntent(intent)?.let { web.loadUrl(it) }
        }
        return true
    }

    // адрес страницы звонка из интента (только https на нашем домене)
    private fun callUrlFromIntent(intent: Intent?): String? {
        // Needs a positive id and an https URL on the site's domain; anything else gives null, so
        // onCreate falls back to urlFromIntent or HOME. For a decline, &decline=1 is appended to
        // the string as it stands.
        val id = intent?.getIntExtra(CallNotifier.EXTRA_CALL_ID, 0) ?: 0
        if (id <= 0) return null
        val str = intent?.getStringExtra(CallNotifier.EXTRA_URL) ?: return null
        val uri = Uri.parse(str)
        if (uri.scheme != "https" || !isOurHost(uri.host)) return null
        val decline = intent.getBooleanExtra(CallNotifier.EXTRA_DECLINE, false)
        // Besides returning the URL, this stops the call notification and, for an accepted call,
        // shows the activity over the lock screen.
        CallNotifier.stop(this, id)
        if (!decline) showOverLock(true)   // приём — поверх блокировки
        return if (decline) "$str&decline=1" else str
    }

    fun showOverLock(on: Boolean) {
        // From API 27 the activity's own setters are used; older releases add or clear the two
        // window flags instead. Both paths also turn the screen on when enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on); setTurnScreenOn(on)
        } else {
            @Suppress("DEPRECATION")
            val f = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (on) window.addFlags(f) else window.clearFlags(f)
        }
    }

    // входящий звонок, пока приложение на экране: просим сайт проверить звонки
    fun incomingWhileVisible() {
        // Posted to the UI thread because evaluateJavascript must run there, whichever thread
        // calls this method.
        runOnUiThread { web.evaluateJavascript("window.mvCallCheck&&mvCallCheck()", null) }
    }

    /**
     * The WebView history goes into the same bundle that onCreate later passes to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    /**
     * Cookies are also flushed on pause, so the session is stored even if the process is killed in
     * the background.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    private fun urlFromIntent(intent: Intent?): String? {
        // The url extra takes precedence over the intent's data. Either is returned only when its
        // host is the site or a subdomain; otherwise the result is null.
        val u = intent?.getStringExtra(EXTRA_URL) ?: intent?.dataString ?: return null
        return if (isOurHost(Uri.parse(u).host)) u else null
    }

    /**
     * Schemes other than http(s) are refused with a toast. Otherwise DownloadManager fetches the
     * file with the page's user agent and, only for the site's own hosts, its cookies, so they are
     * not sent to other domains. Any exception while building or enqueueing falls back to opening
     * the URL in another app.
     */
    private fun downloadFile(url: String, ua: String?, disposition: String?, mime: String?) {
        val uri = Uri.parse(url)
        // DownloadManager умеет только http/https
        when (uri.scheme) {
            "https", "http" -> {}
            else -> {
                Toast.makeText(this, "Этот файл нельзя скачать", Toast.LENGTH_SHORT).show(); return
            }
        }
        try {
            // The name comes from Content-Disposition, the URL and the MIME type. Example:
            // attachment; filename="report.pdf" gives report.pdf.
            val filename = URLUtil.guessFileName(url, disposition, mime)
            val req = DownloadManager.Request(uri).apply {
                // MIME задаём, только если он известен
                if (!mime.isNullOrEmpty()) setMimeType(mime)
                // ссылка идёт на наш домен (может требовать сессию) — добавляем cookie
                if (isOurHost(uri.host)) {
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                }
                // The agent from the download event is used first; the WebView's own string is the
                // fallback when it is null.
                addRequestHeader("User-Agent", ua ?: web.settings.userAgentString)
                setTitle(filename)
                setDescription("Zaldeto")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Android 10+ (API 29): в общую папку Downloads.
                // Ниже — в папку приложения.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                } else {
                    setDestinationInExternalFilesDir(this@MainActivity, Environment.DIRECTORY_DOWNLOADS, filename)
                }
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(this, "Скачивается: $filename", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // DownloadManager не справился — открываем во внешнем приложении
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
        }
    }

    /**
     * This matches the host itself or any subdomain, such as m.zaldeto.ru. The leading dot keeps
     * a host like xmavicovod.ru from matching. A null host is never ours.
     */
    private fun isOurHost(host: String?) = host != null && (host == HOST || host.endsWith(".zaldeto.ru"))

    /**
     * Returns at once when no video is fullscreen, so both back handling and onHideCustomView can
     * call it. fullView is cleared before onCustomViewHidden runs, so a repeated call finds
     * nothing left to undo.
     */
    private fun exitFullscreen() {
        val v = fullView ?: return
        (window.decorView as ViewGroup).removeView(v)
        fullView = null
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        fullCallback?.onCustomViewHidden()
        fullCallback = null
    }

    private fun has(perm: String) =
        ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    private fun handleWebPermission(request: PermissionRequest) {
        // Requests from any origin outside the site's domain are denied outright. For the rest,
        // only the Android permissions not yet held are asked for. Resources other than audio and
        // video capture are skipped here and left out of the grant later. Example: audio plus
        // video with the camera already held gives toAsk=[RECORD_AUDIO].
        if (!isOurHost(request.origin?.host)) {
            request.deny(); return
        }
        val toAsk = mutableListOf<String>()
        for (r in request.resources) when (r) {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> if (!has(Manifest.permission.RECORD_AUDIO)) toAsk += Manifest.permission.RECORD_AUDIO
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> if (!has(Manifest.permission.CAMERA)) toAsk += Manifest.permission.CAMERA
        }
        if (toAsk.isEmpty()) {
            grantWebPermission(request, emptyMap())      // всё уже выдано — отдаём сайту
        } else {
            pendingWebPermission?.deny()                 // прежний незавершённый запрос отклоняем
            pendingWebPermission = request
            // distinct drops repeats when the page lists the same resource twice.
            mediaPermissions.launch(toAsk.distinct().toTypedArray())
        }
    }

    /**
     * A fresh answer from the dialog takes precedence; a permission missing from the map falls
     * back to its current grant. Example: audio plus video, answers {RECORD_AUDIO=false}, camera
     * already held gives allowed=[video], a partial grant. Only an empty list leads to deny and
     * the toast.
     */
    private fun grantWebPermission(request: PermissionRequest, answers: Map<String, Boolean>) {
        // разрешаем только те ресурсы, на которые есть разрешение
        val allowed = request.resources.filter { r ->
            when (r) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    answers[Manifest.permission.RECORD_AUDIO] ?: has(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    answers[Manifest.permission.CAMERA] ?: has(Manifest.permission.CAMERA)
                else -> false
            }
        }
        if (allowed.isEmpty()) {
            request.deny()
            // сообщаем пользователю об отказе
            Toast.makeText(this, R.string.media_denied, Toast.LENGTH_LONG).show()
        } else {
            request.grant(allowed.toTypedArray())
        }
    }

    // принимает ли поле accept файлы этого вида ("image"/"video"): по MIME или по расширению;
    // пустой accept и "*/*" принимают всё
    private fun accepts(params: WebChromeClient.FileChooserParams, kind: String): Boolean {
        val specs = params.acceptTypes.flatMap { it.split(',') }.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (specs.isEmpty()) return true                    // accept пустой — выбирать можно любое
        if (specs.any { it == "*/*" || it == "*" }) return true
        return specs.any {
            it.startsWith("$kind/") || (kind == "image" && it in listOf(".jpg", ".jpeg", ".png", ".webp", ".gif")) ||
                    (kind == "video" && it in listOf(".mp4", ".mov", ".webm", ".3gp"))
        }
    }

    /**
     * Also true for an empty or wildcard accept, so a plain file input still asks for the camera
     * permission.
     */
    private fun wantsCamera(params: WebChromeClient.FileChooserParams) =
        accepts(params, "image") || accepts(params, "video")

    // новый файл для снимка в cacheDir/capture; файлы старше суток удаляются
    private fun newCaptureUri(ext: String): Uri {
        // Day-old files are removed only when a new capture file is requested; 86,400,000 ms is 24
        // hours.
        val dir = File(cacheDir, "capture").apply { mkdirs() }
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000) it.delete() }
        // The file is not created here; the camera app writes it through this URI. The authority,
        // package name plus .files, must match the app's FileProvider declaration, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(this, "$packageName.files", File(dir, "cap_${System.currentTimeMillis()}.$ext"))
    }

    // размер отснятого файла; 0 — если камера ничего не записала или файл не открылся
    private fun capturedSize(uri: Uri): Long =
        runCatching { contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L }.getOrDefault(0L)

    /**
     * Returns null when no app handles the action, so that option is simply missing from the
     * chooser. The URI is reserved before launch, and both grant flags let the camera app write to
     * it.
     */
    private fun cameraIntent(action: String, ext: String): Intent? {
        val intent = Intent(action)
        if (intent.resolveActivity(packageManager) == null) return null
        val uri = newCaptureUri(ext)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // через ClipData камера получает права на URI; по нему же потом находим снимок
        intent.clipData = ClipData.newRawUri("", uri)
        return intent
    }

    private fun launchChooser(params: WebChromeClient.FileChooserParams, cameraAllowed: Boolean) {
        captureUris = emptyList()
        val extras = mutableListOf<Intent>()
        if (cameraAllowed) {
            if (accepts(params, "image"))
                cameraIntent(MediaStore.ACTION_IMAGE_CAPTURE, "jpg")?.let { extras += it }
            if (accepts(params, "video"))
                cameraIntent(MediaStore.ACTION_VIDEO_CAPTURE, "mp4")?.let {
                    it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)   // высокое качество
                    extras += it
                }
        }
        try {
            val intent = if (params.isCaptureEnabled && extras.isNotEmpty()) {
                extras.first()   // capture — сразу в камеру, без выбора
            } else {
                params.createIntent().let { if (extras.isEmpty()) it else Intent.createChooser(it, getString(R.string.choose_file))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray()) }
            }
            // Set just before launch, so filePicker can recognise the camera's output files among
            // the results.
            captureUris = extras.mapNotNull { it.clipData?.getItemAt(0)?.uri }
            filePicker.launch(intent)
        } catch (_: ActivityNotFoundException) {
            fileCallback?.onReceiveValue(null); fileCallback = null
        }
    }

    private fun askNotificationPermission() {
        // Only Android 13 (API 33) and later need this runtime permission for notifications; older
        // releases skip the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // мост для страницы: сигнал pull-to-refresh (JS из onPageFinished) и печать
    inner class PullBridge {
        /**
         * The script calls this only when its result changes, so the field keeps the last report
         * until the next page load resets it.
         */
        @JavascriptInterface fun setPullAllowed(allowed: Boolean) { pullAllowed = allowed }
        // печать текущей страницы на A4; имя задания — заголовок, не длиннее 80 символов
        @JavascriptInterface
        fun print(title: String?) = runOnUiThread {
            // A blank or null title falls back to "Zaldeto". Both the job name and the document
            // name are cut to 80 characters.
            val pageTitle = title?.takeIf { it.isNotBlank() } ?: "Zaldeto"
            // The adapter renders the page the WebView holds when the job starts, and A4 is preset
            // in the print dialog.
            val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print(
                pageTitle.take(80),
                web.createPrintDocumentAdapter(pageTitle.take(80)),
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
            )
        }
    }

    /**
     * PULL_JS allows a pull only when the window is scrolled to the top, no element matching the
     * open-panel selectors is displayed, and the touched element has no scrollable ancestor
     * scrolled away from its top. It reports on touchstart, on any captured scroll, and on class
     * or style changes anywhere under body.
     */
    companion object {
        const val HOST = "zaldeto.ru"
        /**
         * Loaded when there is no saved state and neither a call URL nor an intent URL applies.
         */
        const val HOME = "https://zaldeto.ru/"
        /**
         * Extra read by urlFromIntent; it is checked before the intent's data string.
         */
        const val EXTRA_URL = "url"
        // суффикс User-Agent приложения
        const val UA_SUFFIX = " ZaldetoApp/"
        // активность, которая сейчас на экране
        @Volatile var visible: MainActivity? = null

        // скрипт страницы: сообщает приложению, допустим ли сейчас pull-to-refresh
        const val PULL_JS = """
            (function () {
              if (window.__mavPull) return; window.__mavPull = true;
              var OPEN = '.sidebar_wrap.wrap_active, .modal_bottom_active, .modal_bottom_active_alt, .modal_bottom_active5, .modal_center_active, #web-dialog-modal:not([style*="none"]), .pr_modal:not([style*="none"])';
              function scrolledParent(el) {
                for (; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
                  var s = getComputedStyle(el), oy = s.overflowY;
                  if ((oy === 'auto' || oy === 'scroll') && el.scrollHeight > el.clientHeight + 1 && el.scrollTop > 0) return true;
                }
                return false;
              }
              function anyOpen() {
                var list = document.querySelectorAll(OPEN);
                for (var i = 0; i < list.length; i++) {
                  var el = list[i];
                  if (getComputedStyle(el).display !== 'none' && el.getClientRects().length > 0) return true;
                }
                return false;
              }
              var last = null;
              function report(target) {
                var allowed = (window.scrollY || document.documentElement.scrollTop || 0) <= 0
                  && !anyOpen()
                  && !scrolledParent(target);
                if (allowed !== last) { last = allowed; try { MavApp.setPullAllowed(allowed); } catch (err) {} }
              }
              document.addEventListener('touchstart', function (e) { report(e.target); }, { passive: true, capture: true });
              // любая прокрутка внутри шторки/окна/списка — сразу сообщаем приложению
              document.addEventListener('scroll', function (e) { report(e.target === document ? document.body : e.target); }, { passive: true, capture: true });
              // открыли/закрыли шторку или окно
              new MutationObserver(function () { report(document.body); })
                .observe(document.body, { subtree: true, attributes: true, attributeFilter: ['class', 'style'] });
              report(document.body);
            })();
        """
    }
}
