/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole file through
 * AtomicFile, unmarshals the bytes into a Parcel and rebuilds an AudioCacheMap with its CREATOR,
 * so it reads exactly the format that AudioCacheSaver writes. The reply carries the file name
 * back, so the receiver can tell which index was loaded.
 */
package com.velvibex.elvispresley;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from app-private storage and answers LOADED with the map, or ERROR, with
 * its FILENAME. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.velvibex.elvispresley.extra.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent reply = new Intent("com.velvibex.elvispresley.AudioCacheLoader.broadcast.LOADED");
        try {
            byte[] data = new AtomicFile(getFileStreamPath(filename)).readFully();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data; without this rewind,
            // createFromParcel would read from the wrong place.
            parcel.setDataPosition(0);
            reply.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        } catch (FileNotFoundException e) {
            reply.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.velvibex.elvispresley.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
