package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.solvoza.shoutrboxxapp.mps.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends one file and/or text through the system chooser.
 */
public class ShareUtils {

	/**
	 * 
	 * Can only share one type of file at a time, so we input a MIME type that
	 * represents that type of content.
	 * 
	 * @param context
	 * @param filePath
	 * @param mimeType
	 * @param sharingString This string is interpreted by each app differently. It may be ignored,
	 *                      or it may be used in a text message or as an email subject line.
	 */
	public static void shareContent(Context context, String filePath, String mimeType, String sharingString) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
		if (filePath != null) {
			// From API 24 the Uri must come from the FileProvider whose authority is the package
			// name plus ".fileprovider", and the receiver needs the read grant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// onFileUriExposedException requrires we use FileProvider to
				// share files around outside our app. So, to keep things simple
				// we only do this on API levels 24+
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(context,
								context.getPackageName() + ".fileprovider",
								new File(filePath)));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
			}
		}
		// The same text goes in body and subject since each target app reads a different extra.
		if (sharingString != null && sharingString.length() > 0) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharingString);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, sharingString);
		}
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.socialmediashare_title)));

		// image won't show up in gallery etc. unless added to Media Store
		if (filePath != null && mimeType != null && mimeType.startsWith("image/")) {
			ContentValues values = new ContentValues();
			values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
			// The Media Store refuses a wildcard type such as image/*; without a type it takes its
			// collection's default.
			if (!mimeType.endsWith("/*")) {
				values.put(ImageColumns.MIME_TYPE, mimeType);
			}
			// The DATA column points the Media Store at the existing file path rather than copying
			// the bytes. From API 29 it refuses a path, so the bytes are copied into the new row.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DATA, filePath);
			}
			Uri image = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (image != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				try (InputStream in = new FileInputStream(filePath);
						OutputStream out = context.getContentResolver().openOutputStream(image)) {
					FileUtils.copyStream(in, out);
				} catch (IOException e) {
					Log.e("ShareUtils", e.toString());
				}
			}
		}
	}

}
