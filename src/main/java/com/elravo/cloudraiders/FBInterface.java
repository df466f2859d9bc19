/*
 * Connects the game's native side, reached through static SDLMain calls, to the Facebook Android
 * SDK. It covers login and permission re-requests, Graph API calls, game-request, share,
 * friend-finder and media-upload dialogs, and app event logging. OnCreate must run before anything
 * else: it initializes the SDK and creates the one CallbackManager that login and every dialog
 * register with. The host activity must forward its results to onActivityResult, or none of those
 * callbacks fire. Most work is posted to the UI thread of SDLActivity.mSingleton, and outcomes
 * come back later through SDLMain, keyed by an integer request ID the caller supplies. Pending
 * share and friend-finder IDs live in fields, where 0 means nothing is pending, and every login
 * outcome funnels into OnStateChange.
 */
package com.elravo.cloudraiders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FBInterface {
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 77001;
    String TAG = "FB_interface";

    /**
     * Set by ReauthWithPermission and cleared by OnStateChange, so that the next login outcome is
     * reported as the result of that permission request rather than as a plain sign-in.
     */
    private boolean pendingPublishReauthorization = false;
    private String mPendingReauthPermission = "";
    /**
     * An incoming request object ID held until the first successful login, when OnStateChange
     * loads it once and then sets this to null.
     */
    private String mRequestID = "";

    /**
     * Created lazily by GetLogger, so it stays null until the first event is logged.
     */
    public AppEventsLogger mLogger = null;

    private CallbackManager mCallbackManager = null;
    private AccessTokenTracker mAccessTokenTracker = null;
    private ProfileTracker mProfileTracker = null;
    private ShareDialog mShareDialog = null;
    /**
     * Request ID of the share dialog currently showing, or 0 if none; the share callbacks read it
     * when they fire and then reset it to 0.
     */
    private int mShareDialogResultId = 0;

    private FriendFinderDialog mFriendFinderDialog = null;
    /**
     * Same scheme as mShareDialogResultId, but for the friend finder: set just before the dialog
     * is shown and reset to 0 by its callbacks.
     */
    private int mFriendFinderDialogRequestID = 0;

    private GamingImageUploader mGamingImageUploader = null;
    private GamingVideoUploader mGamingVideoUploader = null;

    public String getVersion(){
        return FacebookSdk.getSdkVersion();
    }

    /**
     * Builds the logger on first use from the singleton activity and returns the same instance
     * after that.
     */
    public AppEventsLogger GetLogger()
    {
        if (mLogger==null)
        {
            IntLog.d(TAG,"GetLogger");
            mLogger = AppEventsLogger.newLogger(SDLActivity.mSingleton);
        }
        return mLogger;
    }

    // Connect interface
    public void OnCreate(Bundle savedInstanceState, String requestID)
    {
        // Must be called before any other method here: onActivityResult, OnDestroy and every
        // dialog method use the objects created below, and those fields start out null.
        IntLog.d(TAG,"OnCreate: "+savedInstanceState);

        // SDK initialization comes first because the callback manager, dialogs and uploaders built
        // below all depend on an initialized SDK.
        FacebookSdk.sdkInitialize(SDLActivity.mSingleton.getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        // Success, cancel and error all go to OnStateChange, which reads the current token itself,
        // so the LoginResult is only logged.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        IntLog.d(TAG,"FacebookCallback: LoginResult.onSuccess: with result = "+loginResult);
                        OnStateChange();
                    }
                    @Override
                    public void onCancel()
                    {
                        IntLog.d(TAG,"FacebookCallback: LoginResult.onCancel");
                        OnStateChange();
                    }
                    @Override
                    public void onError(FacebookException exception)
                    {
                        IntLog.d(TAG,"FacebookCallback: LoginResult.onError with error = "+exception);
                        OnStateChange();
                    }
                });

        // Both trackers only log changes; OnDestroy stops them.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken currentAccessToken) {
                IntLog.d(TAG,"AccessTokenTracker: old = "+oldAccessToken+" new = "+currentAccessToken);
            }
        };

        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                IntLog.d(TAG,"ProfileTracker: old = "+oldProfile+" new = "+currentProfile);
            }
        };

        mShareDialog = new ShareDialog(SDLActivity.mSingleton);
        mShareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        String id = result.getPostId();
                        IntLog.d(TAG,"ShareDialog onSuccess: "+(id!=null?id:"(null)"));
                        // A missing post ID is sent as an empty string, so SDLMain always receives
                        // a non-null ID on success.
                        SDLMain.mcFacebookShareLinkResult(mShareDialogResultId,true,id==null?"":id);
                        mShareDialogResultId=0;
                    }

                    @Override
                    public void onCancel() {
                        IntLog.d(TAG,"ShareDialog onCancel");
                        SDLMain.mcFacebookShareLinkResult(mShareDialogResultId,false,"cancel");
                        mShareDialogResultId=0;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        IntLog.d(TAG,"ShareDialog onError");
                        SDLMain.mcFacebookShareLinkResult(mShareDialogResultId,false,error.toString());
                        mShareDialogResultId=0;
                    }
                });

        // Like the share dialog, this reports through the shared callback manager and reads its
        // request ID from a field when the callback fires.
        mFriendFinderDialog = new FriendFinderDialog(SDLActivity.mSingleton);
        mFriendFinderDialog.registerCallback(mCallbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
            @Override
            public void onSuccess(FriendFinderDialog.Result result) {
                IntLog.d(TAG,"FriendFinderDialog onSuccess: "+(result!=null?result.toString():"null"));
                // A result is passed on as its toString() text, and a missing result as the
                // literal "null", rather than as structured data.
                SDLMain.mcFacebookFriendFinderResult(mFriendFinderDialogRequestID,true,(result!=null?result.toString():"null"));
                mFriendFinderDialogRequestID=0;
            }

            @Override
            public void onCancel() {
                IntLog.d(TAG,"FriendFinderDialog onCancel");
                SDLMain.mcFacebookFriendFinderResult(mFriendFinderDialogRequestID,false,"Cancel");
                mFriendFinderDialogRequestID=0;
            }

            @Override
            public void onError(FacebookException error) {
                IntLog.d(TAG,"FriendFinderDialog onError: "+(error!=null?error.getLocalizedMessage():"null"));
                SDLMain.mcFacebookFriendFinderResult(mFriendFinderDialogRequestID,false,"Error: "+(error!=null?error.getLocalizedMessage():"null"));
                mFriendFinderDialogRequestID=0;
            }
        });

        mGamingImageUploader = new GamingImageUploader(SDLActivity.mSingleton);
        mGamingVideoUploader = new GamingVideoUploader(SDLActivity.mSingleton);

        // Stored for OnStateChange, which loads this request's data once a login succeeds.
        mRequestID=requestID;
    }

    public void OnDestroy()
    {
        IntLog.d(TAG,"OnDestroy");
        // Both trackers were created in OnCreate, so calling this without a prior OnCreate throws.
        mAccessTokenTracker.stopTracking();
        mProfileTracker.stopTracking();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IntLog.d(TAG,"onActivityResult with requestCode = "+requestCode+" and resultCode = "+resultCode);
        // Hands the activity result to the SDK, which dispatches it to whichever login or dialog
        // callback registered on this manager is waiting.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // authorization
    public void Login(boolean interactive,String permissions)
    {
        // Already signed in means no new login is started and no OnStateChange call follows.
        if (IsLoggedIn()) return;

        IntLog.d(TAG,"Login with permissions: "+permissions);

        // No bundle is passed; OpenSession only logs it.
        OpenSession(null, interactive,permissions);
    }

    public void Logout(int logout_status)
    {
        if (!IsLoggedIn()) return;

        LoginManager.getInstance().logOut();
    }

    public boolean IsLoggedIn()
    {
        // Login state is taken only from whether the SDK holds a current access token, not from
        // any flag stored here.
        return AccessToken.getCurrentAccessToken()!=null;
    }

    public void OpenSession(Bundle in_bundle,boolean interactive,String permissions)
    {
        IntLog.d(TAG,"OpenSession bundle = "+in_bundle+", allowUI = "+interactive);

        if (IsLoggedIn()) return;

        // Splits on bare commas without trimming, so "email,public_profile" gives two names but
        // "email, public_profile" gives " public_profile" with a leading space.
        String[] permissions_mass = permissions.split(",");

        // The outcome arrives later through the login callback registered in OnCreate, which calls
        // OnStateChange.
        LoginManager.getInstance().logInWithReadPermissions(SDLActivity.mSingleton, Arrays.asList(permissions_mass));
    }



    /**
     * Runs after every login attempt, whether it succeeded, was cancelled or failed. It reports
     * sign-in status 0 when a token exists and 1 otherwise, then settles any pending permission
     * request.
     */
    private void OnStateChange()
    {
        IntLog.d(TAG,"OnStateChange state");
        if (IsLoggedIn())
        {
            IntLog.d(TAG,"OnStateChange: IsLoggedIn");
            // Clearing mRequestID after the first load means later logins in the same session do
            // not fetch it again.
            if (mRequestID!=null){
                getRequestData(mRequestID);
                mRequestID=null;
            }
            IntLog.d(TAG,"Logged in to FB");
            SDLMain.FBDidSignIn(0);
            ReferralHelper.OnLoginFacebook();
        }
        else
        {
            IntLog.d(TAG,"OnStateChange: not IsLoggedIn");
            IntLog.d(TAG,"Logged out from FB");
            SDLMain.FBDidSignIn(1);
        }
        // Re-authorization results: 0 when still logged in and the permission is now granted, 1
        // when logged in but it is still missing, 3 when no token is left.
        if ( pendingPublishReauthorization && IsLoggedIn() )
        {
            IntLog.d(TAG,"OnStateChange: pendingPublishReauthorization");
            pendingPublishReauthorization = false;

            if (!hasPermission(mPendingReauthPermission))
            {
                IntLog.d(TAG,"OnSessionStateChange haven't found permission "+mPendingReauthPermission+" in session");
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
            }
            else
            {
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 0);
            }
            // Resetting to an empty string and clearing the flag means only one report is sent per
            // ReauthWithPermission call.
            mPendingReauthPermission="";
        }
        else if (pendingPublishReauthorization)
        {
            pendingPublishReauthorization = false;
            IntLog.d(TAG,"pendingPublishReauthorization completed");
            SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 3);
            mPendingReauthPermission="";
        }
    }

    /**
     * Returns false when logged out; otherwise checks the single name against the token's granted
     * set, so an exact, case-sensitive string match is required.
     */
    public boolean hasPermission(String permission)
    {
        if ( !IsLoggedIn() ) return false;

        Set<String> grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
        List<String> permsToCheck = Arrays.asList(permission);
        boolean containsPermissions = isSubsetOf(permsToCheck, grantedPermissions);
        if (containsPermissions) return true;

        return false;
    }

    /**
     * With no token, status 3 is reported at once and no login UI opens; otherwise the result
     * comes through OnStateChange once the login flow returns.
     */
    public void ReauthWithPermission(String permission)
    {
        // pendingPublishReauthorization case
        IntLog.d(TAG,"ReauthWithPermission with "+permission);
        if ( !IsLoggedIn() )
        {
            SDLMain.FBReauthWithPermissionFinished(permission, 3);
            return;
        }

        mPendingReauthPermission = permission;
        pendingPublishReauthorization = true;
        // The permission string is used as a single name, not split on commas as OpenSession does.
        LoginManager.getInstance().logInWithPublishPermissions(SDLActivity.mSingleton, Arrays.asList(permission));
    }

    public String GetToken()
    {
        if ( !IsLoggedIn() ) return "";

        return AccessToken.getCurrentAccessToken().getToken();
    }

    public int GetTokenExpires()
    {
        if ( !IsLoggedIn() ) return 0;

        // Converts the expiry from milliseconds to whole seconds and then casts to int; for
        // example 1,234,567,890 ms becomes 1,234,567.
        return (int)(AccessToken.getCurrentAccessToken().getExpires().getTime()/1000);
    }

    /**
     * Reports through FBMakeRequestFinished with status 4 when logged out, 1 for a Graph error, 0
     * with the JSON text on success, and 2 if reading the JSON throws.
     */
    public void MakeAPICall(final String graphPath, final Bundle postParams,
                            final String method, final int requestID)
    {
        IntLog.d(TAG,"MakeAPICall with "+graphPath);
        if ( !IsLoggedIn() )
        {
            SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
            return;
        }

        // The request is built and started on the UI thread, and executeAsync means the callback
        // below runs later instead of blocking this call.
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntLog.d(TAG,"MakeAPICall RUN with "+graphPath);
                HttpMethod httpMethod = HttpMethod.GET;
                // The match is exact and case-sensitive: only "POST" and "DELETE" change the
                // method, so "post", "GET" or any other text sends a GET.
                if (method.equals("POST"))
                {
                    httpMethod = HttpMethod.POST;
                }
                else if (method.equals("DELETE"))
                {
                    httpMethod = HttpMethod.DELETE;
                }
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        graphPath,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                            /* handle the result */
                                IntLog.d(TAG,"MakeAPICall onCompleted "+response);
                                FacebookRequestError error = response.getError();
                                if (error != null)
                                {
                                    IntLog.d("SOCNETS", "Request failed with: " + error);
                                    SDLMain.FBMakeRequestFinished(error.toString(), requestID, 1);
                                }
                                else
                                {
                                    // A response with no JSON body makes json.toString() throw,
                                    // which lands in the catch and is reported as status 2 instead
                                    // of 0.
                                    try {
                                        IntLog.d("SOCNETS", "Request fired with no error");
                                        JSONObject json =
                                                response.getJSONObject();
                                        IntLog.d(TAG, "MakeAPICall [" + graphPath + "] with id " + requestID + " and params [" + postParams + "] -> JSON: " + json);
                                        SDLMain.FBMakeRequestFinished(json.toString(), requestID, 0);

                                        // The toast appears only for this exact path, so
                                        // PublishPhoto uploads get it and other POSTs do not.
                                        if (graphPath.equals("me/photos"))
                                        {
                                            Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Posted to Facebook", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        SDLMain.FBMakeRequestFinished("Failed to get JSON from resonse", requestID, 2);
                                        IntLog.d(TAG,"MakeAPICall failed to get JSON");
                                    }
                                }
                            }
                        });
                // Parameters are set after construction and are skipped for a null bundle, so a
                // GET with no arguments is allowed.
                if ( postParams!=null ) request.setParameters(postParams);
                request.setHttpMethod(httpMethod);
                request.executeAsync();
            }
        });
    }

    /**
     * Fails with status 4 when logged out. Otherwise it builds a game request from the bundle keys
     * "message", "data" and "to" and shows the dialog on the UI thread.
     */
    public void ShowRequestDialog(final Bundle postParams,final int requestID)
    {
        if ( !IsLoggedIn() )
        {
            SDLMain.FBMakeRequestFinished("Not LoggedIn", requestID, 4);
            return;
        }
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {

                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage(postParams.getString("message"))
                        .setData(postParams.getString("data"))
                        .setTo(postParams.getString("to"))
                        .build();

                GameRequestDialog requestDialog = new GameRequestDialog(SDLActivity.mSingleton);
                // A new dialog is created and registered on each call, capturing requestID in its
                // callback, so overlapping requests keep their own IDs, unlike the field-based
                // share dialog.
                requestDialog.registerCallback(mCallbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result result) {
                                IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onSuccess: with result = " + result);
                                // A success with no request ID is treated as a cancel and reported
                                // with status 1, the same as onCancel.
                                if (result.getRequestId() != null) {
                                    Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                                    // The result's toString() text is JSON-encoded by Gson, so
                                    // SDLMain receives a quoted JSON string rather than a JSON
                                    // object.
                                    SDLMain.FBMakeRequestFinished(new Gson().toJson(result.toString()), requestID, 0);
                                } else {
                                    SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                                }
                            }

                            @Override
                            public void onCancel() {
                                IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onCancel");
                                SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                IntLog.d(TAG, "FacebookCallback: GameRequestDialog.onError with error = " + exception);
                                // An operation-cancelled exception is reported with status 2 and
                                // its own text; any other error shows a toast and reports status 3
                                // with a fixed message.
                                if (exception instanceof FacebookOperationCanceledException)
                                    SDLMain.FBMakeRequestFinished(exception.toString(), requestID, 2);
                                else
                                {
                                    Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Error sending request", Toast.LENGTH_SHORT).show();
                                    SDLMain.FBMakeRequestFinished("Generic error", requestID, 3);
                                }
                            }
                        });
                requestDialog.show(content);
            }});
    }

    public void ShowFeedDialog(Bundle params,int requestID)
    {

    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and posts the bytes as "picture", with an empty
     * message, through MakeAPICall. Its login check, status codes and the me/photos toast
     * therefore apply.
     */
    public void PublishPhoto(Bitmap image, Bundle params,int requestID)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        final Bundle postParams = new Bundle();
        postParams.putString("message","");
        postParams.putByteArray("picture",byteArray);
        MakeAPICall("me/photos",postParams,"POST",requestID);
    }

    /**
     * Any exception from the install check is logged and treated as not installed, so this returns
     * false rather than throwing.
     */
    public boolean CanShareToMessenger()
    {
        boolean is_installed = false;
        try {
            if (MessengerUtils.hasMessengerInstalled(SDLActivity.mSingleton.getApplicationContext())) {
                is_installed = true;
            }
        } catch (Exception e) {
            IntLog.e(TAG,"CanShareToMessenger: "+e.toString());
        }

        return is_installed;
    }

    public void ShareLinkToMessenger(String url_link,String caption)
    {
        // The content is built on the calling thread and handed to the UI-thread runnable through
        // setParams, which returns the runnable itself so it can be posted in one expression.
        final ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url_link))
                .setContentTitle(caption)
                .build();
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            private ShareLinkContent content;
            public Runnable setParams(ShareLinkContent cont) {
                this.content = cont;
                return this;
            }
            @Override
            public void run() {
                // Nothing is reported back to SDLMain for Messenger shares; the dialog is simply
                // shown.
                MessageDialog.show(SDLActivity.mSingleton, this.content);
            }
        }.setParams(content));
    }

    public boolean CanShareToFacebook()
    {
        boolean is_installed = false;
        try {
            // canShow is asked about link content specifically, and any exception is logged and
            // turned into false.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                is_installed = true;
            }
        } catch (Exception e) {
            IntLog.e(TAG,"CanShareToFacebook: "+e.toString());
        }
        return is_installed;
    }

    public void ShareLinkToFacebook(String url_link,final int request_id)
    {
        // Only one share can be tracked at a time, so an earlier unfinished request is first
        // reported as failed with "timeout" so that its caller still gets an answer.
        if (mShareDialogResultId!=0)
        {
            SDLMain.mcFacebookShareLinkResult(mShareDialogResultId,false, "timeout");
        }
        // Stored before posting, because the share callbacks and the catch below read the field,
        // not a captured value.
        mShareDialogResultId = request_id;
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url_link))
                .build();
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            private ShareLinkContent content;
            Runnable setParams(ShareLinkContent cont) {
                this.content = cont;
                return this;
            }
            @Override
            public void run() {
                try
                {
                    // Showing can throw, for example when no dialog mode fits; that is reported as
                    // a failure at once and the pending ID is cleared so a later share does not
                    // report it as a timeout.
                    mShareDialog.show(this.content);
                }
                catch (Exception e){
                    IntLog.e(TAG,"ShareLinkToFacebook exception "+e.toString());
                    SDLMain.mcFacebookShareLinkResult(mShareDialogResultId,false, "exception "+e.toString());
                    mShareDialogResultId = 0;
                }
            }
        }.setParams(content));
    }
    /**
     * Returns false at the first missing element and true otherwise, so an empty subset counts as
     * contained.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the third-party ID request on a new background thread because executeAndWait blocks
     * until the response arrives.
     */
    public void RequestUserID()
    {
        IntLog.d(TAG,"Requesting third party - thread creating");
        new Thread(new Runnable() {
            public void run() {
                GraphRequest request =
                        GraphRequest.newCustomAudienceThirdPartyIdRequest(
                                AccessToken.getCurrentAccessToken(),
                                SDLActivity.mSingleton,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {
                                        String thirdPartyId = null;
                                        JSONObject responseJson = response.getJSONObject();
                                        try {
                                            // A null JSON body or a missing key throws here; the
                                            // exception is swallowed and thirdPartyId stays null,
                                            // which leads to the failure branch.
                                            thirdPartyId = responseJson.getString("custom_audience_third_party_id");
                                        } catch (Exception e) {}
                                        if (thirdPartyId != null) {
                                            IntLog.d(TAG,"Got third party: " + thirdPartyId);
                                            // On success the ID is stored as the "CustomFPID"
                                            // setting; on any failure that setting becomes the
                                            // literal "FAIL".
                                            SDLMain.SetSetting_String("CustomFPID", "",thirdPartyId);
                                        }
                                        else
                                        {
                                            IntLog.d(TAG,"Got third party: null");
                                            SDLMain.SetSetting_String("CustomFPID", "","FAIL");
                                        }
                                    }
                                }
                        );
                IntLog.d(TAG,"Requesting third party");
                request.executeAndWait();
            }
        }).start();
    }

    /**
     * Acts only when already logged in and the ID is non-null; otherwise the request is dropped,
     * because unlike OnCreate this does not store it in mRequestID for later.
     */
    public void SetNewRequest(String request)
    {
        IntLog.d(TAG, "Set new request: " + request);
        if ( IsLoggedIn())
        {
            IntLog.d(TAG, "We are logged");
            if (request!=null){
                IntLog.d(TAG, "Getting request data");
                getRequestData(request);}

        }
    }

    /**
     * Issues a GET for the given object ID on the UI thread. The callback only logs the object's
     * "data" field and passes nothing back to SDLMain.
     */
    private void getRequestData(final String inRequestId)
    {
        IntLog.d("SOCNETS", "Loading request data for "+inRequestId);
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        inRequestId, // Object ID
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                JSONObject object = response.getJSONObject();

                                IntLog.d("SOCNETS","Completed request data: "+response.toString());
                                //  Parse Data
                                try {
                                    // getString throws when "data" is absent, and the empty catch
                                    // swallows that, so such a response produces no data log line.
                                    if ((object!=null) && (object.getString("data")!=null))
                                    {
                                        IntLog.d("SOCNETS","Loaded data: "+object.getString("data"));
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                );
                request.setHttpMethod(HttpMethod.GET);
                request.executeAsync();
            }});
    }

    /**
     * Sends a DELETE for the object ID on the UI thread and shows a toast when the request
     * completes; the response itself is not examined.
     */
    private void deleteRequest(final String inRequestId)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        inRequestId, // Object ID
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Request deleted", Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                request.setHttpMethod(HttpMethod.DELETE);
                request.executeAsync();
            }});
    }

    public void Log(String eventName,Bundle eventParams)
    {
        // eventParams.size() is read for this log line, so a null bundle throws here before
        // anything is logged.
        IntLog.d(TAG,"Logging event: " + eventName+" / params size: "+eventParams.size());
        if (GetLogger() != null)
            GetLogger().logEvent(eventName,eventParams);
    }

    public void Log(String eventName, double valueToSum, Bundle eventParams)
    {
        IntLog.d(TAG,"Logging event: " + eventName+" / sum: "+valueToSum);
        if (GetLogger() != null)
            GetLogger().logEvent(eventName,valueToSum,eventParams);
    }

    /**
     * The int sum widens to double, so this calls the same logEvent overload as the double
     * version.
     */
    public void Log(String eventName, int valueToSum, Bundle eventParams)
    {
        IntLog.d(TAG,"Logging event: " + eventName+" / sum: "+valueToSum);
        if (GetLogger() != null)
            GetLogger().logEvent(eventName,valueToSum,eventParams);
    }

    public void Log(String eventName)
    {
        IntLog.d(TAG,"Logging event: " + eventName);
        if (GetLogger() != null)
            GetLogger().logEvent(eventName);
    }

    /**
     * The ID is stored on the UI thread just before show(), so the callbacks registered in
     * OnCreate report against it. A failure to show reports false at once and resets the ID to 0.
     */
    public void LaunchFriendFinder(final int requestID) {
        SDLActivity.mSingleton.runOnUiThread( () -> {
            try {
                IntLog.d(TAG,"FriendFinderDialog show (requestID: "+requestID+")");
                mFriendFinderDialogRequestID = requestID;
                mFriendFinderDialog.show();
            } catch (Exception e) {
                IntLog.e(TAG, "FriendFinderDialog exception " + e.toString());
                mFriendFinderDialogRequestID = 0;
                SDLMain.mcFacebookFriendFinderResult(requestID, false, "Exception on showing: " + e.toString());
            }
        });
    }

    /**
     * Uploads the bitmap with its caption to the media library on the UI thread. Success means a
     * non-null response with no error; exceptions thrown while starting the upload are reported as
     * failures immediately.
     */
    public void UploadGamingImage(String uploadCaption,
                                  Bitmap imageToUpload,
                                  boolean shouldLaunch,
                                  final int requestID)
    {
        SDLActivity.mSingleton.runOnUiThread( () -> {
            try {
                IntLog.d(TAG,"UploadGamingImage started: "+(uploadCaption != null ? uploadCaption : "null caption")+
                        ", should launch flag: "+shouldLaunch+
                        ", request ID: "+requestID);
                mGamingImageUploader.uploadToMediaLibrary(
                        uploadCaption,
                        imageToUpload,
                        shouldLaunch,
                        response -> {
                            IntLog.d(TAG,"UploadGamingImage finished, response: "+(response!=null ? response.toString() : "null")+
                                    ", should launch flag: "+shouldLaunch+
                                    ", request ID: "+requestID);

                            SDLMain.mcFacebookUploadGamingImageResult(requestID,
                                    (response!=null && response.getError()==null),
                                    (response!=null ? response.toString() : "null"));
                        });
            } catch (Exception e) {
                IntLog.e(TAG, "UploadGamingImage failed with exception " + e.toString());
                SDLMain.mcFacebookUploadGamingImageResult(requestID, false, "Exception on showing: " + e.toString());
            }
        });
    }

    /**
     * The string is parsed into a Uri and uploaded with the caption. The outcome goes to a
     * GamingVideoUploadCallback built with this instance, since this inside a lambda is the
     * enclosing object, and the request ID.
     */
    public void UploadGamingVideo(String uploadCaption,
                                  String videoUriStr,
                                  final int requestID)
    {
        SDLActivity.mSingleton.runOnUiThread( () -> {
            try {
                IntLog.d(TAG,"UploadGamingVideo started: "+(uploadCaption != null ? uploadCaption : "null caption")+
                        ", videoURI: "+videoUriStr+
                        ", request ID: "+requestID);
                Uri videoUri = Uri.parse(videoUriStr);
                mGamingVideoUploader.uploadToMediaLibrary(
                        uploadCaption,
                        videoUri,
                        new GamingVideoUploadCallback(this, requestID));
            } catch (Exception e) {
                IntLog.e(TAG, "UploadGamingVideo failed with exception " + e.toString());
                // This catch covers only exceptions thrown while starting the upload; later
                // outcomes go through the callback object.
                SDLMain.mcFacebookUploadGamingVideoResult(requestID, false, "Exception on showing: " + e.toString());
            }
        });
    }
}
