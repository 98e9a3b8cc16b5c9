/*
 * Drives the Twitter share command through sign-in and posting against the Twitter API server set
 * up by GameTest. It checks the posted text, the toasts and the reward callback nativeCall 101 0.
 */
package com.welsavio.strategylegion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends GameTest {
	private static final String INVITATION =
			"I am playing [StrategyLegion],download this 10M SLG game in GooglePlay and play with me, it is free";

	@Test
	public void signsInThenPostsTheInvitation() throws Exception {
		// With string "0" the invitation text is posted; "1234" below posts a score text instead.
		assertEquals(1, call(3, 0, "0"));
		answerSignIn("ann");
		assertEquals(INVITATION, twitter.statuses.get(twitter.statuses.size() - 1));
		assertTrue(ShadowToast.showedToast("Connected to Twitter as ann"));
		assertEquals("Share Ok, first share will reward golds", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lines("nativeCall 101 0").size());
	}

	@Test
	public void keptTokenPostsAtOnceAfterARestart() throws Exception {
		call(3, 0, "0");
		answerSignIn("bob");
		// A second activity reads the token saved by the first sign-in, so no new dialog appears
		// and the post goes out at once.
		Robolectric.buildActivity(strategylegion.class).setup();
		int dialogs = ShadowDialog.getShownDialogs().size();
		call(3, 0, "1234");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(twitter.statuses.get(twitter.statuses.size() - 1).startsWith("I have got a score 1234 in game"));
		assertEquals(2, lines("nativeCall 101 0").size());
	}

	@Test
	public void refusedPostFailsWithoutReward() throws Exception {
		call(3, 0, "0");
		answerSignIn("cat");
		// Posting the same text again fails: the failure toast shows and no second reward callback
		// follows.
		call(3, 0, "0");
		assertEquals("Post to Twitter failed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lines("nativeCall 101 0").size());
	}

	@Test
	public void deniedSignInFails() throws Exception {
		int posted = twitter.statuses.size();
		call(3, 0, "0");
		// Null adds no screen name, so the page denies; nothing is posted and no callback reaches
		// the engine.
		answerSignIn(null);
		assertEquals("Twitter connection failed", ShadowToast.getTextOfLatestToast());
		assertEquals(posted, twitter.statuses.size());
		assertTrue(lines("nativeCall").isEmpty());
	}
}
