/*
 * Takes an AudioCacheMap from the intent, flattens it with writeToParcel and writes the marshalled
 * bytes through AtomicFile, so the file on disk is replaced only when finishWrite succeeds. It
 * runs on the IntentService worker thread and reports the outcome in the broadcast action, echoing
 * the file name.
 */
package com.velvibex.elvispresley;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a cache index to app-private storage and answers SAVED or ERROR with its FILENAME. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.velvibex.elvispresley.extra.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR when the intent carries no map, so nothing is written and the failure is
        // still reported.
        String result = "ERROR";
        if (map != null) {
            Parcel parcel = Parcel.obtain();
            map.writeToParcel(parcel, 0);
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(parcel.marshall());
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                // failWrite discards the partial new file and keeps the previous index; out is
                // still null here if startWrite itself threw.
                file.failWrite(out);
            } finally {
                // Recycled on success and failure alike, once the bytes have been written or
                // abandoned.
                parcel.recycle();
            }
        }
        sendBroadcast(new Intent("com.velvibex.elvispresley.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
