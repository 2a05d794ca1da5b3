/*
 * Posts a status message to Twitter from an Android screen and reports the outcome in dialogs or
 * toasts. postTweet saves the message and, when mTwitter already holds an access token, posts it
 * on a background thread behind a progress dialog; otherwise it calls authorize. The login
 * listener calls postTweet again with the saved message on completion, or clears the access token
 * on error. postAsToast turns a FROM and MESSAGE pair into user-facing text, and UI work is posted
 * to the UI thread through a cast of the context, so the context must be an Activity.
 */
package com.zenvezo.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.zenvezo.twitter.TwitterApp.TwDialogListener;

public class TwitterUtils {

	/*
	 * Place your Consumer key and Secret here.
	 */
	private String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Holds the text between postTweet and the listener's onComplete, which posts it again after
	 * login.
	 */
	private String message = "";
	private TwitterApp mTwitter = null;

	private Context context = null;
	private ProgressDialog mProgressDlg;

	public TwitterUtils(Context context, String consumerKey, String consumerSecret) {
		
		this.context = context;
		CONSUMER_KEY = consumerKey;
		CONSUMER_SECRET = consumerSecret;
		mTwitter = new TwitterApp(context, CONSUMER_KEY, CONSUMER_SECRET);
		// Called once here, before any postTweet call.
		mTwitter.reset();
		mProgressDlg = new ProgressDialog(context);
		mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * This method post the tweet to Twitter
	 * @param message
	 */
	public void postTweet(final String message) {

		this.message = message;
		// Set again on every call so the login callbacks always reach this instance's listener.
		mTwitter.setListener(mTwLoginDialogListener);		
		if (mTwitter.hasAccessToken()) {
			/*
			 * If already logged in, post the tweet without Login dialog
			 */
			mProgressDlg.setMessage("Processing...");
			mProgressDlg.show();
			// The network call runs off the UI thread; the progress dialog shown above is
			// dismissed on the UI thread in both the success and the failure branch.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						/*
						 * Thread cant creates handlers by default. 
						 * Hence it can not show the toast message.
						 * For that we prepare() the Looper
						 * 
						 */
						Looper.prepare();
						// If this throws, control jumps to the catch block and the success
						// runnable is never queued.
						mTwitter.updateStatus(message);
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								mProgressDlg.dismiss();
								postAsToast(FROM.TWITTER_POST, MESSAGE.SUCCESS);
							}
						});
						
				
					} catch (final Exception e) 
					{
						e.printStackTrace();
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// The dialog is dismissed only if it is still showing. Below,
								// String.valueOf turns a null exception message into the text
								// "null", so the contains checks cannot throw and a null message
								// ends in FAILED.
								if (mProgressDlg != null && mProgressDlg.isShowing()) {
									mProgressDlg.dismiss();
								}
								// These two error texts have their own message; any other failure
								// shows that posting failed.
								if (String.valueOf(e.getMessage()).contains("over 140 characters"))
									postAsToast(FROM.TWITTER_POST, MESSAGE.LONG_MESSAGE);
								else if (String.valueOf(e.getMessage()).contains("duplicate"))
									postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
								else
									postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
							}
						});
					}
				}
			}).start();
		} else { 
			mTwitter.authorize();
		}
	}


	/**
	 * Twitter listener
	 */
	private  TwDialogListener  mTwLoginDialogListener = new  TwDialogListener () {

		@Override
		public void onError(String value) {

			postAsToast(FROM.TWITTER_LOGIN, MESSAGE.FAILED);

			Log.e("TWITTER", value);
			// Drops the stored access token after a failed login.
			mTwitter.resetAccessToken();
		}

		@Override
		public void onComplete(String value) {

			// Re-enters postTweet with the saved message; hasAccessToken then picks the path
			// again.
			postTweet(message);
		}
	};

	/**
	 * Post outcomes go to an alert dialog through showMessage, while login outcomes become long
	 * toasts. Pairs with no case, such as TWITTER_LOGIN with DUPLICATE, show nothing.
	 */
	private void postAsToast(FROM from, MESSAGE status) {

		switch (from) {
		case TWITTER_POST:
			switch (status) {
			case SUCCESS:
				showMessage("", "Information shared successfully via Twitter");
				break;
			case LONG_MESSAGE:
				showMessage( "Twitter Error", "Status message should be less than 140 characters.");
				break;
			case DUPLICATE:
				showMessage("Twitter Error", "Posting failed because of duplicate message");
				break;
			case FAILED:
				showMessage("Twitter Error", "Posting failed");
				break;
			default:
				break;
			}
			break;
		case TWITTER_LOGIN:
			switch (status) {
			case SUCCESS:
				Toast.makeText(context, "Login Successful", Toast.LENGTH_LONG).show();
				break;
			case FAILED:
				Toast.makeText(context, "Login Failed", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The types of share available
	 *
	 */
	private enum FROM {
		TWITTER_POST,
		TWITTER_LOGIN
	}

	/**
	 * The different message
	 *
	 */
	private enum MESSAGE {
		SUCCESS,
		LONG_MESSAGE,
		DUPLICATE,
		FAILED,
		CANCELLED
	}
	
	/**
	 * Builds and shows the dialog inside runOnUiThread, so it may be called from any thread; the
	 * success text passes an empty title.
	 */
	public void showMessage(final String title, final String message){
		
		((Activity) context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});
		
	}
}
