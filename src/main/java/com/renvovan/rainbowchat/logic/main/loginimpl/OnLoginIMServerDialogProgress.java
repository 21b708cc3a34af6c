package com.renvovan.rainbowchat.logic.main.loginimpl;

import android.app.Activity;

import com.selsatec.android.widget.ProgressDialogTimmer;
import com.renvovan.rainbowchat.R;

/**
 * 字样为“正在连接聊天服务器，请稍候...”的等待窗口，本类为此
 * 窗口的单例统一实现。
 */
public class OnLoginIMServerDialogProgress extends ProgressDialogTimmer
{
	/**
	 * 等待窗口显示的最大时间，单位：毫秒。
	 */
	public static final int RETRY_DELAY = 6000;

	/** 单例模式下的自身类引用 */
	private static OnLoginIMServerDialogProgress instance = null;

	private static final String TAG = "OnLoginIMServerDialogProgress";

	/**
	 * 获取单例实现。
	 * 注意：此类是static单例的，传入的context为null时会丢弃现有实例（返回null），下次调用时重新创建实例。
	 *
	 * @param context
	 * @return
	 */
	public static OnLoginIMServerDialogProgress getInstance(Activity context)
	{
		// A null context drops the shared instance. An Activity other than the one the dialog was
		// made with gets a new dialog, since the old one belongs to that Activity's window.
		if(context == null)
		{
			instance = null;
		}
		else if(instance == null || instance.activity != context)
		{
			instance = new OnLoginIMServerDialogProgress(context);
		}

		return instance;
	}

	private OnLoginIMServerDialogProgress(Activity context)
	{
		// RETRY_DELAY (6000 ms) is passed as the longest time the dialog stays shown.
		super(context, context.getString(R.string.login_form_connect_chat_server), RETRY_DELAY);
	}
}
