/*
 * Builds and splits the strings held in the app's own QR codes, each a fixed scheme prefix ending
 * in "/" followed by a value. constructCodeStr joins the two, and parseCodeData splits a string at
 * its last "/" into a QRCodeData holder.
 */
package com.renvovan.rainbowchat.logic.qrcode.utils;

import android.util.Log;

/**
 * 自定义二维码字符串的scheme部分常量定义。
 */
public class QRCodeScheme {
	private final static String TAG = QRCodeScheme.class.getSimpleName();
	
	/**
	 * “添加用户”二维码的scheme值。
	 */
	public final static String QR_CODE_SCHEME_ADD_USER = "52im_rainbowchat://add_user/";
	/**
	 * “加群”二维码的scheme值。
	 */
	public final static String QR_CODE_PSCHEME_JOIN_GROUP = "52im_rainbowchat://join_group/";

	public static boolean isAddUserQRCode(String scheme) {
		return QR_CODE_SCHEME_ADD_USER.equals(scheme);
	}

	public static boolean isJoinGroupQRCode(String scheme) {
		return QR_CODE_PSCHEME_JOIN_GROUP.equals(scheme);
	}

	public static String constructCodeStr(String scheme, String value)	{
		return scheme + value;
	}

	public static String constructAddUserCodeStr(String value)	{
		return QRCodeScheme.constructCodeStr(QRCodeScheme.QR_CODE_SCHEME_ADD_USER, value);
	}

	public static String constructJoinGroupCodeStr(String gid, String gcode)	{
		// gid and gcode are joined with "_", and parseCodeData does not split them apart again.
		return QRCodeScheme.constructCodeStr(QRCodeScheme.QR_CODE_PSCHEME_JOIN_GROUP, gid+"_"+gcode);
	}

	public static QRCodeData parseCodeData(String qrcodeStr) {
		QRCodeData qrCodeData = new QRCodeData();
		if(qrcodeStr != null) {
			try {
				String scheme = qrcodeStr.substring(0, qrcodeStr.lastIndexOf("/")+1);// 解析出值前面的scheme部分
				String value = qrcodeStr.substring(qrcodeStr.lastIndexOf("/")+1);// 解析出scheme后面的值部分

				qrCodeData.setScheme(scheme).setValue(value);
			} catch(Exception e) {
				Log.w(TAG, "无效的qrcodeStr="+qrcodeStr);
			}
		}
		return qrCodeData;
	}

	// --------------------------------------------------------------------------- 内部类
	public static class QRCodeData	{
		private String scheme = null;
		private String value = null;

		public String getScheme() {
			return scheme;
		}

		public QRCodeData setScheme(String scheme) {
			this.scheme = scheme;
			return this;
		}

		public String getValue() {
			return value;
		}

		public QRCodeData setValue(String value) {
			this.value = value;
			return this;
		}
	}
}
