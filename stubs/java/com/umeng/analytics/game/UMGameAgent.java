// Stand-in for Umeng's game analytics: each call is an event kept and reported by MobclickAgent.
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UMGameAgent extends MobclickAgent {
	public static void setDebugMode(boolean debug) {
		report("setDebugMode " + debug);
	}

	public static void init(Context context) {
		report("init");
	}

	public static void onResume(Context context) {
		report("onResume");
	}

	public static void onPause(Context context) {
		report("onPause");
	}

	public static void startLevel(String level) {
		report("startLevel " + level);
	}

	public static void failLevel(String level) {
		report("failLevel " + level);
	}

	public static void finishLevel(String level) {
		report("finishLevel " + level);
	}
}
