/*
 * Shares a game message on Twitter. Init stores the context and builds a TwitterApp that uses the
 * login listener. android_send_twt writes the text into the shared static review, then posts it at
 * once if an access token exists or starts authorization, whose onComplete callback posts the same
 * review. Posting runs updateStatus on a new thread and reports to mHandler with code 0 for
 * success or 1 for any exception. The handler shows a toast and, on success, calls native code.
 * Init must run first, since every path reads g_game and mTwitter.
 */
package com.welsavio.strategylegion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class Twt {
	
	/**
     * Activity实例
     */
	public static Context g_game = null;
	
	/**
     * TwitterApp实例
     */
    public static TwitterApp mTwitter = null;
    
    /**
     * TwitterKey
     */
    private static final String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String twitter_secret_key = "YOUR_TWITTER_SECRET_KEY";
    
    /**
     * 授权回调
     */
    public static final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

		@Override
		public void onComplete(String value) {
			// An empty username is shown as "No Name" in the toast.
			String	username	= mTwitter.getUsername();
            		username	= ( username.equals("") )	? "No Name"	: username;
	           
			System.out.println("Connected to Twitter ok");
			Toast.makeText(g_game, "Connected to Twitter as " + username, Toast.LENGTH_LONG).show();
			
			//授权成功后，发送分数
			postToTwitter(review);
		}

		@Override
		public void onError(String value) {
			System.out.println("Twitter connection failed");
			Toast.makeText(g_game, "Twitter connection failed", Toast.LENGTH_LONG).show();
		}

    };
    
    /**
     * Twitter信息
     */
    public static String review;
    
	/**
	 * 初始化
	 * @param arg	活动类句柄
	 */
	public static void Init(Context arg) {
		g_game = arg;
		twt_reg();
	}
    
    /**
     * 调用Twitter应用程序接口
     */
    public static void twt_reg() {
		// setListener is called through the class name, so the listener is registered on the class
		// rather than on this instance.
		mTwitter	= new TwitterApp(g_game, twitter_consumer_key, twitter_secret_key);
		TwitterApp.setListener(mTwLoginDialogListener);
    }
    
	/**
	 * 处理发送社交信息请求
	 */
	public static void android_send_twt(String str) {
		if(str.equals("0")) {
			review = "I am playing [StrategyLegion],download this 10M SLG game in GooglePlay and play with me, it is free";
		}
		else {
			review = "I have got a score " + str + " in game [StrategyLegion],download this free SLG game in GooglePlay and play with me";
		}
	    
	    // Without a token, the text waits in review until the listener's onComplete posts it after
	    // login.
	    if(mTwitter.hasAccessToken()) {
	    	postToTwitter(review);
	    } else {
	    	mTwitter.authorize();
	    }
	    return;
	}
	
    /**
     * 向Twitter发表一条信息
     */
    public static void postToTwitter(final String review) {
    	new Thread() {
    		public void run() {
    			// what stays 0 unless updateStatus throws, and any exception maps it to 1. The
    			// result goes through mHandler, so the toast and native call run on the handler's
    			// thread instead of this worker.
    			int what = 0;
	            try {
	                mTwitter.updateStatus(review);
	            } catch (Exception e) {
	                what = 1;
	            }
	            mHandler.sendMessage(mHandler.obtainMessage(what));
    		}
    	}.start();
    	 
    }

    /**
     * 处理API通知消息
     */
    public static Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		String message = "";
            if (msg.what == 0) {
                message		=	"Share Ok, first share will reward golds";
                System.out.println(message);
                // Only code 0 notifies native code; a failure only logs and shows a toast.
                strategylegion.nativeCall(strategylegion.NATIVEFUNC_TRY_ADD_TWT_MONEY, 0, "");
            } else {
                 message	=	"Post to Twitter failed";
                 System.out.println(message);
           }
            Toast.makeText(g_game, message, Toast.LENGTH_SHORT).show();
    	}
    };    
}
