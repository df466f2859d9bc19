/*
 * Wraps the GSAds SDK for the game: rewarded video, pooled interstitials, native interstitials
 * placed into overlay views, and banners. All state lives in static fields, and results go back to
 * the game through SDLMain.mcFyberEvent. EarlyInit must set mGiAds before anything else, since
 * most methods dereference it without a null check. Interstitial requests go from a game slot to a
 * pool name through GetPool, then to an AdPooled through GetPooled, and that object holds the
 * prepared displayer. Many entry points return early when GIServicesHelper.IsReady is false.
 */
package com.elravo.cloudraiders;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.InsentiveListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayListener;
import com.jalnolix.gsads.banners.AdsBannerDisplayer;
import com.jalnolix.gsads.banners.AdsBannerEnum;
import com.jalnolix.gsads.banners.AdsBannerRequestListener;
import com.jalnolix.gsads.interstitial.AdsDisplayInterstitialListener;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.interstitial.AdsRequestInterstitialListener;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsRequestListener;
import com.jalnolix.gsads.timers.AdsTimer;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Fyber/GI Ads
class GIAdsHelper {
	
	/**
	 * Does a linear search over the registered pools by name and returns null when none matches. A
	 * null name throws NullPointerException, because equals is called on it.
	 */
	public static AdPooled GetPooled( String name ) {
		for( AdPooled p : GIAdsHelper.mDisplayersInterstitial )
			if( name.equals( p.mPoolName ) )
				return p;
		
		return null;
	}
	
	/**
	 * Delegates to mGiAds, so calling this before EarlyInit has set it throws
	 * NullPointerException.
	 */
	public static AdsTimer GetTimers() {
		return mGiAds.GetTimers();
	}
	
	
	// various helpers
	public static String GetPool( String theSlotID ){
		// Maps a game slot to a pool name using the map filled by LoadPools. A slot with no entry,
		// for example one that is missing from the setting, falls back to
		// AdsSettings.ADS_DEFAULT_INTERSTITIAL.
		if(mGameSlots.containsKey( theSlotID ))
			return GIAdsHelper.mGameSlots.get( theSlotID );
		else
			return AdsSettings.ADS_DEFAULT_INTERSTITIAL;
	}
	
	/**
	 * Assigned only in EarlyInit. Among the methods here, only RegetParams and Init test it for
	 * null.
	 */
	static GSAds mGiAds = null;
	
	//
	// VIDEO
	//
	private static AdsDisplayer mDisplayer = null;
	/**
	 * True from the moment a video request is sent until its completion or failure callback. It
	 * stops PrepareVideoAd from starting overlapping requests.
	 */
	private static boolean isVideoRequesting	= false;
	/**
	 * True while the post-show thread sleeps for 2 seconds before preparing again.
	 * IsVideoAdLoading counts this window as loading.
	 */
	private static boolean isVideoDelayRequesting	= false;
	
	/**
	 * Starts a rewarded video request only when no displayer is cached and none is in flight. On
	 * success the displayer is stored in mDisplayer, and the game gets VideoAdPrepared 1; on
	 * failure it gets VideoAdPrepared 0.
	 */
	static void PrepareVideoAd() {
		final String tag = GIServicesHelper.TAG;
		if(!GIServicesHelper.IsReady( "PrepareVideoAd" )) return;

		try
		{
			if(IsVideoAdReady() || isVideoRequesting) return;
			
			isVideoRequesting = true;
			
			// Pushes the current install age, organic flag and country to the services object
			// before each request, so the request uses fresh settings.
			GIAdsHelper.RegetParams();
			
			mGiAds.PrepareVideo( new AdsRequestListener() {

				@Override
				public void OnRequestCompleted( AdsDisplayer displayer ) {
					mDisplayer = displayer;
					SDLMain.mcFyberEvent("VideoAdPrepared", 1);
					isVideoRequesting = false;
				}

				@Override
				public void OnRequestFailed( String rReason ) {
					SDLMain.mcFyberEvent("VideoAdPrepared", 0);
					isVideoRequesting = false;
				}				
			} );
		}
		catch(Exception e)
		{
			IntLog.e( tag, "Failed to 'PrepareVideoAd' with: " + e.toString() );
			// No callback will arrive after a thrown exception, so the flag is cleared here.
			// Otherwise every later PrepareVideoAd would return at the guard.
			isVideoRequesting = false;
		}
	}
	
