/*
 * Copies one audio track into a new MediaStore audio row and makes that row the system default for
 * the requested sound kind. The intent supplies the AudioItem, an optional asset folder and the
 * kind. onHandleIntent builds the row's columns, inserts the row, and streams the bytes into it
 * from the APK's assets or from the item's URL. It then calls RingtoneManager and broadcasts one
 * result intent, which carries either the kind or an error message.
 */
package com.velvibex.elvispresley;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (a bundled asset, or
 * a download) into a new MediaStore audio row and sets that as the default of its kind.
 * Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix for this service's extra keys and for its result actions, so callers must
     * build both from the same string.
     */
    private static final String PREFIX = "com.velvibex.elvispresley.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the kind extra is missing the service falls back to TYPE_RINGTONE, and every flag
        // and directory below then follows the ringtone branch.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The kind picks the shared-storage folder: TYPE_NOTIFICATION goes to Notifications
            // and TYPE_ALARM to Alarms, and any other value, including TYPE_RINGTONE, goes to
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The display name is the last segment of the item's URI, so an item with uri
            // "track1.wav" is stored as "track1.wav".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes only from the extension. A name ending in ".wav" gets
            // audio/x-wav, and every other name, such as "song.mp3" or one with no extension, is
            // labelled audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            // Exactly one of the three IS_ flags is true when the kind is one of the three known
            // constants, and IS_MUSIC is cleared so the row is not counted as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Asset items are opened through AssetManager with the folder in front of the URI when
            // a folder is given, so folder "songs" with uri "track1.wav" opens "songs/track1.wav".
            // Other items are read from their URL, and both streams close when the copy ends.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is switched only after the whole copy succeeds, so a failed read never
            // leaves a default pointing at a half-written row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | SecurityException e) {
            // On failure the success intent is replaced, so the error broadcast has no
            // RINGTONE_TYPE extra. Only IOException and SecurityException are caught here.
            result = new Intent(PREFIX + "ERROR").putExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE", e.toString());
        }
        // Both the success intent and the error intent get CATEGORY_DEFAULT before they are
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
