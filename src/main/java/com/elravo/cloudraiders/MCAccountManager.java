/*
 * Lets the game pick a Google account on the device and report it to callers. GetGoogleAccountID
 * reports through an MCAccountListener. It reuses the name stored in shared preferences if that
 * account is still on the device, picks the only account, or shows SelectProfileDialog; AuthOK
 * then delivers the name and clears the shared state. SignIn and onActivityResult form a second
 * path on API 23 and later. It checks the saved "AccountUsed" setting or opens the system account
 * chooser, then reports the outcome through SDLMain.mcSetFlags(1075, 2 or 1). All callers share
 * one instance from getInst, and its fields carry the pending listener, chosen account and request
 * state between these calls.
 */
package com.elravo.cloudraiders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthUtil;

public class MCAccountManager 
{	
	/**
	 * Callback that receives an account name and a token string; the cancel and failure paths in
	 * this class pass two empty strings.
	 */
	public interface MCAccountListener
	{
		void GotGoogleID(String gid, String accessToken);
	} 
	 
	
	/**
	 * Values for mStateNow: GetGoogleAccountID sets STATE_REQUESTED_KEY, GetAuthTokenCallback
	 * moves it to STATE_STARTED_INTENT when user input is needed, and each finishing path resets
	 * it to STATE_NONE.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_REQUESTED_KEY = 1;
	public static int STATE_STARTED_INTENT = 2;
	public static int STATE_INVALID_TOKEN = 3;	
	
	/**
	 * Creates the shared instance on the first call; the constructor reads SDLActivity.mSingleton,
	 * so that must be set before the first call.
	 */
	public static MCAccountManager getInst()
	{
		if (mAccountInts == null)
			mAccountInts = new MCAccountManager(); 
		
		return mAccountInts;
	}
		
	protected static MCAccountManager mAccountInts = null;
	protected AccountManager mAccountManager = null;
	protected Account mActiveAccount = null;
	/**
	 * Listener waiting for a result; AuthOK, the dialog's back press and GetAuthTokenCallback
	 * clear it once they have delivered.
	 */
	protected MCAccountListener mCurrentListener = null;
	protected int mStateNow = STATE_NONE;	
	/**
	 * Last token delivered by GetAuthTokenCallback; InvalidateToken hands it to the
	 * AccountManager, and it stays empty until a token arrives.
	 */
	protected String mActiveToken = "";	
	
	
	public MCAccountManager()
	{
		mAccountManager = AccountManager.get(SDLActivity.mSingleton);	
	}
	
	public void OnResume()
	{
		if (mCurrentListener != null)
		{
			if (mStateNow == STATE_STARTED_INTENT)
			{
			}
		}		
	}
	
