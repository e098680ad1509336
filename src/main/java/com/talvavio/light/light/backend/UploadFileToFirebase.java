/*
 * Uploads a file to Firebase Storage under uploads/<fileName> and then fetches that object's
 * download URL. The listener gets exactly one call: onSuccess with the URL string, or onError with
 * the upload failure or the URL-lookup failure.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;

import java.io.File;

public class UploadFileToFirebase {

    public static void upload(Context context, File file, String fileName, OnTaskEndedListener listener) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // The object path comes only from fileName, so two uploads with the same name go to the
        // same object.
        StorageReference fileRef = storageRef.child("uploads/" + fileName);
        fileRef.putFile(Uri.fromFile(file))
                .addOnSuccessListener(taskSnapshot -> {
                    // Get a URL to the uploaded content
                    fileRef.getDownloadUrl().addOnSuccessListener(uri -> {
                        // The URL goes to onSuccess only after both the upload and the URL lookup
                        // have succeeded.
                        listener.onSuccess(uri.toString());
                    }).addOnFailureListener(e -> {
                        listener.onError(e);
                    });

                }).addOnFailureListener(e -> {
            // This failure means the upload itself failed, so no URL lookup is attempted.
            listener.onError(e);
        });
    }
}
