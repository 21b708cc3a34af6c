/*
 * Displays one location message. The LocationMeta parsed from the launching intent in
 * initDataFromIntent is the only state that initViews reads. initViews fills in the place name,
 * the address text and the coordinates, then asks Glide for the best preview picture it can find.
 * When the intent holds no location, only the layout and its title are shown.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendlocation;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.epc.common.util.CommonUtils;

import java.io.File;

/** Shows the place of a location message: its preview picture (the map is a stand-in), name and coordinates. */
public class ViewLocationActivity extends ActivityRoot {
	/**
	 * Stays null when the intent carries no location; initViews then leaves every view as the
	 * layout defines it.
	 */
	private LocationMeta location;

	@Override
	protected void initDataFromIntent() {
		location = IntentFactory.parseViewLocationActivityIntent(getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.view_location_titleBar;
		setContentView(R.layout.chatting_view_location);
		setTitle(R.string.chat_media_location_view_title);
		// Without a location nothing below can be filled in, so the views keep their layout
		// defaults.
		if (location == null)
			return;

		// A blank place name is replaced by the general location description, so the title line is
		// never left empty.
		String title = location.getLocationTitle();
		((TextView) findViewById(R.id.view_location_titleView))
				.setText(CommonUtils.isStringEmpty(title, true) ? getString(R.string.general_location_desc) : title);
		((TextView) findViewById(R.id.view_location_contentView)).setText(location.getLocationContent());
		((TextView) findViewById(R.id.view_location_coordinatesView))
				.setText(getString(R.string.chat_media_location_coordinates, location.getLongitude(), location.getLatitude()));

		String preview = location.getPrewviewImgFileName();
		// A file is only built when the message names a preview, and it points into the
		// send-picture folder, where a sender's own preview is kept.
		File local = CommonUtils.isStringEmpty(preview) ? null : new File(SendImageHelper.getSendPicSavedDirHasSlash(this) + preview);
		// The preview is picked in this order: the local file if it exists, then the map URL when
		// no preview was named (null here, so the placeholder stays), and otherwise the sender's
		// uploaded preview. For example, a preview "p1.jpg" that is missing locally is fetched
		// through getPreviewImageDownloadURL with needDump false.
		Object model = local != null && local.isFile() ? local
				: CommonUtils.isStringEmpty(preview)
				? LocationUtils.getPreviewImageDownloadURL2(this, location.getLongitude(), location.getLatitude())
				: LocationUtils.getPreviewImageDownloadURL(this, preview, false);
		Glide.with(this)
				.load(model)
				.placeholder(R.drawable.chatting_location_preview_default)
				.into((ImageView) findViewById(R.id.view_location_previewView));
	}
}
