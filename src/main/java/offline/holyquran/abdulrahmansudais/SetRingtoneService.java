/*
 * An IntentService that handles each request on its worker thread, one request at a time.
 * onHandleIntent opens the source stream and store copies it into the media store; the resulting
 * uri becomes the default for the requested type, and one reply broadcast is always sent, whether
 * the work succeeded or failed.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset
 * under AUDIO_FOLDER, a file, or a file on the web) into the matching public folder of external
 * storage through the media store, in place of an earlier copy, and sets it with RingtoneManager.
 * Answers by local broadcast: RINGTONE_SET, or ERROR with extra.ERROR_MESSAGE; both carry the
 * request's extras.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "offline.holyquran.abdulrahmansudais.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes the next call throw a NullPointerException, which the
        // RuntimeException branch turns into an ERROR reply.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply is built first, so both outcomes carry the request's extras; on failure only
        // its action changes.
        Intent reply = new Intent(RINGTONE_SET).putExtras(intent);
        InputStream in = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(audioFolder == null || audioFolder.length() == 0
                        ? item.uri : audioFolder + "/" + item.uri);
            } else if (item.hasWebUri()) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            // The file name is the uri's last path segment, so "audio/x.mp3" is stored as "x.mp3".
            Uri sound = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            // Needs the WRITE_SETTINGS permission; a refused call throws SecurityException, which
            // is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null" rather than leaving the extra empty.
            reply.setAction(ERROR).putExtra("offline.holyquran.abdulrahmansudais.extra.ERROR_MESSAGE",
                    String.valueOf(e.getMessage()));
        } finally {
            if (in != null) {
                try {
                    // The source stream is closed on both paths; store closes only the streams it
                    // opens itself.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A filter matches only when it contains all of an intent's categories, so receivers must
        // list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the sound as the file name in the folder of its type and returns its media store uri.
     * Before Android 10 the file is written and then added by its path; from 10 on the media store
     * makes the file and the sound is written into it.
     */
    private Uri store(InputStream in, String name, String title, int type) throws IOException {
        // Any type other than alarm or notification, TYPE_ALL for instance, goes to the ringtones
        // folder.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The MIME type follows the name's extension; an unknown extension falls back to
        // audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // These flags decide which of the system's sound pickers lists the entry.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativePath = folder + "/";
            // Earlier entries with the same folder and name are removed first, so the new copy
            // replaces them instead of sitting beside them.
            deleteEntries(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // On this path the media store creates the file itself; the sound is then written into
            // the uri it returns.
            Uri sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = resolver.openOutputStream(sound)) {
                copy(in, out);
            }
            return sound;
        }
        File directory = Environment.getExternalStoragePublicDirectory(folder);
        // An existing folder skips mkdirs; a failure to create one is reported as an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to make " + directory);
        }
        File file = new File(directory, name);
        // Overwrites any earlier file with the same name.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // Rows already pointing at this path are removed, so the insert below leaves only one row
        // for the overwritten file.
        deleteEntries(table, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Read after the copy has finished, so this is the length of the new file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            throw new IOException("The media store did not take " + file);
        }
        return sound;
    }

    /**
     * Removes the media store's entries that the selection finds, one by one.
     */
    private void deleteEntries(Uri table, String selection, String... selectionArgs) {
        try (Cursor old = getContentResolver().query(table, new String[]{BaseColumns._ID}, selection,
                selectionArgs, null)) {
            // A null cursor from a failed query skips deletion.
            while (old != null && old.moveToNext()) {
                getContentResolver().delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
            }
        }
    }

    /**
     * Copies until end of stream in 8 KiB chunks; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
