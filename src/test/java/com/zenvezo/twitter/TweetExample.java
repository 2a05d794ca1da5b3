/*
 * Posts each text through TwitterUtils.postTweet against a loopback TwitterStandIn under
 * Robolectric and prints what the user is shown. shown() drives the main looper, plays the
 * browser's part in the login dialog, and returns the text of the first alert or toast that
 * appears after it starts. TwitterUtilsTest reuses shown() for its assertions.
 */
package com.zenvezo.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.TwitterStandIn;

/**
 * An Activity posts each text of -Dtweets (split on |) through TwitterUtils, against the Twitter stand-in:
 * mvn test -Dtest=TweetExample -Dtweets="first text|second text"
 */
@RunWith(RobolectricTestRunner.class)
public class TweetExample {

	@Test
	public void postTweets() throws Exception {

		// Started before any post, so twitter4j's requests find a server at their configured
		// address.
		TwitterStandIn twitter = new TwitterStandIn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterUtils utils = new TwitterUtils(activity, "example-key", "example-secret");
		// split takes a regex, so the pipe is escaped; -Dtweets="a|b" posts "a" then "b".
		for (String text : System.getProperty("tweets", "Hello from TwitterUtils").split("\\|")) {
			utils.postTweet(text);
			// Approving means only the first post signs in; later posts reuse the access token.
			System.out.println(text + " -> " + shown(true));
		}
		twitter.stop();
	}

	/**
	 * Runs the UI thread until a post's outcome shows, as an alert or a toast, and says what it is. A login
	 * dialog on the way gets the browser's part: approved at the stand-in's sign-in page, or cancelled.
	 */
	static String shown(boolean approve) throws Exception {

		String seen = "";
		// Baselines taken now, so dialogs and toasts shown before this call are ignored, including
		// a progress dialog that postTweet showed synchronously.
		int dialogs = ShadowDialog.getShownDialogs().size();
		int toasts = ShadowToast.shownToastCount();
		// Up to 1000 rounds 10 ms apart, about ten seconds, because replies arrive from worker
		// threads.
		for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
			// Runs tasks queued on the main looper, including runOnUiThread posts from
			// TwitterApp's threads.
			shadowOf(Looper.getMainLooper()).idle();
			for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
				Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
				if (dialog instanceof ProgressDialog) {
					seen += shadowOf((ProgressDialog) dialog).getMessage() + " ";
				} else if (dialog instanceof AlertDialog) {
					CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
					// An empty title drops its prefix; title "Twitter Error" with message "Posting
					// failed" gives "Twitter Error: Posting failed".
					return seen + (title.length() > 0 ? title + ": " : "") + shadowOf((AlertDialog) dialog).getMessage();
				} else {
					// Any other dialog is taken to be TwitterApp's login dialog, whose WebView is
					// the content view's only child.
					WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
					String callback = TwitterApp.CALLBACK_URL + "?denied=1";
					if (approve) {
						// Robolectric's WebView loads nothing, so the page is fetched here; with
						// redirects off, Location holds the callback carrying the verifier.
						HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
						page.setInstanceFollowRedirects(false);
						callback = page.getHeaderField("Location");
					}
					// Calls the client's hook as a real navigation would; the denied URL carries
					// no verifier, so sign-in is reported as cancelled.
					shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
					seen += approve ? "[signed in] " : "[sign-in cancelled] ";
				}
			}
			if (ShadowToast.shownToastCount() > toasts)
				return seen + ShadowToast.getTextOfLatestToast();
		}
		throw new AssertionError(seen + "nothing shown");
	}
}