	/**
	 * Shows a video only when mDisplayer was cached by PrepareVideoAd; otherwise it sends no event
	 * at all. VideoAdStarted 1 is sent right after ShowVideo returns, not from OnVideoStarted,
	 * which is empty.
	 */
	static void ShowVideoAd( String adPlacement ) {
		final String tag = GIServicesHelper.TAG;
		if(!GIServicesHelper.IsReady( "ShowVideoAd" )) return;

		try
		{
			if(null != mDisplayer) {
				mGiAds.ShowVideo( adPlacement, SDLActivity.mSingleton, mDisplayer, new AdsDisplayListener() {
	
					@Override
					public void OnVideoStarted() {
					}
	
					@Override
					public void OnVideoFinished() {
						// Clearing the displayer first makes IsVideoAdReady false, so the delayed
						// PrepareVideoAd passes its guard and requests a new video.
						mDisplayer = null;
						SDLMain.mcFyberEvent("VideoAdEnded", 1);
						
						// When the setting is 0, the default, a background thread waits 2 seconds
						// and then prepares the next video. Any other value leaves re-preparing to
						// the game.
						if( SDLMain.GetSetting_Int( "auto.int.blockpostheat", "", 0 ) == 0 ) {
							isVideoDelayRequesting = true;

							new Thread(new Runnable() {

								@Override
								public void run() {
									try { Thread.sleep( 2000 ); } catch(Exception e) {}
									isVideoDelayRequesting = false;
									PrepareVideoAd();
								}
							}).start();
						
						}
						
						
					}
	
					@Override
					public void OnVideoFailed( String rReason ) {
						// A failure follows the same path as finishing but reports VideoAdEnded 0,
						// then re-prepares under the same setting.
						mDisplayer = null;
						SDLMain.mcFyberEvent("VideoAdEnded", 0);
						
						if( SDLMain.GetSetting_Int( "auto.int.blockpostheat", "", 0 ) == 0 ) {
							isVideoDelayRequesting = true;

							new Thread(new Runnable() {

								@Override
								public void run() {
									try { Thread.sleep( 2000 ); } catch(Exception e) {}
									isVideoDelayRequesting = false;
									PrepareVideoAd();
								}
							}).start();
						}
					}
					
					@Override
					public void OnVideoCancelled() {
						// A cancel also reports VideoAdEnded 0 and clears the displayer, so the
						// game must treat it like a failure.
						mDisplayer = null;
						SDLMain.mcFyberEvent("VideoAdEnded", 0);
						
						
						
						if( SDLMain.GetSetting_Int( "auto.int.blockpostheat", "", 0 ) == 0 ) {
							isVideoDelayRequesting = true;
							new Thread(new Runnable() {

								@Override
								public void run() {
									try { Thread.sleep( 2000 ); } catch(Exception e) {}
									isVideoDelayRequesting = false;
									PrepareVideoAd();
								}
							}).start();
						
						}
						
						
					}
				}, new LinkedList<String>() );
	
				SDLMain.mcFyberEvent("VideoAdStarted", 1);
			}
		}
		catch(Exception e)
		{
			IntLog.e( tag, "Failed to 'ShowVideoAd' with: " + e.toString() );
		}
	}

	static boolean IsVideoAdLoading() {
		if(!GIServicesHelper.IsReady( "IsVideoAdLoading" )) return false;
		// Returns true during the active request and also during the 2 second delay before an
		// automatic re-prepare.
		return isVideoDelayRequesting || isVideoRequesting;
	}
	
	static boolean IsVideoAdReady() {
		if(!GIServicesHelper.IsReady( "IsVideoAdReady" )) return false;		
		return mDisplayer != null;
	}
	
	/**
	 * Performs the same test as IsVideoAdReady: whether a displayer is cached.
	 */
	static boolean IsVideoAdActive() {
		if(!GIServicesHelper.IsReady( "IsVideoAdActive" )) return false;	
		return mDisplayer != null;
	}
	
	/**
	 * Returns true whenever services are ready and inspects no cache state. IsVideoAdCached below
	 * behaves the same.
	 */
	static boolean IsVideoCacheReady() {
		if(!GIServicesHelper.IsReady( "IsVideoCacheReady" )) return false;		
		return true;
	}
	
	static boolean IsVideoAdCached() {
		if(!GIServicesHelper.IsReady( "IsVideoAdCached" )) return false;		
		return true;
	}
		
