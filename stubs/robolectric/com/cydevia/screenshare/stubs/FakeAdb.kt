// Stand-in for the app's native adb library (libc++_shared, libadb-sixo, libcydevia), which cannot be
// had here: a small adb server and the phones it commands. Nothing is canned: every answer comes from
// the phones that a run or test sets up and from the command. AdbShadows.kt hands the app's native
// calls to it under Robolectric.
package com.cydevia.screenshare.stubs

import com.cydevia.screenshare.adb.AdbClient
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object FakeAdb {
    private val loopback: InetAddress = InetAddress.getLoopbackAddress()

    /** A phone: what `devices -l` shows of it, whether it is in fastboot mode, its Wi-Fi address. */
    class Phone(
        val serial: String,
        val product: String,
        val model: String,
        val device: String,
        val fastboot: Boolean = false,
        val wifiAddress: String? = null,
        val screenWidth: Int = 1080,
        val screenHeight: Int = 2340
    ) {
        var state = "device"
        var usbName: String? = null
        var usbPath: String? = null
        /** files pushed to the phone */
        val files: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** every line its shell commands printed */
        val output = CopyOnWriteArrayList<String>()
        /** its abstract sockets (localabstract:NAME), as loopback server sockets */
        val abstractSockets = ConcurrentHashMap<String, ServerSocket>()
    }

    /** An entry of `devices`: a phone reached over USB (its serial) or over TCP ("host:port"). */
    private class Connection(val serial: String, val devpath: String, val phone: Phone)

    @Volatile var running = false
        private set
    @Volatile var onConnected: AdbClient.AdbResultListener? = null
    @Volatile var onDisconnected: AdbClient.AdbResultListener? = null
    @Volatile var onFatalError: AdbClient.AdbResultListener? = null

    private val connections = java.util.concurrent.ConcurrentSkipListMap<String, Connection>()
    private val usbPhones = ConcurrentHashMap<String, Phone>()
    /** adb phones plugged in by USB that the app has not registered yet, oldest first */
    private val unregistered = java.util.concurrent.ConcurrentLinkedQueue<Phone>()
    private val tcpListeners = ConcurrentHashMap<Int, Phone>()
    private val forwards = ConcurrentHashMap<Int, ServerSocket>()
    private val openSockets = CopyOnWriteArrayList<Closeable>()
    private var nextClient = 1L
    private var usbCount = 0

    /** Stops the server and forgets every phone, closing what they had open. */
    @Synchronized
    fun reset() {
        running = false
        onConnected = null
        onDisconnected = null
        onFatalError = null
        connections.clear()
        usbPhones.clear()
        unregistered.clear()
        usbCount = 0
        tcpListeners.clear()
        forwards.clear()
        openSockets.forEach(::closeQuietly)
        openSockets.clear()
    }

    fun start(): Boolean {
        running = true
        return true
    }

    @Synchronized
    fun newClient(): Long = nextClient++

    /** The forwarded local ports. */
    fun forwardedPorts(): Set<Int> = forwards.keys.toSet()

    /** The serials that `devices` lists. */
    fun serials(): List<String> = connections.keys.toList()

    // ---------------------------------------------------------------- USB

    /** The phone is plugged in by USB; returns its USB device name. */
    @Synchronized
    fun plugUsb(phone: Phone): String {
        val name = "/dev/bus/usb/001/%03d".format(++usbCount)
        phone.usbName = name
        phone.usbPath = "usb:1-$usbCount"
        usbPhones[name] = phone
        if (!phone.fastboot) unregistered += phone
        return name
    }

    /** The phone is pulled out: it leaves the list, and the server reports it lost. */
    fun unplugUsb(phone: Phone) {
        usbPhones.remove(phone.usbName)
        unregistered.remove(phone)
        if (connections.remove(phone.serial) != null) onDisconnected?.onAdbResult(phone.serial)
    }

    // The app's USB connection has no real descriptor here, so these answer for the adb phone
    // plugged first that is not registered yet.
    fun isAdbDevice(): Boolean = unregistered.isNotEmpty()

    fun registerUsbDevice() {
        val phone = unregistered.poll() ?: return
        connections[phone.serial] = Connection(phone.serial, phone.usbPath!!, phone)
        onConnected?.onAdbResult(phone.serial)
    }

    fun isFastbootDevice(usbName: String): Boolean = usbPhones[usbName]?.fastboot == true

    /** fastboot on the phone at usbName: `fastboot devices` lists it. */
    fun execFastboot(usbName: String, outFile: String, errFile: String, args: List<String>) {
        val phone = usbPhones[usbName]?.takeIf { it.fastboot }
        val command = args.dropWhile { it == "fastboot" }
        when {
            phone == null -> File(errFile).writeText("< waiting for any device >\n")
            command == listOf("devices") -> File(outFile).writeText("${phone.serial}\tfastboot\n")
            else -> File(errFile).writeText("fastboot: usage: unknown command ${command.joinToString(" ")}\n")
        }
    }

    // ---------------------------------------------------------------- TCP

    /** The phone's adb daemon listens on host:port (port 0 picks a free one); returns the port. */
    fun listen(phone: Phone, host: String = "127.0.0.1", port: Int = 0): Int {
        val server = ServerSocket(port, 50, InetAddress.getByName(host))
        openSockets += server
        tcpListeners[server.localPort] = phone
        thread(isDaemon = true, name = "adbd ${phone.serial}") {
            try {
                // Unlike adbd, each connection is closed at once; connect only needs the accept to
                // succeed.
                while (true) server.accept().close()
            } catch (e: IOException) {
                // closed
            }
        }
        return server.localPort
    }

    // ---------------------------------------------------------------- commands

    /** Runs an adb command line; each piece of output goes to out. Returns the exit code. */
    fun exec(args: List<String>, out: (String) -> Unit): Int {
        var command = args
        var target: String? = null
        if (command.size >= 2 && command[0] == "-s") {
            target = command[1]
            command = command.drop(2)
        }
        if (!running) {
            out("error: cannot connect to daemon")
            return 1
        }
        if (command.isEmpty()) return 1
        when (command[0]) {
            "devices" -> {
                out(connections.values.joinToString("") {
                    "${it.serial}\t@${it.phone.state}\t@${it.devpath}\t@${it.phone.product}\t@${it.phone.model}\t@${it.phone.device};\n"
                })
                return 0
            }
            "connect" -> return connect(command.getOrElse(1) { "" }, out)
        }
        val connection = if (target == null) connections.values.singleOrNull()
            else connections[target] ?: connections.values.firstOrNull { it.devpath == target }
        if (connection == null) {
            out(when {
                target != null -> "error: device '$target' not found"
                connections.isEmpty() -> "error: no devices/emulators found"
                else -> "error: more than one device/emulator"
            })
            return 1
        }
        val phone = connection.phone
        if (phone.state != "device") {
            out("error: device ${phone.state}")
            return 1
        }
        return when (command[0]) {
            "push" -> push(phone, command, out)
            "shell" -> shell(phone, command.drop(1), out)
            "tcpip" -> {
                val port = command.getOrNull(1)?.toIntOrNull() ?: return 1.also { out("error: bad port") }
                out("restarting in TCP mode port: $port")
                // Real adb restarts the phone's daemon in TCP mode and the USB entry drops out.
                // Here the USB connection stays listed, and a phone without wifiAddress gets no
                // listener.
                phone.wifiAddress?.let { listen(phone, it, port) }
                0
            }
            "forward" -> forward(phone, command.drop(1), out)
            "reverse" -> if (command.getOrNull(1) == "--remove") 0 else 1.also { out("error: unsupported") }
            else -> 1.also { out("adb: unknown command ${command[0]}") }
        }
    }

    private fun connect(address: String, out: (String) -> Unit): Int {
        val host = address.substringBeforeLast(":")
        val port = address.substringAfterLast(":", "5555").toIntOrNull() ?: 5555
        val serial = "$host:$port"
        if (connections.containsKey(serial)) {
            out("already connected to $serial")
            return 0
        }
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 2000) }
        } catch (e: IOException) {
            out("failed to connect to '$serial': ${e.message}")
            return 1
        }
        val phone = tcpListeners[port]
        if (phone == null) {
            out("failed to connect to '$serial': not an adb daemon")
            return 1
        }
        connections[serial] = Connection(serial, "", phone)
        out("connected to $serial")
        onConnected?.onAdbResult(serial)
        return 0
    }

    private fun push(phone: Phone, command: List<String>, out: (String) -> Unit): Int {
        val local = command.getOrNull(1)
        val remote = command.getOrNull(2)
        if (local == null || remote == null || !File(local).isFile) {
            out("adb: error: cannot stat '$local': No such file or directory")
            return 1
        }
        // Only the remote path is kept; unlike adb push, no file content reaches the phone.
        phone.files += remote
        out("$local: 1 file pushed.")
        return 0
    }

    private fun shell(phone: Phone, words: List<String>, out: (String) -> Unit): Int {
        val print = { line: String -> phone.output += line; out(line) }
        val line = words.joinToString(" ")
        return when {
            line.startsWith("ip -f inet addr show wlan0") -> {
                print(phone.wifiAddress?.let { "    inet $it/24 brd 255.255.255.255 scope global wlan0" } ?: "")
                0
            }
            words.firstOrNull() == "ls" -> {
                val dir = words.getOrElse(1) { "/" }.trimEnd('/')
                print(phone.files.filter { File(it).parent == dir }.joinToString("\n") { File(it).name })
                0
            }
            words.firstOrNull()?.startsWith("CLASSPATH=") == true && words.getOrNull(1) == "app_process" -> {
                val classPath = words[0].substringAfter("=")
                val className = words.getOrNull(3)
                if (classPath !in phone.files || className != ScreenServerStandIn.CLASS_NAME) {
                    print("Error: Could not find or load main class $className")
                    return 1
                }
                val options = words.drop(5).associate { it.substringBefore("=") to it.substringAfter("=") }
                ScreenServerStandIn(phone, options, print).run()
            }
            else -> 127.also { print("/system/bin/sh: ${words.firstOrNull()}: inaccessible or not found") }
        }
    }

    private fun forward(phone: Phone, words: List<String>, out: (String) -> Unit): Int {
        if (words.firstOrNull() == "--remove") {
            val port = words.getOrNull(1)?.removePrefix("tcp:")?.toIntOrNull()
            val listener = port?.let { forwards.remove(it) }
            if (listener == null) {
                out("error: listener '${words.getOrNull(1)}' not found")
                return 1
            }
            closeQuietly(listener)
            return 0
        }
        // Real adb forward tcp:0 picks a free port and prints it. Here nothing is printed, and the
        // listener is kept under port 0.
        val port = words.getOrNull(0)?.removePrefix("tcp:")?.toIntOrNull()
        val socketName = words.getOrNull(1)?.removePrefix("localabstract:")
        if (port == null || socketName == null) return 1.also { out("error: wrong forward spec") }
        val listener = try {
            ServerSocket(port, 50, loopback)
        } catch (e: IOException) {
            out("error: cannot bind listener: ${e.message}")
            return 1
        }
        forwards[port] = listener
        openSockets += listener
        thread(isDaemon = true, name = "forward tcp:$port") {
            try {
                while (true) {
                    val client = listener.accept()
                    openSockets += client
                    // like adb: nobody listening on the phone's socket closes the connection
                    val server = phone.abstractSockets[socketName]
                    if (server == null) {
                        client.close()
                        continue
                    }
                    val toPhone = Socket(loopback, server.localPort)
                    openSockets += toPhone
                    relay(client.getInputStream(), toPhone.getOutputStream(), toPhone)
                    relay(toPhone.getInputStream(), client.getOutputStream(), client)
                }
            } catch (e: IOException) {
                // listener removed
            }
        }
        return 0
    }

    private fun relay(from: InputStream, to: OutputStream, closeWhenDone: Socket) {
        thread(isDaemon = true, name = "relay") {
            try {
                from.copyTo(to, 4096)
            } catch (e: IOException) {
                // one side closed
            }
            closeQuietly(closeWhenDone)
        }
    }

    internal fun track(closeable: Closeable) {
        openSockets += closeable
    }

    private fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (e: IOException) {
            // already closed
        }
    }
}
