package com.selsatec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class UriToFileHelper {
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
}
