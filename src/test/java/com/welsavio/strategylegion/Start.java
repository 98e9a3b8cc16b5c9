package com.welsavio.strategylegion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app as Android would, then hands each command of -Dcommands ("id,int,string" separated
 * by spaces) to C_J_func as the engine would, and prints what the player would see. Not part of the test run.
 */
public class Start extends GameTest {
	private int toastsSeen = 0;
	private int dialogsSeen = 0;

	@Test
	public void run() throws Exception {
		// The device's identity, as a phone has it.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("358240051111110");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12ABCDE");
		for (String command : System.getProperty("commands", "").trim().split("\\s+")) {
			if (command.isEmpty()) {
				continue;
			}
			String[] parts = command.split(",", 3);
			String stringval = parts.length > 2 ? parts[2] : "";
			int ret = call(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), stringval);
			System.out.printf("C_J_func(%s, %s, \"%s\") = %d\n", parts[0], parts[1], stringval, ret);
			report();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)) {
				System.out.println("player: signs in as legion_player and approves");
				answerSignIn("legion_player");
				report();
			}
		}
		controller.pause();
	}

	/** Prints the toasts, dialogs and started activities that are new since the last report. */
	private void report() {
		ShadowApplication app = shadowOf(activity.getApplication());
		List<Toast> toasts = app.getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog dialog = dialogs.get(dialogsSeen);
			if (dialog instanceof ProgressDialog) {
				ProgressDialog progress = (ProgressDialog) dialog;
				System.out.printf("dialog: %s max=%d KB progress=%d KB showing=%b\n",
						shadowOf(progress).getMessage(), progress.getMax(), progress.getProgress(), progress.isShowing());
			} else {
				System.out.printf("dialog: %s showing=%b\n", shadowOf(dialog).getTitle(), dialog.isShowing());
			}
		}
		for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
			System.out.printf("activity started: action=%s data=%s type=%s\n",
					intent.getAction(), intent.getDataString(), intent.getType());
		}
	}
}
