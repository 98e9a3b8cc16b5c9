/*
 * Tests sharing the game page through WeChat. It checks each request's title, description, link,
 * thumbnail and target scene, and how often the app registers with the client.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WeChatTest extends GameTest {
	@After
	public void uninstallClient() {
		// The client API level is static, so it is reset to 0 for the next test.
		WXAPIFactory.clientSupportApi = 0;
	}

	@Test
	public void sharesThePageToAChatAndRegistersOnce() {
		assertEquals(1, call(1, 0, "0"));
		SendMessageToWX.Req first = WXAPIFactory.lastReq;
		// A stringval other than "0" appears in brackets in the title, as AB12 gives [AB12].
		call(1, 0, "AB12");
		SendMessageToWX.Req second = WXAPIFactory.lastReq;

		assertEquals(strategylegion.wxTITLE, first.message.title);
		assertTrue(second.message.title.contains("[AB12]"));
		for (SendMessageToWX.Req req : new SendMessageToWX.Req[] {first, second}) {
			assertEquals(strategylegion.wxDESCRIPTION, req.message.description);
			assertEquals(strategylegion.wxWEBURL, req.message.mediaObject.webpageUrl);
			assertTrue(req.message.thumbData.length > 0);
			assertTrue(req.transaction.startsWith("webpage"));
			// Scene 0, a chat, because the client API level is 0.
			assertEquals(0, req.scene);
		}
		// Two shares with one activity register only once.
		assertEquals(1, lines("WeChat registerApp").size());
	}

	@Test
	public void sharesToTheTimelineWhenTheClientSupportsIt() {
		// At TIMELINE_SUPPORTED_VERSION the share goes to scene 1, the timeline.
		WXAPIFactory.clientSupportApi = strategylegion.TIMELINE_SUPPORTED_VERSION;
		call(1, 0, "0");
		assertEquals(1, WXAPIFactory.lastReq.scene);
	}

	@Test
	public void registersAgainWhenTheActivityIsCreatedAnew() {
		call(1, 0, "0");
		// A new activity registers again on its next share.
		Robolectric.buildActivity(strategylegion.class).setup();
		call(1, 0, "0");
		assertEquals(2, lines("WeChat registerApp").size());
	}
}
