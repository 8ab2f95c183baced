package io.elvero.enginesimulator

import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.elvero.enginesimulator.app.AdSdkConfiguration
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.app.AudioInterruptionMonitor
import io.elvero.enginesimulator.app.AudioManagerModeSource
import io.elvero.enginesimulator.app.AudioOutputRoute
import io.elvero.enginesimulator.app.ConfigTabId
import io.elvero.enginesimulator.app.LaunchSplash
import io.elvero.enginesimulator.app.NativeSessionViewModel
import io.elvero.enginesimulator.app.ReducedMotionController
import io.elvero.enginesimulator.core.SimClockTrace
import io.elvero.enginesimulator.input.PcControlsOverlay
import io.elvero.enginesimulator.input.physicalKeyboardKey
import io.elvero.enginesimulator.recording.DriveRecordingService
import io.elvero.enginesimulator.recording.DriveRecordingState
import io.elvero.enginesimulator.recording.RecordingPhase
import io.elvero.enginesimulator.ui.CockpitScreen
import io.elvero.enginesimulator.ui.EngineSimulatorTheme
import io.elvero.enginesimulator.ui.localReducedMotion
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    private lateinit var session: NativeSessionViewModel
    private lateinit var reducedMotion: ReducedMotionController
    private lateinit var app: AndroidAppModel
    /**
     * Lazy because system services are not available while fields initialise, before the activity
     * is attached.
     */
    private val audioManager by lazy { getSystemService(AudioManager::class.java) }
    private val audioInterruptions by lazy {
        // The callback reads app, which is only set in onCreate. The monitor is first started in
        // onStart, after that.
        AudioInterruptionMonitor(AudioManagerModeSource(audioManager)) { app.onAudioInterruption(it) }
    }
    private var outputDeviceIds: Set<Int> = emptySet()
    private var observingOutputDevices = false
    /**
     * 0L means no screen-capture consent request is pending.
     */
    private var recordingRequest = 0L
    private val outputDevices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refreshOutputRoute()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refreshOutputRoute()
    }
    internal var pcControls: PcControlsOverlay? = null
    /**
     * Registered at construction because result launchers must exist before the activity is
     * started.
     */
    private val recordingPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val request = recordingRequest
        recordingRequest = 0L
        // A refusal or a result with no consent data cancels this request. A null from cancel
        // leaves the current session unchanged.
        if (result.resultCode != RESULT_OK || result.data == null) {
            DriveRecordingState.session.cancel(request)?.let { DriveRecordingState.session = it }
            return@registerForActivityResult
        }
        // A null from granted means this request is no longer current, so nothing is started.
        val armed = DriveRecordingState.session.granted(request) ?: return@registerForActivityResult
        DriveRecordingState.session = armed
        try {
            // If the service cannot be started, the failure is recorded against this request only.
            startForegroundService(
                Intent(this, DriveRecordingService::class.java)
                    .setAction("drive-recording-start")
                    .putExtra("request", request)
                    .putExtra("consent", result.data),
            )
        } catch (_: Exception) {
            DriveRecordingState.fail(request, R.string.recording_start_failed)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // Taken before super.onCreate, so the splash timing covers the whole creation.
        val launchStartedAt = SystemClock.uptimeMillis()
        super.onCreate(savedInstanceState)
        // When this system feature is present, any orientation lock from the manifest is lifted.
        if (packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        SimClockTrace.configure(intent)

        // Fully transparent system bars over the cockpit.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keep the system from drawing a contrast scrim behind the transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        val applicationInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA,
        )
        val bannerAdUnitId = applicationInfo.metaData?.getString(
            "io.elvero.enginesimulator.BANNER_AD_UNIT_ID",
        ).orEmpty()
        val adConfiguration = AdSdkConfiguration.create(
            debuggable = false,
            testAdsRequested = true,
            applicationId = "ca-app-pub-0000000000000000~0000000000",
            interstitialId = "ca-app-pub-0000000000000000/0000000000",
            bannerId = bannerAdUnitId,
            consentSupported = true,
        )
        // Set only when the factory runs, that is, when no retained session exists.
        var newSessionCreated = false
        session = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // This factory builds nothing but the session view model.
                    require(modelClass == NativeSessionViewModel::class.java)
                    newSessionCreated = true
                    return NativeSessionViewModel.create(applicationContext, adConfiguration) as T
                }
            },
        )[NativeSessionViewModel::class.java]
        session.presentationHost.attach(this)
        app = session.app
        pcControls = PcControlsOverlay.create(this)
        reducedMotion = session.reducedMotion
        // The splash stays up while LaunchSplash decides from engine readiness and the
        // milliseconds since launch.
        splashScreen.setKeepOnScreenCondition {
            LaunchSplash.keepOnScreen(app.engineReady, SystemClock.uptimeMillis() - launchStartedAt)
        }

        // A retained session keeps its own configuration state; only a newly created one restores it
        // from the saved bundle.
        if (newSessionCreated && savedInstanceState?.getBoolean(CONFIGURATION_OPEN_KEY) == true) {
            // A missing or unknown tab name falls back to the engine tab.
            val tab = ConfigTabId.entries
                .firstOrNull { it.name == savedInstanceState.getString(CONFIGURATION_TAB_KEY) }
                ?: ConfigTabId.ENGINE
            app.restoreOpenConfiguration(tab)
        }

        setContent {
            val inspecting = app.inspecting
            SideEffect {
                // Dark status bar icons; dark navigation bar icons only while inspecting.
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = inspecting
                }
            }
            // Restore saved state once per app model.
            LaunchedEffect(app) { app.restoreOnce() }
            LaunchedEffect(app) {
                // Suspends until the stage has booted, so fully-drawn is reported once per app
                // model.
                snapshotFlow { app.stageBooted }.first { it }
                reportFullyDrawn()
            }
            // Ads and the reward dialog end any running recording.
            LaunchedEffect(app.adPending, app.rewardDialogVisible) {
                if (app.adPending || app.rewardDialogVisible) DriveRecordingState.stop?.invoke()
            }
            LaunchedEffect(
                app.keyboardSettings.bindings,
                app.pcControlsCovered,
                app.inspecting,
            ) {
                pcControls?.update(
                    app.keyboardSettings.bindings,
                    app.pcControlsCovered,
                    app.inspecting,
                )
            }
            // Publish the reduced-motion setting to the whole composition.
            EngineSimulatorTheme {
                CompositionLocalProvider(localReducedMotion provides reducedMotion.enabled) {
                    CockpitScreen(app = app)
                }
            }
        }
    }

    private companion object {
        const val CONFIGURATION_OPEN_KEY = "configurationOpen"
        const val CONFIGURATION_TAB_KEY = "configurationTab"
    }

    internal fun toggleDriveRecording() {
        // The same action stops a running recording.
        if (DriveRecordingState.session.phase == RecordingPhase.RECORDING) {
            DriveRecordingState.stop?.invoke()
            return
        }
        // Recording starts only while the engine is ready and nothing covers the cockpit.
        if (!app.engineReady ||
            app.configurationOpen ||
            app.adPending ||
            app.rewardDialogVisible
        ) {
            return
        }
        // Release held inputs before the consent dialog takes focus.
        app.input.cancelAll()
        app.onUserAction()
        // A null request means no new recording may be started now.
        val request = DriveRecordingState.request() ?: return
        recordingRequest = request
        try {
            recordingPermission.launch(
                getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(),
            )
        } catch (_: Exception) {
            // Launching, or building the capture intent, can throw. That ends only this request.
            DriveRecordingState.fail(request, R.string.recording_unavailable)
        }
    }

    internal fun shareDriveRecording() {
        // Only share a clip that still exists on disk.
        val file = DriveRecordingState.clip?.takeIf { it.isFile } ?: return
        app.input.cancelAll()
        try {
            // The authority must match the recordings FileProvider declared for this package.
            val uri = FileProvider.getUriForFile(this, "$packageName.recordings", file)
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("video/mp4")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .apply { clipData = ClipData.newRawUri("drive", uri) },
                    getString(R.string.recording_share),
                ),
            )
        } catch (_: Exception) {
            DriveRecordingState.error = R.string.recording_finish_failed
        }
    }

    /**
     * Devices are passed as id and type pairs. AudioOutputRoute decides which of them count as
     * media outputs.
     */
    private fun mediaOutputIds(): Set<Int> = AudioOutputRoute.mediaSinkIds(
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.id to it.type },
    )

    private fun refreshOutputRoute() {
        // Callbacks arriving outside onStart to onStop are ignored.
        if (!observingOutputDevices) return
        val current = mediaOutputIds()
        // Only a real change in the set of media outputs notifies the app. Repeated callbacks for
        // the same devices are dropped.
        if (current == outputDeviceIds) return
        outputDeviceIds = current
        app.onOutputRouteChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(CONFIGURATION_OPEN_KEY, app.configurationOpen)
        outState.putString(CONFIGURATION_TAB_KEY, app.configurationTab.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * Only reached for configuration changes that the activity handles itself without being
     * recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Stop any recording when the configuration changes in place.
        DriveRecordingState.stop?.invoke()
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        // The baseline is taken before registering, so the callback for already-connected devices
        // does not look like a route change.
        outputDeviceIds = mediaOutputIds()
        observingOutputDevices = true
        // Deliver device callbacks on the main thread, where this activity's state is read and
        // written.
        audioManager.registerAudioDeviceCallback(outputDevices, Handler(Looper.getMainLooper()))
        reducedMotion.start()
        audioInterruptions.start()
        app.start()
        app.reviewPrompt?.start()
    }

    override fun onResume() {
        super.onResume()
        reducedMotion.resume()
        app.reviewPrompt?.resume()
    }
    override fun onPause() {
        // Recording never continues past a pause.
        DriveRecordingState.stop?.invoke()
        app.reviewPrompt?.pause()
        app.pause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can change before onCreate has set up the app model.
        if (!::app.isInitialized) return
        if (!hasFocus) {
            DriveRecordingState.stop?.invoke()
            app.reviewPrompt?.interrupt()
        }
        app.onWindowFocusChanged(hasFocus)
    }

    // Routes physical keyboard keys to the app model; unclaimed keys fall through to the default handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = physicalKeyboardKey(event.keyCode)
            ?: return super.dispatchKeyEvent(event)
        // Keys arriving before the app model exists go to default handling.
        if (!::app.isInitialized) return super.dispatchKeyEvent(event)
        val claimed = when (event.action) {
            KeyEvent.ACTION_DOWN -> app.keyboardDown(
                key = key,
                repeat = event.repeatCount > 0,
                modified = event.isCtrlPressed || event.isAltPressed || event.isMetaPressed ||
                    (event.isShiftPressed && event.keyCode == KeyEvent.KEYCODE_TAB),
            )
            KeyEvent.ACTION_UP -> app.keyboardUp(key)
            else -> false
        }
        // Keys the app does not claim fall through to default handling.
        return claimed || super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        DriveRecordingState.stop?.invoke()
        reducedMotion.stop()
        observingOutputDevices = false
        audioManager.unregisterAudioDeviceCallback(outputDevices)
        // During a configuration-change restart, the app is not told it is finishing.
        app.stop(finishing = !isChangingConfigurations)
        audioInterruptions.stop()
        super.onStop()
    }

    override fun onDestroy() {
        pcControls?.close()
        // Releases the attach made in onCreate, so the retained session does not hold this
        // activity.
        session.presentationHost.detach(this)
        super.onDestroy()
    }
}
