/*
 * Robolectric tests of the main screen's discover and zone tabs, each driven by settings and link
 * lists edited in the store before login. page stores a small HTML file in the store's file map
 * and returns a link whose URL names that file on the local API port. The discover tests check the
 * tab title, one row per link in insertion order, that a row opens H5Activity on the link's URL,
 * and that the scan entry follows qrcode_state. The zone tests check one tab and one WebView per
 * page, that back and refresh reach only the page shown, and that both buttons still take clicks
 * with no page.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.normerex.activity.H5Activity;
import com.normerex.fragment.ExploreFragment;
import com.normerex.fragment.ZoneFragment;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.nextStarted;
import static com.renvovan.rainbowchat.TestSupport.unique;
import static com.renvovan.rainbowchat.TestSupport.user;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverZoneTest extends TestSupport.AppTest {
	private final Store store = Store.get();
	private Store.User me;

	@Before
	public void setUp() {
		me = user("Reader");
	}

	/** A page on the stand-in server, listed under title. */
	private Store.Link page(String title) {
		// A unique name keeps repeated calls from overwriting each other's file in the map.
		String name = unique("page") + ".html";
		store.files.put(name, ("<html><body>" + title + "</body></html>").getBytes(StandardCharsets.UTF_8));
		return new Store.Link(title, null, "http://127.0.0.1:" + Servers.API_PORT + "/files/" + name);
	}

	@Test
	public void theDiscoverTabListsTheServersLinksAndEachOpensItsPage() throws Exception {
		Store.Link news;
		// The settings and link list are changed before logIn, so they are in place when the app
		// fetches them after login.
		synchronized (store) {
			store.settings.find_page_title = "Find more";
			// Clearing the list first leaves exactly the two links added here, so the row count
			// below is 2.
			store.exploreLinks.clear();
			store.exploreLinks.add(page("Weather"));
			store.exploreLinks.add(news = page("News"));
		}
		MainActivity main = (MainActivity) logIn(me);
		View tab = tab(main, R.string.main_tab_explore, ExploreFragment.class);
		assertEquals("Find more", ((TextView) tab.findViewById(R.id.tvTitle)).getText().toString());
		RecyclerView links = tab.findViewById(R.id.rvMain);
		assertTrue(waitFor(() -> links.getChildCount() == 2));
		// Rows follow insertion order, so index 1 is the second link added.
		assertEquals("News", ((TextView) links.getChildAt(1).findViewById(R.id.tvMain)).getText().toString());

		// Activities started earlier are cleared, so nextStarted returns the one this click
		// starts.
		shadowOf(app()).clearNextStartedActivities();
		assertTrue(links.getChildAt(1).performClick());
		Intent next = nextStarted();
		assertEquals(H5Activity.class.getName(), next.getComponent().getClassName());
		H5Activity h5 = Robolectric.buildActivity(H5Activity.class, next).setup().get();
		// The activity's WebView is found by walking its decor view, and the shadow records the
		// last URL it was asked to load.
		assertEquals(news.url, shadowOf(webView(h5.getWindow().getDecorView())).getLastLoadedUrl());

		// Camera permission is granted first, and the test expects the scan click to start
		// QRCodeScanActivity directly.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.llScan).getVisibility());
		assertTrue(tab.findViewById(R.id.llScan).performClick());
		assertEquals(QRCodeScanActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theScanEntryHidesWhenTheSettingsSaySo() throws Exception {
		synchronized (store) {
			// With qrcode_state set to 0, the scan entry is expected to be GONE.
			store.settings.qrcode_state = 0;
		}
		MainActivity main = (MainActivity) logIn(me);
		View tab = tab(main, R.string.main_tab_explore, ExploreFragment.class);
		assertEquals(View.GONE, tab.findViewById(R.id.llScan).getVisibility());
	}

	@Test
	public void theZoneTabHasOnePageEachBackAndRefreshActOnTheOneShown() throws Exception {
		Store.Link first;
		Store.Link second;
		synchronized (store) {
			store.zonePages.clear();
			store.zonePages.add(first = page("Square"));
			store.zonePages.add(second = page("Moments"));
		}
		MainActivity main = (MainActivity) logIn(me);
		View tab = tab(main, R.string.main_tab_zone, ZoneFragment.class);
		RecyclerView tabs = tab.findViewById(R.id.rvTab);
		ViewPager pager = tab.findViewById(R.id.vpMain);
		// One tab row and one pager page per zone link; both fill asynchronously.
		assertTrue(waitFor(() -> tabs.getChildCount() == 2 && pager.getAdapter().getCount() == 2));
		ZoneFragment zone = (ZoneFragment) main.getSupportFragmentManager().findFragmentByTag(ZoneFragment.class.getName());
		// getViews is expected to hold one WebView per page in list order, each loaded with its
		// link's URL.
		assertEquals(first.url, shadowOf(zone.getViews().get(0)).getLastLoadedUrl());
		assertEquals(second.url, shadowOf(zone.getViews().get(1)).getLastLoadedUrl());
		assertEquals("Moments", ((TextView) tabs.getChildAt(1).findViewById(R.id.tvMain)).getText().toString());

		assertTrue(tabs.getChildAt(1).performClick());
		assertEquals(1, pager.getCurrentItem());
		// Both views report they can go back, so a back press that reached the wrong view would be
		// counted too. The asserts then require exactly one goBack and one reload on view 1 and
		// none on view 0.
		shadowOf(zone.getViews().get(1)).setCanGoBack(true);
		shadowOf(zone.getViews().get(0)).setCanGoBack(true);
		assertTrue(tab.findViewById(R.id.ivBack).performClick());
		assertTrue(tab.findViewById(R.id.ivRefresh).performClick());
		assertEquals(1, shadowOf(zone.getViews().get(1)).getGoBackInvocations());
		assertEquals(1, shadowOf(zone.getViews().get(1)).getReloadInvocations());
		assertEquals(0, shadowOf(zone.getViews().get(0)).getGoBackInvocations() + shadowOf(zone.getViews().get(0)).getReloadInvocations());
	}

	@Test
	public void backAndRefreshDoNothingWhileTheZoneHasNoPage() throws Exception {
		synchronized (store) {
			store.zonePages.clear();
		}
		MainActivity main = (MainActivity) logIn(me);
		View tab = tab(main, R.string.main_tab_zone, ZoneFragment.class);
		// With no zone pages, the clicks must still be handled without throwing. settle lets
		// queued work run between the two back clicks.
		assertTrue(tab.findViewById(R.id.ivBack).performClick());
		TestSupport.settle();
		assertTrue(tab.findViewById(R.id.ivBack).performClick());
		assertTrue(tab.findViewById(R.id.ivRefresh).performClick());
	}

	/** Switches to the tab labelled labelRes and returns the view of its fragment. */
	private static View tab(MainActivity main, int labelRes, Class<? extends Fragment> fragment) {
		// The fragment is found by its class-name tag, and requireView throws if it has no view
		// yet.
		TestSupport.tab(main, labelRes);
		return main.getSupportFragmentManager().findFragmentByTag(fragment.getName()).requireView();
	}

	/**
	 * A depth-first search returns the first WebView under v, or null if there is none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		}
		return null;
	}
}
