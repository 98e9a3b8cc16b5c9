// Stand-in for Alipay's payment SDK (a billing service, not rebuilt): it keeps and reports the order it is
// handed and answers unpaid (6001, the player left the payment) unless a test's own call sets the answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	public static String answer = UNPAID;
	public static String lastOrder = null;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		lastOrder = orderInfo;
		System.out.println("PayTask.pay " + orderInfo);
		return answer;
	}

	public String getVersion() {
		return "stand-in";
	}
}
