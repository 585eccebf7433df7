/*
 * Offers three ways to share the app: a wall post, the store page for this package, and an email.
 * For the wall post, a session token and expiry are kept in private shared preferences. A tap
 * builds a fresh Facebook object, loads the saved session, and then either posts at once or logs
 * in first; LoginDialogListener saves the new session and then posts. onActivityResult must
 * forward results to authorizeCallback so the login can finish. Post outcomes are shown as short
 * toasts, and a failed or cancelled login also closes the screen.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class ShareWithFriendsActivity extends SoftphoneActivity {
	
	private static final String FACEBOOK_EXPIRES = "FACEBOOK_EXPIRES";
	private static final String FACEBOOK_KEY = "FACEBOOK_KEY";
	private static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
	/**
	 * The single permission asked for at login.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = new String[] {"publish_stream"};
	private Facebook mFacebook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_with_friends);
		
		View v = findViewById(R.id.share_facebook);
		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				try {
					// A new object is made on each tap, so the session comes only from the saved
					// preferences, not from an earlier tap.
					mFacebook = new Facebook(Settings.facebookAppId);
					loadFacebookPreferences(mFacebook);
					if (!mFacebook.isSessionValid()) {
						loginAndPostToWall();
					} else {
						postToWall(getResources().getString(R.string.default_facebook_post));
					}
				} catch (Exception e) {
					JNI.log2("Facebook error " + e.toString());
				}
			}
		});
		
		v = findViewById(R.id.share_review);
		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				try {
					String myPackage = getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// If no app handles this URI, startActivity throws and the catch shows a toast
					// instead.
					intent.setData(Uri.parse("market://details?id=" + myPackage));
					startActivity(intent);
				} catch (Exception e) {
					showToast(getResources().getString(R.string.no_android_market));
				}
			}
		});
		
		v = findViewById(R.id.share_email);
		v.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// The recipient list holds one empty string, so the user fills in the address.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_mail_value));
				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
			}
		});
	}
	
	public void postToWall(String message) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		
		// The link is added only when one is configured; the post goes out without it otherwise.
		if (Settings.shareWithFriendsFacebookURL != null) {
			parameters.putString("link", Settings.shareWithFriendsFacebookURL);
		}
	  
		mFacebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
	}
	
	public void loginAndPostToWall() {
		// Request code 0; the login result comes back through onActivityResult, which hands it to
		// authorizeCallback.
		mFacebook.authorize(this, FACEBOOK_PERMISSIONS, 0, new LoginDialogListener());
	}
	
	public boolean saveFacebookPreferences(Facebook facebook) {
		// Token and expiry go into one private preferences file named by FACEBOOK_KEY; returns
		// whether commit succeeded.
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(FACEBOOK_KEY, MODE_PRIVATE).edit();
		editor.putString(FACEBOOK_TOKEN, facebook.getAccessToken());
		editor.putLong(FACEBOOK_EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	public boolean loadFacebookPreferences(Facebook facebook) {
		SharedPreferences savedSession = getApplicationContext().getSharedPreferences(FACEBOOK_KEY, MODE_PRIVATE);
		// Missing entries load as a null token and expiry 0; returns whether the loaded session
		// counts as valid.
		facebook.setAccessToken(savedSession.getString(FACEBOOK_TOKEN, null));
		facebook.setAccessExpires(savedSession.getLong(FACEBOOK_EXPIRES, 0));
		return facebook.isSessionValid();
	}
	
	class WallPostDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// A post_id in the result means the post was made; a missing one is reported as a
			// cancel.
			String postId = values.getString("post_id");
			 if (postId != null) {
				 showToast(getResources().getString(R.string.message_written_to_facebook_wall));
			 } else { 
				 showToast(getResources().getString(R.string.facebook_post_cancelled)); 
			 }
		}
		
	    public void onFacebookError(FacebookError error) {
	    	showToast(getResources().getString(R.string.facebook_post_failed));
	    }

	    public void onError(DialogError e) {
	    	showToast(getResources().getString(R.string.facebook_post_failed));
	    }

	    public void onCancel() {
	    	showToast(getResources().getString(R.string.facebook_post_cancelled));
	    }
	}
	
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// The new session is saved before posting, so the next tap can skip login.
			saveFacebookPreferences(mFacebook);
	    	postToWall(getResources().getString(R.string.default_facebook_post));
		}

		public void onFacebookError(FacebookError error) {
			showToast(getResources().getString(R.string.facebook_authentication_failed));
			// A login error or cancel shows a toast and closes the screen.
			finish();
		}

		public void onError(DialogError error) {
			showToast(getResources().getString(R.string.facebook_authentication_failed));
			finish();
		}

		public void onCancel() {
			showToast(getResources().getString(R.string.facebook_authentication_cancelled));
			finish();
		}
	}
	
	private void showToast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mFacebook is null until the first share tap, so results that arrive before then are not
		// forwarded.
		if (mFacebook != null) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

}
