/*
 * Checks the main screen after login: which tab fragment shows and how each tab sets up the shared
 * title bar, and where a conversation's long-press menu appears. shownTab, title and texts read
 * the fragment manager and the view trees directly, so the checks need no ids for the title or the
 * menu items.
 */
package com.renvovan.rainbowchat;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.fragment.ExploreFragment;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.contact.FriendListFragment;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.sns_group.GroupsFragment;
import com.selsatec.android.widget.CustomeTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.tab;
import static com.renvovan.rainbowchat.TestSupport.text;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport.AppTest {
	private final Store store = Store.get();

	@Test
	public void afterLoginTheMainScreenShowsTheTabsAndEachTabSetsItsTitleBar() throws Exception {
		// The nickname given here must reappear on the me screen at the end.
		MainActivity main = (MainActivity) logIn(user("Main user"));
		CustomeTitleBar bar = main.getCustomeTitleBar();

		// Alarms is the first tab shown, and its left back button is relabelled as
		// clear-all-unread.
		assertTrue(shownTab(main) instanceof AlarmsFragment);
		assertEquals(app().getString(R.string.main_tab_alarms), title(bar));
		assertEquals(View.VISIBLE, bar.getRightGeneralButton().getVisibility());
		assertEquals(View.VISIBLE, bar.getLeftBackButton().getVisibility());
		assertEquals(app().getString(R.string.main_alarms_clear_all_unread), bar.getLeftBackButton().getText().toString());

		tab(main, R.string.main_tab_friends);
		assertTrue(shownTab(main) instanceof FriendListFragment);
		assertEquals(app().getString(R.string.main_tab_friends), title(bar));
		assertEquals(View.GONE, bar.getLeftBackButton().getVisibility());
		assertEquals(View.VISIBLE, bar.getLeftGeneralButton().getVisibility());
		assertEquals(View.VISIBLE, bar.getRightGeneralButton().getVisibility());

		tab(main, R.string.main_tab_groups);
		assertTrue(shownTab(main) instanceof GroupsFragment);
		assertEquals(app().getString(R.string.main_tab_groups), title(bar));
		assertEquals(View.GONE, bar.getLeftGeneralButton().getVisibility());
		assertEquals(View.VISIBLE, bar.getRightGeneralButton().getVisibility());

		tab(main, R.string.main_tab_explore);
		assertTrue(shownTab(main) instanceof ExploreFragment);
		assertEquals(app().getString(R.string.main_tab_explore), title(bar));
		assertEquals(View.GONE, bar.getRightGeneralButton().getVisibility());

		// The me tab opens UserActivity as its own screen rather than a fragment in the container.
		tab(main, R.string.main_tab_me);
		UserActivity me = opened(UserActivity.class);
		assertEquals("Main user", text(me, R.id.user_activity_nicknameView));
	}

	@Test
	public void aLongPressedConversationOpensItsMenuWhereTheTouchWentDown() throws Exception {
		// The first user returned is the one logging in, the second its friend.
		Store.User[] users = friends("Main user", "Friend");
		Store.User u = users[0];
		Store.User friend = users[1];
		synchronized (store) {
			// A stored offline chat message from the friend gives the alarms list a conversation
			// row after login.
			store.offlineMessages.add(new Store.ChatMsg(friend.user_uid, u.user_uid, 0, "Hello",
					System.currentTimeMillis(), UUID.randomUUID().toString()));
		}
		MainActivity main = (MainActivity) logIn(u);
		RecyclerView list = main.findViewById(R.id.main_alarms_list_listView);
		assertTrue(waitFor(() -> list.getChildCount() > 0));

		// A DOWN at (123, 456) before the long press records where the touch went down; the menu
		// window must sit at exactly that x and y.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 123, 456, 0));
		assertTrue(list.getChildAt(0).performLongClick());

		// The shadow window manager lists the windows added; the last one is the menu just opened.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		View menu = windows.get(windows.size() - 1);
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) menu.getLayoutParams();
		assertEquals(123, at.x);
		assertEquals(456, at.y);
		assertTrue(texts(menu).contains(app().getString(R.string.general_delete)));
	}

	/**
	 * Exactly one fragment in the main container may be added and not hidden; zero or two fail
	 * before the caller's type check.
	 */
	private static Fragment shownTab(MainActivity main) {
		List<Fragment> shown = new ArrayList<>();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.isAdded() && !f.isHidden() && f.getId() == R.id.main_activity_fragmentContainer)
				shown.add(f);
		}
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	/**
	 * The title is the first child TextView that isn't a Button, since the bar's buttons are
	 * TextViews too.
	 */
	private static String title(CustomeTitleBar bar) {
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			if (v instanceof TextView && !(v instanceof Button))
				return ((TextView) v).getText().toString();
		}
		throw new AssertionError("the title bar has no title");
	}

	/**
	 * Depth-first, parent before children, as in GroupsTest's helper of the same name.
	 */
	private static List<String> texts(View v) {
		List<String> all = new ArrayList<>();
		if (v instanceof TextView)
			all.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return all;
	}
}
