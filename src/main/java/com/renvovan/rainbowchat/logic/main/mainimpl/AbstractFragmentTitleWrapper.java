/*
 * Base class for the title bar of each main screen. The constructor takes the three shared
 * title-bar buttons from the host activity's custom title bar. Subclasses call resetTitle before
 * setting up their own buttons, so nothing another screen left behind stays visible or clickable.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;

/**
 * 各主页面顶部标题及按钮的初始化逻辑抽象.
 */
public abstract class AbstractFragmentTitleWrapper
{
	/**
	 * 主页面通用的标题栏左侧控件实例。
	 */
	protected Button leftGeneralBtn = null;
	
	/**
	 * 主页面通用的标题栏右侧控件实例。
	 */
	protected Button rightGeneralBtn = null;
	
	/**
	 * 标题栏左侧的返回按钮实例。
	 */
	protected Button leftBackBtn = null;
	
	/**
	 * 当前界面所处的父Activity引用。
	 */
	protected ActivityRoot parentActivity = null;
	
	/**
	 * The activity is stored before the buttons are fetched because getTitleBar reads
	 * parentActivity; reversing these steps would dereference null.
	 */
	public AbstractFragmentTitleWrapper(ActivityRoot context)
	{
		this.parentActivity = context;

		// 初始化
		leftGeneralBtn = this.getTitleBar().getLeftGeneralButton();
		rightGeneralBtn = this.getTitleBar().getRightGeneralButton();
		leftBackBtn = this.getTitleBar().getLeftBackButton();
	}
	
	/**
	 * 重置此界面标题栏。
	 */
	public void resetTitle()
	{
		parentActivity.setTitle("");
		resetButton(leftGeneralBtn);
		resetButton(rightGeneralBtn);
		resetButton(leftBackBtn);
	}

	/**
	 * Null buttons are skipped. Each other button is emptied, loses its click and touch listeners,
	 * and is hidden with GONE so it takes no layout space.
	 */
	protected void resetButton(Button button){
		if(button!=null){
			button.setText("");
			button.setOnClickListener(null);
			button.setVisibility(View.GONE);
			button.setOnTouchListener(null);
		}
	}

	protected CustomeTitleBar getTitleBar() {
		return parentActivity.getCustomeTitleBar();
	}
}
