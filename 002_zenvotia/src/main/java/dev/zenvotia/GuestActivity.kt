/*
 * Runs one library archive in its own task and routes the host activity's events to a
 * GuestLauncher. onCreate reads the archive path, label and icon from the intent, starts a
 * background read to fill in a missing label or icon, and shows the Compose launch screen. Each
 * onResume calls begin(), which passes through the storage check, then the one-time permission
 * request, then GuestLauncher.launch. The launching and asking flags keep begin() from starting a
 * second launch. BACK, activity results, child start and finish calls, pause, resume and
 * configuration changes all go to the guest first. Any failure replaces the screen with a text
 * view that closes on tap.
 */
package dev.zenvotia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hosts one library archive as a standalone task: shows the launch screen,
 * asks for shared storage and the archive's runtime permissions, then hands
 * the archive to [GuestLauncher].
 */
class GuestActivity : ComponentActivity() {
    // True from the start of a launch until it reports a failure, so begin()
    // cannot start a second launch.
    private var launching = false

    /** The current launch stage, shown on the launch screen. */
    private var stage by mutableStateOf(LaunchStage.PREPARE)
    /** The title to show, if known - see [describeArchive]. */
    private var label: String? by mutableStateOf(null)
    /** Path of the icon to show, if known. */
    private var iconPath: String? by mutableStateOf(null)

    /** The archive being launched, kept once the intent that named it is gone. */
    private var archive: String? = null

    /**
     * Assigned at the start of onCreate, before the other callbacks here use it; onActivityResult
     * checks isInitialized before calling it.
     */
    private lateinit var guest: GuestLauncher

    /** Has [permissions] been asked? Decided once per activity. */
    private var askedPermissions = false

    /** A batch of runtime-permission requests is on screen. */
    private var asking = false

    /** Has the shared storage request been offered? Once per activity. */
    private var askedStorage = false

    /** The key-down of BACK was taken by the guest, so its key-up is swallowed too. */
    private var backKeyDelivered = false

    /**
     * Registered as a field initializer because the Activity Result API needs launchers registered
     * before the activity is started. The callback clears asking and calls begin() again. Because
     * askedPermissions is already set, that call goes straight to launching.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        asking = false
        // For a result of {CAMERA=true, RECORD_AUDIO=false}, denied is [RECORD_AUDIO], which is
        // only logged.
        val denied = granted.filterValues { !it }.keys
        if (denied.isNotEmpty()) {
            ZenvotiaLog.i(TAG, "permissions denied: $denied")
        }
        // Whatever was granted, the launch goes on.
        begin()
    }

    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppLocale.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        guest = GuestLauncher(this)
        // When the guest reports it is finished, the host closes. Each stage update writes Compose
        // state, so the launch screen recomposes with the new stage.
        guest.setOnFinished { finish() }
        guest.setOnStage { stage = it }
        // BACK goes to the guest first; if it does not take it, the default
        // handling runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (guest.pressBack()) return
                // Turning the callback off before dispatching again keeps the same press from
                // coming back here in a loop. Turning it back on afterwards lets the next press
                // reach the guest.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.BLACK),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK),
        )
        // Hidden again on resume and on focus gain, because swiping can bring the bars back.
        hideSystemBars()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The close action from the notification.
        if (intent?.action == "dev.zenvotia.CLOSE") {
            // Setting launching makes the begin() call from onResume return at once while the
            // activity finishes.
            launching = true
            ZenvotiaLog.i(TAG, "host closed from the notification")
            ZenvotiaLog.flush()
            finish()
            return
        }
        // Any of these may be null. With no archive, describeArchive() and begin() both return
        // early, so only the launch screen stays up.
        archive = intent?.getStringExtra(EXTRA_ARCHIVE)
        label = intent?.getStringExtra(EXTRA_LABEL)
        iconPath = intent?.getStringExtra(EXTRA_ICON)
        describeArchive()
        // No launch starts here; the begin() call in onResume starts it.
        setContent { Boot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this newest one.
        setIntent(intent)
        if (intent.action == "dev.zenvotia.CLOSE") {
            ZenvotiaLog.i(TAG, "host closed from the notification")
            ZenvotiaLog.flush()
            guest.destroy()
            finish()
            return
        }
        // Only a launch request when it names an archive and nothing is
        // running or launching yet.
        val takeover = !guest.isRunning && !launching &&
            intent.getStringExtra(EXTRA_ARCHIVE) != null
        // While a guest is running or launching, an intent naming another archive is dropped and
        // the current guest keeps the screen.
        if (!takeover) return
        archive = intent.getStringExtra(EXTRA_ARCHIVE)
        label = intent.getStringExtra(EXTRA_LABEL)
        iconPath = intent.getStringExtra(EXTRA_ICON)
        describeArchive()
        begin()
    }

    @Composable
    private fun Boot() {
        LaunchScreen(label, iconPath, stage, Modifier.fillMaxSize())
    }

    /**
     * Fills in the archive's label and icon when the intent did not carry
     * them. Reading the archive is done on its own thread; the result is
     * applied on the UI thread only if the same archive is still the one
     * being launched.
     */
    private fun describeArchive() {
        val apk = archive ?: return
        // Returns without reading the archive only when both label and icon are known and the icon
        // file exists. A stale icon path triggers a read.
        if (label != null && iconPath != null && java.io.File(iconPath!!).isFile) return
        val reader = Thread({
            // A thrown exception or a null description ends the thread and leaves the screen
            // unchanged.
            val description = runCatching { Library(applicationContext).describe(apk) }.getOrNull() ?: return@Thread
            runOnUiThread {
                // onNewIntent may have switched archives during the read. In that case this result
                // belongs to the old archive and is dropped.
                if (archive != apk) return@runOnUiThread
                if (label == null) label = description.label
                val icon = description.iconPath
                if (icon != null && java.io.File(icon).isFile) iconPath = icon
            }
        }, "zenvotia-describe")
        // As a daemon thread, it does not keep the process alive.
        reader.isDaemon = true
        reader.start()
    }