	/**
	 * Reports mActiveAccount's name with the fixed token "seamless" and passes
	 * SDLMain.mRewriteUser to SetCurrentLoggedUser as 1 or 0. mActiveAccount must be non-null
	 * whenever a listener is set. The reset afterwards lets the next request start clean, and
	 * nothing is saved to shared preferences here.
	 */
	public void AuthOK()
	{
		if (mCurrentListener != null)
		{	
			mCurrentListener.GotGoogleID(mActiveAccount.name, "seamless");
			SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);			
		}
		mCurrentListener = null;
		mActiveAccount = null;
		mStateNow = STATE_NONE;
	}
		

	/**
	 * Account chosen through SignIn or onActivityResult; an empty string means none, which
	 * IsSignedToGoogle reports as 0.
	 */
	public String mCurrentAccount = "";
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult, so the
	 * activity must forward its results to this class.
	 */
	public int ACCOUNT_SELECT_REQUEST_CODE = 64174;
	public String ACCOUNT_TYPE = "ah";

	/**
	 * Reports every Google account name joined by commas, e.g. accounts "a@x" and "b@y" give
	 * "a@x,b@y" and no accounts give "". The result is posted to the UI thread, and any exception
	 * reports two empty strings. The listener is also stored in mCurrentListener, but aListener is
	 * called directly and the field is left set.
	 */
	public void GetAllGoogleAccountsID(final MCAccountListener aListener)
	{
		mCurrentListener = aListener;
		try 
		{ 
		final Account[] accounts = AccountManager.get(SDLActivity.mSingleton).getAccountsByType("com.google"); 	// get all my google accounts 
		String aAccRes = "";
		for (int i=0;i<accounts.length;i++)
		{
			aAccRes += accounts[i].name+",";
		}
		// Drops the trailing comma; the guard keeps substring from receiving -1 when the string is
		// empty.
		if (aAccRes.length()>0)
		aAccRes =aAccRes.substring(0, aAccRes.length()-1);
		final String aAccRes2 = aAccRes;
		SDLActivity.mSingleton.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{				
					aListener.GotGoogleID(aAccRes2, "seamless");
			}
		});
		}catch (Exception e) 
		{	
		SDLActivity.mSingleton.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{				
					aListener.GotGoogleID("", "");
			}
		});
	}
		
		
	}
	/**
	 * Returns -1 without the GET_ACCOUNTS permission, 0 when no account has been chosen, and 1
	 * otherwise. The permission is checked first, so a chosen account still gives -1 once the
	 * permission is gone.
	 */
	public int IsSignedToGoogle()	
	{
		if(ContextCompat.checkSelfPermission(SDLActivity.mSingleton, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED)		
			return -1;
				
		if("".equals(mCurrentAccount))		
		{
			return 0;		
		}		
		return 1;
	}
	
	
	
	////////////////// Google account
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	    // Results with other request codes are ignored, so the activity can forward all of its
	    // results here.
	    if (requestCode == ACCOUNT_SELECT_REQUEST_CODE)
	    {
	    	if (resultCode == Activity.RESULT_OK) 
	    	{
	    		mCurrentAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);	    	
	    		IntLog.d("AND60","Got account name: "+mCurrentAccount);
		    	// GoogleAuthUtil.getToken blocks on network access, so it runs on a new thread
		    	// rather than the UI thread.
		    	new Thread(new Runnable() 
			    {			    	
			       @Override
			       public void run() 
			       {				      
			    	   try 
				    	{				    		
				    		// The call only confirms that the account yields a token; the token is
				    		// logged and not kept.
				    		final String newAccessToken = GoogleAuthUtil.getToken(SDLActivity.mSingleton, mCurrentAccount, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
				    		IntLog.d("AND60","Got token: "+newAccessToken);	
				    	} 
				    	catch (Exception e) 
				    	{
				    		// Clearing the name sends the code below to the cancel branch, and
				    		// IsSignedToGoogle returns 0 afterwards.
				    		mCurrentAccount = "";
				    		IntLog.d("AND60","Failed to get token: "+e.getMessage());				    			
				    	}
				    	
				    	// On success the name is saved as "AccountUsed" so the next SignIn skips
				    	// the chooser, and 2 is reported; otherwise 1 is reported.
				    	if (!mCurrentAccount.equalsIgnoreCase(""))
					    {
				    		IntLog.d("AND60","Saved account: "+ mCurrentAccount);
					    	//save for future use
					    	SDLMain.SetSetting_String("AccountUsed", "", mCurrentAccount);
					    	SDLMain.mcSetFlags(1075, 2);
				        }
					    else				    	
					    {
					    	SDLMain.mcSetFlags(1075, 1);	//cancel
					    }
			       }
			    }
			    ).start();
	    	}
	    	else
	    	{
	    		IntLog.d("AND60","No account found");
	    		SDLMain.mcSetFlags(1075, 1);	//cancel
	    	}
	    }
	}
	
	/**
	 * Acts only on API 23 and later; below that it does nothing and sets no flag. Without a saved
	 * account it opens the chooser. With one, it checks that account on a worker thread.
	 */
	public void SignIn()	
	{
	 // if new enough OS
   	 if(Build.VERSION.SDK_INT >= 23) 
   	 {   		 
   		 final String aSaved = SDLMain.GetSetting_String("AccountUsed", "", "");
   		 IntLog.d("AND60","Saved account: "+ aSaved);
   		 if ((aSaved==null)||(aSaved.equalsIgnoreCase("")))
   		 {
   	 
   	 		 // startActivityForResult runs on the UI thread, and the chosen account arrives in
   	 		 // onActivityResult.
   	 		 SDLActivity.mSingleton.runOnUiThread(new Runnable() 
   	 		 {
   	 			 @Override
   	 			 public void run() 
   	 			 {
   	 				 // The chooser lists only "com.google" accounts; the null arguments leave its
   	 				 // other options at their defaults.
   	 				 SDLActivity.mSingleton.startActivityForResult(
   	 						 AccountManager.newChooseAccountIntent(
   	 								 null, 
   	 								 null, 
   	 								 new String[]{"com.google"}, 
   	 								 null, null, null, null), 	 						 
   	 						 	ACCOUNT_SELECT_REQUEST_CODE);
   	 			 }
   	 		 });   		 
   		 }
   		 else
   		 {
   			 new Thread(new Runnable() 
			    {			    	
			       @Override
			       public void run() 
			       {				
				    	// Stays true only if getToken throws, which opens the chooser; every
				    	// result that returns normally clears it.
				    	boolean cancel = true;
				    	try 
				    	{				    		
				    		String newAccessToken = GoogleAuthUtil.getToken(SDLActivity.mSingleton, aSaved, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
				    		IntLog.d("AND60","Got token: "+newAccessToken);
				    		// without internet the saved account is resumed as is
				    		if (((newAccessToken != null) && !newAccessToken.equalsIgnoreCase("")) || !SDLMain.jni_checkInternet())
				    		{
				    			mCurrentAccount = aSaved;
				    			IntLog.d("AND60","Resumed user: "+mCurrentAccount);
				    			SDLMain.mcSetFlags(1075, 2);
				    		}
				    		else
				    		{
				    			// Erasing the saved name makes the next SignIn open the chooser.
				    			SDLMain.SetSetting_String("AccountUsed", "", "");
				    			SDLMain.mcSetFlags(1075, 1);	//cancel
				    		}
				    		cancel = false;
				    	} 
				    	catch (Exception e) 
				    	{
				    	}
				    	
				    	// token request failed, ask to select an account
				    	if (cancel) 	    		
				    		SDLActivity.mSingleton.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									 SDLActivity.mSingleton.startActivityForResult(
				 	 						 AccountManager.newChooseAccountIntent(
				 	 								 null, 
				 	 								 null, 
				 	 								 new String[]{"com.google"}, 
				 	 								 null, null, null, null), 	 						 
				 	 						 	ACCOUNT_SELECT_REQUEST_CODE);
								}
							});
				       }
				    }
				   ).start();	    		    		
   		 }
   	 }
	}
	
	public String GetGoogleID()
	{
		return mCurrentAccount;
	}
	
	/**
	 * The name stored under "UserID" is checked against the device accounts first, and a match
	 * finishes at once through AuthOK. Otherwise the state becomes STATE_REQUESTED_KEY and the
	 * count goes to mcSetFlags(952, n). Zero accounts show an alert only, one is picked
	 * automatically, and several open SelectProfileDialog. An exception reports empty strings but
	 * leaves the listener set.
	 */
	public void GetGoogleAccountID(final MCAccountListener aListener) // listener has to save data to database. is called in main thread
	{	
		// A pending listener is only logged and then replaced, so its caller never gets a result.
		if (mCurrentListener!=null)
			IntLog.d("gauth","Listener already exists");
		
		mCurrentListener = aListener;
				
		try 
		{ 
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			
			LocalSettings.SetSetting("account_count", accounts.length);
		
			String alreadyLogged = GetLoggedUser();
			if (!alreadyLogged.equalsIgnoreCase(""))
			{
				Account existsAcc = null;
				// Names match without regard to case; if several accounts match, the last one
				// wins.
				for (int i=0;i<accounts.length;i++)
				{
					if (accounts[i].name.equalsIgnoreCase(alreadyLogged))
						existsAcc = accounts[i];
				}
				
				if (existsAcc!=null)
				{
					mActiveAccount = existsAcc;
					AuthOK();					
					return;
				}
			}
			
			mStateNow = STATE_REQUESTED_KEY;
			SDLMain.mcSetFlags(952, accounts.length);
			// With no accounts only the alert is shown: the listener is not called and stays set.
			if (accounts.length==0)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(SDLActivity.mSingleton);
				adb.setMessage("You don't have a Google Play account. Please create one to start playing Surival Arena!");
				adb.setNeutralButton("OK", null);
				adb.create().show();
			}
			else
			if (accounts.length==1)
			{
				mActiveAccount = accounts[0];
				AuthOK();
			}
			
			else
			{			
				//select profile dialog
				IntLog.d("gauth", "Select profile dialog");
				SelectProfileDialog aDialog = new SelectProfileDialog(SDLActivity.mSingleton, accounts);
				aDialog.show();
			}
		} 
		catch (Exception e) 
		{	
			IntLog.d("gauth", "Can't retreive google account id: "+e.toString()+" message: "+e.getMessage());			
			if (mCurrentListener!=null)
			{	
				mCurrentListener.GotGoogleID("", "");
			}
		}	
		}
	/**
	 * Shows each account name as a 20sp TextView, reusing recycled views.
	 */
	public class MCAccountAdapter extends BaseAdapter 
	{
		private Context mContext;
		private Account[] mAccounts;		
		
		public MCAccountAdapter(Context c, Account[] anAccounts) 
		{
			mContext = c;
			mAccounts = anAccounts;
		}
		
		public int getCount() 
		{
			return mAccounts.length;
		}
		
		public Object getItem(int position) 
		{
			return null;
		}
		
		public long getItemId(int position) 
		{
			return 0;
		}
		
		// create a new TextView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			 TextView aView;
		         
			if (convertView == null) 
			{
		   // if it's not recycled, initialize some attributes
				aView = new TextView(mContext);
				convertView = aView;
			}
			else 
			{
		    	// A recycled view is assumed to be a TextView created by this adapter.
		    	aView = (TextView)convertView;
			}
			
			Account anAcc = mAccounts[position]; 
			aView.setText(anAcc.name); 
			aView.setTextSize(20);
			return convertView;
	     } 
	}


	/**
	 * Lists the accounts as radio buttons. Its button sets mActiveAccount and calls AuthOK, and
	 * the back key reports a cancellation.
	 */
	public class SelectProfileDialog extends Dialog 
	{
		public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		private LinearLayout mContent;
		private ScrollView mScroll;	
		private Account[] mAccounts;
		
		public SelectProfileDialog(Context context,Account[] anAccounts) 
		{
			super(context);
			mAccounts = anAccounts;
		}
		
		/**
		 * Reports two empty strings and resets the state, so a later GetGoogleAccountID starts
		 * clean.
		 */
		public void onBackPressed()
		{			
			dismiss();
			if (mCurrentListener!=null)
			{ 
				mCurrentListener.GotGoogleID("", ""); // cancelled
				mCurrentListener = null;
			}
			mActiveAccount = null;
			mStateNow = STATE_NONE;
			IntLog.d("gauth", "Dialog dismissed");
		}
		
		@Override protected void onCreate(Bundle savedInstanceState) 
		{
			mContent = new LinearLayout(getContext());
			mContent.setOrientation(LinearLayout.VERTICAL);
			mContent.setPadding(0,0,0,0);			
			
			setTitle("Select your active profile:");			
			
			RadioGroup aGroup = new RadioGroup(getContext()); 
					
			// Buttons are added in array order, so a button's child index equals its account's
			// index in mAccounts, which onClick relies on.
			for (int i=0;i<mAccounts.length;i++)
			{
				RadioButton aRadio = new RadioButton(getContext());
				aRadio.setTag(mAccounts[i]);
				aRadio.setText(mAccounts[i].name);
				aGroup.addView(aRadio);
			}
			mContent.addView(aGroup);
			
			Button selectPr = new Button(getContext());
			selectPr.setText("Select profile");
			selectPr.setTextSize(15);
			final Dialog aDialog = this;
			final RadioGroup aFinalGroup = aGroup;
			selectPr.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View v) 
	            {	            	
	            	// RadioGroup returns -1 while no button is checked.
	            	int select = aFinalGroup.getCheckedRadioButtonId();
	            	IntLog.d("gauth", "Selected id: "+select);
	            	
	            	if (select == -1)
	            	{
	            		 AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
	            		 adb.setMessage("Select at least one profile");
	            		 adb.setNeutralButton("OK", null);
	            		 adb.create().show();	            		 
	            	}
	            	else
	            	{
		            	// Turns the checked id into a child position, e.g. checking the second
		            	// button gives num 1 and picks mAccounts[1].
		            	View v2 = aFinalGroup.findViewById(select);		            	
		            	int num = aFinalGroup.indexOfChild(v2);
		            	
		            	if (num>=0)
		            	{
			                Account anAccount = mAccounts[num];                
			                
			                mActiveAccount = anAccount;
			                AuthOK();
		            	}
		                 
		                // When nothing is checked this line is not reached, so the dialog stays
		                // open behind the alert.
		                aDialog.dismiss();
	            	}
	            }
	        });		
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			params.gravity = Gravity.CENTER_HORIZONTAL;
			
			selectPr.setLayoutParams(params);
			
			mContent.addView(selectPr);
			
			// The ScrollView lets a long account list scroll.
			mScroll = new ScrollView(SDLActivity.mSingleton);	
			mScroll.addView(mContent);
			setContentView(mScroll);
		}		
				
	}
	
	

	/**
	 * Handles the result of an AccountManager auth-token request; mActiveAccount must be set
	 * before it runs. An intent in the bundle is launched the first time, while the state is
	 * STATE_REQUESTED_KEY; a second intent counts as denial. A token saves the name, reaches the
	 * listener and is kept in mActiveToken. Any exception reports a cancellation.
	 */
	private class GetAuthTokenCallback implements AccountManagerCallback 
	{	
		public void run(AccountManagerFuture result) 
		{
			IntLog.d("gauth", "Got auth token callback");
			
			Bundle bundle;
			
			try 
			{
				bundle = (Bundle) result.getResult();
				
				Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
				
				if(intent != null) 
				{
					// The state change means a second intent for the same request ends it instead
					// of reopening the prompt.
					if (mStateNow == STATE_REQUESTED_KEY)
					{
						mStateNow = STATE_STARTED_INTENT;
						// User input required
		
						SDLActivity.mSingleton.startActivity(intent);
						IntLog.d("gauth", "Requesting user input");
					}
					else
					{	
						if (mCurrentListener!=null)
						{							
							mCurrentListener.GotGoogleID("", ""); // cancelled
						}
						mCurrentListener = null;
						mActiveAccount = null;
						mStateNow = STATE_NONE;
						IntLog.d("gauth", "Failed to get user token - probably he denied");
						
					}
				} 
				else 
				{
					final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					
					IntLog.d("gauth", "Got auth token: "+token+" authentication succeeded");
					// Saving the name lets a later GetGoogleAccountID pick this account without
					// asking.
					SaveLoggedUser(mActiveAccount.name);
					if (mCurrentListener!=null)
						mCurrentListener.GotGoogleID(mActiveAccount.name, token);
					
					SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser ? 1 : 0);
					mActiveToken = token;		
					mCurrentListener = null;
					mActiveAccount = null;
					mStateNow = STATE_NONE;
				}
			} catch (Exception e) 
			{	
				if (mCurrentListener!=null)
					mCurrentListener.GotGoogleID("", ""); // cancelled
				mCurrentListener = null;
				mActiveAccount = null;
				mStateNow = STATE_NONE;
				
				IntLog.d("gauth", "Got exception: "+e.getMessage());
			}
		}		
	}
	
	
	/**
	 * Invalidates the kept token and clears "UserID", so GetGoogleAccountID no longer picks the
	 * account by itself. mCurrentAccount and "AccountUsed" are left as they are, so SignIn still
	 * resumes that account.
	 */
	public void LogOut()
	{
		InvalidateToken();
		SaveLoggedUser("");
	}
	
	public void InvalidateToken()
	{
		mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, mActiveToken);		
	}

	
	/**
	 * Stores the name under "UserID" in the private "MCAccountManager" preferences; commit writes
	 * synchronously, and a failure is only logged.
	 */
	public void SaveLoggedUser(String anUser)
	{
		try 
		{
		SharedPreferences aPref = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor aPrefEdit =  aPref.edit();
			
		aPrefEdit.putString("UserID", anUser);

		aPrefEdit.commit();
		}
		catch (Exception e) 
		{
			IntLog.d("gauth", "Cannot save logged user: "+anUser);
		}
	}
	
	/**
	 * Returns "" when nothing is stored or reading fails, which GetGoogleAccountID treats as no
	 * logged user.
	 */
	public String GetLoggedUser()
	{
		String result = "";
		try 
		{
		SharedPreferences aPref = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
		
		result = aPref.getString("UserID", "");
			
		}
		catch (Exception e) 
		{
			IntLog.d("gauth", "Cannot get logged user");
		}

		return result;
	}
}
