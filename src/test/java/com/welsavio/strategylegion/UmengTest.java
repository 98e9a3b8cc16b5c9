/*
 * Checks that game events and lifecycle calls reach Umeng's agent in order.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;

public class UmengTest extends GameTest {
	@Test
	public void reportsLevelsAndTheEndOfTheProcessInOrder() {
		// The event list is static and already holds start-up events, so it is cleared first.
		MobclickAgent.events.clear();
		// intval picks the event: 1 is startLevel, 2 failLevel, 3 finishLevel and 0 onKillProcess;
		// stringval names the level.
		assertEquals(1, call(2, 1, "L3"));
		call(2, 2, "L3");
		call(2, 3, "L4");
		call(2, 0, "");
		assertEquals("[startLevel L3, failLevel L3, finishLevel L4, onKillProcess]", MobclickAgent.events.toString());
	}

	@Test
	public void eventOutsideZeroToThreeReportsNothing() {
		MobclickAgent.events.clear();
		assertEquals(1, call(2, 4, "L3"));
		assertEquals(0, MobclickAgent.events.size());
	}

	@Test
	public void startResumeAndPauseReachTheAgent() {
		MobclickAgent.events.clear();
		controller.pause();
		controller.resume();
		assertEquals("[onPause, onResume]", MobclickAgent.events.toString());
		// Start-up reports these four first, in this order.
		assertEquals("[Umeng setDebugMode true, Umeng init, Umeng setScenarioType E_UM_GAME, Umeng onResume]",
				lines("Umeng").subList(0, 4).toString());
	}
}
