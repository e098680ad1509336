// Stand-in for Firebase Storage (not served): keeps uploaded files in a folder on this machine and answers their file URL.
package com.google.firebase.storage;

import java.io.File;

public final class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /**
     * Files go under the temp folder, not a cloud bucket.
     */
    final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
