package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for whole-file text I/O, recursive deletion and copying bundled assets into
 * app-private storage.
 */
public class FileUtils {

	/**
	 * Write a string to a file, with filename as param.
	 * Returns true or false depending on success.
	 */
	public static boolean writeFile(String text, String filename) {
		FileWriter out = null;
		try {
			out = new FileWriter(new File(filename));
			out.write(text);
			out.flush();
		} catch (IOException e) {
			Log.e("FileHandling", e.toString());
			return false;
		} finally {
			try {
				// Runs even when the FileWriter constructor threw, so out may be null; the empty
				// catch swallows that NullPointerException.
				out.close();
			} catch (Exception e) {}
		}
		// Reached only when no IOException occurred, so true means the whole text was written.
		return true;
	}

	/**
	 * Returns the read file as a String, takes file name as parameter.
	 */
	public static String readFile(String mfile) {
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		try {
		    in = new BufferedReader(new FileReader(mfile));
		    String str;
		    while ((str = in.readLine()) != null) {
		        // readLine strips terminators, so every line gets "\n" back, including the last; a
		        // file without a trailing newline gains one.
		        sb.append(str + "\n");
		    } 
			return sb.toString();
		} catch (FileNotFoundException e) {
			Log.e("FileHandling",e.toString());
		} catch (IOException e) {
			Log.e("FileHandling",e.toString());
		} finally {
		    try {
		        // As in writeFile, in is null when opening failed and the catch absorbs the
		        // resulting exception.
		        in.close();
		    } catch (Exception e) {}
		}
		// Missing and unreadable files both yield an empty string, indistinguishable from an empty
		// file.
		return "";
	}

	/**
	 * Recursively delete a file directory. Will also delete the directory
	 * itself. If directory doesn't exist, silently return.
	 */
	public static void deleteRecursively(String dir) throws IOException {
        File file = new File(dir);
        if (!file.exists())
        	return;
        // Children go first because a non-empty directory cannot be deleted.
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child.getAbsolutePath());
        if (!file.delete())
        	throw new IOException("Failed to delete file: " + file);
    }

	/**
	 * Copies a file in assets to internal storage, takes context and the file
	 * name (in assets dir, also used as the name in app storage space) as params.
	 */
	public static void copyAssetToInternal(Context context, String file) throws IOException {
		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(file);
			// The copy replaces any existing file of that name and is readable only by this app.
			out = context.openFileOutput(file, Context.MODE_PRIVATE);
			copyStream(in, out);
			Log.d("FileHandling", "copyFromAssetsToInternalData: successfully copied asset file: " + file);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// The buffer size bounds memory only; read returns how many bytes are valid, so a short
		// final chunk is written exactly.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}
}
