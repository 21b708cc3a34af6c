// Stand-in for the app's three servers: starts, on 127.0.0.1, the REST server (10882), the JSON API
// (10883) and the IM server (18903), all behind the one Store.
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public final class Servers {
	public static final int REST_PORT = 10882;
	public static final int API_PORT = 10883;
	public static final int IM_PORT = 18903;

	/** JVM-wide: the class loader whose servers run, and a Runnable that stops them. */
	private static final String OWNER = "standin.servers.owner";
	private static final String STOPPER = "standin.servers.stop";

	private static RestServer rest;
	private static ApiServer api;
	private static ImServer im;

	private Servers() {
	}

	/**
	 * Starts the servers once per JVM. When servers started by another class loader run (an earlier
	 * Robolectric sandbox, whose Store this loader cannot see), they are stopped and these start,
	 * so the servers always work on this loader's Store.get().
	 */
	public static void start() {
		synchronized (System.class) {
			String me = Integer.toHexString(System.identityHashCode(Servers.class.getClassLoader()));
			if (me.equals(System.getProperty(OWNER)))
				return;
			Object stopper = System.getProperties().get(STOPPER);
			if (stopper instanceof Runnable)
				((Runnable) stopper).run();
			try {
				rest = new RestServer(REST_PORT);
				api = new ApiServer(API_PORT);
				im = new ImServer(IM_PORT);
				SocialActions.registerCommands(im);
			} catch (IOException e) {
				stopHere();
				throw new IllegalStateException("cannot start the stand-in servers", e);
			}
			System.setProperty(OWNER, me);
			System.getProperties().put(STOPPER, (Runnable) Servers::stopHere);
		}
	}

	public static RestServer rest() {
		return rest;
	}

	public static ApiServer api() {
		return api;
	}

	public static ImServer im() {
		return im;
	}

	private static void stopHere() {
		if (rest != null)
			rest.stop();
		if (api != null)
			api.stop();
		if (im != null)
			im.stop();
		rest = null;
		api = null;
		im = null;
		System.clearProperty(OWNER);
		System.getProperties().remove(STOPPER);
	}

	/** Starts the server from a daemon thread, so that its dispatcher thread is a daemon too and lets the JVM end. */
	static void startDaemon(HttpServer server) {
		Thread t = daemon(server::start);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "standin-server");
		t.setDaemon(true);
		return t;
	}
}
