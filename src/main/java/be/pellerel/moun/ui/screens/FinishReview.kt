/*
 * Writes the review draft's choices into the stored session, then finishes its uploads; both calls
 * find the session by its client key.
 */
package be.pellerel.moun.ui.screens

import android.content.Context

import be.pellerel.moun.recording.CaptureSession
import be.pellerel.moun.recording.SessionStore
import be.pellerel.moun.recording.SessionUploads

internal suspend fun finishReview(session: CaptureSession, context: Context, draft: ReviewDraft) {
    SessionStore.update(session.clientKey) {
        // Only the title is trimmed; kind, template and denoise are copied as given.
        it.copy(kind = draft.kind, title = draft.title.trim(),
            template = draft.template, denoise = draft.denoise)
    }
    SessionUploads.finish(context, session.clientKey)
}
