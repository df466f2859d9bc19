/*
 * Plays a full-screen splash video over the activity and removes it once playback finishes, fails,
 * is tapped, or has not started within five seconds. The constructor hides the system bars, fixes
 * the orientation, adds the video surface layout and starts a watchdog thread. When the surface is
 * created, playVideo builds a MediaPlayer and prepares it asynchronously. Playback starts only
 * after both onPrepared and a nonzero onVideoSizeChanged have arrived, in either order. Every exit
 * path goes through VideoEnded, whose locked ended flag lets teardown run at most once and makes
 * later callbacks return early.
 */
package com.elravo.cloudraiders;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ShowVideoSplash implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,SurfaceHolder.Callback,
		View.OnClickListener {
	public MediaPlayer mp;
	/**
	 * Set only inside VideoEnded under the object lock; the callbacks check it first so nothing
	 * restarts after teardown.
	 */
	private boolean ended = false;
	private SurfaceView mView = null;
	private FrameLayout mFrameLayout = null;

	/**
	 * videoPrepared and videoSizeKnown must both be true before playback starts; playbackStarted
	 * then stops a second start.
	 */
	public boolean videoPrepared = false;
	public boolean videoSizeKnown = false;
	public boolean playbackStarted = false;

	/**
	 * The inflated overlay; during teardown it is removed from its parent on the UI thread and
	 * then cleared.
	 */
	public View mAddedView = null;

	/**
	 * Captured in surfaceCreated; when both are positive, onPrepared fits the video to them
	 * instead of the display size.
	 */
	public int mSurfaceWidth = 0;
	public int mSurfaceHeight = 0;
	protected int count = 0;
	/**
	 * Static and reset by the constructor; onInfo sets it once the player reports a nonzero video
	 * width, and the watchdog reads it to decide whether to abort.
	 */
	private static boolean videoStarted = false;
	protected boolean mCalledEnd = false;
	private final SDLActivity activity;
	/**
	 * Used inside playVideo to register this object as the player's listener for every callback.
	 */
	private final ShowVideoSplash mThis;
	
	public ShowVideoSplash(SDLActivity sdlActivity) {
		// The immersive sticky flags need API 19, so older versions keep the default system bars.
		if(Build.VERSION.SDK_INT >= 19)
		{
			View decorView = SDLActivity.mSingleton.getWindow().getDecorView();

			int	nUiOption = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			 		 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
					 View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
					 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				    );

			decorView.setSystemUiVisibility(nUiOption);
		}
		
		activity = sdlActivity;
		mThis = this;
		playbackStarted = false;
		videoPrepared = false;
		videoSizeKnown = false;
		ended = false;
		videoStarted = false;
		IntLog.d("MP", "ShowVideoSplash");
		
		IntLog.d("SDL","is tablet2 = "
				+SDLActivity.mSingleton.getResources()
				  .getBoolean(R.bool.isTablet));
		
		// TV gets landscape and everything else gets portrait; playVideo uses the same check to
		// pick the matching asset.
		if(!activity.isAndroidTV())
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{ 
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
		try {
			IntLog.d("MP", "Starting");
			mAddedView = LayoutInflater.from(SDLActivity.mSingleton)
					.inflate(R.layout.video_surface, null);
			activity.addContentView(mAddedView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			SurfaceView sv = ((SurfaceView)
									activity.findViewById(R.id.SurfaceView));
			mFrameLayout = ((FrameLayout)
										activity.findViewById(R.id.LinearLayout01));

			mView = sv;

			sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// With this callback registered, playVideo runs from surfaceCreated, once a surface
			// exists to pass to setDisplay.
			sv.getHolder().addCallback(this);
			sv.setOnClickListener(this);

			IntLog.d("MP", "Click set");
			
			// Abort the splash if playback has not started within 5 seconds
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
							Thread.sleep(5000);
					} catch (Exception e) {
						
					}
					
					IntLog.d("MP", "Video end timeout");
					
					// If playback has already ended normally, VideoEnded returns at once, so a
					// late timeout does nothing.
					if(!videoStarted)
					{		
						IntLog.d("MP", "Not started, aborting");
						VideoEnded(true);
					}
				}
			}).start();		
					
			
			
		} catch (Exception ex) {
			// Both branches call VideoEnded(true) so a failed setup still ends the splash; the
			// inner catch covers an exception thrown while handling the first one.
			try {
				IntLog.d("MP", "Can't play video" + ex.toString());
				IntLog.d("MP", "Video1");
				VideoEnded(true);
			} catch (Exception exc) {
				IntLog.d("MP", "Can't play video" + exc.toString());
				IntLog.d("MP", "Video2");
				VideoEnded(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the surface skips the rest of the video.
		VideoEnded(true);
	}

	public void playVideo() {
		// surfaceCreated can fire again when the surface is recreated; these guards stop a second
		// player from being built after playback started or the splash ended.
		if (playbackStarted)
			return;

		if (ended)
			return;

		try {

			IntLog.d("MP", "playVideo");
			SDLMain.crashlyticsLogInfo("ShowVideoSplash() playVideo");

			mp = new MediaPlayer();
			mp.setOnCompletionListener(mThis);
			mp.setOnErrorListener(mThis);
			mp.setOnVideoSizeChangedListener(mThis);
			mp.setOnInfoListener(mThis);
			mp.setOnPreparedListener(mThis);

			SurfaceView sv = ((SurfaceView) activity
					.findViewById(R.id.SurfaceView));
			
			boolean bpreroll = false;
			
			// An available preroll path takes precedence over the bundled logo asset.
			if(GIAdsHelper.mGiAds.IsPrerollAvailable())
			{	
				
				mp.setDataSource(GIAdsHelper.mGiAds.GetPrerollPath());
				bpreroll = true;
			}
			
			if(!bpreroll)
			{
					if(!SDLActivity.mSingleton.isAndroidTV())
					{
		
						// Assets are packed inside the APK, so the start offset and length select
						// this file's bytes within the shared descriptor.
						AssetFileDescriptor afd = SDLActivity.mSingleton.getAssets().openFd("LOGO.mp4");
						long offset = afd.getStartOffset();
						long length = afd.getLength();
						
						mp.setDataSource(afd.getFileDescriptor(), offset, length);
					}
					else
					{
						// On TV the landscape asset LOGOH.mp4 is tried first, and LOGO.mp4 is the
						// fallback if opening or setting it throws.
						try {
							AssetFileDescriptor afd = SDLActivity.mSingleton.getAssets().openFd("LOGOH.mp4");
							long offset = afd.getStartOffset();
							long length = afd.getLength();					
							mp.setDataSource(afd.getFileDescriptor(), offset, length);
						} catch (Exception e) {
							AssetFileDescriptor afd = SDLActivity.mSingleton.getAssets().openFd("LOGO.mp4");
							long offset = afd.getStartOffset();
							long length = afd.getLength();					
							mp.setDataSource(afd.getFileDescriptor(), offset, length);
						}
					}
			}

			mp.setDisplay(sv.getHolder());
			// The result arrives later in onPrepared, onVideoSizeChanged or onError, not from this
			// call.
			mp.prepareAsync();

			
			IntLog.d("MP", "preparing async");

		} catch (Exception ex) {
			IntLog.d("MP", "Failed play video: " + ex.toString());
			IntLog.d("MP", "Video3");
			VideoEnded(true);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		IntLog.d("MP", "surface changed, w: " + width + " h: " + height);
		SDLMain.crashlyticsLogInfo("ShowVideoSplash() surface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		if (ended)
			return;

		IntLog.d("MP", "surface created");
		SDLMain.crashlyticsLogInfo("ShowVideoSplash() surface created");

		mSurfaceWidth = sh.getSurfaceFrame().width();
		mSurfaceHeight = sh.getSurfaceFrame().height();
		IntLog.d("MP", "surface created, w: " + sh.getSurfaceFrame().width()
				+ " h: " + sh.getSurfaceFrame().height());
		playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		IntLog.d("MP", "surface destroyed");
		SDLMain.crashlyticsLogInfo("ShowVideoSplash() surface destroyed");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		IntLog.d("MP", "onInfo handling: " + what + " " + extra);
		try {
			IntLog.d("MP", "onInfo: " + what + " " + extra);
			IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x"
					+ mp.getVideoHeight());
			// A zero width means no video frames are known yet; only a real width counts as
			// started for the watchdog.
			if (mp.getVideoWidth() != 0) {
				IntLog.d("MP", "videostarted = true");
				videoStarted = true;
			}

			return true;
		} catch (Exception ex) {
			IntLog.d("MP", "Failed to handle onInfo(): " + ex.toString());
			return false;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (ended)
			return;

		if (mp == null)
			return;

		try {
			
			IntLog.d("MP", "onPrepared called");
			IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x"
					+ mp.getVideoHeight());
			SDLMain.crashlyticsLogInfo("ShowVideoSplash() onPrepared");

			int sw = SDLActivity.mSingleton.getWindowManager()
					.getDefaultDisplay().getWidth();
			int sh = SDLActivity.mSingleton.getWindowManager()
					.getDefaultDisplay().getHeight();

			// The measured surface size is preferred, and the display size is only a fallback.
			if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
				sw = mSurfaceWidth;
				sh = mSurfaceHeight;
			}

			int vw = mp.getVideoWidth();
			int vh = mp.getVideoHeight();

			float screenAspect = (float) sw / (float) sh;
			float videoAspect = (float) vw / (float) vh;
			IntLog.d("MP", "Screen proportion: " + screenAspect + " (" + (float) sw
					+ "x" + (float) sh + ")");
			IntLog.d("MP", "Video proportion: " + videoAspect + " (" + (float) vw + "x"
					+ (float) vh + ")");

			ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();

			FrameLayout.LayoutParams frameLayoutParams = ((FrameLayout.LayoutParams) mFrameLayout
					.getLayoutParams());

			// For a 1080x1920 screen (aspect 0.5625) and a 1920x1080 video (1.778), the else
			// branch runs: width 1080, height (int)(1080/1.778)=607, top margin 1920-607=1313, so
			// the video sits at the bottom. A video narrower than the screen instead fills the
			// height and is centered by half of the leftover width.
			if (videoAspect < screenAspect) {
				layoutParams.height = sh;
				layoutParams.width = (int) (sh * videoAspect);
				frameLayoutParams
						.setMargins((sw - layoutParams.width) / 2, 0, 0, 0);
			} else {
				layoutParams.width = sw;
				layoutParams.height = (int) (sw / videoAspect);
				frameLayoutParams.setMargins(0,
						sh - layoutParams.height, 0, 0);
			}

			mFrameLayout.setLayoutParams(frameLayoutParams);

			IntLog.d("MP",
					"And final layout size for splash video is: "
							+ layoutParams.width + "x" + layoutParams.height);

			mView.setLayoutParams(layoutParams);

		} catch (Exception ex) {
			IntLog.d("MP", "Failed play video (onPrepared()): " + ex.toString());			
			VideoEnded(true);
			return;
		}

		// Whichever of onPrepared and onVideoSizeChanged runs second starts playback, and
		// playbackStarted keeps the other from starting it again.
		videoPrepared = true;

		if(videoPrepared && videoSizeKnown && !playbackStarted){
			try {

				IntLog.d("MP", "Video Started To Play" + mp.getDuration());
				
				float vol = 1;
				
				// A stored mute value of 1 plays the video silently; any other value keeps full
				// volume.
				if(SDLMain.GetSetting_Int("MC_music_mute", "MyCountry_mute", 0) == 1)
				{
					vol = 0;
				}
				
				mp.setVolume(vol, vol);

				mp.start();
				playbackStarted = true;
			} catch (Exception ex) {
				IntLog.d("MP", "Failed play video (onPrepared()): " + ex.toString());
				VideoEnded(true);
			}
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
	{
		IntLog.d("MP", "Video Size Changed: " + width + "x" + height);
		
		if (ended)
			return;
		
		// A 0x0 size report means the size is not known yet, so it does not count toward starting.
		if(width == 0 || height == 0)
			return;
		
		videoSizeKnown = true;
		
		if(videoPrepared && videoSizeKnown && !playbackStarted)
		{
			try {

				IntLog.d("MP", "Video Started To Play: " + mediaPlayer.getDuration());
				
				float vol = 1;
				
				if(SDLMain.GetSetting_Int("MC_music_mute", "MyCountry_mute", 0) == 1)
				{
					vol = 0;
				}
				
				mediaPlayer.setVolume(vol, vol);

				mediaPlayer.start();
				
				playbackStarted = true;
			} catch (Exception ex) {
				IntLog.d("MP", "Failed play video (onVideoSizeChanged()): " + ex.toString());
				VideoEnded(true);
			}			
		}							
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// After teardown, errors are ignored because the player may already be released.
		if (ended)
			return false;

		IntLog.d("MP", "Error occured: what: " + what + "   extra: " + extra);
		VideoEnded(true);
		// Returning false makes the player also call onCompletion, which returns early because
		// ended is now set.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (ended)
			return;

		try {
			IntLog.d("MP", "Video4, pos: " + mp.getCurrentPosition() + "/"
					+ mp.getDuration());
		} catch (Exception ex) {
			IntLog.d("MP",
					"Exception during onCompletion(): " + ex.toString());
		}
		// Natural completion passes skip=false, so teardown then depends on the duration check
		// below.
		VideoEnded(false);
	}

	public void VideoEnded(boolean skip) {
		// Check-and-set under the lock, so teardown runs only once when the watchdog thread, the
		// player callbacks and a tap race.
		synchronized (this) {
			if (ended)
				return;
			ended = true;
		}
		IntLog.d("MP", "VideoEnded()");
		SDLMain.crashlyticsLogInfo("ShowVideoSplash() video ended");
		activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		activity.getWindowManager().getDefaultDisplay()
				.getHeight();

		// Kept when there is no player or getDuration throws, so those cases count as a positive
		// duration and teardown goes ahead.
		int videoDuration = 10;
						
		if(mp != null)
		{
			try {
				videoDuration = mp.getDuration();
			} catch (Exception e) {
			}
		}
		
		// A natural completion that reports a duration of zero or less leaves ended set but skips
		// all teardown below.
		if (videoDuration > 0 || skip) {
			mView = null;
			
			try {
				IntLog.d("MP", "Released player");
				mp.setOnVideoSizeChangedListener(null);
				if(mp != null) mp.release();				
				mp = null;
			} catch (Exception ex) {
				
			}
			
			// The preroll helper is told which path was shown and that the preroll is over before
			// SDLMain.VideoEnded is notified.
			GIAdsHelper.mGiAds.ShownPreroll(GIAdsHelper.mGiAds.GetPrerollPath());
			GIAdsHelper.mGiAds.PrerollEnded();
			
			SDLMain.VideoEnded();
			// View removal is posted to the UI thread because VideoEnded can run on the watchdog
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activity.findViewById(R.layout.video_surface);
					} catch (Exception e) {
					}
					
					try {
						mCalledEnd = true;

						((ViewGroup) mAddedView.getParent())
								.removeView(mAddedView);

						IntLog.d("MP", "Removed view");
						mAddedView = null;
					} catch (Exception ex) {
						IntLog.d("MP", "Some exception: " + ex.toString());
					}

				}
			});
		}
		
		if(mCalledEnd)
		{
			
		}
	}
}
