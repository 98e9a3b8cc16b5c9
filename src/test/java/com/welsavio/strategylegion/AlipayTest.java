/*
 * Tests the Alipay purchase. The order parts are handed to the game one command at a time, and the
 * buy command then passes a signed order to PayTask. Each answer is checked against the toast and
 * the result the game sends back to the engine.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlipayTest extends GameTest {
	private static final String ORDER = "partner=\"2088000000000001\"&seller_id=\"seller@shop.example\""
			+ "&out_trade_no=\"T-1\"&subject=\"Gems\"&body=\"Gems30\"&total_fee=\"0.01\""
			+ "&notify_url=\"http://127.0.0.1:8190\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\""
			+ "&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";

	@After
	public void unpaid() {
		// PayTask keeps static state, so each test starts from the unpaid answer and no order.
		PayTask.answer = PayTask.UNPAID;
		PayTask.lastOrder = null;
	}

	/**
	 * A fresh 1024-bit key pair per call lets the test verify the signature with the matching
	 * public key. Each part goes to command 8 under its index.
	 */
	private static KeyPair setNextOrder() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String[] parts = {"", "2088000000000001", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()),
				"127.0.0.1", "T-1", "Gems", "Gems30", "0.01"};
		for (int i = 0; i < parts.length; i++) {
			call(8, i, parts[i]);
		}
		return keys;
	}

	@Test
	public void buyHandsASignedOrderToAlipayAndReportsUnpaid() throws Exception {
		KeyPair keys = setNextOrder();
		assertEquals(1, call(6, 0, ""));
		String prefix = ORDER + "&sign=\"";
		String suffix = "\"&sign_type=\"RSA\"";
		assertTrue(PayTask.lastOrder.startsWith(prefix));
		assertTrue(PayTask.lastOrder.endsWith(suffix));
		// The sign sits between the order and sign_type. It is URL-decoded, then Base64-decoded,
		// and must verify over exactly ORDER's UTF-8 bytes, which shows the signed text and the
		// sent text match.
		String sign = PayTask.lastOrder.substring(prefix.length(), PayTask.lastOrder.length() - suffix.length());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update(ORDER.getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8"))));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals("[nativeCall 104 0 ]", lines("nativeCall").toString());
	}

	@Test
	public void paidAndConfirmingAnswersReachTheGame() throws Exception {
		setNextOrder();
		// A 9000 answer is reported as nativeCall 104 1 and an 8000 answer as nativeCall 104 2, in
		// call order.
		PayTask.answer = "resultStatus={9000};memo={};result={" + ORDER + "&success=\"true\"}";
		call(6, 0, "");
		PayTask.answer = "resultStatus={8000};memo={};result={}";
		call(6, 0, "");
		assertEquals("[nativeCall 104 1 , nativeCall 104 2 ]", lines("nativeCall").toString());
		assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyPartRefusesTheBuy() throws Exception {
		setNextOrder();
		// Emptying part 5, "Gems", must stop the buy before PayTask is reached.
		call(8, 5, "");
		call(6, 0, "");
		assertNull(PayTask.lastOrder);
		assertEquals(1, lines("lack of alipay next buy info").size());
		assertTrue(lines("nativeCall").isEmpty());
	}

	@Test
	public void sdkVersionIsShown() {
		XAliPay.getSDKVersion();
		// The toast must show exactly what PayTask reports as its version.
		assertEquals(new PayTask(activity).getVersion(), ShadowToast.getTextOfLatestToast());
	}
}
