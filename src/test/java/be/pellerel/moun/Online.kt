package be.pellerel.moun

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import be.pellerel.moun.recording.Uploads
import org.robolectric.Shadows.shadowOf

/**
 * A fresh WorkManager for the test (the app's own stays bound to the first test's application), which
 * the upload list watches too. Its work waits for [online].
 */
fun testWorkManager(context: Context) {
    WorkManagerTestInitHelper.initializeTestWorkManager(context, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
    Uploads.init(context)
}

/**
 * Plays the system's part: the network is there, so the queued uploads may run, and the main thread
 * runs what the workers post to it (compose's waitUntil does not).
 */
fun online(context: Context) {
    shadowOf(Looper.getMainLooper()).idle()
    val driver = WorkManagerTestInitHelper.getTestDriver(context) ?: return
    listOf("moun-session", "moun-upload")
        .flatMap { WorkManager.getInstance(context).getWorkInfosByTag(it).get() }
        .filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { driver.setAllConstraintsMet(it.id) }
}
