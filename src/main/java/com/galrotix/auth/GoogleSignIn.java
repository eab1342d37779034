package com.galrotix.auth;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.galrotix.util.Util;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Bridges Google sign-in to Unity. Unity calls initialize and then starts GalrotixLoginActivity,
 * which hands the signed-in account to firebaseAuthWithGoogle. Every outcome reaches Unity as a
 * message under SECTION_NAME: ON_LOGIN_SUCCESS, or ON_LOGIN_FAILED followed by
 * ON_LOGIN_FAILED_ERROR with the reason.
 */
public final class GoogleSignIn {

	private static final String TAG = "GoogleSignIn";
	private static final String SECTION_NAME = "social";
	private static final String ON_LOGIN_SUCCESS = "DispatchOnLogin";
	private static final String ON_LOGIN_FAILED = "DispatchOnLoginFailed";
	private static final String ON_LOGIN_FAILED_ERROR = "DispatchOnLoginFailedError";

	/**
	 * Built by initialize. GalrotixLoginActivity takes its sign-in intent from it.
	 */
	public static GoogleSignInClient mGoogleApiClient;

	private static GoogleSignIn _instance = null;

	private GoogleSignIn() {
	}

	public static GoogleSignIn instance() {
		if (_instance == null) {
			_instance = new GoogleSignIn();
		}
		return _instance;
	}

	/**
	 * Builds the client that asks for an id token and a server auth code for the given server
	 * client id. Returns 0, or -1 for an empty id or no Unity activity.
	 */
	public int initialize(String requestIdToken) {
		try {
			if (TextUtils.isEmpty(requestIdToken)) {
				Log.e(TAG, "requestIdToken is empty ");
				return -1;
			}
			Activity activity = UnityPlayer.currentActivity;
			if (activity == null || activity.getApplicationContext() == null) {
				Log.e(TAG, "Unity player activity or context is null ");
				return -1;
			}
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(requestIdToken)
					.requestServerAuthCode(requestIdToken)
					.requestEmail()
					.build();
			mGoogleApiClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, options);
			Log.d(TAG, "initialize done.");
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "GoogleSignIn.initialize error " + e);
			return -1;
		}
	}

	public void loginFailed(String reason) {
		Log.w(TAG, "login failed: " + reason);
		Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
		Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, reason);
	}

	/**
	 * Signs in to Firebase with the account's id token, then sends the Firebase user and the
	 * Google account to Unity.
	 */
	public void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
		Log.d(TAG, "firebaseAuthWithGoogle " + account.getId());
		final AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
		FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> signIn) {
				if (!signIn.isSuccessful()) {
					loginFailed("Firebase sign-in failed: " + signIn.getException());
					return;
				}
				final FirebaseUser user = signIn.getResult().getUser();
				user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
					@Override
					public void onComplete(Task<GetTokenResult> token) {
						if (!token.isSuccessful()) {
							loginFailed("Firebase token failed: " + token.getException());
							return;
						}
						Util.sendJsonMessage(SECTION_NAME, ON_LOGIN_SUCCESS, "{\"uid\":" + JSONObject.quote(user.getUid()) + ",\"token\":" + JSONObject.quote(token.getResult().getToken()) + ",\"name\":" + JSONObject.quote(user.getDisplayName()) + ",\"providerId\":" + JSONObject.quote(credential.getProvider()) + ",\"photoUrl\":" + JSONObject.quote(user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null) + ",\"email\":" + JSONObject.quote(user.getEmail()) + ",\"googleId\":" + JSONObject.quote(account.getId()) + ",\"googleIdToken\":" + JSONObject.quote(account.getIdToken()) + ",\"serverAuthToken\":" + JSONObject.quote(account.getServerAuthCode()) + "}");
					}
				});
			}
		});
	}
}