	//
	// INTERSTITIAL
	//
	private static Map<String,String>	mGameSlots = new HashMap<String,String>();
	/**
	 * Each pool name appears at most once, because RegisterPool checks first. Each AdPooled keeps
	 * its own prepared displayer.
	 */
	private static LinkedList<AdPooled>	mDisplayersInterstitial = new LinkedList<AdPooled>();
	
	/**
	 * Rebuilds the slot-to-pool map from a JSON setting shaped like [{"game":"a","pool":"p"}] and
	 * registers each pool. Only the map is replaced, so pools registered earlier stay in the list
	 * along with their displayers. A parse error is logged and keeps the entries read before the
	 * failing item.
	 */
	static void LoadPools()
	{
		String cPools = SDLMain.GetSetting_String("auto.string.gislots", "", "");
		IntLog.d("GIAds", "Parsing pools: "+cPools);
		mGameSlots = new HashMap<String,String>();
		if(null != cPools) {
			try {
				JSONArray jPools = new JSONArray(cPools);
				for(int i=0;i<jPools.length();i++) {
					JSONObject jItem = jPools.getJSONObject(i);
					mGameSlots.put(jItem.getString("game"), jItem.getString("pool"));
					RegisterPool(jItem.getString("pool"));
				}
			}catch(Exception e) {
				IntLog.d("GIAds", "Failed to parse floors: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Reloads the pools on every call so that setting changes apply, then resolves slot to pool to
	 * AdPooled. The prepared displayer is written into that AdPooled. When no pool matches, the
	 * game gets NativeAdPrepared 0 at once; the same event name is used for both outcomes.
	 */
	static void PrepareInterstitial( final String slotParam ) {
		
		if(!GIServicesHelper.IsReady( "PrepareInterstitial" )) return;
		
		// Load pools
		LoadPools();

		final String slotID = GetPool(slotParam);
		final AdPooled pooled = GetPooled(slotID);
	
		if(null != pooled)
			mGiAds.PrepareInterstitial( slotID, new AdsRequestInterstitialListener() {
	
				@Override
				public void OnRequestCompleted( AdsDisplayerInterstitial displayer ) {
					pooled.mDisplayer = displayer;
					
					SDLMain.mcFyberEvent("NativeAdPrepared", 1);
				}
	
				@Override
				public void OnRequestFailed( String rReason ) {
					
					SDLMain.mcFyberEvent("NativeAdPrepared", 0);
				}
	
			}, AdsInterstitialType.INTERSTITIAL);
		else {
			IntLog.d("GIAds", "No required pooled");
			
			SDLMain.mcFyberEvent("NativeAdPrepared", 0);
		}

		
	}
	
	/**
	 * Shows the ad on the UI thread with the pool's current displayer. The SDK receives the
	 * original slot id, not the pool name.
	 */
	static void ShowInterstitial( final String theSlotID ) {
		
		if(!GIServicesHelper.IsReady( "ShowInterstitial" )) return;
		
		String slotID = GetPool(theSlotID);
		AdPooled pool = GetPooled(slotID);
		IntLog.d("GIAds", "Showing interstitial for "+theSlotID+" at "+slotID);
		if(null != pool) {
			final AdPooled fPool = pool;
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mGiAds.ShowInterstitial( theSlotID, SDLActivity.mSingleton, fPool.mDisplayer, new AdsDisplayInterstitialListener() {
						
						@Override
						public void OnInterstitialStarted() {
							
							SDLMain.mcFyberEvent("InterstitialStarted", 1);
						}
	
						@Override
						public void OnInterstitialFinished() {
							// Clearing the pool's displayer makes IsInterstitialReady false for
							// every slot mapped to this pool until the next PrepareInterstitial.
							fPool.mDisplayer = null;
							SDLMain.mcFyberEvent("InterstitialEnded", 1);
						}
	
						@Override
						public void OnInterstitialFailed(String rReason) {
							fPool.mDisplayer = null;							
							SDLMain.mcFyberEvent("InterstitialEnded", 0);
						}

					});
				}
				
			});
		}else {
			IntLog.d("GIAds", "Failed to show interstitial - no pool at "+slotID);
		}
	}

	static boolean IsInterstitialReady( String slotID_ ) {		
		if(!GIServicesHelper.IsReady( "IsInterstitialReady" )) return false;
		
		// A prepared native interstitial counts as ready for any slot, even one whose pool has
		// nothing prepared.
		if(null != mDisplayerInterstitialNative) return true;
		final AdPooled pooled = GetPooled(GetPool(slotID_));
		if(pooled==null) return false;
		if(pooled.mDisplayer==null) return false;
		return true;
	}
	
	static boolean IsInterstitialActive( String slotID_ ) {
		if(!GIServicesHelper.IsReady( "IsInterstitialActive" )) return false;
		
		final AdPooled pooled = GetPooled(GetPool(slotID_));
		// Runs the same two checks as IsInterstitialReady in the opposite order, so both give the
		// same result.
		if(pooled!=null && pooled.mDisplayer!=null) return true;
		if(null!=mDisplayerInterstitialNative) return true;
		return false;
	}
    
	/**
	 * Holds the native interstitial from a successful PrepareNativeInterstitial until
	 * HideNativeInterstitial runs or a show fails.
	 */
	private static AdsDisplayerInterstitial mDisplayerInterstitialNative = null;
    /**
     * Requests a native-type ad from the default pool on the UI thread. On success it builds JSON
     * with title, subtitle, social context, call to action and icon URL, stores the displayer, and
     * hands the JSON to the game.
     */
    public static void PrepareNativeInterstitial() {
    	
    	SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	mGiAds.PrepareInterstitial( AdsSettings.ADS_DEFAULT_INTERSTITIAL, new AdsRequestInterstitialListener() {
					
					@Override
					public void OnRequestFailed(String reason) {
						
						SDLMain.mcFyberEvent("NativeAdPrepared", 0);
					}
					
					@Override
					public void OnRequestCompleted(AdsDisplayerInterstitial displayer) {
						
						try {
							JSONObject jObj = new JSONObject();
							jObj.put("title", displayer.GetNativeData().mAdTitle);
							jObj.put("subtitle", displayer.GetNativeData().mAdBody);
							jObj.put("socialContext", displayer.GetNativeData().mAdSocialContext);
							jObj.put("callToAction", displayer.GetNativeData().mAdCallToAction);
							jObj.put("iconURL", displayer.GetNativeData().mAdIconURL);
							
							IntLog.d("GIAds", "Prepared json for game: "+jObj);
							
							// Stored only after every native field has been read. If the JSON step
							// throws, the displayer is dropped, but NativeAdPrepared 1 below is
							// still sent.
							mDisplayerInterstitialNative = displayer;
							SDLMain.mcOnNativeJSON(jObj.toString());
							
						}catch(Exception e) {
							IntLog.d("GIAds", "PrepareNativeInterstitial: "+e.getMessage());
						}
						SDLMain.mcFyberEvent("NativeAdPrepared", 1);
					}
				}, AdsInterstitialType.NATIVE );
			}
		});
    	
    }
    
    /**
     * Runs on the UI thread: closes the native ad, hides every overlay group taken by GetGroupAt,
     * and forgets the displayer. When no displayer exists, it only logs.
     */
    public static void HideNativeInterstitial() {
    	SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mDisplayerInterstitialNative != null) {
					IntLog.d("GIAds", "Displayer non-null - hiding");
					mDisplayerInterstitialNative.OnCloseNative();
					ReleaseAllGroups();
					mDisplayerInterstitialNative = null;
				}else {
					IntLog.d("GIAds", "Displayer null - nothing to hide");
				}
			}
		});

    }
    
    public static void FyberSlotOnScreen(String crossPromoId) {
    	// Tells the SDK the slot was shown, passing whether a rewarded video is currently cached.
    	mGiAds.ShownSlot(crossPromoId, null, mDisplayer != null);
    }

    public static void FyberItemUsed(String theSlotID) {
    	mGiAds.OnItemUsed(theSlotID);
    }
    
    
    /**
     * cRect is JSON holding the ad area (ix, iy, iw, ih), the close button (ax, ay, aw, ah) and an
     * array "c" of clickable rectangles (x, y, w, h). Each rectangle becomes an overlay group. A
     * missing key throws, which is logged, and the ad is not shown.
     */
    public static void ShowNativeInterstitial(final String cRect, final String theSlotID) {
    	SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				IntLog.d("GIAds", "Showing native at "+cRect);
				try {
					JSONObject jObj = new JSONObject(cRect);
					ViewGroup vAdsView = GetGroupAt(jObj.getInt("ix"), jObj.getInt("iy"), jObj.getInt("iw"), jObj.getInt("ih"));
					// The close area is five times the given width; for example, aw 40 gives a
					// group 200 wide.
					ViewGroup vCloseBut = GetGroupAt(jObj.getInt("ax"), jObj.getInt("ay"), jObj.getInt("aw") * 5, jObj.getInt("ah"));
					List<View> vClickable = new LinkedList<View>();
					
					JSONArray jClick = jObj.getJSONArray("c");
					for(int i=0;i<jClick.length();i++) {
						JSONObject jClickItem = jClick.getJSONObject(i);
						vClickable.add(GetGroupAt(jClickItem.getInt("x"), jClickItem.getInt("y"), jClickItem.getInt("w"), jClickItem.getInt("h")));
					}
					
					
					
					
					mGiAds.ShowNative(theSlotID, SDLActivity.mSingleton, mDisplayerInterstitialNative, new AdsDisplayInterstitialListener() {
			
						/**
						 * called when the interstitial was started and shown to the current activity
						 */
						public void OnInterstitialStarted(){
							IntLog.d("GIAds", "OnInterstitialStarted");
							SDLMain.mcFyberEvent("InterstitialStarted", 1);
						}
		
						/**
						 * called when the interstitial was finished displaying
						 */
						public void OnInterstitialFinished(){
							// Finishing keeps the displayer and the overlay groups. Only a
							// failure, or HideNativeInterstitial, clears the displayer.
							IntLog.d("GIAds", "InterstitialEnded 1");
							SDLMain.mcFyberEvent("InterstitialEnded", 1);
						}
		
						/**
						 * called when any ad failure has occurred
						 */
						public void OnInterstitialFailed(String rReason){
							IntLog.d("GIAds", "InterstitialEnded 0");
							mDisplayerInterstitialNative = null;
							SDLMain.mcFyberEvent("InterstitialEnded", 0);
						}

					}, null, vCloseBut, vAdsView, vClickable);
				}catch(Exception e) {
					IntLog.d("GIAds", "ShowNativeInterstitial: "+e.getMessage());
				}
			}
		});
    }
    
    /**
     * Pairs an overlay view with a flag telling whether a native ad currently uses it.
     */
    static class ViewReusable {
    	public ViewGroup mView;
    	public boolean mUsed;
    }
    
    /**
     * Grows only: views are hidden and reused but never removed from the activity.
     */
    public static List<ViewReusable> mViews = new LinkedList<ViewReusable>();
    /**
     * Takes the first unused group, or creates a hidden RelativeLayout that is added to the
     * activity content. It then sizes the group with FrameLayout params, positions it by left and
     * top margins, shows it and marks it used. For example, (10, 20, 100, 50) gives a 100 by 50
     * view at 10, 20. Callers here invoke it on the UI thread, which these view changes need.
     */
    public static ViewGroup GetGroupAt(int cX, int cY, int cW, int cH) {
    	
    	ViewReusable vUse = null;
    	for(ViewReusable vR : mViews) {
    		if(!vR.mUsed) {
    			vUse = vR;
    			break;
    		}
    	}
    	
    	if(vUse == null) {
    		// alloc new
    		RelativeLayout vRet = new RelativeLayout(SDLActivity.mSingleton);
    		vRet.setVisibility(View.GONE);
    		SDLActivity.mSingleton.addContentView(vRet, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));

    		vUse = new ViewReusable();
    		vUse.mView = vRet;
    		vUse.mUsed = false;
    		mViews.add(vUse);
    	}
    	vUse.mView.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams vRetLayout = new FrameLayout.LayoutParams(cW, cH);
		vRetLayout.leftMargin = cX;
		vRetLayout.topMargin = cY;
		vUse.mView.setLayoutParams(vRetLayout);
		
		vUse.mUsed = true;

		return vUse.mView;
    }
    
    /**
     * Marks every group free and hides it, so the next GetGroupAt calls reuse them starting from
     * the first.
     */
    public static void ReleaseAllGroups() {
    	IntLog.d("GIAds", "Releasing groups");
    	for(ViewReusable vR : mViews) {
    		IntLog.d("GIAds", "Releasing used: "+vR.mUsed);
    		vR.mUsed = false;
    		vR.mView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Finds the group by reference identity; a view not created by GetGroupAt is ignored.
     */
    public static void ReleaseGroup(ViewGroup vRet) {
    	for(ViewReusable vR : mViews) {
    		if(vR.mView == vRet) {
    			vR.mUsed = false;
    			vRet.setVisibility(View.GONE);
    			break;
    		}
    	}
    }
    
	//
	// BANNER
	//
	private static boolean isBannerRequesting	= false;
	/**
	 * Holds the banner from a successful PrepareBanner until HideBanner.
	 */
	private static AdsBannerDisplayer mDisplayerBanner = null;

	/**
	 * Follows the same single-request guard as video. Unlike video, it also reports BannerPrepared
	 * 0 when the call throws.
	 */
	static void PrepareBanner( String slotID ) {
		if(!GIServicesHelper.IsReady( "PrepareBanner" )) return;
		
		try
		{
			if(IsBannerReady() || isBannerRequesting) return;
			
			isBannerRequesting = true;

			mGiAds.PrepareBanner( slotID, new AdsBannerRequestListener() {

				@Override
				public void OnRequestCompleted( AdsBannerDisplayer displayer ) {
					IntLog.d( "GIAds", "Banner (ingame): request succeded" );
					
					mDisplayerBanner = displayer;
					
					SDLMain.mcFyberEvent("BannerPrepared", 1);
					isBannerRequesting = false;
				}

				@Override
				public void OnRequestFailed( String rReason ) {
					IntLog.d( "GIAds", "Banner (ingame): request failed, reason: " + rReason );

					SDLMain.mcFyberEvent("BannerPrepared", 0);
					isBannerRequesting = false;
				}				
			} );
		}
		catch(Exception e)
		{
			IntLog.e( "GIAds", "Failed to 'PrepareBanner' with: " + e.toString() );
			isBannerRequesting = false;
			SDLMain.mcFyberEvent("BannerPrepared", 0);
		}
	}

	static void ShowBanner() {
		if(!GIServicesHelper.IsReady( "ShowBanner" )) return;

		try
		{
			// Does nothing when no banner is prepared. BannerStarted comes only from the SDK
			// callbacks.
			if(null != mDisplayerBanner) {
				mGiAds.ShowBanner( mDisplayerBanner, new AdsBannerDisplayListener() {
	
					@Override
					public void OnBannerStarted() {
						IntLog.d( "GIAds", "Banner (ingame): OnBannerStarted" );
						
						SDLMain.mcFyberEvent("BannerStarted", 1);
					}
	
					@Override
					public void OnBannerFinished() {
						// Banner finishing sends no event to the game.
						IntLog.d( "GIAds", "Banner (ingame): OnBannerFinished" );
					}
	
					@Override
					public void OnBannerFailed( String rReason ) {
						IntLog.d( "GIAds", "Banner (ingame): OnBannerFailed, reason: " + rReason );
						
						SDLMain.mcFyberEvent("BannerStarted", 0);
					}
				});
			}
		}
		catch(Exception e)
		{
			IntLog.e( "GIAds", "Failed to 'ShowBanner' with: " + e.toString() );
		}
	}


	static boolean IsBannerLoading() {
		if(!GIServicesHelper.IsReady( "IsBannerLoading" )) return false;
		return isBannerRequesting;
	}

	static boolean IsBannerReady() {
		if(!GIServicesHelper.IsReady( "IsBannerReady" )) return false;
		// Ready and active mean the same thing here: a banner displayer is held.
		return IsBannerActive();
	}
	
	static boolean IsBannerActive() {
		if(!GIServicesHelper.IsReady( "IsBannerActive" )) return false;
		return mDisplayerBanner != null;
	}
	
	/**
	 * Returns 0 when services are not ready or no banner is held; otherwise it asks the displayer
	 * for its height in this activity.
	 */
	static int GetBannerHeight() {
		if(!GIServicesHelper.IsReady( "GetBannerHeight" )) return 0;
		if(mDisplayerBanner == null) return 0;
		return mDisplayerBanner.GetHeight( SDLActivity.mSingleton );
	}

	static void HideBanner() {
		if(!GIServicesHelper.IsReady( "HideBanner" )) return;
		
		try
		{
			if(null != mDisplayerBanner) {
				mGiAds.HideBanner( mDisplayerBanner  );
				// Clearing the displayer lets the next PrepareBanner pass its guard and request
				// again.
				mDisplayerBanner = null;
			}
		}
		catch(Exception e)
		{
			IntLog.e( "GIAds", "Failed to 'HideBanner' with: " + e.toString() );
		}
	}

	static void SetBannerGravityVertical( int vertical_ ) {
		if(!GIServicesHelper.IsReady( "SetBannerGravityVertical" )) return;

		try
		{
			// 2 - bottom
			// 3 - top

			AdsBannerEnum mode = null;

			// Game value 2 means bottom and 3 means top. Any other value leaves mode null, so it
			// is only logged and the gravity stays unchanged.
			if( 2 == vertical_ )
				mode = AdsBannerEnum.BOTTOM;
			else if( 3 == vertical_ )
				mode = AdsBannerEnum.TOP;
			
			IntLog.d("GIAds", "SetBannerGravityVertical: converted game param '"+vertical_+"' -> '"+(mode != null ? ""+mode : "null") );

			if( null != mode )
				mGiAds.SetBannerGravityVertical( mode );
			
		}
		catch(Exception e)
		{
			IntLog.e( "GIAds", "Failed to 'SetBannerGravityVertical' with: " + e.toString() );
		}
	}
	
	static void SetBannerVisibility( int visible_ ) {
		if(!GIServicesHelper.IsReady( "SetBannerVisibility" )) return;
		
		try
		{
			// visible_ goes to the SDK unchanged, and only while a banner is held.
			if(null != mDisplayerBanner )
				mGiAds.SetBannerVisibility( mDisplayerBanner, visible_ );
		}
		catch(Exception e)
		{
			IntLog.e( "GIAds", "Failed to 'SetBannerVisibility' with: " + e.toString() );
		}
	}
	
	static int GetBannerVisibility() {
		if(!GIServicesHelper.IsReady( "GetBannerVisibility" )) return 0;
		// Returns 0 when no banner is held, the same value as when services are not ready.
		return GIAdsHelper.mDisplayerBanner != null ? mGiAds.GetBannerVisibility(GIAdsHelper.mDisplayerBanner) : 0;
	}
	
	//
	//
	//

	static void EarlyInit() throws Exception {
		// Must run before any other method that uses mGiAds. It registers a listener that shows
		// each incentive displayer the SDK hands over, and only logs the outcome without notifying
		// the game.
		mGiAds = (GSAds) GIServicesHelper.mServices.InitAds( SDLActivity.mSingleton );
		mGiAds.SetInsentiveListener( new InsentiveListener() {

			@Override
			public void ShowInsentive( AdsDisplayer displayer ) {
				mGiAds.ShowInsentive( SDLActivity.mSingleton, displayer, new AdsDisplayListener() {

					@Override
					public void OnVideoStarted() {
						IntLog.d( "GIAds", "Insentive started" );
					}

					@Override
					public void OnVideoFinished() {
						IntLog.d( "GIAds", "Insentive finished" );
					}

					@Override
					public void OnVideoFailed( String rReason ) {
						IntLog.d( "GIAds", "Insentive failed" );
					}
					
					@Override
					public void OnVideoCancelled() {
						IntLog.d( "GIAds", "Insentive cancelled" );
					}

				});
			}
			
		});	
	}
	
	static void RegetParams() {
		// organic counts as true only when the setting is exactly 1; for example, 2 is treated as
		// false.
		int organic = SDLMain.GetSetting_Int( "giads_organic", "", 0 );
		int days = SDLMain.GetSetting_Int( "giads_days_from_install", "", 0 );
		String country = SDLMain.GetSetting_String( "giads_country", "", "" );
		
		// The values are applied to the services object only after EarlyInit, via chained With
		// calls.
		if(mGiAds != null) {			
			GIServicesHelper.mServices
							.WithDaysSinceInstall( days )
							.WithOrganic( organic == 1 )
							.WithCountry( country );
		}
	}
	
	/**
	 * Does nothing before EarlyInit. Otherwise it optionally refreshes parameters, then a
	 * background thread waits 15 seconds and prepares a video unless auto.int.blockpreheat is
	 * nonzero.
	 */
	static void Init( boolean reparams ) {
		
		if(mGiAds != null) {
			if( reparams ) RegetParams();
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep( 15000 );
					}catch(Exception e) {}
					if( SDLMain.GetSetting_Int( "auto.int.blockpreheat", "", 0 ) == 0 ) 					
						PrepareVideoAd();
				}
				
			}).start();
		}
	}

	static void RegisterPool(String cPool) {
		// Deduplicates by name, so two game slots mapped to the same pool share one AdPooled and
		// its displayer.
		if(GetPooled(cPool) != null) return;
		mDisplayersInterstitial.add(new AdPooled(cPool));
	}

}
