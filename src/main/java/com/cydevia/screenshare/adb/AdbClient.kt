/*
 * Wraps a native adb client handle: construction sets the client token and obtains a native
 * pointer, then the public methods build adb argument lists and pass them with that pointer to the
 * native functions. Each method that uses the pointer checks it first, because destroyAdbClient
 * (also reached through close) sets it to zero. getDeviceList runs "devices -l" through the
 * string-returning execAdbCommand overload and parses the reply into AndroidDevice objects. The
 * two overloads that take a device share one targeting rule, which turns the device's serial or
 * devpath into a leading "-s" pair.
 */
package com.cydevia.screenshare.adb

import android.util.Log
import java.io.Closeable
import java.util.Locale

class AdbClient(val clientToken:String) : Closeable {

    /**
     * Native handle; 0 means the client was never created or has been released.
     */
    private var ptr = 0L

    /**
     * Passed as the callback to the Int-returning native execAdbCommand.
     */
    interface AdbResultListener{
        fun onAdbResult(result:String)
    }

    /**
     * The token is set before the native client is created. A zero handle aborts construction with
     * NullPointerException, so every constructed instance starts with a nonzero ptr.
     */
    init {
        setClientToken(clientToken)
        ptr = createAdbClient()
        if(ptr == 0L)
            throw NullPointerException("could not acquire AdbClientConnection")
    }

    private external fun createAdbClient(): Long
    private external fun destroyAdbClient(ptr:Long)
    private external fun cancelCommands(ptr:Long)
    private external fun execAdbCommand(ptr: Long, callback: AdbResultListener?, vararg args: String) : Int
    private external fun execAdbCommand2(ptr: Long, vararg args: String) : String?
    private external fun setClientToken(token:String)

    /**
     * Unlike the other native calls, pairing takes no handle, so it skips the released check.
     */
    external fun pair(pass:String, host:String, port:Int) : String
    private external fun getDevicesStr(ptr:Long) : String

    fun getDeviceList() : ArrayList<AndroidDevice> {
        if(ptr == 0L)
            throw NullPointerException("AdbClientConnection has already been released")

        val devices = ArrayList<AndroidDevice>()

        // With null as the first argument only the String?-returning overload applies. Since no
        // device is given, it adds no "-s" and logs that there is no target.
        val devStr = execAdbCommand(null,"devices","-l")
        Log.d(TAG, "Found devices: $devStr")
        // A reply made only of spaces counts as empty and gives an empty list.
        if(devStr!=null && devStr.trim().replace(" ","").isNotEmpty()){
            for(infoAdb in devStr.split(";\n")){
                // Records are split on ";\n" and fields on "\t@". A record without exactly six
                // fields, such as an empty trailing one, is skipped without any log.
                val infos = infoAdb.split("\t@")
                if(infos.size == 6){
                    val id = infos[0]
                    val state = infos[1]
                    val devpath = infos[2]
                    val product = infos[3]
                    val model = infos[4]
                    val device = infos[5]

                    // The numeric state, isNew and isFastboot keep their default values here.
                    val dev = AndroidDevice().apply{
                        serial=id
                        stateStr=state
                        this.devpath = devpath
                        this.product=product
                        this.model=model
                        this.device=device
                    }
                    devices.add(dev)
                }
            }
        }

        return devices
    }

