/*
 * Runs an Android service that owns an AudioCacheStore keyed by URI and forwards each store call
 * to it, returning a fallback value when the store is null. It starts the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services through intents. Three inner receivers turn their
 * result broadcasts back into cache status changes and into the service's own AudioCache
 * broadcasts. Four file-name fields coordinate switching between cache files: requestCache saves
 * the loaded file first, and the saver receiver then loads the pending one. onCreate registers the
 * receivers and the status listener, and onDestroy unregisters them, saves, and nulls the store.
 */
package com.velvibex.elvispresley;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * The live store. It is replaced whole when a load completes and set to null in onDestroy, so
     * every forwarding method checks for null before using it.
     */
    private AudioCacheStore cache;
    private final Handler handler;

    /**
     * Name of the cache file last loaded successfully; while it is empty, requestCache loads
     * directly instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save in flight ends; it is cleared when that load starts or when the
     * name matches the loaded file.
     */
    private String pendingFileName = "";
    /**
     * File of the load in flight, null until onCreate sets it; startLoad skips a repeat request
     * for it, and the loader receiver ignores results for any other name.
     */
    private String loadingFileName;
    /**
     * File of the save in flight; it guards startSave and filters saver results the same way
     * loadingFileName does for loads.
     */
    private String savingFileName;

    private boolean saving;
    private boolean loading;

    /**
     * Each receiver is null while unregistered; onCreate registers one only if its field is null,
     * and onDestroy clears them.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * External listener, notified after each status-change broadcast has been sent.
     */
    private StatusListener listener;

    /**
     * Creates a fresh AudioCacheMap so the store is usable before onCreate runs; the no-argument
     * Handler binds to the constructing thread's looper.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    @Override
    public final CacheItem getItem(String uri) {
        // With no store, an empty item is returned rather than null, so callers need no null
        // check.
        if (this.cache == null) return CacheItem.empty();
        return this.cache.getItem(uri);
    }

    @Override
    public final String getDirectory() {
        if (this.cache == null) return "";
        return this.cache.getDirectory();
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache == null) return;
        this.cache.setProgress(uri, progress);
    }

    @Override
    public final void updateStatus(String uri, int progress, CacheItem.CacheState state) {
        if (this.cache == null) return;
        this.cache.updateStatus(uri, progress, state);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (this.cache == null) return;
        this.cache.setStatus(uri, state);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache == null) return;
        this.cache.setPath(uri, path);
    }

    @Override
    public final void setComplete(String uri, boolean downloaded) {
        if (this.cache == null) return;
        this.cache.setComplete(uri, downloaded);
    }

    /**
     * Returns true when the file is already cached on disk or a download was started, and false
     * for a null or empty uri, a missing store or no network. For example, with overwrite false
     * and a cached item whose file exists, no download runs: the status becomes READY and
     * ALREADY_IN_CACHE is broadcast.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (this.cache == null || uri == null || uri.length() == 0) return false;

        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (new File(path).exists()) {
                this.cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
                intent.putExtra("com.velvibex.elvispresley.extra.TO_PATH", path);
                intent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Checked before QUEUED is set, so an offline request leaves the item's status unchanged.
        if (!ConnectivityUtils.isNetworkAvailable()) return false;

        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        File dir = new File(cache.getDirectory());
        // Ensures the cache directory exists; the result is ignored, since mkdirs also returns
        // false when the directory is already there.
        dir.mkdirs();

        String path = cache.createTempPath(uri);
        // The temp path is stored on the item before the intent is built, so TO_PATH is read back
        // from the store and matches it.
        cache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
        intent.putExtra("com.velvibex.elvispresley.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.velvibex.elvispresley.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.velvibex.elvispresley.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        // text/html is listed as an unacceptable MIME type for the downloader.
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.velvibex.elvispresley.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);

        return true;
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE and no ERROR_MESSAGE; receivers use it
     * when no specific message is available.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.elvispresley.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string under the STATUS extra, with the URI
     * under FILE.
     */
    final void broadcastStatusChange(String url,
                                     CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.elvispresley.extra.STATUS", status.name());
        intent.putExtra("com.velvibex.elvispresley.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cache == null) return false;
        return this.cache.contains(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache == null) return false;
        return this.cache.isCached(uri);
    }

    @Override
    public final int getProgress(String uri) {
        // -1 is returned as the progress when there is no store.
        if (this.cache == null) return -1;
        return this.cache.getProgress(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (this.cache == null) return CacheItem.CacheState.NONE;
        return this.cache.getStatus(uri);
    }

    @Override
    public final String getPath(String uri) {
        if (this.cache == null) return "";
        return this.cache.getPath(uri);
    }

    @Override
    public final String getFileName(String uri) {
        if (this.cache == null) return "";
        return this.cache.getFileName(uri);
    }

    @Override
    public final String createTempPath(String uri) {
        if (this.cache == null) return "";
        return this.cache.createTempPath(uri);
    }

    /**
     * The whole store is put into the intent as a parcelable, so the cast requires the store to be
     * an AudioCacheMap. A second request for a name already being saved is ignored until the saver
     * reports back and clears savingFileName.
     */
    final void startSave(String filename){
        if (filename == null || filename.length() <= 0) return;

        if (this.cache == null) return;
        if (Objects.equals(filename, this.savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.velvibex.elvispresley.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        intent.putExtra("com.velvibex.elvispresley.extra.FILENAME", filename);
        this.saving = true;
        this.savingFileName = filename;
        startService(intent);
    }

    /**
     * Marks the load as in flight before starting the loader. A pending request for the same name
     * is then dropped so the saver receiver does not load it twice.
     */
    final void startLoad(String filename){
        if (filename == null || filename.length() <= 0) return;
        if (this.cache == null) return;
        if (Objects.equals(filename, this.loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velvibex.elvispresley.extra.FILENAME", filename);
        this.loading = true;
        this.loadingFileName = filename;
        startService(intent);

        if (Objects.equals(filename, this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * filename must be non-null, because length() is called on it directly. For example, with
     * "a.dat" loaded, requesting "b.dat" records b as pending and saves a; when the saver reports
     * back, its receiver calls startLoad("b.dat"). Requesting "a.dat" again only clears the
     * pending name, and with nothing loaded the file is loaded at once.
     */
    public final void requestCache(String filename) {
        if (filename.length() <= 0) return;

        if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
            startLoad(filename);
        } else {
            if (!Objects.equals(filename, this.loadedFileName)) {
                this.pendingFileName = filename;
                startSave(this.loadedFileName);
            } else {
                this.pendingFileName = "";
            }
        }
    }

    public final void cancelDownload(String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0) return;

        CacheItem.CacheState status = this.cache.getStatus(uri);

        // The first test is implied by the second, so only an item in DOWNLOADING gets a cancel
        // request, and a QUEUED item is left alone. The outcome arrives later as the downloader's
        // CANCELLED broadcast, which sets the status to CANCELLED.
        if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.velvibex.elvispresley.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false only when there is no store, the uri is null or empty, or the item is not
     * cached. Otherwise it returns true at once, and the result of an actual file deletion arrives
     * later through the callback as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String uri) {

        if (this.cache == null || uri == null || uri.length() <= 0) return false;

        if (!this.cache.isCached(uri))  return false;

        final String path = this.cache.getPath(uri);
        // A cached item with no path has no file to remove, so the method reports success without
        // changing anything.
        if (path == null ||
                path.length() <= 0) return true;

        // A file already gone from disk is handled synchronously: the item is marked incomplete
        // and READY, and no DELETED broadcast is sent.
        if (!new File(path).exists()) {
            this.cache.setComplete(uri, false);
            this.cache.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(boolean success) {
                if (!success) {
                    // The error message names the file path, and the FILE extra carries the URI so
                    // listeners can tell which item failed.
                    String message = getString(R.string.unable_to_delete_file, path);
                    Intent intent = new Intent();
                    intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE", message);
                    intent.putExtra("com.velvibex.elvispresley.extra.FILE", uri);
                    sendBroadcast(intent);
                } else {
                    // The service's own setters, as the cache is gone once the service is destroyed.
                    setComplete(uri, false);
                    setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
                    intent.putExtra("com.velvibex.elvispresley.extra.TO_PATH", path);
                    sendBroadcast(intent);
                }
            }
        });
        // The deletion runs on the task, and onDeleteFinished reports back once it has run.
        task.execute(path);

        return true;
    }

    /**
     * The URI is put under the FILENAME extra; the loader receiver passes the cache file name
     * here.
     */
    final void broadcastCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvibex.elvispresley.extra.FILENAME", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Initialised here because download relies on ConnectivityUtils.isNetworkAvailable.
        ConnectivityUtils.init(this);
        // The shared EMPTY_CACHE is compared by reference and replaced with a private map, so
        // updates never touch the shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap();
        }

        // Bridges store status changes to a STATUS_CHANGE broadcast and then to the external
        // listener. The loader receiver attaches the same bridge to each newly loaded map.
        this.cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String url,
                                        CacheItem.CacheState status) {
                AudioCacheService.this.broadcastStatusChange(url, status);
                if (listener != null) {
                    listener.onStatusChanged(url, status);
                }
            }
        });

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvibex.elvispresley.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvibex.elvispresley.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvibex.elvispresley.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // Each receiver listens only for its own service's actions in the DEFAULT
                // category.
                registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        // Listen for AudioCacheSaver broadcasts.
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvibex.elvispresley.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvibex.elvispresley.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // The save state is reset when the receiver is registered, so startSave accepts
                // any name from then on.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        // Listen for AudioCacheLoader broadcasts.
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvibex.elvispresley.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvibex.elvispresley.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvibex.elvispresley.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU), runtime receivers must declare whether they are exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so results for the final save below are never
        // handled by this instance.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            // Clearing savingFileName here lets the final startSave pass its duplicate-name check.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Persists the loaded cache while the store is still non-null. If no file was ever loaded,
        // the name is empty and startSave does nothing.
        startSave(this.loadedFileName);

        if (this.cache != null) {
            // Detaches the bridge so the map no longer calls back into the destroyed service
            // before the reference is dropped.
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.velvibex.elvispresley.AudioCache.action.START")) {
            // We just start up.
        } else if (action.equals("com.velvibex.elvispresley.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
            // Save and load fall back to the same default file name when none is given.
            if (filename == null || filename.length() == 0) filename = "com.velvibex.elvispresley_cache.dat";
            startSave(filename);
        } else if (action.equals("com.velvibex.elvispresley.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.velvibex.elvispresley_cache.dat";
            startLoad(filename);
        } else if (action.equals("com.velvibex.elvispresley.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.velvibex.elvispresley.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvibex.elvispresley.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals("com.velvibex.elvispresley.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
            delete(uri);
        }

        // Not sticky: after the process is killed, the system does not recreate the service unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Maps each downloader broadcast onto the matching cache status and, for progress and
     * completion, re-broadcasts it under the AudioCache action names. URIs that are absent from
     * the store are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvibex.elvispresley.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        !AudioCacheService.this.cache.contains(uri)) return;

                String path = intent.getStringExtra("com.velvibex.elvispresley.extra.TO_PATH");
                // TO_PATH is echoed from the downloader, and the status moves from QUEUED to
                // DOWNLOADING.
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                Intent outIntent = new Intent();
                outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.DOWNLOADING");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
                outIntent.putExtra("com.velvibex.elvispresley.extra.TO_PATH", path);
                sendBroadcast(outIntent);
            }

            if ("com.velvibex.elvispresley.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        !AudioCacheService.this.cache.contains(uri)) return;

                String path = intent.getStringExtra("com.velvibex.elvispresley.extra.TO_PATH");
                // The item is marked complete before its status changes to DOWNLOADED.
                AudioCacheService.this.cache.setComplete(uri, true);
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                // The autoPlay flag comes back from the downloader's broadcast, because the
                // original download call's argument is not kept by the service.
                boolean autoPlay = intent.getBooleanExtra("com.velvibex.elvispresley.extra.AUTOPLAY", false);

                Intent outIntent = new Intent();
                outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.DOWNLOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.velvibex.elvispresley.extra.FROM_URI", uri);
                outIntent.putExtra("com.velvibex.elvispresley.extra.TO_PATH", path);
                outIntent.putExtra("com.velvibex.elvispresley.extra.AUTOPLAY", autoPlay);
                sendBroadcast(outIntent);
            } else if ("com.velvibex.elvispresley.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        !AudioCacheService.this.cache.contains(uri)) return;

                // A cancellation only updates the status; any status-change broadcast comes from
                // the store's listener bridge.
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            } else if ("com.velvibex.elvispresley.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.velvibex.elvispresley.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        !AudioCacheService.this.cache.contains(uri)) return;

                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE");
                // A downloader message is forwarded in the ERROR_MESSAGE extra. Without one, the
                // generic error is sent with an empty FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.ERROR");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE", errorMessage);
                    sendBroadcast(outIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
            }
        }

    }

    /**
     * Handles saver results only for the name in savingFileName. All three outcomes, SAVED,
     * CANCELLED and ERROR, clear the save state and then start the pending load, so a failed save
     * does not block switching to the requested file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvibex.elvispresley.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                // A result for any other name, such as one from an earlier save, is dropped
                // without touching the state.
                if (filename == null || !Objects.equals(filename, savingFileName)) return;

                Intent outIntent = new Intent();
                outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.SAVED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.velvibex.elvispresley.extra.FILENAME", filename);
                sendBroadcast(outIntent);

                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFileName = "";

                // Continues the switch that requestCache began: the save of the old file has
                // ended, so the pending file is loaded now.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.velvibex.elvispresley.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename == null || !Objects.equals(filename, savingFileName)) return;

                Intent outIntent = new Intent();
                outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.CANCELLED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.velvibex.elvispresley.extra.FILENAME", filename);
                sendBroadcast(outIntent);

                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.velvibex.elvispresley.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename == null || !Objects.equals(filename, savingFileName)) return;

                AudioCacheService.this.broadcastError();

                AudioCacheService.this.saving = false;
                AudioCacheService.this.savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }

    }

    /**
     * Handles loader results only for the name in loadingFileName. A successful load replaces the
     * store with the map carried in the broadcast and records it as loaded. A cancellation or
     * error leaves the current store and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvibex.elvispresley.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename == null || !Objects.equals(filename, loadingFileName)) return;

                loadedFileName = filename;

                // The previous map is discarded; after this line every forwarding method reads the
                // loaded one.
                AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.velvibex.elvispresley.extra.AUDIO_CACHE");

                if (Objects.equals(filename, pendingFileName)) {
                    pendingFileName = "";
                }

                // The new map needs the same bridge listener onCreate set on the old one,
                // otherwise status changes would no longer be broadcast.
                AudioCacheService.this.cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String uri, CacheItem.CacheState status) {
                        AudioCacheService.this.broadcastStatusChange(uri, status);
                        if (AudioCacheService.this.listener != null) {
                            AudioCacheService.this.listener.onStatusChanged(uri, status);
                        }
                    }
                });

                Intent outIntent = new Intent();
                outIntent.setAction("com.velvibex.elvispresley.AudioCache.broadcast.LOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.velvibex.elvispresley.extra.FILENAME", filename);
                sendBroadcast(outIntent);

                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFileName = "";
            } else if ("com.velvibex.elvispresley.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename == null || !Objects.equals(filename, loadingFileName)) return;

                // The cancellation is forwarded with the cache file name as its only extra.
                AudioCacheService.this.broadcastCancelled(filename);

                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFileName = "";
            } else if ("com.velvibex.elvispresley.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvibex.elvispresley.extra.FILENAME");
                if (filename == null || !Objects.equals(filename, loadingFileName)) return;

                // A failed load sends the generic error without a file name, and the loading state
                // is then cleared so the same file can be requested again.
                AudioCacheService.this.broadcastError();

                AudioCacheService.this.loading = false;
                AudioCacheService.this.loadingFileName = "";
            }
        }

    }

}
