// Stand-in for WeChat's open SDK (the WeChat app is a host that can't be had here): the calls the game makes.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
