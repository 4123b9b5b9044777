// Stand-in server: app updates, the release given to the server (none by default, then 404) as /android/latest.json and a small APK-shaped zip as /android/moun.apk.
package stubs.server

import java.io.*
import java.util.zip.*

fun Router.updateRoutes() {
    get("android/latest.json", public = true) {
        val r = server.release ?: throw HttpError(404, "Aucune version publiée.")
        obj("versionCode" to r.versionCode, "versionName" to r.versionName, "notes" to r.notes)
    }
    get("android/moun.apk", public = true) {
        val r = server.release ?: throw HttpError(404, "Aucune version publiée.")
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("version.txt"))
            out.write("${r.versionCode} ${r.versionName}\n${r.notes}\n".toByteArray())
            out.closeEntry()
        }
        bytesReply(zip.toByteArray(), "application/vnd.android.package-archive")
    }
}
