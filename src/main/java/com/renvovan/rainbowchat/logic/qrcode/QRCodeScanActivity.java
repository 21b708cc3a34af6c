/*
 * Runs a camera scan screen that recognizes only QR codes, and also lets the user pick a gallery
 * image to decode instead. The gallery path hands the decoded text back to the calling activity
 * under CameraScan.SCAN_RESULT with RESULT_OK, then finishes. gotoQrCodeScan opens this screen
 * with request code 1016 once camera permission is granted. processQRCodeScanResult splits a
 * decoded string with QRCodeScheme and turns it into a user or group action. The gallery path uses
 * request code 1017, which onFromPhoto sends and onActivityResult checks, so the two values must
 * stay equal.
 */
package com.renvovan.rainbowchat.logic.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.AppManager;
import com.selsatec.android.PictureHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;
import com.normerex.LanUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.qrcode.utils.OldStatusBarUtils;
import com.renvovan.rainbowchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rainbowchat.network.http.async.QueryFriendInfo;
import com.renvovan.rainbowchat.permission2.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.IOException;
import java.util.Locale;

/**
 * 二维码扫描页。
 */
public class QRCodeScanActivity extends CaptureActivity {
	private final static String TAG = QRCodeScanActivity.class.getSimpleName();

	@Override
	protected void attachBaseContext(Context newBase) {
		// On Android 7.0 (API 24) and later, when a language has been saved under
		// MyApplication.Language, the context's locale is replaced with it before
		// super.attachBaseContext. The strings loaded by this screen then use the chosen language;
		// otherwise the system locale stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && LanUtil.contains(newBase, MyApplication.Language)) {
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.setLocales(new LocaleList(new Locale(LanUtil.getStringData(newBase, MyApplication.Language))));
			newBase = newBase.createConfigurationContext(configuration);
		}
		super.attachBaseContext(newBase);
	}

	/**
	 * Right-side toolbar icon; tapping it opens the more menu.
	 */
	private ImageView ivMore = null;
	/**
	 * Holds the menu from the latest showMenuWindow call, which is the instance the item click
	 * listener dismisses.
	 */
	private MorePopWindow menuWindow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy, so AppManager tracks this page only while it
		// exists.
		AppManager.getAppManager().addActivity(this);
		
		// initViews looks up views of the layout returned by getLayoutId, so it runs after
		// super.onCreate.
		initViews();
	}

	private void initViews()
	{
		// 全局沉侵沉式
		OldStatusBarUtils.immersiveStatusBar(this, findViewById(R.id.toolbar), 0.2f);  // 带灰度的沉侵效果

		TextView tvTitle = (TextView)findViewById(com.qingliao20240715.app.R.id.tvTitle);// 标题栏
		tvTitle.setText(R.string.main_alarms_more_menuitem_scan); // 当前页的标题

		ivMore = (ImageView)findViewById(R.id.ivRight);
		ivMore.setVisibility(View.VISIBLE);
		// Each tap builds a new MorePopWindow through showMenuWindow.
		ivMore.setOnClickListener((v)->showMenuWindow());
	}

	public void showMenuWindow() {
		// Every item click first dismisses the menu, and only the select-from-photo button goes on
		// to the gallery picker. The cancel button is wired separately inside MorePopWindow.
		View.OnClickListener itemsOnClick = (v) -> {
			menuWindow.dismiss();
			if(v.getId()==R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto){
				// onFromPhoto does not use its View argument, so null is passed.
				this.onFromPhoto(null);
			}
		};
		menuWindow = new MorePopWindow(this, itemsOnClick);
		// Anchored to the root layout and shown at the bottom centre of the screen.
		menuWindow.showAtLocation(this.findViewById(R.id.qrcode_scan_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);  // 显示窗口
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void initCameraScan() {
		// The library's own setup runs first; the decoding config below is then applied to the
		// CameraScan returned by getCameraScan.
		super.initCameraScan();
		// 根据需要设置CameraScan相关参数
		DecodeConfig decodeConfig = new DecodeConfig();
		decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)  //只识别二维码
				.setFullAreaScan(true)  //设置全区域识别
				.setAreaRectRatio(0.8f) //设置识别区域比例
				.setAreaRectVerticalOffset(0) //设置识别区域垂直方向偏移量，为0表示居中
				.setAreaRectHorizontalOffset(0); //设置识别区域水平方向偏移量，为0表示居中
		// The analyzer built from decodeConfig is what applies the QR-only hints and the scan area
		// settings above.
		getCameraScan().setVibrate(true)  //设置震动
				.setPlayBeep(true)  //设置播放音效
				.setNeedAutoZoom(true)//设置二维码太小时可自动缩放
				.setAnalyzer(new MultiFormatAnalyzer(decodeConfig));//添加分析器
	}

	/**
	 * 【返回】
	 *
	 * @param view
	 */
	public void onBackClick(View view) {
		finish();
	}

	/**
	 * 【我的二维码】
	 */
	public void onShowMyCard(View view) {
		Intent addUserIntent = IntentFactory.createQRCodeGenerateMyIntent(this);
		// The factory may return null, in which case nothing opens.
		if(addUserIntent != null)
			this.startActivity(addUserIntent);
	}

	/**
	 * 从相册中读取二维码。
	 *
	 * @param view
	 */
	public void onFromPhoto(View view) {
		// 1017：从相册选择图片的请求码
		PictureHelper.choosePhoto3(this, 1017);
	}

	/**
	 * 从给定的图片中解析出二维码。
	 */
	private void parseQRCodeFromPhoto(final Bitmap srcBitmap) {
		// A null bitmap is only logged: no dialog appears and the page stays open.
		if (srcBitmap == null) {
			Log.w(TAG, "无效的参数：bitmap=null!");
			return;
		}

		// Decoding runs in doInBackground, off the UI thread, while the task shows the
		// qrcode_scan_activity_scaning text as its loading message.
		DataLoadingAsyncTask2<Object, Integer, String> scanTask = new DataLoadingAsyncTask2<Object, Integer, String>(this, getString(R.string.qrcode_scan_activity_scaning)){
			@Override
			protected String doInBackground(Object... params) {
				return CodeUtils.parseQRCode(srcBitmap);
			}

			@Override
			protected void onPostExecuteImpl(Object result)	{
				String qrScanResult =(String) result;
				// A null decode result shows an error dialog, and the page is not finished.
				if(qrScanResult == null)	{
					Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
					WidgetUtils.showWithDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
				} else	{
					Intent intent = new Intent();
					// On success the text is stored under CameraScan.SCAN_RESULT with RESULT_OK
					// and the page closes. The caller that opened this screen with request code
					// 1016 receives it there.
					intent.putExtra(CameraScan.SCAN_RESULT, qrScanResult);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};
		scanTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从相册选择图片后的回传
		if(RESULT_OK == resultCode && data != null)	{
			if(requestCode == 1017) {
				try {
					// 取得选中图片的bitmap
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(QRCodeScanActivity.this.getContentResolver(), data.getData());
					if(bitmap == null) {
						Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
						WidgetUtils.showWithDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
					} else
						parseQRCodeFromPhoto(bitmap);
				} catch (IOException ex) {
					// An unreadable image is only logged, with no dialog.
					Log.w(TAG, ex);
				}
			}
		}
	}

	/**
	 * 开始二维码扫描。
	 *
	 * @param from 发起扫描的Activity
	 */
	public static void gotoQrCodeScan(final Activity from)	{
		// The scan page opens only inside the permission callback, after camera access is granted.
		// Its result comes back to from's onActivityResult with request code 1016.
		PermissionManager.requestPermission_CARMERA(from, (observable, arg) -> {
            // 获得摄像头权限后打开扫码页
            try {
                ActivityCompat.startActivityForResult(from, IntentFactory.createQRCodeScanIntent(from), 1016, null);
            } catch (Exception e) {
                Log.w(TAG, e);
                // 摄像头无法访问时提示用户，避免程序非法退出
                try {
                    // Showing this dialog is itself wrapped, so a second failure is only logged.
                    WidgetUtils.showWithDialog(from, from.getString(R.string.general_error), from.getString(R.string.qrcode_scan_activity_not_surpport_camera));
                } catch (Exception e2) {
                    Log.w(TAG, e2);
                }
            }
        }, null);
	}

    /**
     * 二维码扫描处理类方法。
     *
     * @param from        上下文
     * @param result 要处理的二维码字符串
     */
    public static void processQRCodeScanResult(Activity from, String result) {
    	if (result != null)    {
        	try {
                QRCodeScheme.QRCodeData qrCodeData = QRCodeScheme.parseCodeData(result);
        		String scheme = qrCodeData.getScheme();

				String tagetId = qrCodeData.getValue();
				// scheme和目标id不得为空
				if(!CommonUtils.isStringEmpty(scheme, true) && !CommonUtils.isStringEmpty(tagetId, true)) {
					switch (scheme) {
						// 扫描“添加用户”二维码后的业务处理
						case QRCodeScheme.QR_CODE_SCHEME_ADD_USER: {
							// 执行添加用户的逻辑
							QueryFriendInfo.gotoWatchUserInfo(from, tagetId, null);
							break;
						}

						// 扫描“添加群”二维码后的业务处理
						case QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP: {
							// 执行添加群的逻辑
							Intent joinGroupIntent = IntentFactory.createJoinGroupIntent(from, tagetId);
							// The id part is passed whole, for example "123_abc" as built by
							// QRCodeScheme.constructJoinGroupCodeStr.
							from.startActivity(joinGroupIntent);
							break;
						}
						default: {
							// 不支持的二维码内容
							WidgetUtils.showToastLong(from, from.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
							break;
						}
					}
				}
				else {
					WidgetUtils.showToastLong(from, from.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
				}
        	} catch(Exception e) {
        		// Any exception while parsing or opening the next page is only logged, with no
        		// toast.
        		Log.w(TAG, e);
        	}

    	} else {
    		// 无效的二维码
    		WidgetUtils.showToastLong(from, from.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
    	}
    }

	@Override
	public int getLayoutId() {
		// This layout must contain the toolbar, tvTitle, ivRight and qrcode_scan_activity_MainLL
		// views that initViews and showMenuWindow look up.
		return R.layout.qrcode_scan_activity;
	}

	// ------------------------------------------------------------------------------------------------------------------ 内部类
	private class MorePopWindow extends ChoiceItemPopWindow {
		private Button btnSelectFromPhoto, btnCancel;

		public MorePopWindow(Activity paramActivity, View.OnClickListener itemsOnClick) {
			// Passes the popup layout, its pop layout id and the click listener to the base class.
			super(paramActivity, itemsOnClick, R.layout.qrcode_scan_activity_popmenu_dialog, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View menuView) {
			btnSelectFromPhoto = (Button) menuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);

			btnCancel = (Button) menuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);
			// Cancel uses the base class's own listener. Select-from-photo gets the listener
			// passed in from showMenuWindow, held by the base class as mItemsOnClick.
			btnCancel.setOnClickListener(super.createCancelClickListener());
			btnSelectFromPhoto.setOnClickListener(super.mItemsOnClick);
		}
	}
}
