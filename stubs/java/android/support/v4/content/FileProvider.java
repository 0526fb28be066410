/*
 * Stand-in for the support library's FileProvider, which the served support-v4 r7 lacks: it shares
 * files of the app's cache folder as content://<authority>/<path below the cache folder> and opens
 * them for reading.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			String cache = context.getCacheDir().getCanonicalPath() + File.separator;
			String path = file.getCanonicalPath();
			if (!path.startsWith(cache)) {
				throw new IllegalArgumentException("Not in the cache folder: " + file);
			}
			return new Uri.Builder().scheme("content").authority(authority)
					.path(path.substring(cache.length())).build();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), uri.getPath());
		// Ignores the mode and always opens read-only, unlike the support library's FileProvider,
		// which honours the requested mode.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null, where the support library's FileProvider gives a MIME type from the file's
		// extension.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
