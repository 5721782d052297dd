/*
 * Keeps each cached uri's path, status, saved position and completion flag in insertion order,
 * guarded by this object's monitor. A read of an unknown uri returns a fresh default CacheItem
 * without storing it, while every setter creates the entry. Status changes are reported to a
 * single listener outside the lock. The whole map is flattened field by field into a Parcel for
 * AudioCacheSaver and rebuilt by CREATOR for AudioCacheLoader.
 */
package com.velvibex.elvispresley;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: uri to CacheItem. A setter meets a new uri by creating its entry. The files
 * lie in the audio_cache folder of the app's storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so a parcel round trip restores the entries in the same
     * order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    /**
     * Callers hold the lock, except CREATOR, where the map is not yet shared; the first write for
     * a uri inserts a default item that the caller then changes.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The default item is a new object each time, so writing to it leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        // Reads ConnectivityUtils.appContext, so ConnectivityUtils.init must have run before this
        // call.
        return new File(ConnectivityUtils.appContext.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void updateStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            entry(uri).progress = progress;
        }
        // Called after leaving the lock, so another thread can see the new progress before the new
        // status.
        setStatus(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        StatusListener told;
        synchronized (this) {
            entry(uri).status = state;
            // The listener is copied under the lock and called outside it, so the callback runs
            // without this map's lock held.
            told = listener;
        }
        if (told != null) {
            told.onStatusChanged(uri, state);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized void setComplete(String uri, boolean downloaded) {
        entry(uri).complete = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // A uri whose entry exists but is not marked complete, for example one still downloading,
        // does not count as cached.
        return items.containsKey(uri) && items.get(uri).complete;
    }

    @Override
    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getFileName(String uri) {
        return new File(getItem(uri).path).getName();
    }

    /** A new file name in the cache folder with the uri's extension; the file is not created. */
    @Override
    public String createTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a uri ending in /a/song.mp3 has the last segment song.mp3 and the extension
        // .mp3, giving audio_cache/<random UUID>.mp3; a segment without a dot, or a uri without a
        // path, gets no extension.
        String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Layout: the count first, then for each entry the key, path, status name, progress and
        // complete as 1 or 0; CREATOR must read in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // Stored by name rather than ordinal, so reordering CacheState keeps saved files
            // readable, but renaming a state makes valueOf throw when the file is loaded.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.complete ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads as many entries as the count says; a key that appears twice overwrites the
            // earlier values, because entry reuses the existing item.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.complete = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
