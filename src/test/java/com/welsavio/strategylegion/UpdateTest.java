/*
 * Tests the update command. It downloads an APK from a local HTTP server into external storage,
 * with a progress dialog counted in KB. The installer opens only when the archive's package and
 * signer match the running app; otherwise the file is deleted.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest extends GameTest {
	private static final Signature OURS = new Signature("0a1b2c3d");
	private HttpServer server;
	private String url;
	private File file;

	@Before
	public void serveUpdate() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.apk", exchange -> {
			// 300 KB of zero bytes, so the dialog should count to 300.
			byte[] apk = new byte[300 * 1024];
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(apk);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		file = new File(Environment.getExternalStorageDirectory(), "strategylegion_updata.apk");
		PackageManager pm = activity.getPackageManager();
		// Gives the installed app a signature, so the archive's signer has something to be
		// compared with.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {OURS};
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Sets what the package manager reports when asked about the downloaded file.
	 */
	private void archiveSays(String packageName, Signature signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {signature};
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
	}

	@Test
	public void downloadsWithProgressAndOpensTheInstaller() {
		archiveSays(activity.getPackageName(), OURS);
		assertEquals(1, call(4, 0, url + "update.apk"));
		// Max and progress are in KB: 307200 bytes / 1024 = 300, and a finished download reaches
		// the max.
		assertEquals(300, Update.dialog.getMax());
		assertEquals(300, Update.dialog.getProgress());
		assertFalse(Update.dialog.isShowing());
		assertEquals(300 * 1024, file.length());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void archiveOfAnotherSignerOrPackageIsDeleted() {
		// First a wrong package with our signer, then our package with another signer: each
		// archive is deleted and no installer starts.
		archiveSays("com.other.game", OURS);
		call(4, 0, url + "update.apk");
		assertFalse(file.exists());
		archiveSays(activity.getPackageName(), new Signature("ffee"));
		call(4, 0, url + "update.apk");
		assertFalse(file.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingFileDismissesTheDialogWithoutInstaller() {
		// The server has no such path, so the download fails, the dialog is closed and no
		// installer starts.
		call(4, 0, url + "missing.apk");
		assertFalse(Update.dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
