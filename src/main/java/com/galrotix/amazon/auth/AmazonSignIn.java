/*
 * Connects a Unity game to Login with Amazon and reports the outcome back to Unity through Util
 * messages in the "social" section. initialize creates the shared static RequestContext on the UI
 * thread and registers the listener that receives interactive authorization results. logIn first
 * asks for a stored token and falls back to authorize() when there is none. Both paths end in
 * fetchUserProfile, which sends the profile and tokens as a login event. Failures send a failed
 * event and then an error-text event. SDK callbacks hop to the UI thread through
 * UnityPlayer.currentActivity before touching toasts or Unity.
 */
package com.galrotix.amazon.auth;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.galrotix.amazon.util.Util;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Every caller of instance() shares the one sign-in session, because the only mutable state,
 * requestContext, is static.
 */
public final class AmazonSignIn {

	private static final String TAG = "AmazonSignIn";
	private static final String SECTION_NAME = "social";
	/**
	 * Event names sent to Unity: success carries the profile JSON, and a failure is followed by
	 * ON_LOGIN_FAILED_ERROR with a text reason, except on cancel.
	 */
	private static final String ON_LOGIN_SUCCESS = "DispatchOnLogin";
	private static final String ON_LOGIN_FAILED = "DispatchOnLoginFailed";
	private static final String ON_LOGIN_FAILED_ERROR = "DispatchOnLoginFailedError";
	 
    /**
     * The scope object which contains the attributes we are requesting user data for.
     */
    private static final Scope[] SCOPES = {
        ProfileScope.profile(),
        ProfileScope.userId(),
        ProfileScope.postalCode()
    };

	private static AmazonSignIn _instance = null;
    /**
     * Stays null until the runnable posted by initialize has run on the UI thread; authorize() and
     * onResume() check it before use.
     */
    private static RequestContext requestContext;
		
    
	private AmazonSignIn()
	{		 
	 }
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static AmazonSignIn instance()
	{		
		if (_instance == null)
		{
			_instance = new AmazonSignIn();
		}
		return _instance;
	}	
	
	@SuppressWarnings("deprecation")
	public int initialize(String requestIdToken) {
		try {
			// TextUtils.isEmpty is true for both null and "", so either returns -1.
			if (TextUtils.isEmpty(requestIdToken)) {
				Log.e(TAG, "requestIdToken is empty ");
				return -1;
			}
			Activity activity = UnityPlayer.currentActivity; 
			if (activity == null) {
				Log.e(TAG, "Unity player activity is null ");
				return -1;
			}
			else
			{
				if (activity.getApplicationContext() == null)
				{
					Log.e(TAG, "Unity player context is null ");
					return -1;
				}
			}	
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	        {
				public void run()
				{
					requestContext = RequestContext.create(activity);
				      // This listener, not the caller of authorize(), receives every interactive
				      // authorization result built from this context. Calling initialize again
				      // replaces the context and its listener.
				      requestContext.registerListener(new AuthorizeListener()
				        {
				            /* Authorization was completed successfully. */
				        	public void onSuccess(AuthorizeResult authorizeResult)
				            {
				                Log.d(TAG, "User authorization onSuccess");
				                // fetchUserProfile is started on the UI thread, the same thread
				                // the token path in logIn uses.
				                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							        public void run() {
							        	fetchUserProfile(authorizeResult);
							        }
				                });
				            }

				            /* There was an error during the attempt to authorize the
				                           application on behalf of the user. */
				            public void onError(final AuthError authError)
				            {
				                Log.d(TAG, "User authorization onError");
				                try{
				                	final String errorMessage = "AuthError during authorization: " + authError;
				                    Log.w(TAG, errorMessage);
				                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
								        public void run() {
								        	showAuthToast("Error during authorization.  Please try again.");
						                    // The failed event is sent before the error text, the
						                    // order every failure path in this class keeps.
						                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
						                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, errorMessage);
								        }
					                });
				                }
				    			catch (Exception ex){
				    				ex.printStackTrace();
				    				Log.w(TAG, "onError exception:");
				    				Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
				                    Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, ex.getMessage());
				    			}
				            }

