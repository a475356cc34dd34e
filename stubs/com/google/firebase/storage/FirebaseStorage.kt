/*
 * Working replacement for Firebase Storage (not served): a reference's path names a file in the
 * folder that the system property firebase.storage.dir, or else the environment variable
 * FIREBASE_STORAGE_DIR, gives. getBytes completes a real play-services Task with that file's bytes,
 * or fails when the folder is not set, the file is missing or it is larger than maxDownloadSizeBytes.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage()
    }
}

class StorageReference internal constructor(val path: String) {
    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val source = TaskCompletionSource<ByteArray>()
        Thread {
            try {
                val folder = System.getProperty("firebase.storage.dir") ?: System.getenv("FIREBASE_STORAGE_DIR")
                    ?: throw IOException("firebase.storage.dir is not set")
                val file = File(folder, path)
                if (!file.isFile) throw IOException("No object at $path")
                if (file.length() > maxDownloadSizeBytes) throw IOException("$path is larger than $maxDownloadSizeBytes bytes")
                source.setResult(file.readBytes())
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }
}
