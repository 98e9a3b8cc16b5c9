/*
 * Checks the start-up wiring and the simpler commands handed to C_J_func. Every helper class must
 * receive the activity, and the engine view must fill the content view. The device id, trade
 * number and website commands must answer as the engine expects.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends GameTest {
	@Test
	public void startRunsEveryInitAndShowsTheEngineView() {
		// Each static handle must point at this very activity; without its Init call it would stay
		// null or hold an earlier activity.
		assertSame(RuntimeEnvironment.getApplication(), MyApplication.this_application);
		assertSame(activity, strategylegion.thisone);
		assertSame(activity, Update.g_game);
		assertSame(activity, Util.g_game);
		assertSame(activity, XAliPay.g_game);
		assertSame(activity, Twt.g_game);
		assertSame(activity, Umeng.g_game);
		assertEquals("[nativeGetAppInfo com.welsavio.strategylegion.strategylegion]",
				lines("nativeGetAppInfo").toString());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void unknownCommandDoesNothing() {
		// Unknown ids return 0 with no callback and no started activity.
		assertEquals(0, call(42, 0, ""));
		assertTrue(lines("nativeCall").isEmpty());
		assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void deviceIdJoinsImeiAndroidIdAndSerial() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN42");
		assertEquals(1, call(5, 0, ""));
		// The id is the IMEI, the Android ID and the serial joined by underscores:
		// 860000000000001, a1b2c3d4 and SN42 give 860000000000001_a1b2c3d4_SN42.
		assertEquals("[nativeCall 102 0 860000000000001_a1b2c3d4_SN42]", lines("nativeCall").toString());
	}

	@Test
	public void tradeNumberIsANewUuidEachCall() {
		call(7, 0, "");
		call(7, 0, "");
		List<String> calls = lines("nativeCall 103 0 ");
		assertEquals(2, calls.size());
		// 36 hex digits and dashes is the string form of a UUID, and two calls must give two
		// different values.
		assertTrue(calls.get(0).matches("nativeCall 103 0 [0-9a-f-]{36}"));
		assertNotEquals(calls.get(0), calls.get(1));
	}

	@Test
	public void siteOpensInTheBrowser() {
		assertEquals(1, call(9, 0, ""));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(strategylegion.wxWEBURL, intent.getDataString());
	}
}
