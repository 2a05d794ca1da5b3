/*
 * Checks TwitterUtils.postTweet end to end against a fresh TwitterStandIn for each test, reading
 * outcomes through TweetExample.shown.
 */
package com.zenvezo.twitter;

import static com.zenvezo.twitter.TweetExample.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterUtilsTest {

	private static final String SHARED = "Information shared successfully via Twitter";

	private TwitterStandIn twitter;
	private TwitterUtils utils;

	@Before
	public void setUp() throws Exception {
		// A new server per test gives empty tokens and statuses; tearDown stops it so the next
		// test can bind the same address.
		twitter = new TwitterStandIn();
		utils = new TwitterUtils(Robolectric.buildActivity(Activity.class).setup().get(), "key", "secret");
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	@Test
	public void signsInThenPosts() throws Exception {
		utils.postTweet("Hello");
		// "Processing..." appears here because the progress dialog opens after sign-in, which is
		// after shown took its baseline.
		assertEquals("[signed in] Processing... " + SHARED, shown(true));
		// One access token with one posted status prints as [[Hello]].
		assertEquals("[[Hello]]", twitter.statuses.values().toString());
	}

	@Test
	public void cancelledSignInFailsAndTheNextPostSignsInAgain() throws Exception {
		utils.postTweet("Hello");
		assertEquals("[sign-in cancelled] Login Failed", shown(false));
		// A cancelled sign-in leaves no token, so this post opens the login dialog again.
		utils.postTweet("Hello");
		assertEquals("[signed in] Processing... " + SHARED, shown(true));
	}

	@Test
	public void postingWhileSignedInShowsEachOutcome() throws Exception {
		utils.postTweet("first");
		shown(true);
		utils.postTweet("second");
		// When already signed in, the progress dialog shows inside postTweet itself, so the next
		// shown() result omits it.
		assertEquals("Processing...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(SHARED, shown(true));
		// 141 characters makes the server answer 403 with code 186.
		utils.postTweet("x".repeat(141));
		assertEquals("Twitter Error: Status message should be less than 140 characters.", shown(true));
		utils.postTweet("second");
		// Repeating "second" for the same token triggers code 187.
		assertEquals("Twitter Error: Posting failed because of duplicate message", shown(true));
		// With the server stopped, the request cannot connect, which gives the generic failure.
		twitter.stop();
		utils.postTweet("third");
		assertEquals("Twitter Error: Posting failed", shown(true));
	}
}
