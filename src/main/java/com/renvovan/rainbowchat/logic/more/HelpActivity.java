/*
 * Opens the question-and-answer page in a WebView, choosing the Chinese or the English URL from
 * the device language, and can hide its title bar when the caller asks.
 */
package com.renvovan.rainbowchat.logic.more;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.normerex.util.H5Util;
import com.renvovan.rainbowchat.Const;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.ToolKits;
import com.selsatec.android.widget.ActivityRoot;

/**
 * The help and FAQ web page, in Simplified Chinese or English as the device's language is.
 */
public class HelpActivity extends ActivityRoot {
	/**
	 * The title bar is hidden only when the caller passes false; a missing extra means it is
	 * shown.
	 */
	public static final String EXTRA_SHOW_TITLE = "__show_title__";

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.help_activity_titleBar;
		setContentView(R.layout.help_activity);
		setTitle(R.string.help_activity_title);
		if (!getIntent().getBooleanExtra(EXTRA_SHOW_TITLE, true))
			findViewById(R.id.help_activity_titleBar).setVisibility(View.GONE);

		WebView webView = findViewById(R.id.help_activity_webView);
		H5Util.initWebView(this, webView, ToolKits.isChinese_SimplifiedChinese() ? Const.RBCHAT_QNA_CN_URL : Const.RBCHAT_QNA_EN_URL);
	}
}
