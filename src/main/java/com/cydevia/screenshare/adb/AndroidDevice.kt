/*
 * Holds one device reported by adb and passes it between Android components as a Parcelable. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, so the two must
 * change together. equals and hashCode compare the six strings, while the companion's lookup
 * helpers match more loosely, on a shared non-blank serial or devpath.
 */
package com.cydevia.screenshare.adb

import android.os.Parcel
import android.os.Parcelable

data class AndroidDevice(
    var serial:String?=null,
    var devpath:String?=null,
    var product:String?=null,
    var model:String?=null,
    var device:String?=null,
    var stateStr:String?=null,
    var state:Int=0,
    var isNew:Boolean=false,
    var isFastboot:Boolean=false
) : Parcelable {
    /**
     * Shows both the text and numeric state, e.g. "state=device(0)" when only stateStr was set.
     */
    override fun toString(): String {
        return "serial=$serial|devpath=$devpath|product=$product|model=$model|device=$device|state=$stateStr($state)"
    }

    /**
     * The booleans are read as single bytes, and any nonzero byte counts as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()) {
    }

    /**
     * Equality compares the six string fields only, so state, isNew and isFastboot are ignored,
     * here and in hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null) return false
        other as AndroidDevice
        return this.serial==other.serial &&
                this.devpath==other.devpath &&
                this.product == other.product &&
                this.model == other.model &&
                this.device == other.device &&
                this.stateStr == other.stateStr
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serial)
        parcel.writeString(devpath)
        parcel.writeString(product)
        parcel.writeString(model)
        parcel.writeString(device)
        parcel.writeString(stateStr)
        parcel.writeInt(state)
        // Written as 1 or 0 to match the byte reads in the parcel constructor.
        parcel.writeByte(if (isNew) 1 else 0)
        parcel.writeByte(if (isFastboot) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Built from the same six fields as equals, so equal devices get equal hashes. Kotlin's
     * hashCode on a null String gives 0, so an unset field contributes 0 before the next multiply
     * by 31.
     */
    override fun hashCode(): Int {
        var result = serial.hashCode()
        result = 31 * result + devpath.hashCode()
        result = 31 * result + product.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + stateStr.hashCode()
        return result
    }

    /**
     * Named CREATOR so Android's Parcelable machinery finds it as the static creator field.
     */
    companion object CREATOR : Parcelable.Creator<AndroidDevice> {
        override fun createFromParcel(parcel: Parcel): AndroidDevice {
            return AndroidDevice(parcel)
        }

        override fun newArray(size: Int): Array<AndroidDevice?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns true when any listed device shares a non-blank serial or devpath with dev; a
         * null list gives false. Blankness is checked on the listed device, so a listed device
         * with a null serial never matches by serial, even when dev's serial is also null.
         */
        fun listContainsDevice(devices:List<AndroidDevice>?, dev:AndroidDevice) : Boolean{
            if(devices!=null)
                for(device in devices)
                    if((!device.serial.isNullOrBlank()
                            && device.serial==dev.serial) ||
                        (!device.devpath.isNullOrBlank()
                                && device.devpath==dev.devpath) )
                        return true
            return false
        }

        /**
         * find device with same serial or devpath
         */
        fun findDeviceIdx(devices:List<AndroidDevice>?, dev:AndroidDevice?) : Int{
            // Returns the first index that matches by the same rule as listContainsDevice, or -1
            // when either argument is null or nothing matches. For example, a shared devpath
            // "usb:1-1" matches even when the serials differ.
            if(devices!=null && dev!=null)
                for(i in devices.indices){
                    val device = devices[i]
                    if((!device.serial.isNullOrBlank()
                                && device.serial==dev.serial) ||
                        (!device.devpath.isNullOrBlank()
                                && device.devpath==dev.devpath) )
                        return i
                }
            return -1
        }
    }
}
