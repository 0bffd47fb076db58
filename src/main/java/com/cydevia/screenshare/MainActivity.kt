/*
 * Serves as the entry screen: it lists devices reported by the ADB client and lets the user either
 * project this device's screen to a chosen device or mirror a chosen device's screen. On resume it
 * registers a broadcast receiver for ADB server and projection status actions, starts the ADB
 * server service, queries the projection service and refreshes the device list. From then on the
 * receiver keeps the Compose-observed `devices` and `projectionRunning` state current. Projection
 * runs in three steps: requestProjection asks for screen-capture consent, the startMediaProjection
 * callback receives the answer, and startProjectionService starts the service; `selectedDevices`
 * carries the chosen targets across that gap. Device commands run on the IO dispatcher, each
 * through an AdbClient closed by `use`.
 */
package com.cydevia.screenshare

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.WindowMetricsCalculator
import com.cydevia.screenshare.adb.AdbClient
import com.cydevia.screenshare.adb.AdbServerService
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_DEVICE_CONNECTED
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_DEVICE_DISCONNECTED
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_FATAL_ERROR
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_FINISHED
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_STARTED
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_ADB_STARTING
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_FASTBOOT_DEVICE_CONNECTED
import com.cydevia.screenshare.adb.AdbServerService.Companion.ACTION_FASTBOOT_DEVICE_DISCONNECTED
import com.cydevia.screenshare.adb.AdbServerService.Companion.KEY_SERIAL
import com.cydevia.screenshare.adb.AdbServerService.Companion.getClientToken
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.adb.logException
import com.cydevia.screenshare.mirror.ScreenMirrorActivity
import com.cydevia.screenshare.projection.ProjectionService
import com.cydevia.screenshare.projection.ProjectionService.Companion.ACTION_GET_PROJECTION_STATUS
import com.cydevia.screenshare.projection.ProjectionService.Companion.ACTION_PROJECTION_STATUS
import com.cydevia.screenshare.projection.ProjectionService.Companion.ACTION_START_PROJECTION
import com.cydevia.screenshare.projection.ProjectionService.Companion.ACTION_STOP_PROJECTION
import com.cydevia.screenshare.projection.ProjectionService.Companion.KEY_PROJECTION_SIZE
import com.cydevia.screenshare.projection.ProjectionService.Companion.KEY_TARGET_DEVICES
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    val TAG = "MainActivity"
    /**
     * Lazy handler on the main looper, used only to retry tryStartService; onDestroy clears its
     * queue.
     */
    private val retryDelayedHandler by lazy { Handler(mainLooper) }

    /**
     * The activity-result callback receives only the capture result, so requestProjection stores
     * the chosen targets here and the callback reads them back.
     */
    val selectedDevices = arrayListOf<AndroidDevice>()
    /**
     * Snapshot state list read by SelectionScreen; refreshDeviceList replaces its contents on the
     * main thread, which triggers recomposition.
     */
    val devices = mutableStateListOf<AndroidDevice>()
    /**
     * Updated only by ACTION_PROJECTION_STATUS broadcasts, so it reflects the last status the
     * receiver saw.
     */
    val projectionRunning = mutableStateOf(false)

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the activity is
     * paused are lost; onResume compensates by re-querying status and reloading the device list.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(TAG, "received: $action")

            when(action) {
                ACTION_PROJECTION_STATUS -> {
                    // A missing "key.result" extra reads as false, so a malformed status broadcast
                    // shows projection as stopped.
                    projectionRunning.value = intent.getBooleanExtra("key.result", false)
                    Log.d(TAG, "Projection is running checked: ${intent.getBooleanExtra("key.result", false)} vs ${projectionRunning.value}")
                }
                ACTION_ADB_STARTING -> {
                }
                ACTION_ADB_STARTED -> {
                    Log.d(TAG, "Server started")
                }
                ACTION_ADB_FINISHED -> {
                }
                // Connect and disconnect events both trigger a full reload from the ADB client
                // instead of editing the list in place, so `devices` always mirrors the client's
                // latest answer.
                ACTION_ADB_DEVICE_CONNECTED -> {
                    refreshDeviceList()
                }
                ACTION_ADB_FATAL_ERROR -> {
                }
                ACTION_ADB_DEVICE_DISCONNECTED -> {
                    Log.d(TAG, "Device disconnected ${intent.getStringExtra(KEY_SERIAL)}")
                    refreshDeviceList()
                }
            }
        }
    }
    private var enabledPremium = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)

        setContent {

            // remember hands back the activity's own state objects, so the UI reads the same
            // instances the receiver and refreshDeviceList mutate.
            val devicesState = remember { devices }
            // The state object is the activity's own field, which the receiver updates; it is not
            // restored from saved state, so a recreated activity shows its own field.
            val projectionRunningState = remember { projectionRunning }
            val enabledPremiumState = remember { enabledPremium }

            // Passing `projectionRunningState.value` reads the state inside composition, so a
            // change from the receiver recomposes the screen.
            SelectionScreen(
                devicesState,
                projectionRunningState.value,
                onRefreshDevices = {
                    refreshDeviceList {}
                },
                onEnableAdbTcpIp = {
                    enableAdbTcpIp(it) {
                        Log.d(TAG, "enable tcp ip result = $it")
                    }
                },
                onSelectDeviceAndMode = { device, mode ->
                    Log.d(TAG, "Selected mode is: $mode")
                    when (mode) {
                        // The screen selects a single device, but requestProjection takes a list,
                        // so the device is wrapped.
                        CydeviaMode.Project -> requestProjection(listOf(device))
                        CydeviaMode.Mirror -> startMirroring(device)
                    }
                },
                onStopProjection = {
                    requestStopProjection()
                },
                onConnectNewDevice = { ip, port ->
                    connectNewWifiDevice(ip, port) {}
                }, isPremiumEnabled = enabledPremiumState.value
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tryStartService retry so it cannot fire against a destroyed activity.
        retryDelayedHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()
        filter.addAction(ACTION_ADB_STARTING)
        filter.addAction(ACTION_ADB_STARTED)
        filter.addAction(ACTION_ADB_FINISHED)
        filter.addAction(ACTION_ADB_DEVICE_CONNECTED)
        filter.addAction(ACTION_ADB_FATAL_ERROR)
        filter.addAction(ACTION_ADB_DEVICE_DISCONNECTED)
        filter.addAction(ACTION_FASTBOOT_DEVICE_CONNECTED)
        filter.addAction(ACTION_FASTBOOT_DEVICE_DISCONNECTED)
        filter.addAction(ACTION_PROJECTION_STATUS)
        // Paired with unregisterReceiver in onPause; registering again on each resume is valid
        // only because every pause unregisters.
        registerReceiver(receiver, filter)

        // The receiver is registered before the status request, so the reply to that request can
        // be caught.
        tryStartService()

        requestProjectionStatus()

        refreshDeviceList()
    }

    override fun onPause() {
        super.onPause()

        unregisterReceiver(receiver)
    }

    /**
     * Any exception from startService is printed and swallowed, so projectionRunning keeps its
     * previous value.
     */
    private fun requestProjectionStatus() {
        try {
            val intent = Intent(this, ProjectionService::class.java)
            intent.action = ACTION_GET_PROJECTION_STATUS
            startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun requestStopProjection() {
        try {
            val intent = Intent(this, ProjectionService::class.java)
            intent.action = ACTION_STOP_PROJECTION
            startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * onFinished is optional and runs on the main thread after `devices` already holds the new
     * list.
     */
    internal fun refreshDeviceList(onFinished: ((List<AndroidDevice>) -> Unit) ?= null) {

        Log.d(TAG, "Refreshing device list")

        lifecycleScope.launch(Dispatchers.IO) {
            // `use` closes the client even if getDeviceList throws; a new client with the current
            // token is created for every refresh.
            val list = AdbClient(getClientToken(this@MainActivity)).use { client -> client.getDeviceList() }
            Log.d(TAG, "refreshing device list: $list")
            withContext(Dispatchers.Main) {
                // Clear and addAll run together on the main thread, so the list is updated on the
                // UI thread in a single main-thread step.
                devices.clear()
                devices.addAll(list)
                onFinished?.invoke(list)
                Log.d(TAG, "done refreshing device list")
            }
        }
    }

    private fun startProjectionService(selectedDevices: ArrayList<AndroidDevice>, projectionIntent: Intent) {

        // Uses the maximum window bounds for this context; that Rect goes to the service as the
        // projection size.
        val maximumWindowMetrics = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this)

        val intent = Intent(this, ProjectionService::class.java)
        intent.action = ACTION_START_PROJECTION
        intent.putExtra(Intent.EXTRA_INTENT, projectionIntent)
        intent.putExtra(KEY_TARGET_DEVICES, selectedDevices)
        intent.putExtra(KEY_PROJECTION_SIZE, maximumWindowMetrics.bounds)


        // On API 26 and above a service started this way must be launched with
        // startForegroundService, which requires the service to call startForeground soon after
        // starting; older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }

    }

    /**
     * Registered as a field initializer, which runs during construction, so registration happens
     * before the activity reaches STARTED as the Activity Result API requires.
     */
    val startMediaProjection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Have projection permission. Can start capturing")
            // On RESULT_OK the capture consent intent is forwarded, and the non-null assertion
            // treats missing data as a crash rather than a denial.
            startProjectionService(selectedDevices, it.data!!)
        } else {
            Toast.makeText(this, "App didn't get permission to capture screen, so it won't be possible to project the screen to another device", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The parameter shadows the `devices` state field; only `selectedDevices` is written here.
     */
    fun requestProjection(devices: List<AndroidDevice>) {

        // Replacing the contents rather than appending makes sure a second request never keeps
        // targets from the first.
        selectedDevices.clear()
        selectedDevices.addAll(devices)

        val mediaProjectionManager = getSystemService(MediaProjectionManager::class.java)!!
        startMediaProjection.launch(mediaProjectionManager.createScreenCaptureIntent())
    }

    fun startMirroring(device: AndroidDevice) {
        val intent = Intent(this, ScreenMirrorActivity::class.java)
        intent.putExtra("key.android.device", device)
        startActivity(intent)
    }

    private fun tryStartService() {
        try {
            startService(Intent(this, AdbServerService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            logException(e)
            // Retries every 4000 ms until startService stops throwing; each failure is logged
            // again, and onDestroy ends the chain.
            retryDelayedHandler.postDelayed({ tryStartService() }, 4000)
        }
    }

    private fun reconnectWifiDevices() {
        lifecycleScope.launch(Dispatchers.IO) {
            AdbClient(getClientToken(this@MainActivity)).use { client ->
                val result = client.execAdbCommand(object: AdbClient.AdbResultListener {
                    override fun onAdbResult(line: String) {
                        Log.d(TAG, "Connection output: $line")
                    }

                }, null, "connect", "192.168.1.25")
                Log.d(TAG, "Connection result: $result")
            }
            Log.d(TAG, "AdbClient closed after")
        }
    }

    /**
     * Connect to the given IP:Port
     */
    internal fun connectNewWifiDevice(ip: String, port: Int, onConnectionResult: ((String) -> Unit) ?= null) {
        // The connect attempt runs on the IO dispatcher; the client is closed by `use` once the
        // command returns.
        lifecycleScope.launch(Dispatchers.IO) {
            AdbClient(getClientToken(this@MainActivity)).use { client ->
                val result = client.execAdbCommand(object: AdbClient.AdbResultListener {
                    override fun onAdbResult(line: String) {
                        Log.d(TAG, "Connection output: $line")
                    }

                }, null, "connect", "$ip:$port")
                Log.d(TAG, "Connection result new device: $result")
                withContext(Dispatchers.Main) {
                    onConnectionResult?.invoke((if (result == 0) "Successfully connected to " else "Could not connect to ") + "$ip:$port")
                }
            }
            Log.d(TAG, "AdbClient closed after")
        }
    }

    /**
     * Enable ADB over TCP/IP (5555) on selected device and connect
     */
    internal fun enableAdbTcpIp(device: AndroidDevice, onResult: ((String) -> Unit) ?= null) {
        Log.d(TAG, "Trying to enable adb tcpip for $device")
        // Reads the Wi-Fi address, switches the device to TCP mode, then connects, all with one
        // client.
        lifecycleScope.launch(Dispatchers.IO) {
            AdbClient(getClientToken(this@MainActivity)).use { client ->
                // Example command should show something like: inet 192.168.1.25/24 brd 192.168.1.255 scope global wlan0
                val ip = client.execAdbCommand(device, "shell", "ip -f inet addr show wlan0 | grep \"inet \"")?.let {
                    if (it.contains("inet ")) it.substring(it.indexOf("inet ") + 5, it.indexOf("/")).trim() else null
                }

                // The tcpip result is only logged; the connect step runs whether or not this
                // command succeeded.
                val result = client.execAdbCommand(device, "tcpip", "5555")
                Log.d(TAG, "tcpip result: $result")

                if (!ip.isNullOrEmpty()) {
                    // A null command result becomes an empty string, so onResult always receives a
                    // non-null String.
                    val connectResult = client.execAdbCommand(device, "connect", "$ip:5555") ?: ""
                    // Unlike connectNewWifiDevice, this callback is invoked on the IO dispatcher,
                    // not switched to the main thread.
                    onResult?.invoke(connectResult)
                } else {
                    // Reached when the address lookup failed or returned an empty string; tcpip
                    // mode has still been requested by then.
                    onResult?.invoke("Cannot get IP address! Check WiFi connection and try to connect manually by tapping the +plug icon top right.")
                }
            }
        }

    }

}
