/*
 * Runs as an IntentService, so requests are handled on its worker thread, one at a time. An intent
 * carries the track, the asset folder of its playlist and the sound type, and the type picks both
 * the shared folder and the media store flags. The source is copied from an asset, a web address
 * or a file path. From API 29 the media store row is inserted first and the copy is written
 * through it; before that, the file is written to the public folder and then inserted with its
 * path. Only when a content uri results does the track become the default for the type and
 * RINGTONE_SET go out; every other outcome broadcasts ERROR.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that type, adds it to the media store and makes it the default. The outcome
 * is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.velvibex.mitre.argentina.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.velvibex.mitre.argentina.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.velvibex.mitre.argentina.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is changed only once the default is set, so an exception and a null
        // uri both report ERROR.
        String action = BROADCAST_ERROR;

        try
        {
            String directory;
            // Any type other than notification or alarm is copied to the ringtones folder, but of
            // those types only TYPE_RINGTONE gets one of the three flags below set to true.
            switch (type)
            {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;

                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;

                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }

            // For a source of "sounds/bell.wav" the name is "bell.wav"; a null item or source
            // throws here and ends as ERROR.
            String name = Uri.parse(item.source).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // An asset lies under the playlist's folder, as the screens open it.
            InputStream in;
            if (item.isAsset())
                in = getAssets().open(((folder == null) || "".equals(folder)) ? item.source : folder + "/" + item.source);
            else if (item.isRemote())
                in = new URL(item.source).openStream();
            else
                in = new FileInputStream(item.source);

            // From API 29 the media store makes the file in the shared folder; before, the file is
            // written there first and then added.
            Uri soundUri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(soundUri);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                // An existing file of that name is overwritten.
                out = new FileOutputStream(file);
            }

            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                // Both streams are closed even when the copy throws.
                in.close();
                out.close();
            }

            // file is set only before API 29, so this second insert happens only on that path,
            // after the bytes are on disk.
            if (file != null)
            {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            if (soundUri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException x)
        {
            x.printStackTrace();
        }

        // The result is sent to this package only, with the default category.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }
}
