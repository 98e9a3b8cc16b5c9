/*
 * Connects the game's native layer to Google Play in-app billing through static fields and
 * callbacks. The native side first supplies the three middle key parts and a product id through
 * set_gp_next_params. setup then builds an IabHelper from the assembled key and starts it
 * asynchronously. On success it queries the inventory and consumes one leftover owned product. Buy
 * launches a purchase flow whose listener consumes the purchase, and the consume listener posts
 * the outcome through send_msg_pay_result to mHandler, which reports it with nativeCall(105, ...).
 * g_init_own_product_on_query is -1 while the startup check runs and goes back to 0 on each
 * failure branch and when consumption finishes.
 */
package com.welsavio.strategylegion;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welsavio.strategylegion.util.IabHelper;
import com.welsavio.strategylegion.util.IabResult;
import com.welsavio.strategylegion.util.Inventory;
import com.welsavio.strategylegion.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XGooglePlay {

    /**
     * Passed to launchPurchaseFlow in Buy as the activity request code of the purchase flow.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow
	public static final int INIT_PRODUCT_OWNED_CLEAR = 0;	
	public static Cocos2dxActivity g_game;

	//0 : clear GP_payparams
	//1 : save mPublicKeyPart2
	//2 : save mPublicKeyPart3
	//3 : save mPublicKeyPart4
	//4 : Save next_iap_id
	public static final int GP_PARAM_NEXT_CLEAR_ALL = 0;	
	public static final int GP_PARAM_NEXT_KEY_PART2 = 1;	
	public static final int GP_PARAM_NEXT_KEY_PART3 = 2;	
	public static final int GP_PARAM_NEXT_KEY_PART4 = 3;	
	public static final int GP_PARAM_NEXT_IAP_ID = 4;		

	//0 : 支付失败
	//1 : 支付成功
	public static final int GP_PAY_RESULT_FAILED = 0;
	public static final int GP_PAY_RESULT_SUCCESS = 1;	
	
	/**
	 * Stays null when setup finds a key part missing, and the listeners check for null before
	 * using it. Buy and consume_own_product_while_init call it without that check, so setup must
	 * have built it first.
	 */
	public static IabHelper mHelper;
	
	// The public key is stored in parts; the middle parts are supplied at runtime
	public static String key_part1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyAOqcpCVW/RLQ+2+IxVu/SCZ8";
	/**
	 * Appended last in setup, after parts 2 to 4, so the key is only correct when every part
	 * arrives in that order.
	 */
	public static String key_part5 = "woX/iElsBYdfKZpxxxzYn1TlIlspn0AF/Cc9GUFyNWZnuTD6s9/M0kj5Wy4vXbaz3LaVWuFhS1COBrFj4Qqx" 
			                     + "/VqHwIDAQAB";
	
	/**
	 * An empty string marks a part as not yet supplied. setup wipes all three right after building
	 * the helper, so calling setup again needs them supplied again.
	 */
	public static String next_key_part2 = "";	
	public static String next_key_part3 = "";	
	public static String next_key_part4 = "";	
	/**
	 * Product id that Buy purchases. Only GP_PARAM_NEXT_CLEAR_ALL resets it, so calling Buy again
	 * without a new id buys the same product.
	 */
	public static String next_iap_id = "";

	//-1 while the startup inventory check is pending, 0 once it is done
	public static int g_init_own_product_on_query = 0;
	/**
	 * Set to 0 at the start of setup and to 1 only inside the successful setup callback. Native
	 * code reads it through check_googleplay_setup_ok.
	 */
	public static volatile int g_googleplay_setup_ok = 0;

    
    //支付结果消息
    private static final int SDK_PAY_FLAG = 1;
    //将支付结果转交给 native 层
  	@SuppressLint("HandlerLeak")
  	public static Handler mHandler = new Handler() {
  		// Only what == SDK_PAY_FLAG is handled. An obj of "0" counts as success; "1", any other
  		// string or null counts as failure. Both branches call nativeCall(105, result, "") with
  		// result 1 or 0.
  		public void handleMessage(Message msg) {
                  //将objc指向Message中传递的数据，读取的时候需要强制转换为String
  		        switch (msg.what) {
  		            case SDK_PAY_FLAG: {
  						    int result = GP_PAY_RESULT_FAILED;
  						    
  		   				    String tip = (String)msg.obj;
                  		    if (TextUtils.equals(tip, "0")) {
                  		    	//支付成功
                  		    	System.out.printf("### GP PAY SUCCESS\n");
  							    result = GP_PAY_RESULT_SUCCESS;
  					            strategylegion.nativeCall(105, result, "");
  		                    } else {
  							    result = GP_PAY_RESULT_FAILED;
  		                        //支付失败，call回调提醒
  		         	            System.out.printf("### GP PAY FAIL\n");
  					            strategylegion.nativeCall(105, result, "");
  		                    }
  		                    break;
  		                }
  		            	default:
  		                	break;
  	            }
          } 
  	};	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {		
        // Products are checked in a fixed order and at most one is consumed per run. For example,
        // if both iap_id_gift30 and iap_id_gem_30 are owned, only iap_id_gift30 is consumed now.
        // When one is consumed, the flag stays -1 until the consume listener clears it.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
            	init_own_product_if_on_query_set(0);        	
            } else if (result.isFailure()) { //Is it a failure?
	        	System.out.printf("###### Failed 1 to query inventory\n");
            	init_own_product_if_on_query_set(0);
            } else {
            	System.out.printf("#######Query 1 inventory was successful.\n");

                //1 Has the player purchased a product-1 and is it awaiting consumptio
	            //如果未消耗的物品存在，则立刻去进行一次消耗
            	if (get_product_has_own(inventory, "iap_id_gift")) {
            		consume_own_product_while_init(inventory, "iap_id_gift");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gift30")) {
            		consume_own_product_while_init(inventory, "iap_id_gift30");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gift68")) {
            		consume_own_product_while_init(inventory, "iap_id_gift68");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_30")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_30");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_158")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_158");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_545")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_545");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_1125")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_1125");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_1930")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_1930");
            		
            	} else if (get_product_has_own(inventory, "iap_id_gem_4320")) {
            		consume_own_product_while_init(inventory, "iap_id_gem_4320");
            		
            	} else {
            		init_own_product_if_on_query_set(0);
            	}
                return;
            }
            return;
		}
	};

	// Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase does not report success yet. Only the consume listener sends a
        // success result, after consumption finishes.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
            	System.out.printf("#######mHelper is null\n");
        		send_msg_pay_result(false);        			
        		return;                
        	} else if (result.isFailure()) {
            	System.out.printf("#######Purchase fail, code is %d\n", result.getResponse());
        		send_msg_pay_result(false);
                return;                                   
            } else {
            	//购买成功，立即发起消耗
            	System.out.printf("##########Purchase successful. try to consume\n");
            	try {
            		// Consumption is chained onto the purchase, so the product can be bought again
            		// and the outcome reaches native code from mConsumeFinishedListener.
            		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            	} catch (IabHelper.IabAsyncInProgressException e) {
        	          System.out.printf("#########Error consuming. Another async operation in progress.");
              		  send_msg_pay_result(false);        	          
        	          return;
                }
            } 
        }    	
    };
    
    // Called when consumption is complete
    public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Shared by the startup consumption and by purchases. A leftover product consumed during
        // setup therefore also sends a pay result to native code.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	//消耗完毕解除标志位
        	init_own_product_if_on_query_set(0);

            if (result.isSuccess()) {
                //支付成功，消耗完毕
                System.out.printf("########Consumption successful. Provisioning.");
				send_msg_pay_result(true);        		
            } else {
                System.out.printf("#########Error while consuming\n");
				send_msg_pay_result(false);        			
            }
        }
    };
 
	/**
	 * Must run before setup, Buy or open_googleplay_store, because each of them uses g_game.
	 */
	public static void Init(Cocos2dxActivity game) {
		g_game = game;
		return;
	}
	
	/**
	 * The flag is set to -1 before anything else, so even after an earlier successful setup,
	 * native code sees a pending state until this run ends. nativeCall(107, 0, "") is made before
	 * the key check, whether or not the key parts are present.
	 */
	public static void setup() {
		//googleplay 尚在 setup中
		g_googleplay_setup_ok = 0;
		//必须先初始化null，防止init成功，再进入到此函数，此时却不能立刻购买的情况
		init_own_product_if_on_query_set(-1);
		strategylegion.nativeCall(107, 0, "");
		
		// The public key is assembled from the stored and supplied parts
		if (next_key_part2.equals("") || next_key_part3.equals("") || next_key_part4.equals("")) {
			System.out.printf("######## Error, XGoogle init fail\n");
			init_own_product_if_on_query_set(0);
			mHelper = null;
		} else {
			// Key order is part1, part2, part3, part4, part5. The supplied parts are then cleared
			// so they are not kept in the static fields.
			mHelper = new IabHelper(g_game, key_part1 + next_key_part2 + next_key_part3 + next_key_part4 + key_part5);
			
			next_key_part2 = "";
			next_key_part3 = "";
			next_key_part4 = "";

			if (mHelper == null) {
				System.out.printf("########Error, mHelper is null\n");
				init_own_product_if_on_query_set(0);
			
			} else {
	            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            	
	                public void onIabSetupFinished(IabResult result) {					
	                    if (!result.isSuccess()) {
	                    	
	                    	init_own_product_if_on_query_set(0);
	                        System.out.printf("########Error, Fail to setting up in-app billing:%s\n", result.getMessage());
	                    } else if (mHelper == null) {
	                    	
	                    	init_own_product_if_on_query_set(0);
	                		System.out.printf("########Error, mHelper is null\n");
	                	} else {
	                		// Marked ready before the inventory query finishes. A Buy made during
	                		// the query can therefore hit IabAsyncInProgressException, which Buy
	                		// reports as a failed payment.
	                		g_googleplay_setup_ok = 1;					
		                    //Setup successful. Querying inventory.
		                    //检验是否存在未消耗完的物品。如果果然有的话，立刻发起一次消耗
		                    try {
		                    	mHelper.queryInventoryAsync(mGotInventoryListener);
		                    } catch (IabHelper.IabAsyncInProgressException e) {
		                    	init_own_product_if_on_query_set(0);
		                          System.out.printf("##########Error querying inventory 1. Another async operation in progress.\n");
		                    }                    	
	                	}
	                }
	            });
			}
		}
		
		return;
	}
	
	/**
	 * Returns true only when the inventory holds a purchase record for iap_id. A null id logs an
	 * error and returns false. inventory itself is dereferenced without a check.
	 */
	public static boolean get_product_has_own(Inventory inventory, String iap_id) {
		boolean product_has_own = false;
		
		if (iap_id == null) {
			product_has_own = false;
			System.out.printf("########## Error, get_product_has_own iap_id is NULL\n");		
		} else {
        	Purchase product = inventory.getPurchase(iap_id);            	
            if (product != null) {
                //TODO check developerPayload to make sure this purchase was created by you
                product_has_own = true;
            } else {
                product_has_own = false;
            }
		}
		return product_has_own;		
	}
	
	/**
	 * Only -1 (pending) and 0 (clear) are accepted. For example, 1 or -2 logs an error and leaves
	 * the current value unchanged.
	 */
	public static void init_own_product_if_on_query_set(int product_flag) {
		if ((product_flag < -1) || (product_flag > 0)) {
			System.out.printf("####### Error, init_own_product_id_set, param out of range\n");
		} else {
			g_init_own_product_on_query = product_flag;
		}
		return;
	}
	
	public static int init_own_product_if_on_query_get() {
		return g_init_own_product_on_query;
	}
	
	public static int check_googleplay_setup_ok() {
		// Any value other than 1 is returned as 0.
		return g_googleplay_setup_ok == 1 ? 1 : 0;	
	}
	
	public static void consume_own_product_while_init(Inventory inventory, String iap_id) {	
		Purchase product = inventory.getPurchase(iap_id);
		if (product == null) {
			System.out.printf("####### Error, consume_own_product_while_init (%s), product is null\n", iap_id);
			init_own_product_if_on_query_set(0);
		} else {
			// Sent before consumption starts, so native code learns which product id is being
			// consumed. The pay result follows later from mConsumeFinishedListener.
			strategylegion.nativeCall(106, 0, iap_id);
			try {
				mHelper.consumeAsync(product, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				// On this conflict, the pending flag is cleared and a failed pay result is posted,
				// because the consume listener will not run.
				System.out.printf("#########Error consuming. Another async operation in progress.");
				init_own_product_if_on_query_set(0);
		        send_msg_pay_result(false);
			}	
		}
	}
	
	
	/**
	 * An unknown param_type is ignored. GP_PARAM_NEXT_CLEAR_ALL ignores param and also clears
	 * next_iap_id.
	 */
	public static void set_gp_next_params(int param_type, String param) {
		if (param_type == GP_PARAM_NEXT_CLEAR_ALL) {
			next_key_part2 = "";	
			next_key_part3 = "";	
			next_key_part4 = "";	
			next_iap_id = "";	
		} else if (param_type == GP_PARAM_NEXT_KEY_PART2) {
			next_key_part2 = param;
		} else if (param_type == GP_PARAM_NEXT_KEY_PART3) {
			next_key_part3 = param;
		} else if (param_type == GP_PARAM_NEXT_KEY_PART4) {
			next_key_part4 = param;
		} else if (param_type == GP_PARAM_NEXT_IAP_ID) {
			next_iap_id = param;
		}
	}		
    public static void send_msg_pay_result(boolean if_pay_success) {
  		// "0" means success and "1" means failure, matching the check in mHandler. sendMessage
  		// only queues the message, so nativeCall runs later on the handler's looper, not inside
  		// the billing callback.
  		Message msg = new Message();	
        msg.what = SDK_PAY_FLAG;
  		if (if_pay_success) {
  			msg.obj = "0";
  		} else {
  			msg.obj = "1";
  		}	
  		mHandler.sendMessage(msg);
  		return;
    }
	
	//===============================================================
	//Some useful functions
    //===============================================================	
	//开始购买，要保证next_iap_id存在，并且当时没有状态标志
	public static void Buy() {
		// Only an empty id is rejected; in that case nothing is reported to native code.
		if (next_iap_id.equals("")) {
			System.out.printf("######### lack of gp next buy info\n");
			return;
		} else {
	        System.out.printf("######### GP.Buy product %s\n", next_iap_id);
        	try {
        		// The developer payload is an empty string, and the result arrives in
        		// mPurchaseFinishedListener.
        		mHelper.launchPurchaseFlow(g_game, next_iap_id, RC_REQUEST, mPurchaseFinishedListener, "");
        	} catch (IabHelper.IabAsyncInProgressException e) {
	          System.out.printf("##########Error launching purchase flow. Another async operation in progress.\n");
			  send_msg_pay_result(false);                                   
        	}
		}
	}
	
	/**
	 * Tries the market: scheme first and falls back to the web store URL when no activity can
	 * handle it.
	 */
	public static void open_googleplay_store() {
	    String appPackageName = g_game.getPackageName();
	    System.out.printf("#### package name is:%s\n", appPackageName);
	    try {
	        g_game.startActivity(new Intent(Intent.ACTION_VIEW, 
	                Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException e) {
	        g_game.startActivity(new Intent(Intent.ACTION_VIEW, 
	                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	    return;
	}	

}
