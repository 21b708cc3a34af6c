package com.renvovan.rainbowchat.permission2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permissions. Permissions already held call the granted observer at once; the others are
 * asked for (ActivityCompat.requestPermissions through the activity's result registry), then the
 * granted observer is called, or the denied one with the List<String> of the refused permissions.
 * Either observer may be null.
 */
public class PermissionManager {
	private static final AtomicInteger requestSeq = new AtomicInteger();

	/**
	 * Since Android 13 the storage permissions no longer exist for this app (and its own folders
	 * need none), so there nothing is asked.
	 */
	public static void requestPermission_STORAGE(Activity activity, Observer granted, Observer denied, boolean tipWhenDenied) {
		String[] permissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			permissions = new String[0];
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		else
			permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		request(activity, permissions, granted, denied, tipWhenDenied);
	}

	public static void requestPermission_CARMERA(Activity activity, Observer granted, Observer denied) {
		request(activity, new String[]{Manifest.permission.CAMERA}, granted, denied, true);
	}

	public static void requestPermission_RECORD_AUDIO(Activity activity, Observer granted, Observer denied) {
		request(activity, new String[]{Manifest.permission.RECORD_AUDIO}, granted, denied, true);
	}

	public static void requestPermission_CAMERA_$_RECORD_AUDIO(Activity activity, Observer granted, Observer denied) {
		request(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, granted, denied, true);
	}

	/** tipWhenDenied: also show a toast naming the refused permissions. */
	private static void request(Activity activity, String[] permissions, Observer granted, Observer denied, boolean tipWhenDenied) {
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (missing.isEmpty()) {
			notify(granted, null);
			return;
		}

		@SuppressWarnings("unchecked")
		final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
		launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
				"permission2_" + requestSeq.incrementAndGet(),
				new ActivityResultContracts.RequestMultiplePermissions(),
				(Map<String, Boolean> result) -> {
					launcher[0].unregister();
					List<String> refused = new ArrayList<>();
					for (String p : missing) {
						if (!Boolean.TRUE.equals(result.get(p)))
							refused.add(p);
					}
					if (refused.isEmpty()) {
						notify(granted, null);
					} else {
						if (tipWhenDenied)
							WidgetUtils.showToast(activity, ToolKits.i18n(activity, R.string.rb_permission_fail_to_exite,
									ToolKits.getAppName(activity), refused), WidgetUtils.ToastType.WARN);
						notify(denied, refused);
					}
				});
		launcher[0].launch(missing.toArray(new String[0]));
	}

	private static void notify(Observer observer, Object arg) {
		if (observer != null)
			observer.update(null, arg);
	}
}
