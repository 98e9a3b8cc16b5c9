/*
 * Hosts a Cocos2d-x game and connects its native code to Android services. Native code calls
 * C_J_func with a command index, an int and a string, and the method routes each index to a
 * helper. Helpers that produce data send it back through nativeCall with a NATIVEFUNC code instead
 * of returning it. onCreate must run first: it stores the activity in thisone, which the static
 * helpers read, and initializes the helper classes before nativeGetAppInfo passes the activity to
 * native code. WeChat sharing registers its API the first time it is used.
 */
package com.welsavio.strategylegion;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class strategylegion extends Cocos2dxActivity { 
	public final static String APP_ID = "YOUR_WECHAT_APP_ID";
	public static IWXAPI api;
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;  // 微信支持分享到朋友圈的版本值
	/**
	 * Stays 0 until android_send_wechat_web registers with WeChat, then becomes 1; onCreate resets
	 * it, so each new activity registers again.
	 */
	public static int has_reg = 0;

	public static TelephonyManager telephonyManager;
	
	public static final String wxIMGFILE = "iphonehd/Icon-100.png";
	public static final String wxTITLE = "小伙伴们,一起来玩[策略军团]吧(AppStore或官网下载)";
	public static final String wxDESCRIPTION = "分享策略军团到朋友圈";
	public static final String wxWEBURL = "http://www.studio.example"; 
	
	/**
	 * Set in onCreate; the static helpers dereference it, so they fail if called before onCreate.
	 */
	public static strategylegion thisone;   

	
	/*
	   C_J 命令ID
	*/
	public static final int JFUNC_WECHAT = 1;
	public static final int JFUNC_UMENG = 2;
	public static final int JFUNC_TWT = 3;
	public static final int JFUNC_UPDATE = 4;
	public static final int JFUNC_GET_DEV_UUID = 5;
	public static final int JFUNC_ALIPAY_BUY = 6;
	public static final int JFUNC_GET_OUT_TRADE_NO = 7;
	public static final int JFUNC_ALIPAY_SET_PARAM = 8;
	public static final int JFUNC_OPEN_WWGWEB = 9;
	
	 /*
	   native 命令ID
	 */
	public static final int NATIVEFUNC_TRY_ADD_WECHAT_MONEY =100;
	public static final int NATIVEFUNC_TRY_ADD_TWT_MONEY = 101;
	public static final int NATIVEFUNC_PUT_DEV_UUID  = 102;
	public static final int NATIVEFUNC_SAVE_OUT_TRADE_NO_TO_BUF = 103;
	public static final int NATIVEFUNC_ALIPAY_ON_PAY_FINISH = 104;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        thisone = this;
        has_reg = 0;
        Umeng.Init(this);
        Update.Init(this);
        Twt.Init(this);
        XAliPay.Init(this);
        Util.Init(this);
        
        // Passes the activity to native code once the helpers above have been initialized.
        nativeGetAppInfo(this);
    }
    
  
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests a 5-6-5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
    

    public static native int nativeGetAppInfo(Object ins);
    public static native int nativeCall(int aidx,int intval,String stringval);
    
    /**
     * Each index matches at most one branch, so the order of the checks doesn't matter. A handled
     * index returns 1, and an unknown one such as 42 does nothing and returns 0. intval and
     * stringval are only forwarded, and only to the branches that use them.
     */
    public static int C_J_func(int jfunc_idx,int intval,String stringval) {
		int ret = 0;
		
		if (jfunc_idx == JFUNC_WECHAT) {
			android_send_wechat_web(stringval);
			ret = 1;
		}
		if (jfunc_idx == JFUNC_UMENG) {
			Umeng.functions(intval,stringval);
			ret = 1;
		}
		
		if (jfunc_idx == JFUNC_TWT) {
			Twt.android_send_twt(stringval);
			ret = 1;
		}
	    
		if (jfunc_idx == JFUNC_UPDATE) {
			Update.downLoadFile(stringval);
			ret = 1;
		}
		
		if (jfunc_idx == JFUNC_GET_DEV_UUID ) {
		
			build_device_uuid();
			ret = 1;
		}
		
		if (jfunc_idx == JFUNC_GET_OUT_TRADE_NO ) {
			android_get_out_trade_no();
			ret = 1;
		}
		
		if (jfunc_idx == JFUNC_ALIPAY_BUY ) {
			XAliPay.Buy();
			ret = 1;
		}
		
		if (jfunc_idx ==  JFUNC_ALIPAY_SET_PARAM ) {
			XAliPay.set_alipay_next_params(intval,stringval);
			ret = 1;
		}
	    
		if (jfunc_idx ==  JFUNC_OPEN_WWGWEB ) {
			Util.open_wwgweb();
			ret = 1;
		}
	    
		return ret;
	}
	
	/**
	 * Produces its answer asynchronously: a random 36-character UUID string is pushed to native
	 * code under NATIVEFUNC_SAVE_OUT_TRADE_NO_TO_BUF instead of being returned.
	 */
	public static void android_get_out_trade_no() {
		 UUID uuid = java.util.UUID.randomUUID();
		 String str = uuid.toString();
		 System.out.printf("android_get_out_trade_no:%s\n",str);
		 strategylegion.nativeCall(strategylegion.NATIVEFUNC_SAVE_OUT_TRADE_NO_TO_BUF,0,str);
	}
	
	public static void android_send_wechat_web(String od)  {
		// Registration happens once per activity; if the factory returns null the share is
		// abandoned and has_reg stays 0, so the next call tries again.
		if (has_reg == 0) {
			api = WXAPIFactory.createWXAPI(thisone, APP_ID,true);  
			
			if (api == null) {
				System.out.println("XXXXXX Error,api is null\n");
				return;
			}
			api.registerApp(APP_ID);
			has_reg = 1;
		}

		WXWebpageObject webpage = new WXWebpageObject();  
		webpage.webpageUrl = wxWEBURL;	
		    
		WXMediaMessage msg = new WXMediaMessage(webpage); 
		// The string "0" selects the fixed title, and any other value is treated as an invitation
		// code and embedded in the title, e.g. "ABC" appears as [ABC]. od must be non-null because
		// equals is called on it.
		if (od.equals("0")) {
		    msg.title = wxTITLE;  
		}
		else {
			msg.title = "不玩后悔一辈子的原创游戏,拿我邀请码["+od+"]还能换礼包哦";
		}
		msg.description = wxDESCRIPTION;  
		// getImageFromAssetsFile returns null if the asset can't be opened, and that null is
		// passed on to bmpToByteArray.
		Bitmap thumb = getImageFromAssetsFile(wxIMGFILE);
		msg.thumbData = Util.bmpToByteArray(thumb, true); // 设置缩略图  
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();    
		req.transaction = buildTransaction("webpage");
		req.message = msg;    
		// Scene 1 is used only when the installed WeChat reports an API level at or above
		// TIMELINE_SUPPORTED_VERSION; older clients fall back to scene 0.
		if (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
		    req.scene = 1;  
		} else {
		    req.scene = 0;  
		}
		api.sendReq(req); 
		
	}
	
	/* 
     * 读取 assets 中的图片 
     */  
    public static Bitmap getImageFromAssetsFile(String fileName)  
    {  
        // Stays null when opening fails, and decodeStream can also yield null, so callers get null
        // rather than an exception.
        Bitmap image = null;  
        AssetManager am = thisone.getResources().getAssets();  
        try  
        {  
            InputStream is = am.open(fileName);  
            image = BitmapFactory.decodeStream(is);  
            is.close();  
        }  
        catch (IOException e)  
        {  
        	System.out.println("getImageFromAssetsFile fail to open img");
            e.printStackTrace();  
        }  
  
        return image;  
    }  
    
    public static String buildTransaction(final String type) {   
		// Appends the current millisecond count to type, e.g. "webpage" at 1234 ms gives
		// "webpage1234". A null type yields just the digits, so the value is unique only per
		// millisecond.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();   
    			//System.currentTimeMillis()毫秒数   
		}
    
    public static void build_device_uuid() {
    	 
   	    telephonyManager=(TelephonyManager)thisone.getSystemService(thisone.TELEPHONY_SERVICE);   
      	    
   	    String imeistring = telephonyManager.getDeviceId();  
		
		String ANDROID_ID = Settings.Secure.getString(thisone.getContentResolver(),Settings.Secure.ANDROID_ID);
		String SERIAL = Build.SERIAL;
	  		  
	    System.out.printf("### java. imeistring is:%s\n", imeistring);
	    System.out.printf("### java. ANDROID_ID is:%s\n", ANDROID_ID);
	    System.out.printf("### java. SERIAL is:%s\n", SERIAL);
	    
	    // The three ids are joined with underscores, e.g. "A_B_C". An id that is null becomes the
	    // text "null", so the result always has three parts; it is then pushed to native code
	    // under NATIVEFUNC_PUT_DEV_UUID.
	    String last_uuid_string = imeistring + "_" + ANDROID_ID + "_" + SERIAL;
	    strategylegion.nativeCall(strategylegion.NATIVEFUNC_PUT_DEV_UUID,0,last_uuid_string);
    }
	

    //友盟统计相关
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle event after the Cocos2d-x activity has handled it.
        Umeng.onResume();
        
    }

    public void onPause() {
        super.onPause();
        Umeng.onPause();
    }

	static {
         // Runs when the class loads, so the native methods declared above are bound before
         // onCreate calls nativeGetAppInfo.
         System.loadLibrary("cocos2dcpp");
    }
}
