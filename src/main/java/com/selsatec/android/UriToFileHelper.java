package com.selsatec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriToFileHelper {
	private static final String TAG = UriToFileHelper.class.getSimpleName();

	/** The file path behind a file or content Uri, or null when the Uri has none. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;
		String[] projection = {MediaStore.MediaColumns.DATA};
		try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return column == -1 ? null : cursor.getString(column);
			}
		} catch (RuntimeException ignored) {
		}
		return null;
	}

	public static File uri2File(Context context, Uri uri) {
		String path = getPath(context, uri);
		return path == null ? null : new File(path);
	}

	/** The name a content Uri shows for its data, else the Uri's last path segment. */
	public static String getDisplayName(Context context, Uri uri) {
		String name = uri.getLastPathSegment();
		if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (c != null && c.moveToFirst() && c.getString(0) != null)
					name = c.getString(0);
			} catch (RuntimeException ignored) {
			}
		}
		return name;
	}

	/** Copies the data behind uri into copy and returns its path, or null (leaving no copy) when it can't be read. */
	public static String copyTo(Context context, Uri uri, File copy) {
		try (InputStream in = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
				? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(copy)) {
			if (in == null)
				throw new IOException("no data behind " + uri);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return copy.getAbsolutePath();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Copying " + uri + " failed", e);
			copy.delete();
			return null;
		}
	}
}
