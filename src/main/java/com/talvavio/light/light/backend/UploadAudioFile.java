/*
 * Uploads a local audio file in the background through UploadFileToFirebase and reports the result
 * to the caller's listener. On success the listener receives the download URL as a String, and on
 * failure an Exception. The local file is deleted once the upload either succeeds or fails.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;

import java.io.File;

public class UploadAudioFile {

    private Context mContext;
    private OnTaskEndedListener listener;
    private File audioFile;
    private String fileName;

    public UploadAudioFile(Context context, File audioFile, String fileName, OnTaskEndedListener onTaskEndedListener) {
        this.listener = onTaskEndedListener;
        this.audioFile = audioFile;
        this.mContext = context;
        this.fileName = fileName;

    }

    public void execute() {
        // The work goes to AsyncTask's shared executor, so execute returns at once.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    UploadFileToFirebase.upload(mContext, audioFile,fileName, new OnTaskEndedListener() {
                        @Override
                        public void onSuccess(Object object) {
                            // The URL is passed on before the local copy is deleted.
                            listener.onSuccess((String) object);
                            audioFile.delete();
                        }

                        @Override
                        public void onError(Object object) {
                            // The file is deleted first, so the listener already sees it gone when
                            // it handles the error.
                            audioFile.delete();
                            listener.onError((Exception) object);
                            Log.wtf("s3", "Error uploading file to S3");
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // This catch only handles exceptions thrown while the upload is starting, and
                    // it leaves the file in place.
                    listener.onError(new Exception("Error uploading file to S3"));
                }

            }
        });


    }


}