    private fun begin() {
        // begin() runs from onResume, the permission callback and onNewIntent, so it must tolerate
        // repeated calls. This guard makes a call during a launch, an open permission dialog or a
        // running guest do nothing.
        if (launching || asking || guest.isRunning) return
        val apk = archive ?: return

        if (!GuestStorage.isAvailable()) {
            // Asked once; if storage is still unavailable afterwards, the
            // reason is shown instead of asking again.
            if (askedStorage) {
                // Shown on the first begin() after the one request, if storage is still
                // unavailable then.
                showError(getString(R.string.storage_access_detail))
                return
            }
            askedStorage = true
            GuestStorage.request(this)
            return
        }

        // The runtime permissions the archive asks for, requested only once.
        if (!askedPermissions) {
            // Only checked until a request has been made. When nothing is missing,
            // askedPermissions stays false and the check runs again on the next begin().
            val missing = GuestPermissions.missing(this, guest, apk)
            if (missing.isNotEmpty()) {
                askedPermissions = true
                asking = true
                permissions.launch(missing)
                return
            }
        }

        // Set before launch so that any begin() call during the launch returns early.
        launching = true
        ZenvotiaLog.i(TAG, "standalone launch: $apk")
        guest.launch(apk) { failure ->
            launching = false
            if (failure != null) showError(failure)
        }
    }

    private fun showError(message: String) {
        ZenvotiaLog.e(TAG, "standalone launch failed: $message")
        // Left on screen until tapped, rather than toasted.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val text = TextView(this).apply {
            setBackgroundColor(Color.BLACK)
            setTextColor(Color.rgb(216, 166, 87))
            setTypeface(Typeface.MONOSPACE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            this.text = "$message\n\n${getString(R.string.tap_to_close)}"
            setOnClickListener { finish() }
        }
        // Replaces the Compose launch screen, so stage updates no longer show.
        setContentView(text)
    }

    override fun onResume() {
        super.onResume()
        ZenvotiaLog.i(TAG, "host resume")
        guest.resume()
        hideSystemBars()
        // Retries the launch path on each resume, so a return from the storage request moves the
        // launch on.
        begin()
    }

    override fun onPause() {
        ZenvotiaLog.i(TAG, "host pause")
        guest.pause()
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ZenvotiaLog.i(TAG, "host focus: $hasFocus")
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    @Suppress("DEPRECATION")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        guest.onConfigurationChanged(newConfig)
    }

    // The BACK key goes to the guest first. When the guest takes the key-down,
    // the matching key-up is swallowed as well.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Records whether the guest took this key-down, so the matching key-up is handled
                // the same way.
                backKeyDelivered = guest.pressBack()
                if (backKeyDelivered) return true
            } else if (backKeyDelivered) {
                backKeyDelivered = false
                return true
            }
        }
        // Keys the guest did not take, including an untaken BACK, get the default dispatch.
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        ZenvotiaLog.i(TAG, "host destroy")
        guest.destroy()
        super.onDestroy()
    }

    // Results of activities started for the guest are passed to it first.
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result the guest claims stops here. Otherwise the default handling runs.
        if (::guest.isInitialized && guest.onHostActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Child finish/start calls are offered to the guest first.
    override fun finishFromChild(child: Activity) {
        // If the guest handles the child's finish, the host does not.
        if (guest.finishGuestActivity(child)) return
        super.finishFromChild(child)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int) {
        // A start the guest handles is not passed to the host's default handling.
        if (guest.startGuestActivity(intent, requestCode)) return
        super.startActivityFromChild(child, intent, requestCode)
    }

    @Suppress("DEPRECATION")
    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        if (guest.startGuestActivity(intent, requestCode)) return
        super.startActivityFromChild(child, intent, requestCode, options)
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // With this behaviour, a swipe shows the bars for a short time only, and they hide again
        // on their own.
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    companion object {
        private const val TAG = "Zenvotia"
        private const val EXTRA_ARCHIVE = "archive"
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_ICON = "icon"

        /** Starts the host for a library archive. */
        fun start(context: Context, apkPath: String, label: String?, iconPath: String?) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, and it
            // also gives the archive its own task.
            context.startActivity(
                Intent(context, GuestActivity::class.java)
                    .putExtra(EXTRA_ARCHIVE, apkPath)
                    .putExtra(EXTRA_LABEL, label)
                    .putExtra(EXTRA_ICON, iconPath)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
