// Stand-in for Firebase Storage (not served): keeps uploaded files in a folder on this machine and answers their file URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.io.FileInputStream;

public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    private File file() {
        return new File(storage.root, path);
    }

    public Task<StorageReference> putFile(Uri uri) {
        File target = file();
        target.getParentFile().mkdirs();
        // Only file URIs work here, while the real upload also reads content URIs.
        try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
            return Tasks.forResult(this);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File stored = file();
        if (!stored.isFile()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        // A file URI, not the https link the real service gives.
        return Tasks.forResult(Uri.fromFile(stored));
    }
}
