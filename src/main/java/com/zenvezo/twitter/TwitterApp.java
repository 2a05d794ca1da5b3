/*
 * Runs Twitter's OAuth 1.0a sign-in through twitter4j and posts statuses with the signed-in
 * client. authorize() fetches a request token on a worker thread, then on the UI thread opens a
 * WebView dialog at the authorization URL. When that WebView navigates to CALLBACK_URL, the dialog
 * closes and processVerifier() trades the verifier for an access token on another worker thread.
 * Every outcome reaches the TwDialogListener on the UI thread: onComplete with the screen name, or
 * onError with a message. The callbacks call the listener without a null check, so setListener
 * must come before authorize.
 */
package com.zenvezo.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter (OAuth in a WebView dialog) and posts through twitter4j.
 */
public class TwitterApp {

	/**
	 * Sent as oauth_callback with the request token; the WebView treats any navigation starting
	 * with it as the end of sign-in.
	 */
	static final String CALLBACK_URL = "twitterapp://connect";

	/**
	 * Cast to Activity wherever results are posted to the UI thread, so it must be an Activity.
	 */
	private Context context;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * twitter4j keeps the access token it obtains inside this client, which is why updateStatus
	 * takes no token.
	 */
	private Twitter mTwitter;
	/**
	 * Written by the authorize worker thread and read later by the processVerifier worker thread.
	 */
	private RequestToken mRequestToken;
	/**
	 * Null means signed out; only processVerifier sets it.
	 */
	private AccessToken mAccessToken;
	private TwDialogListener mListener;

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	public TwitterApp(Context context, String consumerKey, String consumerSecret) {

		this.context = context;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		reset();
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		return mAccessToken != null;
	}

	/**
	 * Signs out: a fresh client that holds the consumer key alone.
	 */
	public void reset() {

		mAccessToken = null;
		mRequestToken = null;
		// A new client is built because the old one still holds the access token.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
	}

	public void resetAccessToken() {
		reset();
	}

	/**
	 * Makes the HTTP request on the calling thread, so call it off the UI thread; refusals from
	 * the service arrive as TwitterException.
	 */
	public void updateStatus(String status) throws TwitterException {
		mTwitter.updateStatus(status);
	}

	/**
	 * Gets a request token off the UI thread, then shows the login dialog on it.
	 */
	public void authorize() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Runs on the UI thread because it creates views.
							showLoginDialog(url);
						}
					});
				} catch (Exception e) {
					onError(e.toString());
				}
			}
		}).start();
	}

	private void showLoginDialog(String url) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other URLs, such as the sign-in pages themselves, load normally in the WebView.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				processVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	/**
	 * Exchanges the request token and the verifier for an access token, off the UI thread.
	 */
	private void processVerifier(final String verifier) {

		if (verifier == null) {
			onError("Sign-in cancelled");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Fails if mRequestToken does not match the verifier's request.
					mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mListener.onComplete(mAccessToken.getScreenName());
						}
					});
				} catch (Exception e) {
					onError(e.toString());
				}
			}
		}).start();
	}

	/**
	 * Safe to call from any thread, because delivery always goes through runOnUiThread.
	 */
	private void onError(final String value) {

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListener.onError(value);
			}
		});
	}
}
