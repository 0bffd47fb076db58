/*
 * Gives access to SharedPreferences through a ContentProvider, so callers read and write
 * preferences by content URI through the ContentResolver instead of opening the files directly. To
 * read, Prefs builds a URI with the path key/type[/file], and query opens the default or named
 * file and returns a one-column cursor that holds one row, or no row when the key is absent. To
 * write, Editor collects values in a ContentValues, and apply() sends them in a single insert to a
 * URI whose only segment is the file name. Booleans cross the cursor as 1 or 0, and clear()
 * removes every key in the file through delete.
 */
package com.cydevia.screenshare.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import androidx.preference.PreferenceManager
import com.cydevia.screenshare.adb.logException
import java.util.Locale

class PreferenceProvider : ContentProvider() {
    companion object {
        val TAG = "PrefsProvider"
        /**
         * Key and type are appended only when both are non-blank, and the encoded file name is
         * appended last. With no key or type, the result is authority/file or the bare authority,
         * which is the form insert and delete read as segment 0.
         */
        fun getUri(
            context: Context, key: String = "", type: String = "", prefsFile: String? = null
        ): Uri {
            var uri = Uri.parse("content://${context.packageName}.PREFS_PROVIDER_AUTHORITY")
            if (key.isNotBlank() && type.isNotBlank()) uri = uri.buildUpon().appendPath(key).appendPath(type).build()
            if (prefsFile != null) uri = uri.buildUpon().appendPath(Uri.encode(prefsFile)).build()
            return uri
        }

        /**
         * A Prefs object only stores the context and file name, and nothing is read until a getter
         * runs.
         */
        fun getDefaultSharedPreferences(context: Context): Prefs {
            return Prefs(context)
        }

        fun getSharedPreferences(context: Context, prefsFile: String): Prefs {
            return Prefs(context, prefsFile)
        }
    }

    /**
     * Each getter runs its own query with its Kotlin type's simple name as the type segment. A
     * null cursor or a cursor with no rows returns the caller's default.
     */
    class Prefs(val context: Context, val prefsFile: String? = null) {
        fun edit(): Editor {
            return PreferenceProvider.Editor(context, prefsFile)
        }

        fun getString(key: String, default: String): String {
            val uri =
                getUri(context, key, String::class.java.simpleName, prefsFile)
            // Only getString catches exceptions here; in the other getters, a failure in query
            // reaches the caller.
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (!cursor.moveToFirst()) return@getString default
                    return cursor.getString(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return default
        }

        fun getInt(key: String, default: Int): Int {
            context.contentResolver.query(
                getUri(context, key, Int::class.java.simpleName, prefsFile),
                null,
                null,
                null,
                null
            )?.use {
                if (it.moveToFirst()) {
                    return it.getInt(0)
                }
            }
            return default
        }

        fun getBoolean(key: String, default: Boolean): Boolean {
            context.contentResolver.query(
                getUri(context, key, Boolean::class.java.simpleName, prefsFile),
                null,
                null,
                null,
                null
            )?.use {
                // query encodes a boolean as the integer 1 or 0, so any other value reads as
                // false.
                if (it.moveToFirst()) return@getBoolean it.getInt(0) == 1
            }
            return default
        }

        fun getLong(key: String, default: Long): Long {

            context.contentResolver.query(
                getUri(context, key, Long::class.java.simpleName, prefsFile),
                null, null, null, null
            )?.use {
                if (it.moveToFirst()) return@getLong it.getLong(0)
            }
            return default
        }

        fun getFloat(key: String, default: Float): Float {
            context.contentResolver.query(
                getUri(context, key, Float::class.java.simpleName, prefsFile),
                null, null, null, null

            )?.use {
                if (it.moveToFirst()) return@getFloat it.getFloat(0)
            }
            return default
        }
    }

    /**
     * The put methods only stage entries in values, and nothing is stored until apply(). clear()
     * acts at once and does not touch or send the staged values.
     */
    class Editor(val context: Context, val prefsFile: String?) {
        val values = ContentValues()

        fun apply() {
            // The URI carries only the file name, or nothing for the default preferences.
            val uri = getUri(context, prefsFile = prefsFile)
            try {
                context.contentResolver.insert(uri, values)
            } catch (e: Exception) {
                Log.e(TAG, "Cannot insert uri=$uri values=$values")
                logException(RuntimeException("Cannot insert uri=$uri values=$values"))
                // The failure is logged and then rethrown, so the caller still sees it.
                throw e
            }

        }