				            /* Authorization was cancelled before it could be completed. */
				            public void onCancel(AuthCancellation cancellation)
				            {
				                Log.d(TAG, "User cancelled authorization onCancel");
				                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							        public void run() {
							        	showAuthToast("Authorization cancelled");
							        	// A cancel sends "12501" as the failed event's data and
							        	// sends no error-text message.
							        	Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "12501");
							        }
				                });
				            }
				        });
				}
			});			
			
			Log.d(TAG, "initialize done.");
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "AmazonSignIn.initialize error " + e);
			return -1;
		}		
	}
	
	/**
	 * Tries a token stored by the SDK first, so a signed-in user gets no authorization UI. On a
	 * null activity or context it reports failure and returns without asking.
	 */
	public void logIn() {		
		 try {
			 Log.d(TAG, "logIn started");
			 final Activity activity = UnityPlayer.currentActivity; 
			 if (activity == null) {
				Log.e(TAG, "Unity player activity is null ");
				Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
				Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Unity player activity is null!");
	            
				return;
			}
			else
			{
				if (activity.getApplicationContext() == null)
				{
					Log.e(TAG, "Unity player context is null ");
					Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
					Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Unity player context is null!");
	               
					return;
				}
			}	
			 
			 // Uses the same SCOPES as authorize(), so a stored token covers the same profile
			 // fields.
			 AuthorizationManager.getToken(activity.getApplicationContext(),
	                 SCOPES, new Listener<AuthorizeResult, AuthError>()
	             {
	                 /* getToken completed without error. If a token was available it has been
	                        stored in the result parameter. If a token was not available,
	                        authorize must be called to complete the flow. */
	                 public void onSuccess(final AuthorizeResult result)
	                 {
	                	 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						        public void run() {
						        	// A successful call with a null token means none is stored, so
						        	// the interactive flow is needed.
						        	if (result.getAccessToken() != null) {
						        		Log.d(TAG, "The user has access token");
						        		fetchUserProfile(result);
						        	}
						        	else{
						        		Log.d(TAG, "The user access token is null, authorize");
						        		authorize();
						        	}
						        }
				         });	                    
	                 }

	                 /* There was an error getting the token. */
	                 public void onError(AuthError authError)
	                 {
	                	 // A getToken error is treated as "not signed in" and falls back to
	                	 // authorize() instead of reporting a failure.
	                	 Log.d(TAG, "The user is not signed in");
	                	 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						        public void run() {
						        	authorize();
						        }
				         });
	                 }
	            });
			 
	     } catch (Exception e) {
	            e.printStackTrace();
	            Log.e(TAG, "logIn error " + e);
	            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
	            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Error: " + e.getLocalizedMessage());
	     }		 
        
	}

	/**
	 * The sign-out outcome is only logged; nothing is sent to Unity on success or error.
	 */
	public void logOut() {
		Log.d(TAG, "AmazonSignInActivity logout started");
		try {
			Activity activity = UnityPlayer.currentActivity; 
			if (activity == null) {
				Log.e(TAG, "Unity player activity is null ");
				return;
			}
			AuthorizationManager.signOut(activity,new Listener<Void, AuthError>()
		    {
		        /* clear completed without error. */
                public void onSuccess(Void ignore)
                {
                	Log.d(TAG, "SignOut success");
                }

                /* There was an error during sign out */
                public void onError(AuthError ae)
                {
                	Log.e(TAG, "Error clearing authorization state.", ae);
                }
		    });	
			 
		 } catch (Exception e) {
	            e.printStackTrace();
	     }
	}

	 /**
	  * Forwards the activity resume to the RequestContext. It does nothing until initialize's UI
	  * task has created the context.
	  */
	 public void onResume() {
		 Log.d(TAG, "AmazonSignInActivity onResume");		
	     try{
	    	 if(requestContext != null){
	    		 requestContext.onResume();
	    	  }	         
	     }
	     catch (Exception e){
	    	 e.printStackTrace();
	     }		 
	}

    /**
     * Starts the interactive flow. Its outcome arrives asynchronously at the listener registered
     * in initialize, and only a synchronous exception is reported here.
     */
    private void authorize(){
    	if (requestContext == null) {
			Log.e(TAG, "RequestContext is not initialized!!!");
			Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
			Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "RequestContext is not initialized!");           
			return;
		}
    	try {
    		 AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(SCOPES).build());
		}
    	catch (Exception e){
    		e.printStackTrace();
    		Log.e(TAG, "logIn authorize error " + e);
	        Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
	        Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Error: " + e.getLocalizedMessage());
    	}    	
    }
    
    /**
     * Fetches the profile of the signed-in user and merges it with the token data from result;
     * result may be null.
     */
    private void fetchUserProfile(final AuthorizeResult result)  {

        try {
        	Log.d(TAG, "fetchUserProfile started");
        	 
        	User.fetch(UnityPlayer.currentActivity, new Listener<User, AuthError>(){
            	  
                 /* fetch completed successfully. */
                 public void onSuccess(User user)
                 {                	                	
                	 final String name = user.getUserName();
                	 final String email = user.getUserEmail();
                	 final String account = user.getUserId();
                	 final String zipCode = user.getUserPostalCode();
                	 // With a null result, token, code and clientId become "". Example: uid
                	 // "amzn1.x" and a null result give "token":"" and "serverAuthToken":"".
                	 final String token = (result != null) ? result.getAccessToken() : "";
                	 final String code = (result != null) ? result.getAuthorizationCode(): "";
                	 final String clientId = (result != null) ? result.getClientId(): "";
                	 
                	 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					        public void run() {
					        	// Amazon data fills fields shared with other providers: postal
					        	// code goes in providerId, client id in googleId, and
					        	// authorization code in serverAuthToken. Each value is quoted and
					        	// escaped as a JSON string, and a missing one is sent as "".
					        	Util.sendJsonMessage(SECTION_NAME,ON_LOGIN_SUCCESS,"{\"uid\":"+JSONObject.quote(account)+",\"token\":"+JSONObject.quote(token)+",\"name\":"+JSONObject.quote(name)+",\"providerId\":"+JSONObject.quote(zipCode)+",\"photoUrl\":\"\",\"email\":"+JSONObject.quote(email)+",\"googleId\":"+JSONObject.quote(clientId)+",\"googleIdToken\":\"\",\"serverAuthToken\":"+JSONObject.quote(code)+"}") ;
					        }
			         });	         
                 }

                 /* There was an error during the call to fetch the user; notify the user
                    and report the login as failed. */
                public void onError(final AuthError authError)
                {
                	// A fetch error is reported as a failed login even though authorization
                	// succeeded, so Unity treats it like any other failure.
                	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				         public void run() {
				        	 Toast toast = Toast.makeText(UnityPlayer.currentActivity, "Error retrieving profile information.\nPlease log in again", Toast.LENGTH_LONG);
				        	 toast.setGravity(Gravity.CENTER, 0, 0);
				        	 toast.show();	
				        	 
				        	 Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
			                 Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Error retrieving profile information.\nPlease log in again");
				         }
				      });
                }
               });

        } catch(Exception e){
        	e.printStackTrace();
            Log.w(TAG, "fetchUserProfile", e);            
            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED, "");
            // The exception text follows the fixed message with no space, for example "Amazon
            // fetchUserProfile failed.timeout".
            Util.sendDataMessage(SECTION_NAME, ON_LOGIN_FAILED_ERROR, "Amazon fetchUserProfile failed." + e.getMessage());
        }
    }
            
	/**
	 * Shows a long toast centered on screen. Callers in this class call it only inside
	 * runOnUiThread runnables, because Toast needs the UI thread.
	 */
	private void showAuthToast(String message){
		Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG );
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}       

}
