/*
 * On its worker thread, each intent's episode is read from its source, copied into a new
 * media-store audio entry flagged for the requested sound type, and made the system default for
 * that type. Success sends RINGTONE_SET, and any IOException or RuntimeException along the way
 * sends ERROR with its message; both broadcasts are limited to this app's package.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification or alarm sound: copies its file (a bundled
 * asset, a local file or the downloaded copy in the cache) into the media store's sounds folder of
 * that type and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extras read here and the actions broadcast; senders and receivers must
     * build their keys from the same string.
     */
    private static final String PREFIX = "com.mivorio.dev640283.app692965.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // With no content disposition or MIME type given, the name comes from the uri's last
            // segment, e.g. ".../episode1.wav" gives "episode1.wav", and it is reused as the
            // stored file's name.
            String name = URLUtil.guessFileName(item.uri, null, null);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            // Notification and alarm types get their own public folders; every other value,
            // ringtone included, lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the name lookup does not know gives null, so such entries are stored as
            // audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Opened before anything is inserted, so a missing source file goes straight to the
            // error broadcast without leaving a media-store entry behind.
            InputStream in = openSource(item, folder);
            Uri uri;
            OutputStream out = null;
            try {
                // From API 29 the entry is inserted first and written through the resolver; before
                // that, the file is created in the public folder and the entry then points at it
                // by absolute path.
                if (Build.VERSION.SDK_INT >= 29) {
                    // The media store places the file itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } catch (IOException | RuntimeException e) {
                // Closes whatever was opened before the failure and rethrows to the outer handler;
                // try-with-resources skips a null out and adds any close error to e as suppressed.
                try (InputStream source = in; OutputStream target = out) {
                    throw e;
                }
            }
            try (InputStream source = in; OutputStream target = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    target.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").setPackage(getPackageName()));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(PREFIX + "ERROR").setPackage(getPackageName());
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            error.putExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    /**
     * Chooses the byte source by item kind: an asset, under folder when folder is non-empty
     * (folder "sounds" and uri "a.mp3" open "sounds/a.mp3"); a local file at the uri itself;
     * otherwise the cache file AudioCacheMap derives from the uri.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocal()) {
            return new FileInputStream(item.uri);
        }
        return new FileInputStream(new AudioCacheMap().generatePath(item.uri));
    }
}
