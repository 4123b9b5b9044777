// Stand-in for the phone's media store (the "media" provider behind MediaStore.Audio), which
// Robolectric does not have: the audio files a call recorder left on the phone, in an SQLite table
// with the columns the app reads, queried with the app's own selection and opened for reading.
package stubs.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, " +
                "date_modified INTEGER, _size INTEGER, relative_path TEXT, _data TEXT)",
        )
        return true
    }

    /** Puts [file] on the phone as a recorder does, in [folder] (for example "Recordings/Call/"); times in seconds. */
    fun add(file: File, folder: String, addedS: Long, modifiedS: Long): Long = db.insert("audio", null, ContentValues().apply {
        put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Audio.Media.DATE_ADDED, addedS)
        put(MediaStore.Audio.Media.DATE_MODIFIED, modifiedS)
        put(MediaStore.Audio.Media.SIZE, file.length())
        put(MediaStore.Audio.Media.RELATIVE_PATH, folder)
        put("_data", file.absolutePath)
    })

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.query("audio", arrayOf("_data"), "_id = ?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else throw FileNotFoundException(uri.toString()) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** Registers a fresh, empty media store for the running app. */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
