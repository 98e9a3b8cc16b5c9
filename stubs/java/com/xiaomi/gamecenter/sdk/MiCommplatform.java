// Stand-in for Xiaomi's game center SDK (sign-in and billing, not served): keeps the one setting the app makes.
package com.xiaomi.gamecenter.sdk;

public class MiCommplatform {
	public static boolean needCheckPayment = true;

	public static void setNeedCheckPayment(boolean need) {
		needCheckPayment = need;
		System.out.println("MiCommplatform.setNeedCheckPayment " + need);
	}
}
