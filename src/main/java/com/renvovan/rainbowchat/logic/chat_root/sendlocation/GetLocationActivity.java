/*
 * Picks a place to send. The coordinates come from the device's last known position (GPS first,
 * then network), and the user may type a name. Pressing the title bar's send button draws a small
 * JPEG showing the coordinates, stores it in the send-picture folder and uploads it in the
 * background. The title, coordinates and preview name are then wrapped into a LocationMeta and
 * returned as the activity result.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.file.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks the place to send: the device's last known position (0, 0 when there is none) and a name
 * the user may type. The map is a stand-in: a plain preview picture is drawn and uploaded. The
 * result carries the LocationMeta as "selected_location".
 */
public class GetLocationActivity extends ActivityRoot {
	private static final String TAG = GetLocationActivity.class.getSimpleName();
	public static final String RESULT_SELECTED_LOCATION = "selected_location";

	/**
	 * These stay 0.0 unless initViews finds a last known position. sendLocation and uploadPreview
	 * both read them.
	 */
	private double longitude;
	private double latitude;
	private EditText titleEdit;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.get_location_titleBar;
		setContentView(R.layout.chatting_get_location);
		setTitle(R.string.chat_media_location_get_title);

		Location location = lastKnownLocation();
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		titleEdit = findViewById(R.id.get_location_titleEdit);
		((TextView) findViewById(R.id.get_location_coordinatesView))
				.setText(getString(R.string.chat_media_location_coordinates, longitude, latitude));
	}

	@Override
	protected void initListeners() {
		Button send = getCustomeTitleBar().getRightGeneralButton();
		send.setText(R.string.chat_media_location_send);
		send.setVisibility(View.VISIBLE);
		send.setOnClickListener(v -> sendLocation());
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		// GPS is asked first. A SecurityException (no location permission) or an
		// IllegalArgumentException (provider not on the device) only moves on to the next
		// provider.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null)
					return l;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.d(TAG, "No position from " + provider + ": " + e.getMessage());
			}
		}
		return null;
	}

	private void sendLocation() {
		// The title is read on the main thread before the background task starts.
		final String title = titleEdit.getText().toString().trim();
		final RosterElementEntity localUser = lu();
		new DataLoadingAsyncTask<Object, Integer, String>(this) {
			@Override
			protected String doInBackground(Object... params) {
				// Without a local user nothing is uploaded and the preview name is null, but a
				// result is still returned.
				return localUser == null ? null : uploadPreview(localUser.getUser_uid());
			}

			@Override
			protected void onPostExecuteImpl(Object previewFileName) {
				// The result is built whatever the upload did, and a null preview name is stored
				// as a JSON null.
				JsonObject json = new JsonObject();
				json.addProperty("locationTitle", title);
				json.addProperty("longitude", longitude);
				json.addProperty("latitude", latitude);
				json.addProperty("prewviewImgFileName", (String) previewFileName);
				LocationMeta meta = LocationMeta.fromJSON(json.toString());
				setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_SELECTED_LOCATION, meta));
				finish();
			}
		}.execute();
	}

	/** Draws the preview, keeps it in the send-picture folder and uploads it; its name, or null. */
	private String uploadPreview(String uid) {
		try {
			// The picture is 320 by 200 pixels. The dot is drawn at its centre (160, 100), and the
			// coordinates text sits on a baseline 10 pixels above the bottom edge.
			Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.rgb(232, 240, 228));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(210, 60, 50));
			canvas.drawCircle(160, 100, 12, paint);
			paint.setTextSize(18);
			canvas.drawText(getString(R.string.chat_media_location_coordinates, longitude, latitude), 12, 190, paint);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, jpeg);
			byte[] data = jpeg.toByteArray();

			// The file is named after the MD5 of its JPEG bytes, so identical previews get the
			// same name and overwrite one another. It is kept in the send-picture folder, where
			// SendImageHelper.loadImage looks before asking the server.
			String name = SendImageHelper.constructImageFileName(FileHelper.getFileMD5(data));
			File file = new File(SendImageHelper.getSendPicSavedDirHasSlash(this) + name);
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			Map<String, String> fields = new HashMap<>();
			fields.put("user_uid", uid);
			fields.put("file_name", name);
			// The name is returned only when uploadFile reports true.
			return HttpFileUploadHelper.uploadFile(file.getAbsolutePath(), name, Const.LOCATION_PREVIEW_UPLOADER_CONTROLLER_URL_ROOT, fields)
					? name : null;
		} catch (Exception e) {
			Log.w(TAG, "The location preview could not be made or uploaded", e);
			return null;
		}
	}
}