        fun clear() {
            // This empties the whole file, not a single key.
            context.contentResolver.delete(
                getUri(context, prefsFile = prefsFile), null, null
            )
        }

        fun putString(key: String, value: String): Editor {
            values.put(key, value)
            return this
        }

        fun putInt(key: String, value: Int): Editor {
            values.put(key, value)
            return this
        }

        fun putBoolean(key: String, value: Boolean): Editor {
            values.put(key, value)
            return this
        }

        fun putLong(key: String, value: Long): Editor {
            values.put(key, value)
            return this
        }

        fun putFloat(key: String, value: Float): Editor {
            values.put(key, value)
            return this
        }
    }

    // Path layout: key/type[/encoded prefs file name]
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        // The URI must have at least the key and type segments, because pathSegments[0] and [1]
        // are read without a size check. The single column is named after the key.
        val key = uri.pathSegments[0]
        val type = uri.pathSegments[1]
        val prefsFile = if (uri.pathSegments.size > 2) Uri.decode(uri.pathSegments[2]) else null
        val cursor = MatrixCursor(arrayOf(key))

        // A named file opens with MODE_PRIVATE; without one, the application context's default
        // preferences are used.
        val prefs =
            if (prefsFile != null) context!!.getSharedPreferences(prefsFile, Context.MODE_PRIVATE) else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)
        // A missing key gives an empty cursor, so the caller falls back to its default.
        if (!prefs.contains(key)) return cursor
        val row = cursor.newRow()
        when {
            // Type names are compared case-insensitively. Int::class.java.simpleName is "int", so
            // the "Int" sent by getInt matches after lowercasing; the same holds for boolean, long
            // and float.
            type.lowercase(Locale.getDefault()) == String::class.java.simpleName.lowercase(Locale.getDefault()) -> row
                .add(prefs.getString(key, null))

            type.lowercase(Locale.getDefault()) == Int::class.java.simpleName.lowercase(Locale.getDefault()) -> row
                .add(prefs.getInt(key, 0))

            type.lowercase(Locale.getDefault()) == Long::class.java.simpleName.lowercase(Locale.getDefault()) -> row
                .add(prefs.getLong(key, 0L))

            type.lowercase(Locale.getDefault()) == Float::class.java.simpleName.lowercase(Locale.getDefault()) -> row
                .add(prefs.getFloat(key, 0f))

            // A boolean is sent as 1 or 0, which Prefs.getBoolean compares with 1.
            type.lowercase(Locale.getDefault()) == Boolean::class.java.simpleName.lowercase(Locale.getDefault()) -> row
                .add(if (prefs.getBoolean(key, false)) 1 else 0)

            else -> Log.e(TAG, "Not implemented for type: $type")
        }

        return cursor
    }

    override fun getType(uri: Uri): String {
        return "${context?.packageName}.PreferenceProvider"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Here the file name is segment 0, whereas query reads it from segment 2 after key and
        // type.
        val prefs =
            if (uri.pathSegments.size > 0) context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE) else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)

        val editor = prefs.edit()
        values!!.valueSet().forEach {
            // ContentValues holds boxed values, so the match uses the runtime class name. For
            // example, putInt("fps", 30) stores an Integer whose class name is "Integer", so the
            // Int branch compares against javaObjectType rather than Int::class.simpleName, which
            // is "Int".
            val type = it.value::class.java.simpleName
            when (type) {
                Boolean::class.simpleName -> editor.putBoolean(it.key, it.value as Boolean)
                Int::class.javaObjectType.simpleName -> editor.putInt(it.key, it.value as Int)
                Long::class.simpleName -> editor.putLong(it.key, it.value as Long)
                Float::class.simpleName -> editor.putFloat(it.key, it.value as Float)
                String::class.simpleName -> editor.putString(it.key, it.value as String)
                else -> Log.e(
                    TAG, "Not implemented for ${it.value::class.java.name}..vs ${
                        String::class.simpleName
                    } TODO"
                )

            }
        }
        // All staged entries are committed together in one SharedPreferences.apply(), which writes
        // to disk asynchronously.
        editor.apply()
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val prefs =
            if (uri.pathSegments.size > 0) context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE) else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)
        val editor = prefs.edit()
        // Every key in the chosen file is removed, and the return value is 0 whatever was deleted.
        editor.clear().apply()
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        Log.e(TAG, "Update not implemented")
        return -1
    }

    /**
     * Nothing is set up when the provider is created; each call opens its preferences from the
     * context.
     */
    override fun onCreate(): Boolean {
        return true
    }
}
