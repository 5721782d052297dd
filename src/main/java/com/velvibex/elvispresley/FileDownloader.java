/*
 * Queues HTTP downloads on one worker thread. Each start request runs download, which checks the
 * response code and content type, streams the body into a .part file and then renames that file to
 * the target path. Cancellation goes through the shared cancelled set of URIs: onStartCommand
 * fills it on the main thread and the copy loop checks it between buffers. Every outcome is sent
 * as a broadcast carrying FROM_URI, and the service stops itself once the last queued request is
 * done.
 */
package com.velvibex.elvispresley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. Its CANCEL action stops a running download at once.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.velvibex.elvispresley.FileDownloader.";
    private static final String EXTRA = "com.velvibex.elvispresley.extra.";

    /**
     * One thread, so downloads run strictly in the order their requests arrive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read by the worker, hence the synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(uri);
        } else {
            // A new request clears any earlier cancel for the same URI, so it does not stop at
            // once.
            cancelled.remove(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(uri, intent);
                    // stopSelf with this id stops the service only if no later start request has
                    // arrived, so queued downloads still run.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(String uri, Intent request) {
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(path);
        File part = new File(path + ".part");
        Intent reply = new Intent(PREFIX + "broadcast.DOWNLOADED");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            try {
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                broadcast(new Intent(PREFIX + "broadcast.DOWNLOADING").putExtra(EXTRA + "TO_PATH", path), uri);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check runs after each read, so a cancel stops the copy within one
                    // 8192-byte buffer.
                    for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(uri); ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests for a cancel and clears it, so the next request for this URI
            // starts without one.
            if (cancelled.remove(uri)) {
                part.delete();
                reply.setAction(PREFIX + "broadcast.CANCELLED");
            } else if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + path);
            }
            reply.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } catch (IOException e) {
            // The .part file is dropped, and the DOWNLOADED or CANCELLED reply is replaced by an
            // ERROR carrying the exception text.
            part.delete();
            reply = new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        broadcast(reply, uri);
    }

    private void broadcast(Intent intent, String uri) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri));
    }
}