    /**
     * Returns -1 after release; otherwise it returns the native result.
     */
    fun execAdbCommand(listener: AdbResultListener, device:AndroidDevice?, vararg args: String) : Int {
        if(ptr == 0L){
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }

        val command = ArrayList<String>()

        // A usable serial wins. A blank serial, or one containing "(no serial number)", falls back
        // to devpath. With neither, no "-s" is added and the command is untargeted. For example,
        // serial "abc" with args "shell","ls" gives ["-s","abc","shell","ls"].
        if(device?.serial!=null){
            if(device.serial.isNullOrBlank() || device.serial?.contains("(no serial number)")==true) {
                if(device.devpath.isNullOrBlank()) {
                    Log.e(TAG, "nothing to target device:$device")
                }else{
                    command.add("-s")
                    command.add(device.devpath!!)
                    Log.d(TAG, "targeting path ${device.devpath}")
                }
            }else {
                command.add("-s")
                command.add(device.serial!!)
                Log.d(TAG, "targeting serial ${device.serial}")
            }
        }else{
            // Reached when the device or its serial is null; only a non-blank devpath gives a
            // target here.
            if(device==null||device.devpath.isNullOrBlank()) {
                Log.e(TAG, "nothing to target device:$device")
            }else{
                command.add("-s")
                command.add(device.devpath!!)
                Log.d(TAG, "targeting path ${device.devpath}")
            }
        }

        for(arg in args)
            command.add(arg)

        val callArgs = command.toTypedArray()

        return execAdbCommand(this.ptr,listener,*callArgs)
    }

    /**
     * Uses the same targeting as the listener overload, but returns the result directly as a
     * string, or null after release.
     */
    fun execAdbCommand(device:AndroidDevice?, vararg args: String?) : String? {
        if(ptr == 0L){
            Log.e(TAG, "AdbClientConnection already released")
            return null
        }

        val command = ArrayList<String>()

        if(device?.serial!=null){
            if(device.serial.isNullOrBlank() || device.serial?.contains("(no serial number)")==true) {
                if(device.devpath.isNullOrBlank()) {
                    Log.e(TAG, "nothing to target device:$device")
                }else{
                    command.add("-s")
                    command.add(device.devpath!!)
                    Log.d(TAG, "targeting path ${device.devpath}")
                }
            }else {
                command.add("-s")
                command.add(device.serial!!)
                Log.d(TAG, "targeting serial ${device.serial}")
            }
        }else{
            if(device==null||device.devpath.isNullOrBlank()) {
                Log.e(TAG, "nothing to target device:$device")
            }else{
                command.add("-s")
                command.add(device.devpath!!)
                Log.d(TAG, "targeting path ${device.devpath}")
            }
        }

        for(arg in args)
            // Null arguments become empty strings so the array passed to native code holds no
            // nulls.
            command.add(arg.orEmpty())

        val callArgs = command.toTypedArray()

        return execAdbCommand2(this.ptr,*callArgs)
    }

    /**
     * Untargeted callback variant: the args go to native code unchanged, with no "-s" prefix.
     */
    fun execAdbCommand(listener: AdbResultListener, vararg args: String) : Int {
        if(ptr == 0L){
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }
        return execAdbCommand(this.ptr,listener,*args)
    }



    /**
     * ptr is set to zero in both branches, so a second call, including a repeated close, only
     * logs.
     */
    fun destroyAdbClient() {
        if(ptr == 0L){
            Log.e(TAG, "AdbClientConnection already released")
        }else{
            destroyAdbClient(this.ptr)
        }
        ptr = 0L
    }

    /**
     * Unlike destroyAdbClient, calling this after release throws instead of logging.
     */
    fun cancelCommands() {
        if(ptr == 0L)
            throw NullPointerException("AdbClientConnection has already been released")
        cancelCommands(this.ptr)
    }

    private fun findIfContains(containsWhat:String, inWhat:Array<String>) : Int{
        for(i in inWhat.indices)
            if(inWhat[i].lowercase(Locale.getDefault()).contains(containsWhat.lowercase(Locale.getDefault())))
                return i
        return -1
    }

    override fun close() {
        destroyAdbClient()
        Log.d(TAG, "AdbClient closed")
    }

    companion object {
        private const val TAG = "AdbClient"
        /**
         * Runs once when the class is first used, before any instance init, so the native methods
         * are bound before the constructor calls setClientToken. Native.init() runs after all
         * three libraries are loaded.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("cydevia")
            Native.init()
        }
    }
}
