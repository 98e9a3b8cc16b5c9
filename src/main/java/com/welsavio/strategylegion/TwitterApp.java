/*
 * Signs a user in to Twitter through twitter4j's OAuth flow and posts status updates. authorize
 * fetches a request token on a background thread, then shows a dialog whose WebView loads the
 * authorization page. When that page redirects to CALLBACK_URL, the verifier is exchanged, again
 * off the main thread, for an access token. The token is stored in SharedPreferences and reused by
 * later instances. Results reach the static listener on the main looper, so setListener must be
 * called before authorize.
 */
package com.welsavio.strategylegion;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter 授权与发表, 基于 twitter4j. 授权后的 access token 保存在 SharedPreferences 中.
 */
public class TwitterApp {
	/**
	 * 授权结果的回调, 在主线程调用
	 */
	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	/**
	 * 授权页面完成后跳转的地址, 带有 oauth_verifier
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";

	private static final String SHARED = "Twitter_Preferences";
	private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String TWEET_USER_NAME = "user_name";

	/**
	 * Static, so one listener is shared by all instances; it is called without a null check on
	 * both completion and error.
	 */
	private static TwDialogListener mListener;

	private Context mContext;
	private Twitter mTwitter;
	private SharedPreferences mSession;
	private RequestToken mRequestToken;
	/**
	 * Bound to the main looper, so the runnables posted from the worker threads run on the UI
	 * thread, where the dialog is shown and the listener is called.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public TwitterApp(Context context, String consumerKey, String secretKey) {
		mContext = context;
		mSession = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, secretKey);
		// Restores a token saved by an earlier sign-in, so posting works without a new dialog.
		if (hasAccessToken()) {
			mTwitter.setOAuthAccessToken(new AccessToken(mSession.getString(TWEET_AUTH_KEY, null),
					mSession.getString(TWEET_AUTH_SECRET_KEY, null)));
		}
	}

	public static void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token key is checked; the secret is written with it in the same commit.
		return mSession.getString(TWEET_AUTH_KEY, null) != null;
	}

	public String getUsername() {
		return mSession.getString(TWEET_USER_NAME, "");
	}

	/**
	 * The network call runs on the calling thread, and twitter4j's exceptions reach the caller.
	 */
	public void updateStatus(String status) throws Exception {
		mTwitter.updateStatus(status);
	}

	/**
	 * 取得 request token 后显示授权页面
	 */
	public void authorize() {
		new Thread() {
			public void run() {
				try {
					// Kept in a field because processVerifier needs this same request token, so
					// authorize must have run first.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String authUrl = mRequestToken.getAuthorizationURL();
					mHandler.post(new Runnable() {
						public void run() {
							showLoginDialog(authUrl);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					postError("Failed to get request token");
				}
			}
		}.start();
	}

	private void showLoginDialog(String authUrl) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Twitter");
		WebView webView = new WebView(mContext);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Ordinary page loads stay in the WebView; only the callback redirect is taken
				// over.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				// getQueryParameter gives null when the redirect carries no oauth_verifier.
				processVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(authUrl);
	}

	/**
	 * 用 oauth_verifier 换取 access token 并保存
	 */
	private void processVerifier(final String verifier) {
		new Thread() {
			public void run() {
				try {
					final AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					mTwitter.setOAuthAccessToken(accessToken);
					// commit writes synchronously, which happens here on the worker thread rather
					// than the main one.
					mSession.edit()
							.putString(TWEET_AUTH_KEY, accessToken.getToken())
							.putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret())
							.putString(TWEET_USER_NAME, accessToken.getScreenName())
							.commit();
					mHandler.post(new Runnable() {
						public void run() {
							mListener.onComplete(accessToken.getScreenName());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					postError("Failed to get access token");
				}
			}
		}.start();
	}

	private void postError(final String value) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onError(value);
			}
		});
	}
}
