/*
 * Shows the profile photos of the user whose uid comes in EXTRA_UID as 100dp square thumbnails.
 * queryData asks the server for that user's photo list, refreshToView parses the answer into
 * fileNames, and the grid adapter and the tap listener both read fileNames by position.
 * UploadPhotoHelper builds the thumbnail and photo URLs, using the local user's uid.
 */
package com.renvovan.rainbowchat.logic.profile.photo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.ImageCacheLoader;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.ToolKits;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * A user's profile photos as thumbnails; a tap shows the photo.
 */
public class PhotosViewActivity extends DataLoadableActivity {
	public static final String EXTRA_UID = "__uid__";

	private String uid;
	private final ArrayList<String> fileNames = new ArrayList<>();
	private GridView gridView;

	@Override
	protected void initDataFromIntent() {
		uid = getIntent().getStringExtra(EXTRA_UID);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.profile_photos_view_titleBar;
		setContentView(R.layout.profile_photos_view_activity);
		setTitle(R.string.profile_photos_view_title);

		gridView = findViewById(R.id.profile_photos_view_gridView);
		gridView.setEmptyView(findViewById(R.id.profile_photos_view_emptyView));
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return fileNames.size();
			}

			@Override
			public Object getItem(int position) {
				return fileNames.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled ImageView when the grid passes one. A new one is sized once,
				// 100dp converted to pixels, and crops to fill its square.
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(PhotosViewActivity.this);
					int side = WidgetUtils.dip2px(PhotosViewActivity.this, 100);
					iv.setLayoutParams(new AbsListView.LayoutParams(side, side));
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// Loads the thumbnail, whose server name is the photo's name with "th_" in front;
				// for example, "a.jpg" loads "th_a.jpg".
				ImageCacheLoader.loadImgWithGlide(PhotosViewActivity.this
						, UploadPhotoHelper.getPhotoDownloadURL(PhotosViewActivity.this, "th_" + fileNames.get(position))
						, null, iv, 6, R.drawable.common_default_img_no_border_50dp_3x_r18px, -1, false, false);
				return iv;
			}
		});
	}

	@Override
	protected void initListeners() {
		// A tap opens the full-size photo, not its thumbnail, and caches it under the default
		// cache directory plus the photo directory.
		gridView.setOnItemClickListener((parent, view, position, id) -> startActivity(
				IntentFactory.createImageViewActivityIntent_fromUrl(this
						, UploadPhotoHelper.getPhotoDownloadURL(this, fileNames.get(position))
						, ToolKits.getDefaultCacheDir().getAbsolutePath() + Const.DIR_KCHAT_PHOTO_RELATIVE_DIR)));
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return HttpRestHelper.queryPhotosPreviewListFromServer(uid);
	}

	@Override
	protected void refreshToView(Object returnValue) {
		// Clearing first makes a repeated load replace the list instead of adding to it. A null or
		// unreadable answer parses to no names, which leaves the grid's empty view showing.
		fileNames.clear();
		fileNames.addAll(ProfileHelper.parseFileNames((String) returnValue));
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}
}
