package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.main.SplashActivity;
import com.renvovan.rainbowchat.service.GeniusService;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.server.Servers;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the servers, how each test starts and ends, users and their log-in, waiting on the main looper, the screens the app starts. */
public final class TestSupport {
	private static final AtomicInteger seq = new AtomicInteger();

	private TestSupport() {
	}

	/** What every test class extends: each test starts alike and ends what it started. */
	public abstract static class AppTest {
		@Before
		public void startAlike() {
			reset();
		}

		@After
		public void endWhatItStarted() throws InterruptedException {
			end();
		}
	}

	/** The servers running and the store's default settings, so that each test starts alike. */
	public static void reset() {
		Servers.start();
		synchronized (Store.get()) {
			Store.get().settings = new Store.Settings();
		}
	}

	/**
	 * Ends what the test started: the IM link and its thread, the stand-in's IM sessions, and the work
	 * of the app's AsyncTasks and RxJava threads, which is let end; what it posts for the screens is
	 * dropped with the test's main looper, so that no later test sees it.
	 */
	public static void end() throws InterruptedException {
		ClientCoreSDK.getInstance().release();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("im-link".equals(t.getName())) {
				t.interrupt();
				t.join(5000);
			}
		}
		Servers.im().closeSessions();
		for (int i = 0; i < 400 && appThreadsBusy(); i++)
			Thread.sleep(25);
	}

	/** Whether a thread of the app's pools (AsyncTask, RxJava's io, the IM writer) is running a task rather than waiting for one. */
	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			String name = t.getKey().getName();
			if ((name.startsWith("AsyncTask #") || name.startsWith("RxCachedThreadScheduler") || name.equals("im-writer"))
					&& Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask")))
				return true;
		}
		return false;
	}

	/** New users with these nicknames and the password secret1, the first made friends with each of the others. */
	public static Store.User[] friends(String... nicknames) {
		Store store = Store.get();
		Store.User[] users = new Store.User[nicknames.length];
		synchronized (store) {
			for (int i = 0; i < users.length; i++) {
				users[i] = user(nicknames[i]);
				if (i > 0)
					store.makeFriends(users[0].user_uid, users[i].user_uid);
			}
		}
		return users;
	}

	/** A new user with this nickname and the password secret1. */
	public static Store.User user(String nickname) {
		return Store.get().addUser(unique("u"), "secret1", nickname, "1");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A name no other test uses: prefix, a counter and a random piece (lower-case letters and digits). */
	public static String unique(String prefix) {
		return prefix + seq.incrementAndGet() + UUID.randomUUID().toString().substring(0, 4);
	}

	/** Runs the main looper, moving its clock along, until cond holds or about 10 s passed; returns cond. */
	public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		return cond.getAsBoolean();
	}

	/** Runs the main looper for about a second, for checks that something did not happen. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
	}

	/** Waits for the next screen the app starts and returns its Intent (null when none came). */
	public static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> next[0] != null || (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the app to start cls, builds and shows it with the Intent it was started with. */
	public static <T extends Activity> T opened(Class<T> cls) throws InterruptedException {
		Intent next = nextStarted();
		assertNotNull("no screen started, expected " + cls.getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Starts the app from the launcher: the splash, whose next screen's Intent is returned. */
	public static Intent launch() throws InterruptedException {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		return nextStarted();
	}

	/** Starts the app with nothing saved and returns the login screen it goes to. */
	public static LoginActivity launchToLogin() throws InterruptedException {
		Intent next = launch();
		assertNotNull("the splash went nowhere", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	/** Opens the main screen that next names as the app does (it binds GeniusService). */
	public static Activity openMain(Intent next) {
		assertNotNull("the main screen did not open", next);
		assertEquals("com.renvovan.rainbowchat.logic.main.MainActivity", next.getComponent().getClassName());
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GeniusService.class),
				Robolectric.setupService(GeniusService.class).onBind(null));
		MyApplication.appHearthCheckFlag = 1;
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The main screen's tab bar button labelled label. */
	public static View tabBarButton(Activity main, String label) {
		ViewGroup bar = main.findViewById(R.id.main_activity_tabBar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (label.equals(((TextView) bar.getChildAt(i)).getText().toString()))
				return bar.getChildAt(i);
		}
		throw new AssertionError("no button " + label + " on the tab bar");
	}

	/** Taps the main screen's tab labelled labelRes. */
	public static void tab(Activity main, int labelRes) {
		assertTrue(tabBarButton(main, app().getString(labelRes)).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the login screen of a launch with nothing saved and returns the main screen that opens. */
	public static Activity logIn(String account, String password) throws InterruptedException {
		LoginActivity login = launchToLogin();
		type(login, R.id.login_form_uidEdit, account);
		type(login, R.id.login_form_passwordEdit, password);
		click(login, R.id.login_form_submigBtn);
		Activity main = openMain(nextStarted());
		// The user that the wallet screens read (index/getUserInfo) comes after the main screen opens.
		String uid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
		assertTrue(waitFor(() -> MyApplication.user != null && uid.equals(MyApplication.user.getUser_uid())));
		return main;
	}

	/** Logs u in (password secret1) through the screens; returns the main screen once u's friends are in the roster. */
	public static Activity logIn(Store.User u) throws InterruptedException {
		Activity main = logIn(u.user_mail, "secret1");
		waitForFriends(u);
		return main;
	}

	/** Waits until each of u's friends is in the roster of the app, where u is logged in. */
	public static void waitForFriends(Store.User u) throws InterruptedException {
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		List<String> friends = Store.get().friendsOf(u.user_uid);
		assertTrue("the friends are not in the roster", waitFor(() -> friends.stream().allMatch(imc.getFriendsListProvider()::isUserInRoster2)));
	}

	/** Hands the result of the finished screen from to the screen to, which had started it with request. */
	public static void passResult(Activity from, Intent request, Activity to) {
		assertTrue(from.getClass().getSimpleName() + " did not finish", from.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	public static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The message of the dialog showing last, or null when none shows. */
	public static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		TextView message = d.findViewById(android.R.id.message);
		return message == null ? null : String.valueOf(message.getText());
	}

	/** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog showing last. */
	public static void clickDialog(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shows", d != null && d.isShowing());
		assertTrue((d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick());
	}

	/** Stops the stand-in servers and starts new ones on the same store: Servers.start() starts anew once its owner mark is gone. */
	public static void restartServers() {
		System.clearProperty("standin.servers.owner");
		Servers.start();
	}

	/** Another IM client on a plain socket, speaking the IM protocol: one JSON object a line. */
	public static final class ImPeer implements Closeable {
		private final Socket socket;
		private final BufferedReader in;
		private final Writer out;
		/** The code of the server's login answer (0: logged in), -1 when none came. */
		public final int loginCode;

		public ImPeer(String uid, String token) throws IOException {
			socket = new Socket("127.0.0.1", Servers.IM_PORT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			JsonObject login = frame("login");
			login.addProperty("uid", uid);
			login.addProperty("token", token);
			write(login);
			JsonObject answer = next("login", 5000);
			loginCode = answer == null ? -1 : answer.get("code").getAsInt();
		}

		/** Sends a data frame with QoS and waits for its ack, so the server has handled it. */
		public void send(String to, int typeu, String dataContent) throws IOException {
			JsonObject f = frame("data");
			String fp = UUID.randomUUID().toString();
			f.addProperty("fp", fp);
			f.addProperty("to", to);
			f.addProperty("dc", dataContent);
			f.addProperty("typeu", typeu);
			f.addProperty("qos", true);
			write(f);
			JsonObject ack = next("ack", 5000);
			assertTrue("no ack", ack != null && fp.equals(ack.get("fp").getAsString()));
		}

		/** The next frame of type t (others are skipped), or null when none came within timeoutMs or the link closed. */
		public JsonObject next(String t, int timeoutMs) throws IOException {
			long end = System.currentTimeMillis() + timeoutMs;
			try {
				for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
					socket.setSoTimeout((int) left);
					String line = in.readLine();
					if (line == null)
						return null;
					JsonObject f = JsonParser.parseString(line).getAsJsonObject();
					if (t.equals(f.get("t").getAsString()))
						return f;
				}
			} catch (SocketTimeoutException e) {
				// none came
			}
			return null;
		}

		private void write(JsonObject f) throws IOException {
			out.write(f + "\n");
			out.flush();
		}

		private static JsonObject frame(String t) {
			JsonObject f = new JsonObject();
			f.addProperty("t", t);
			return f;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
