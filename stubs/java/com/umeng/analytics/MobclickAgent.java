// Stand-in for Umeng's analytics SDK (its server can't be reached): keeps the events it is given, in order,
// and reports each on one line.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	public enum EScenarioType { E_UM_GAME }

	public static final List<String> events = new ArrayList<String>();

	public static void report(String event) {
		events.add(event);
		System.out.println("Umeng " + event);
	}

	public static void setScenarioType(Context context, EScenarioType type) {
		report("setScenarioType " + type);
	}

	public static void onKillProcess(Context context) {
		report("onKillProcess");
	}
}
