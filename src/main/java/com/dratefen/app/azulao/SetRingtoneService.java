package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE). It copies the
 * track, an asset of AUDIO_FOLDER, else the track's file in the download cache or, without one there,
 * the track read from its URI, into the public folder of external storage for that kind of sound,
 * adds the copy to the media store as that kind of sound, and sets it in Android's settings.
 * Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER");
		final int type = intent.getIntExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", 0);
		final Intent result = new Intent("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
			if (item == null || directory == null)
			{
				throw new IOException("No track or no ringtone type");
			}
			final String source = item.isAsset() ? folder + "/" + item.getUri()
					: new AudioCacheMap().createFilePath(item.getUri());
			final File target = new File(Environment.getExternalStoragePublicDirectory(directory),
					item.isAsset() ? source.replace('/', '_') : new File(source).getName());
			target.getParentFile().mkdirs();
			try (InputStream in = item.isAsset() ? getAssets().open(source)
					: new File(source).exists() ? new FileInputStream(source) : new URL(item.getUri()).openStream();
					OutputStream out = new FileOutputStream(target))
			{
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0;)
				{
					out.write(buffer, 0, n);
				}
			}
			final String extension = MimeTypeMap.getFileExtensionFromUrl(target.getName());
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
			// A copy made before is in the store already: its row goes, so the file has one row.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
					new String[] { target.getAbsolutePath() });
			final Uri sound = getContentResolver().insert(table, values);
			if (sound == null)
			{
				throw new IOException("The media store did not take " + target);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			{
				throw new IOException("Android did not take " + sound + " as default");
			}
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
		}
		sendBroadcast(result);
	}
}
