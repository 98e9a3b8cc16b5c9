/*
 * Builds and submits an Alipay order from the static next_* fields and reports the result to
 * native game code. Native code fills the fields through set_alipay_next_params, then calls Buy,
 * which starts pay only when none of the seven fields is null or empty. pay joins the order string
 * from getOrderInfo, its URL-encoded RSA signature from SignUtils and the sign type, then calls
 * PayTask.pay on a new thread. The result string comes back through mHandler, which maps
 * resultStatus to one of the PAY_RESULT_ codes passed to native code.
 */
package com.welsavio.strategylegion;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XAliPay {
	/**
	 * Result codes passed as the int argument of the NATIVEFUNC_ALIPAY_ON_PAY_FINISH native call.
	 */
	public static final int PAY_RESULT_FAILED		=	0;
	public static final int PAY_RESULT_SUCCESS		=	1;
	public static final int PAY_RESULT_NEED_VALIDATE=	2;
	
	/**
	 * Field selectors for set_alipay_next_params; a code outside 0 to 7 is ignored.
	 */
	public static final int ALIPAY_PARAM_NEXT_CLEAR_ALL		= 0;
	public static final int ALIPAY_PARAM_NEXT_PARTNER		= 1;
	public static final int ALIPAY_PARAM_NEXT_RSA_PRIVATE	= 2;
	public static final int ALIPAY_PARAM_NEXT_NOTIFY_URL	= 3;
	public static final int ALIPAY_PARAM_NEXT_OUT_TRADE_NO	= 4;
	public static final int ALIPAY_PARAM_NEXT_SUBJECT		= 5;
	public static final int ALIPAY_PARAM_NEXT_BODY			= 6;
	public static final int ALIPAY_PARAM_NEXT_PRICE			= 7;
	
	/**
     * Activity实例
     */
	public static Cocos2dxActivity g_game = null;
	
	/**
    * 商户PID
    */
	public static String next_PARTNER;
	/**
	 * 商户收款账号
	 */
	public static final String SELLER = "seller@shop.example";
	/**
	 * 商户私钥
	 */
	public static String next_RSA_PRIVATE;
	/**
	 * 服务器异步通知页面路径
	 */
	public static String next_NOTIFY_URL;
	 
	
	// 商户网站唯一订单号
	public static String	next_out_trade_no;
	// 商品名称
	public static String	next_subject;
	// 商品详情
	public static String	next_body;
	// 商品金额
	public static String	next_price;	
	private static final int SDK_PAY_FLAG = 1;
	@SuppressLint("HandlerLeak")
	public static Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(g_game, "支付成功", Toast.LENGTH_SHORT).show();
					System.out.printf("###PAY SUCCESS, return 9000\n");
					strategylegion.nativeCall(strategylegion.NATIVEFUNC_ALIPAY_ON_PAY_FINISH, PAY_RESULT_SUCCESS, "");
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(g_game, "支付结果确认中", Toast.LENGTH_SHORT).show();
					System.out.printf("###PAY CONFIRMING, return 8000\n");
					//支付结果确认中，需要进一步验证
					strategylegion.nativeCall(strategylegion.NATIVEFUNC_ALIPAY_ON_PAY_FINISH, PAY_RESULT_NEED_VALIDATE, "");
				} else {
					Toast.makeText(g_game, "支付失败", Toast.LENGTH_SHORT).show();
					System.out.printf("###PAY FAILED, return others\n");
					strategylegion.nativeCall(strategylegion.NATIVEFUNC_ALIPAY_ON_PAY_FINISH, PAY_RESULT_FAILED, "");
				}
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * 初始化
	 * @param arg	活动类句柄
	 */
	public static void Init(Cocos2dxActivity arg) {
		g_game = arg;
	}
	
	/*
	   * 设置下一个支付的各项参数,param_type为参数类型，param_value为参数值
	   */
	public static void set_alipay_next_params(int param_type, String param_value) {
		// Clearing sets every field to the empty string, which Buy treats like null, so a partly
		// filled set is never paid.
		if (param_type == ALIPAY_PARAM_NEXT_CLEAR_ALL) {
			next_PARTNER  = "";
			next_RSA_PRIVATE  = "";
			next_NOTIFY_URL  = "";
			next_out_trade_no  = "";
			next_subject  = "";
			next_body  = "";
			next_price  = "";
		} else if (param_type == ALIPAY_PARAM_NEXT_PARTNER) {
			next_PARTNER  = param_value;
		} else if (param_type == ALIPAY_PARAM_NEXT_RSA_PRIVATE) {
			next_RSA_PRIVATE  = param_value;
		} else if (param_type == ALIPAY_PARAM_NEXT_NOTIFY_URL) {
			next_NOTIFY_URL  = "http://" + param_value + ":8190";
		} else if (param_type == ALIPAY_PARAM_NEXT_OUT_TRADE_NO) {
			next_out_trade_no  = param_value;		
		} else if (param_type == ALIPAY_PARAM_NEXT_SUBJECT) {
			next_subject  = param_value;
		} else if (param_type == ALIPAY_PARAM_NEXT_BODY) {
			next_body  = param_value;
		} else if (param_type == ALIPAY_PARAM_NEXT_PRICE) {
			next_price  = param_value;
		}
	}	

	/**
	   * 使用next_* 变量设置参数,并调用Buy 触发购买流程
	   */
	public static void Buy() {
		// When a field is missing, Buy only logs; no native callback is made, so the game gets no
		// result for this attempt.
		if (TextUtils.isEmpty(next_PARTNER) || TextUtils.isEmpty(next_RSA_PRIVATE) || TextUtils.isEmpty(next_NOTIFY_URL) || TextUtils.isEmpty(next_out_trade_no) || TextUtils.isEmpty(next_subject) || TextUtils.isEmpty(next_body) || TextUtils.isEmpty(next_price)) {
			System.out.printf("lack of alipay next buy info\n");
		} else {
			System.out.printf("AliPay.Buy product %s\n", next_subject);
			pay();
		}
	}	
	
    /**
     * 真正调用payTask 的地方
     */
	public static void pay() {
		String orderInfo = getOrderInfo();
    	String sign = sign(orderInfo);
        try {
			// Only the signature is URL-encoded; if encoding threw, the raw signature would be
			// used.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // The result has the form orderInfo&sign="..."&sign_type="RSA". The sign type is added
        // after signing, so it is not part of the signed content.
        final String payInfo= orderInfo +"&sign=\"" + sign + "\"&" + getSignType();
        Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(g_game);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);
				// PayTask.pay blocks until the payment flow finishes, which is why it runs off the
				// main thread; its result string is handed to mHandler under SDK_PAY_FLAG.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		// 在新线程中异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
    }
	
	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public static String getOrderInfo() {
		// 合作商户uid
		String orderInfo = "partner=" + "\"" + next_PARTNER + "\"";
		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + next_out_trade_no + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + next_subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + next_body + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + next_price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + next_NOTIFY_URL + "\"";
		// 接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";		
		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// 设置未付款交易的超时时间为30分钟
		orderInfo += "&it_b_pay=\"30m\"";	
		// Each value is wrapped in double quotes without escaping, for example subject Gold gives
		// &subject="Gold". The fixed fields follow the variable ones, and this whole string is
		// what sign signs.
		return orderInfo;
	}
	

    /**
     * sign the order info. 对订单信息进行签名
     * @param content 待签名订单信息
     */
    public static String sign(String content) {
    	// Signs with the private key in next_RSA_PRIVATE, so that field must be set before pay
    	// runs.
    	return SignUtils.sign(content, next_RSA_PRIVATE);
	}

    /**
     * get the sign type we use. 获取签名方式
     */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}	
	
	/**
	 * 获得支付宝sdk的版本
	 */
	public static void getSDKVersion() {
		// Builds a PayTask only to read getVersion, which is shown as a short toast.
		PayTask payTask = new PayTask(g_game);
		String version = payTask.getVersion();
		Toast.makeText(g_game, version, Toast.LENGTH_SHORT).show();
	}	
}
