// Stand-in for Firebase Cloud Storage's UploadTask (not served here): only its finished-upload snapshot type.
package com.google.firebase.storage;

public final class UploadTask {
    private UploadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
