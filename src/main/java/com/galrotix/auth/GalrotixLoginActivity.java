/*
 * Runs the Google sign-in flow for the GoogleSignIn class. It builds the sign-in intent from
 * GoogleSignIn.mGoogleApiClient, which must already be set up before this activity starts. On
 * success the account goes to GoogleSignIn.firebaseAuthWithGoogle. Any failure, whether a failed
 * status or a thrown exception, goes to loginFailed with a text message. The progress dialog lives
 * in a static field that both lifecycle methods dismiss.
 */
package com.galrotix.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galrotix.notification.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Short-lived activity that starts Google sign-in, hands the result to GoogleSignIn and then
 * finishes, also when either step fails. A progress dialog stays up from onCreate until the
 * result arrives.
 */
public class GalrotixLoginActivity extends Activity {
    private static final String TAG = "GalrotixLoginActivity";
    /**
     * Matched in onActivityResult. A result carrying any other request code is ignored, and the
     * activity and its dialog stay open.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Static, so it refers to the dialog of whichever instance ran onCreate most recently.
     */
    private static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            Log.d(TAG, "onCreate called!");

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.checking_sign_in_state));
            progressDialog.show();
            // Any exception from building or starting the intent is reported through loginFailed,
            // and the activity then closes.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleSignIn.mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            GoogleSignIn.instance().loginFailed(e.getMessage());

            // Only this failure path records the exception to Crashlytics; the catch in
            // onActivityResult does not.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_SIGN_IN)
            {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess())
                {
                    // Google Sign In was successful, authenticate with Firebase
                    Log.d(TAG, "GoogleSignIn login success. Authenticate with Firebase started: " + result.getStatus());

                    GoogleSignInAccount account = result.getSignInAccount();
                    // The dialog is dismissed and the activity finished as soon as this call
                    // returns, so any further sign-in reporting is left to GoogleSignIn.
                    GoogleSignIn.instance().firebaseAuthWithGoogle(account);
                }
                else
                {
                    // Google Sign In failed, update UI appropriately
                    Log.d(TAG, "GoogleSignIn login failed with result " + result.getStatus());
                    // The string form of the sign-in status is passed on as the failure message.
                    GoogleSignIn.instance().loginFailed(result.getStatus().toString());
                }

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            GoogleSignIn.instance().loginFailed(e.getLocalizedMessage());

            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            finish();
        }
    }
}
