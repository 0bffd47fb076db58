/*
 * Runs an Android service that starts a native ADB server, watches USB broadcasts and hands each
 * attached device either to native adb registration or to a fastboot path. onCreate registers the
 * USB receiver, broadcasts ACTION_ADB_STARTING, then launches two IO coroutines. One polls
 * isAdbServerRunning until it reports true. The other calls adbStart with a per-install client
 * token if no server is running yet. Native connect, disconnect and fatal-error callbacks become
 * broadcasts, and the companion's fastboot helpers pass a USB file descriptor to native code.
 * onDestroy ends the whole process.
 */
package com.cydevia.screenshare.adb

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.system.Os
import android.util.Log
import android.widget.Toast
import com.cydevia.screenshare.utils.PreferenceProvider
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdbServerService: Service() {


    companion object {


        private const val TAG = "AdbServerService"
        public const val ACTION_ADB_SERVER_ONLINE = "example.vendor.ACTION_ADB_SERVER_STATUS"
        public const val ACTION_GET_ADB_SERVER_ONLINE = "example.vendor.ACTION_GET_ADB_SERVER_STATUS"
        const val ACTION_REGISTER_DNS_SERVICE = "action.adb.REGISTER_DNS_SERVICE"
        public const val ACTION_ADB_DEVICE_CONNECTED = "action.adb.device.connected"
        public const val ACTION_ADB_DEVICE_DISCONNECTED = "action.adb.device.disconnected"
        public const val ACTION_ADB_FATAL_ERROR = "action.adb.device.fatal.error"
        public const val ACTION_ADB_STARTING = "action.adb.starting"
        public const val ACTION_ADB_STARTED = "action.adb.started"
        public const val ACTION_ADB_FINISHED = "action.adb.finished"

        public const val ACTION_FASTBOOT_DEVICE_CONNECTED = "action.fastboot.device.connected"
        public const val ACTION_FASTBOOT_DEVICE_DISCONNECTED = "action.fastboot.device.disconnected"

        private const val ACTION_USB_PERMISSION = "example.vendor.remcam.USB_PERMISSION"
        private const val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"

        public const val ACTION_QUIT_APP = "com.cydevia.screenshare.action.QUIT_APP"

        private const val FASTBOOT_OUT_FILE = "stdout.out"
        private const val FASTBOOT_ERR_FILE = "stderr.out"

        public const val KEY_SERIAL = "key_serial"

        public const val KEY_DNS_SERVICE_NAME = "key.dns.service.name"
        public const val KEY_DNS_SERVICE_PORT = "key.dns.service.port"
        public const val DNS_SERVICE_NAME = "bugjaeger_ps"

        public const val CODE_QUIT_APP = 1234511

        /**
         * Lives in the companion, so it is shared by every instance in the process, and it is a
         * ConcurrentHashMap because receiver coroutines on Dispatchers.IO add and remove entries.
         * The map owns each stored connection: an entry's connection is closed when the detach
         * branch removes it.
         */
        private val fastbootDevices: MutableMap<UsbDevice, UsbDeviceConnection> = ConcurrentHashMap()


        public val CLIENT_TOKEN_PREFS =
            "client_token_prefs"

        public val CLIENT_TOKEN_KEY =
            "client_token_key"

        public val CLIENT_TOKEN_LENGTH =
            10

        /**
         * Reads the stored token and, when it is blank or the read throws, generates a new
         * CLIENT_TOKEN_LENGTH-character one and saves it with apply(), which writes
         * asynchronously. The new token is returned even if saving fails, so a later call could
         * then generate a different token.
         */
        public fun getClientToken(context: Context): String {
            val prefs = PreferenceProvider.getSharedPreferences(
                context, CLIENT_TOKEN_PREFS
            )

            var token = ""
            try {
                token = prefs.getString(CLIENT_TOKEN_KEY, "")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (token.isBlank()) {
                token = getSecureRandomAscii(CLIENT_TOKEN_LENGTH)
                try {
                    prefs.edit().putString(CLIENT_TOKEN_KEY, token).apply()
                } catch (e: IllegalArgumentException) {
                    logException(e)
                    e.printStackTrace()
                } catch (e: Exception) {
                    logException(IllegalArgumentException(
                        "Trying to insert token " + token + " into ContentResolver " + e.message)
                    )
                    e.printStackTrace()
                }
            }

            return token
        }

        private val CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

        /**
         * Each character is drawn with SecureRandom from the 62 characters in CHARACTERS. For
         * length 10 that gives 62^10 ≈ 8.4×10^17 values, about 59.5 bits.
         */
        private fun getSecureRandomAscii(length: Int): String {
            val result = StringBuilder(length)
            val random = SecureRandom()

            for (i in 0 until length) {
                result.append(CHARACTERS.get(random.nextInt(CHARACTERS.length)))
            }

            return result.toString()
        }

        @JvmStatic
        public external fun isAdbServerRunning(): Boolean


        @JvmStatic
        private external fun isFastbootDevice(fd: Int, devname: String, serial: String?): Boolean

        @JvmStatic
        private external fun raiseSignal()

        @JvmStatic
        private external fun execFastboot(outfile: String, errfile: String, fd: Int, devName: String, serial: String, vararg args: String)

        @JvmStatic
        private external fun execFastbootWithOutputListener(listener: AdbClient.AdbResultListener, fd: Int, devName: String, serial: String, vararg args: String)

        @JvmStatic
        public external fun setOnConnectedListener(listener: AdbClient.AdbResultListener)

        @JvmStatic
        public external fun setOnDisconnectedListener(listener: AdbClient.AdbResultListener)

        @JvmStatic
        public external fun setOnFatalErrorListener(listener: AdbClient.AdbResultListener)

        @JvmStatic
        public external fun startScanning(token: String, port: String, listener: AdbClient.AdbResultListener)


        /**
         * Uses a connection the caller already holds and does not close it. Any exception from the
         * serial lookup or the native check is logged and reported as "not fastboot".
         */
        private fun isFastbootDevice(connection: UsbDeviceConnection, device: UsbDevice): Boolean {

            try {
                val serial = device.serialNumber
                return isFastbootDevice(connection.getFileDescriptor(), device.deviceName, serial)
            } catch (e: Exception) {
                logException(e)
                return false
            }
        }

        /**
         * Unlike the private overload, it opens its own connection and closes it in finally, so
         * the caller needs no open connection.
         */
        fun isFastbootDevice(usbManager: UsbManager, device: UsbDevice): Boolean {

            val connection = usbManager.openDevice(device)

            try {
                val serial = device.serialNumber
                return isFastbootDevice(connection.getFileDescriptor(), device.deviceName, serial)
            } catch (e: Exception) {
                logException(e)
                return false
            } finally {
                connection.close()
            }
        }

        /**
         * Native code writes the fastboot output into two fixed files in cacheDir. Each file is
         * deleted and recreated first so it starts empty. The result is stdout text, a newline,
         * then stderr text. A null serial is passed as an empty string.
         */
        @Throws(IOException::class)
        private fun execFastboot(ctx: Context, connection: UsbDeviceConnection, device: UsbDevice, vararg args: String): String {
            var serial = device.serialNumber

            if (serial == null)
                serial = ""

            val outFile = File(ctx.cacheDir, FASTBOOT_OUT_FILE)
            outFile.delete()
            outFile.parentFile.mkdirs()
            outFile.createNewFile()

            val errFile = File(ctx.cacheDir, FASTBOOT_ERR_FILE)
            errFile.delete()
            errFile.parentFile.mkdirs()
            errFile.createNewFile()


            Log.d(TAG, "Java Serial test=$serial")
            execFastboot(outFile.getAbsolutePath(), errFile.getAbsolutePath(), connection.getFileDescriptor(), device.deviceName, serial, *args)
            return outFile.readText() + "\n" + errFile.readText()
        }

        @Throws(IOException::class)
        fun execFastboot(ctx: Context, usbManager: UsbManager, device: UsbDevice, vararg args: String): String {
            Log.d(TAG, "execFastboot() " + args.joinToString(" "))


            val connection = usbManager.openDevice(device)

            val txt = execFastboot(ctx, connection, device, *args)
            connection.close()
            return txt
        }

        /**
         * Streams output to the listener instead of through files, and closes the connection once
         * the native call returns.
         */
        fun execFastboot(listener: AdbClient.AdbResultListener, usbManager: UsbManager, device: UsbDevice, vararg args: String) {
            Log.d(TAG, "execFastboot() " + args.joinToString(" "))


            val connection = usbManager.openDevice(device)
            execFastbootWithOutputListener(listener, connection.getFileDescriptor(), device.deviceName, device.serialNumber ?: "", *args)
            connection.close()
        }

        /**
         * Used for fastboot commands that need no USB device: it passes -1 for the descriptor and
         * "n/a" for the device name and serial.
         */
        fun execFastboot(listener: AdbClient.AdbResultListener, vararg args: String) {
            Log.d(TAG, "execFastboot(nulldevice) " + args.joinToString(" "))

            execFastbootWithOutputListener(listener, -1, "n/a", "n/a", *args)
        }
    }

    /**
     * MainScope defaults to the main thread, so every launch here asks for Dispatchers.IO
     * explicitly to keep native and USB calls off it.
     */
    private val scope: CoroutineScope = MainScope()

    private val usbManager: UsbManager by lazy {
        getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Each intent is handled in its own IO coroutine, after Native.init(). Exceptions from
     * processUsbIntent, including a missing "device" extra, are only printed.
     */
    private val usbReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch(Dispatchers.IO) {

                try {
                    Native.init();
                    processUsbIntent(intent);
                } catch (e: Exception ) {
                    e.printStackTrace();
                }
            }
        }
    };

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The receiver is registered before the server launch so USB events during startup are already
     * handled. If registration throws, ACTION_ADB_STARTING is not sent, but the server is still
     * launched.
     */
    override fun onCreate() {
        super.onCreate()

        try {
            initUsbReceiver();
            sendBroadcast(Intent(ACTION_ADB_STARTING));
        } catch (e: Exception) {
            logException(e);
            e.printStackTrace();
        }


        launchServerAsync();
    }

    /**
     * Logs a heartbeat and reposts itself on the main looper every 3000 ms, so once called it
     * keeps running for the life of the process.
     */
    fun testIfRunning() {
        Log.d("AdbServerService","Still running ${System.currentTimeMillis()}")
        Handler(mainLooper).postDelayed({
            testIfRunning()
        }, 3000L)
    }

    /**
     * exitProcess(0) ends the process, and with it the native server and any coroutines still in
     * scope, right after the finished broadcast is sent.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(usbReceiver);

        sendBroadcast(Intent(ACTION_ADB_FINISHED));
        Log.d(TAG, "ADB server offline");
        exitProcess(0)
    }

    @Volatile private var serverOnline = false

    /**
     * ACTION_QUIT_APP stops the service, which leads to onDestroy and process exit.
     * ACTION_GET_ADB_SERVER_ONLINE answers with an ACTION_ADB_SERVER_ONLINE broadcast carrying
     * serverOnline under "key.result". That value is false until the poller has seen the server.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_QUIT_APP -> {

                Log.d(TAG, "quiting adb servier");
                stopForeground(true);
                stopSelf();
            }
            ACTION_GET_ADB_SERVER_ONLINE -> {
                val getStatusIntent = Intent(ACTION_ADB_SERVER_ONLINE);
                getStatusIntent.putExtra("key.result", serverOnline)
                sendBroadcast(getStatusIntent)
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Hands the three listener objects to native code. It is called from the polling coroutine
     * after Native.init().
     */
    private fun initNativeListeners() {
        setOnConnectedListener(deviceConnectedListener);
        setOnDisconnectedListener(deviceDisconnectedListener);
        setOnFatalErrorListener(fatalErrorListener);
    }

    /**
     * The native result string is forwarded as the device serial under KEY_SERIAL. This broadcast
     * is limited to the app's own package with setPackage.
     */
    private val deviceConnectedListener = object: AdbClient.AdbResultListener {
        override fun onAdbResult(result: String) {
            Log.d(TAG, "deviceConnectedListener - New device connected and authorized: $result")

            val connectedIntent = Intent(ACTION_ADB_DEVICE_CONNECTED)
            connectedIntent.setPackage(packageName)
            connectedIntent.putExtra(KEY_SERIAL, result)
            sendBroadcast(connectedIntent)
        }
    }

    /**
     * Forwards the native error text under "key.error".
     */
    private val fatalErrorListener = object: AdbClient.AdbResultListener {
        override fun onAdbResult(result: String) {
            Log.d(TAG, "fatalErrorListener: $result")

            val fatalIntent = Intent(ACTION_ADB_FATAL_ERROR)
            fatalIntent.putExtra("key.error", result)
            sendBroadcast(fatalIntent)
        }
    }

    /**
     * Forwards the serial of the device that went away under KEY_SERIAL.
     */
    private val deviceDisconnectedListener = object: AdbClient.AdbResultListener {
        override fun onAdbResult(result: String) {
            Log.d(TAG, "deviceDisconnectedListener(): Device $result disconnected")
            val disconnectedIntent = Intent(ACTION_ADB_DEVICE_DISCONNECTED)
            disconnectedIntent.putExtra(KEY_SERIAL, result)
            sendBroadcast(disconnectedIntent)
        }
    }

    /**
     * Two coroutines run concurrently and may start in either order. The first polls for a running
     * server and the second starts it. The poller checks every 300 ms and gives up after 10 × 1000
     * = 10000 ms, about 33 checks if each check is quick. It then shows a toast on the main
     * thread, waits 1 s so the toast can appear, and exits the process.
     */
    private fun launchServerAsync() {
        scope.launch(Dispatchers.IO) {

            // The third argument is the overwrite flag. SIXO_ADB_HOMEDIR is always set to the
            // cache directory, while ADB_VENDOR_KEY is set only if it is not already present in
            // the environment.
            Os.setenv("SIXO_ADB_HOMEDIR", cacheDir.absolutePath, true)
            Os.setenv("ADB_VENDOR_KEY", cacheDir.absolutePath, false)


            Native.init()

            initNativeListeners();
            try {
                val startTime = System.currentTimeMillis();
                val maxSeconds = 10; // wait max N seconds
                do {

                    // Lets the loop end if the scope has been cancelled.
                    if (!scope.isActive)
                        return@launch

                    // The only way out of the loop besides timeout or an exception. It broadcasts
                    // ACTION_ADB_STARTED and flips serverOnline exactly once.
                    if (isAdbServerRunning()) {
                        Log.d(TAG, "AdbServer online");
                        sendBroadcast(Intent(ACTION_ADB_STARTED));
                        serverOnline = true;
                        break;
                    }

                    if (System.currentTimeMillis() - startTime > maxSeconds * 1000L) {
                        // security exit - to avoid getting stuck in an infinite loop
                        Handler(mainLooper).post {
                            Toast.makeText(
                                this@AdbServerService,
                                "Cannot start ADB server. Try to restart the app!",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        delay(1000L)
                        exitProcess(0)
                    }
                    Log.d(TAG, "server not running...trying again");
                    delay(300L);
                } while (true);

            } catch (e: Exception) {
                Log.e(TAG, "Could not determine if server is running");
                e.printStackTrace();
                logException(e);
            }
        }
        // start thread to launch ADB server
        scope.launch(Dispatchers.IO) {

            // Called again here because this coroutine may run before the polling one.
            Native.init();

            val token = getClientToken(this@AdbServerService)

            // Checking first means a second onCreate in the same process does not call adbStart
            // again while a server is already up.
            val isRunning = isAdbServerRunning()
            Log.d(TAG, "trying to launch server: running=${isRunning}");


            if (!isRunning) {
                adbStart(this@AdbServerService.cacheDir!!.absolutePath, token);
            } else
                Log.d(TAG, "Somebody called startService(), when server was already started");
        }
    }

    /**
     * Instance native methods, unlike the static ones in the companion.
     */
    private external fun adbStart(cacheDir: String, clientToken: String): Boolean;

    private external fun adbStop();

    private external fun isAdbDevice(fd: Int): Boolean;

    private external fun registerAdbDevice(fd: Int);

    private external fun initPath(path: String);

    // ========================== USB ======================================

    private fun initUsbReceiver() {
        Log.d(TAG, "Initializing usb receiver")
        // The custom connected action and ACTION_USB_PERMISSION are app-defined.
        // ACTION_USB_DEVICE_DETACHED and USB_STATE come from the system. On Android 13 and later
        // registerReceiver needs an export flag, and RECEIVER_NOT_EXPORTED is used. Older versions
        // take none.
        val filter = IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(ACTION_USB_STATE);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction("bugjaeger.action.usb.device.connected");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Throws(IOException::class)
    private fun processUsbIntent(intent: Intent) {

        // Every branch below runs on Dispatchers.IO off the receiver thread. Each branch opens its
        // own connection. A registered adb device keeps its connection; fastboot connections stored
        // in fastbootDevices are closed on detach, and the others once they are no longer used.
        if (intent.action == "bugjaeger.action.usb.device.connected") {
            Log.d(TAG, "Usb device connected")

            // A missing "device" extra throws here, and the receiver's catch only prints it.
            val device = intent.getParcelableExtra<UsbDevice>("device")!!
            Log.d(TAG, "device=${device}")
            if (!usbManager.hasPermission(device)) {
                Log.d(TAG, "No permission to use USB device. Requesting permission..");
                requestUsbPermission(device);
            } else {

                // If the device turns out to be adb, this connection is left open because native
                // code keeps using its descriptor. If it is fastboot, the connection is handed to
                // fastbootDevices.
                val connection = usbManager.openDevice(device);

                if (connection != null) {
                    if (isAdbDevice(connection.getFileDescriptor())) {
                        Log.d(TAG, "registering device");
                        registerAdbDevice(connection.getFileDescriptor());
                    } else if (isFastbootDevice(connection, device)) {

                        fastbootDevices.put(device, connection);


                        Log.d(TAG, "isFastbootDevice=true")



                        // The broadcast carries an AndroidDevice describing the fastboot device by
                        // name and serial, marked as fastboot and new.
                        val fastbootDevice = AndroidDevice()
                        fastbootDevice.device = device.deviceName
                        fastbootDevice.serial = device.serialNumber
                        fastbootDevice.isFastboot = true
                        fastbootDevice.isNew = true


                        val connectedIntent = Intent(ACTION_FASTBOOT_DEVICE_CONNECTED);
                        connectedIntent.putExtra("key.android.device", fastbootDevice);
                        sendBroadcast(connectedIntent);

                        // broadcast FASTBOOT_DEVICE CONNECTED

                    } else {
                        Log.e(TAG, "not recognized as adb or fastboot usb device")
                        connection.close()
                    }
                } else {
                    Log.d(TAG, "device open returned null connection!")
                }

            }
        }
        else if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {

            Log.d(TAG, "Usb device detached")

            // deviceList is keyed by device name, so any stored fastboot device whose name is no
            // longer present is treated as detached. The return stops after the first match, so
            // one detach event reports at most one fastboot device. Removing while iterating a
            // ConcurrentHashMap's keys does not throw.
            val liveDevices = usbManager.deviceList

            for (device in fastbootDevices.keys) {
                if (!liveDevices.containsKey(device.deviceName)) {
                    // forget the detached device so later detach events are matched correctly
                    fastbootDevices.remove(device)?.close()

                    // The disconnect broadcast uses the same AndroidDevice shape as the connect
                    // broadcast, including isNew = true.
                    val fastbootDevice = AndroidDevice()
                    fastbootDevice.device = device.deviceName
                    fastbootDevice.serial = device.serialNumber
                    fastbootDevice.isFastboot = true
                    fastbootDevice.isNew = true

                    val disconnectIntent = Intent(ACTION_FASTBOOT_DEVICE_DISCONNECTED)
                    disconnectIntent.putExtra("key.android.device", fastbootDevice)
                    sendBroadcast(disconnectIntent)

                    Log.d(TAG, "fastboot disconnecting ${device.deviceName}: ${fastbootDevice.serial}")

                    Log.d(TAG, "fastboot disconnecting - total connected ${fastbootDevices.size}")

                    return;
                }
            }



        } else if (intent.action.equals(ACTION_USB_STATE, true)) {

            // The action is matched case-insensitively. Every attached device the app may use is
            // rescanned, and devices without permission are skipped.
            Log.d(TAG, "Usb state changed")

            for (device in usbManager.deviceList.values) {
                Log.d(TAG, "Connected device ${device}");


                if (usbManager.hasPermission(device)) {
                    val connection = usbManager.openDevice(device);
                    if (connection != null && device != null) {
                        Log.d(
                            TAG,
                            "isFastbootDevice()=${isFastbootDevice(connection, device)}"
                        )

                        // An adb device keeps this connection for native use. For a fastboot
                        // device, "fastboot devices" runs over a second connection that
                        // execFastboot opens and closes itself. This branch's connection is then
                        // closed.
                        if (isAdbDevice(connection.getFileDescriptor())) {
                            registerAdbDevice(connection.getFileDescriptor());
                        } else {
                            if (isFastbootDevice(connection, device)) {
                                Log.d(TAG, "isFastbootDevice=true")
                                Log.d(
                                    TAG,
                                    "result=" + execFastboot(
                                        this,
                                        usbManager,
                                        device,
                                        "fastboot",
                                        "devices"
                                    )
                                )
                            }
                            connection.close()
                        }
                    }
                }
            }
        } else if (intent.action == ACTION_USB_PERMISSION) {
            // synchronized on the service instance, so two permission results handled on different
            // IO threads run this block one at a time.
            synchronized(this) {
                val device = intent.getParcelableExtra<UsbDevice>("device");

                // A missing granted extra counts as denied, because the default is false.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.d(TAG, "Usb permission granted")
                    if (device != null) {
                        val connection = usbManager.openDevice(device);

                        if (connection != null) {

                            Log.d(
                                TAG,
                                "isFastbootDevice()=${isFastbootDevice(connection, device)}"
                            )

                            if (isAdbDevice(connection.getFileDescriptor())) {
                                registerAdbDevice(connection.getFileDescriptor());
                            } else {
                                // This overload opens and closes its own connection, so the device
                                // is opened a second time while the outer connection is still
                                // open.
                                if (isFastbootDevice(usbManager, device)) {
                                    Log.d(TAG, "devname=${device.deviceName}")
                                    Log.d(
                                        TAG,
                                        "result=" + execFastboot(
                                            this,
                                            usbManager,
                                            device,
                                            "fastboot",
                                            "devices"
                                        )
                                    )
                                }
                                connection.close()
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "permission denied for device $device")
                }
            }
        }
    }


    /**
     * Request code 0 and the same action mean every request reuses one PendingIntent. It must be
     * mutable (explicit on Android 12 and later), so the system can add the device and the
     * granted flag to it.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        try {
            // Request code 0 combined with the same action means each call reuses one
            // PendingIntent.
            val permissionIntent = PendingIntent.getBroadcast(
                this, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            usbManager.requestPermission(device, permissionIntent);
        } catch (e: Exception) {
            logException(e);
        }
    }

}
