package com.welsavio.strategylegion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import twitterapi.TwitterApiServer;

/**
 * Starts the app as Android would and plays the game's part: commands go to strategylegion.C_J_func.
 * What the engine stand-in and the other stand-ins print is read back from System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected static final TwitterApiServer twitter;

	static {
		// twitter4j reads its settings once, at its first use: point it at the stand-in before any activity.
		try {
			twitter = new TwitterApiServer();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("twitter4j.restBaseURL", twitter.url("/1.1/"));
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter.url("/oauth/request_token"));
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter.url("/oauth/access_token"));
		System.setProperty("twitter4j.oauth.authorizationURL", twitter.url("/oauth/authorize"));
	}

	protected ActivityController<strategylegion> controller;
	protected strategylegion activity;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private PrintStream console;

	@Before
	public void startGame() throws Exception {
		console = System.out;
		OutputStream both = new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.write(b);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				output.write(b, off, len);
			}
		};
		System.setOut(new PrintStream(both, true, "UTF-8"));
		controller = Robolectric.buildActivity(strategylegion.class).setup();
		activity = controller.get();
	}

	@After
	public void restoreOutput() {
		System.setOut(console);
	}

	/** Calls C_J_func as the engine would, then lets the main looper and the command's threads finish. */
	protected static int call(int id, int intval, String stringval) {
		int ret = strategylegion.C_J_func(id, intval, stringval);
		settle();
		return ret;
	}

	protected static void settle() {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean working = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				working |= t.isAlive() && t.getName().startsWith("Thread-");
			}
			if (!working && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The lines printed since the game started that begin with prefix. */
	protected List<String> lines(String prefix) {
		List<String> found = new ArrayList<>();
		for (String line : output.toString(StandardCharsets.UTF_8).split("\n")) {
			if (line.startsWith(prefix)) {
				found.add(line);
			}
		}
		return found;
	}

	/**
	 * The player on Twitter's authorization page in the sign-in dialog: signs in as screenName to approve,
	 * or denies with null. The page's redirect goes to the dialog's WebViewClient, as the WebView hands it on.
	 */
	protected static void answerSignIn(String screenName) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl() + (screenName == null ? "" : "&screen_name=" + screenName);
		HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
		settle();
	}
}
