// Stand-in for WeChat's open SDK: the API object stands for the installed WeChat client.
// The client's API level is 0 (none installed) unless a test sets clientSupportApi; the client keeps
// the last request it was sent and reports each registration and request on one line.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static int clientSupportApi = 0;
	public static SendMessageToWX.Req lastReq = null;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				System.out.println("WeChat registerApp " + id);
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return clientSupportApi;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				WXMediaMessage msg = req.message;
				System.out.printf("WeChat sendReq title=%s description=%s url=%s scene=%d transaction=%s thumb=%d\n",
						msg.title, msg.description, msg.mediaObject.webpageUrl,
						req.scene, req.transaction, msg.thumbData == null ? 0 : msg.thumbData.length);
				return true;
			}
		};
	}
}
