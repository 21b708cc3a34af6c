/*
 * Builds a bottom tab bar from a list of Tab entries; each entry holds a label, a fragment and a
 * title-bar loader. switchTab shows the chosen fragment and hides the others in a single
 * transaction. It then marks the buttons, runs the tab's title loader and sets the title. The
 * fragments are tagged with their class name, and fragment() finds them by that tag after
 * re-creation, so restored fragments are reused rather than added twice. The index of the front
 * tab is saved and restored, and touches are first forwarded to that tab.
 */
package com.renvovan.rainbowchat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normerex.fragment.ExploreFragment;
import com.normerex.fragment.ZoneFragment;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.main.mainimpl.AbstractFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.AbstractMainActivity;
import com.renvovan.rainbowchat.logic.main.mainimpl.AlarmsFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.FriendListFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;
import com.selsatec.android.widget.DataLoadableFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the title bar, the tab in front, and the bottom bar that switches the tabs and
 * opens the user's own page. The back key leaves the app running, as the home key does.
 */
public class MainActivity extends AbstractMainActivity {
	private static final String KEY_CURRENT_TAB = "current_tab";

	/**
	 * Holds one bottom-bar tab; button is only set in initViews, after the Tab has been built.
	 */
	private static class Tab {
		final int labelRes;
		final Fragment fragment;
		/** Puts this tab's buttons on the title bar. */
		final Runnable titleLoader;
		TextView button;

		Tab(int labelRes, Fragment fragment, Runnable titleLoader) {
			this.labelRes = labelRes;
			this.fragment = fragment;
			this.titleLoader = titleLoader;
		}
	}

	private final List<Tab> tabs = new ArrayList<>();
	/**
	 * Starts at -1 so that the first switchTab call never returns early and dispatchTouchEvent
	 * skips forwarding until a tab is chosen.
	 */
	private int currentTab = -1;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.main_activity_titleBar;
		setContentView(R.layout.main_activity);
		goHomeOnBackPressed = true;

		initTabs();

		LinearLayout tabBar = findViewById(R.id.main_activity_tabBar);
		for (int i = 0; i < tabs.size(); i++) {
			final int index = i;
			Tab tab = tabs.get(i);
			tab.button = addTabBarButton(tabBar, tab.labelRes);
			tab.button.setOnClickListener(v -> switchTab(index));
		}
		// The "me" button opens UserActivity instead of a tab, so it has no index and switchTab
		// never selects it.
		addTabBarButton(tabBar, R.string.main_tab_me)
				.setOnClickListener(v -> startActivity(new Intent(this, UserActivity.class)));

		// The saved index is clamped to the last tab; for example, a saved 6 with five tabs gives
		// 4.
		int tab = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
		switchTab(Math.min(tab, tabs.size() - 1));
	}

	/** The tabs in their order on the bottom bar. */
	private void initTabs() {
		// The order of these calls sets both the bar order and the index that onSaveInstanceState
		// stores, so reordering them changes which tab is restored.
		addTab(R.string.main_tab_alarms, fragment(new AlarmsFragment()), new AlarmsFragmentTitleWrapper(this)::loadTitle);
		FriendListFragment friends = fragment(new FriendListFragment());
		addTab(R.string.main_tab_friends, friends, new FriendListFragmentTitleWrapper(this, friends)::loadTitle);
		GroupsFragment groups = fragment(new GroupsFragment());
		addTab(R.string.main_tab_groups, groups, new GroupsFragmentTitleWrapper(this, groups)::loadTitle);
		// The explore and zone tabs share one plain title wrapper that only resets the title bar.
		AbstractFragmentTitleWrapper plainTitle = new AbstractFragmentTitleWrapper(this) {};
		addTab(R.string.main_tab_explore, fragment(new ExploreFragment()), plainTitle::resetTitle);
		addTab(R.string.main_tab_zone, fragment(new ZoneFragment()), plainTitle::resetTitle);
	}

	/** The fragment the fragment manager kept from before a re-creation, else the new one. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T fragment(T newFragment) {
		// The tag is the class name, which is the same tag switchTab uses in add, so a restored
		// fragment is found here.
		Fragment kept = getSupportFragmentManager().findFragmentByTag(newFragment.getClass().getName());
		return kept != null ? (T) kept : newFragment;
	}

	private void addTab(int labelRes, Fragment fragment, Runnable titleLoader) {
		tabs.add(new Tab(labelRes, fragment, titleLoader));
	}

	private TextView addTabBarButton(LinearLayout tabBar, int labelRes) {
		TextView button = new TextView(this);
		button.setText(labelRes);
		button.setGravity(Gravity.CENTER);
		// The padding is 10 dp converted to pixels; for example, a density of 3 gives 30 px.
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		button.setPadding(0, padding, 0, padding);
		// A width of zero with a weight of 1 gives every button an equal share of the bar.
		tabBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private void switchTab(int index) {
		// Choosing the tab already in front does nothing, so its title loader does not run again.
		if (index == currentTab)
			return;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tabs.size(); i++) {
			Fragment f = tabs.get(i).fragment;
			if (i == index) {
				// A fragment is added the first time it is shown and only shown or hidden after
				// that.
				if (f.isAdded())
					ft.show(f);
				else
					ft.add(R.id.main_activity_fragmentContainer, f, f.getClass().getName());
			} else if (f.isAdded()) {
				ft.hide(f);
				// Hidden tabs are told they are not visible to the user.
				f.setUserVisibleHint(false);
			}
			tabs.get(i).button.setSelected(i == index);
		}
		ft.commit();
		currentTab = index;

		Tab tab = tabs.get(index);
		// commit only schedules the transaction, so on a tab's first showing isAdded is still
		// false and the hint is not set here.
		if (tab.fragment.isAdded())
			tab.fragment.setUserVisibleHint(true);
		// The title loader runs before setTitle, so the tab's label is set last.
		tab.titleLoader.run();
		setTitle(tab.labelRes);
	}

	/** The tab in front sees each touch first (AlarmsFragment places its long-press menu by it). */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only a DataLoadableFragment in front gets the touch. Its return value is ignored and the
		// activity always dispatches the touch normally afterwards.
		if (currentTab >= 0 && tabs.get(currentTab).fragment instanceof DataLoadableFragment)
			((DataLoadableFragment) tabs.get(currentTab).fragment).dispatchTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the front tab so that initViews can reopen it after re-creation.
		outState.putInt(KEY_CURRENT_TAB, currentTab);
	}
}
