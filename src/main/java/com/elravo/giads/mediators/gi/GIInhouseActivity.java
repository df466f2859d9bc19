/*
 * Plays a full-screen video ad from a URL passed in the launching intent. In preroll mode it then
 * finishes; otherwise it shows a final web page in a WebView and lets the user close it with a
 * reward result. onCreate reads the extras, sets orientation and fullscreen, wires the close
 * button and WebView, and calls startVideoPlayback, which builds a MediaPlayer once the
 * SurfaceView's surface exists. onPrepared sizes the surface to the video and starts a 500 ms
 * countdown timer; completion leads to showFinalPage, which sets rewardGranted. releaseAndFinish
 * is the shared exit that stops the timer and player.
 */
package com.elravo.giads.mediators.gi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elravo.common.config.Config;
import com.elravo.common.util.Logger;
import com.elravo.common.util.Orientation;
import com.elravo.giads.R;
import com.elravo.giads.core.AdEvents;
import com.elravo.giads.core.DisplayMode;

import java.util.Timer;
import java.util.TimerTask;

public class GIInhouseActivity extends android.support.v7.app.c_2 {
	
	//private global fields
	private DisplayMode adMode;
	private String videoUrl = "";
	private String finalUrl = "";
	private String adId = "";
	private String appId = "";
	/**
	 * Shared by onPrepared, onCompletion, surfaceDestroyed and releaseAndFinish; each one that
	 * cancels it also nulls it, so later cancels are skipped.
	 */
	private Timer progressTimer = null;
	/**
	 * Gate for the close button and back key: until showFinalPage sets it, neither returns a
	 * reward result.
	 */
	private boolean rewardGranted = false;
	private boolean adClicked = false;
	/**
	 * Holds the player made in surfaceCreated so releaseAndFinish and surfaceDestroyed can release
	 * it; null when no player is live.
	 */
	private MediaPlayer mediaPlayer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since the platform rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// For rotatable configs, locks to the sensor variant of whichever side is currently
		// longer, e.g. 1080 wide by 1920 high gives portrait.
		if (Config.orientation ==  Orientation.All || Config.orientation ==  Orientation.Rotate) {
			//for rotatable orientation, set it based on screen resolution and device orientation
			if (getResources().getDisplayMetrics().widthPixels>getResources().getDisplayMetrics().heightPixels) {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		    } else {
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		    }
		}
		
		if (Config.orientation ==  Orientation.Landscape) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		if (Config.orientation ==  Orientation.Portrait) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent!=null) {
			// Missing extras replace the empty-string defaults with null.
			videoUrl = intent.getStringExtra("gi_video_url");
			Logger.info("Starting video activity with url: " + videoUrl);
			
			finalUrl = intent.getStringExtra("gi_final_url");
			Logger.info("Container will be: " + finalUrl);
			
			adId = intent.getStringExtra("gi_ad_id");
			Logger.info("Ad ID will be: " + adId);
			
			appId = intent.getStringExtra("gi_app_id");
			Logger.info("App ID will be: " + appId);
			
			// The int extra indexes DisplayMode in declaration order, defaulting to the first
			// constant; an index outside the enum throws ArrayIndexOutOfBoundsException.
			adMode = DisplayMode.values()[intent.getIntExtra("gi_ad_mode", 0)];
			Logger.info("Display mode: " + adMode);
		} else {
			// adMode stays null here, so every check below treats it as non-preroll.
			Logger.error("Video Activity started without intent");
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Immersive flags exist from API 19; older devices rely on FLAG_FULLSCREEN alone.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
		setContentView(R.layout.activity_giinhouse);
		//configure button appearance for close button
		Button bt = (Button)findViewById(R.id.ButtonClose);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the reward is granted do nothing; afterwards the result carries
				// give_reward=1 and give_clicked as 1 or 0.
				if (rewardGranted) {
					Intent intent = new Intent();
					intent.putExtra("give_reward", 1);
					intent.putExtra("give_clicked", adClicked ? 1 : 0);
					setResult(RESULT_OK, intent);
					releaseAndFinish();
				}
			}
		});
		if (adMode == DisplayMode.PREROLL) {
			// Preroll hides the close button, so exit is through a tap on the video, the back key
			// or completion.
			bt.setVisibility(View.GONE);
		} else {
			bt.setVisibility(View.VISIBLE);
		}
		WebView wv = (WebView)findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.info("Overriding url: "+url);
				// Store links open in an external activity in a new task; returning true keeps the
				// WebView from loading them, even when no handler exists and the failure is only
				// logged.
				if (url.startsWith("market://")) {
					Logger.info("it starts with market, false");
					try {
						final Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentMarket);
					} catch (Exception exMarket) {
						Logger.warn("Failed to open market intent");
					}
					return true;
				} else {
					// Links with this prefix get the app and ad IDs appended as a c parameter,
					// e.g. appId app1 and adId ad7 add &c=app1_ad7, and count as a click for
					// give_clicked; the & assumes the URL already has a query.
					if (url.startsWith("https://app.appsflyer.com/")) {
						url = url + "&c=" + appId+"_"+adId;
						Logger.info("Enlarged url: "+url);
						adClicked = true;
					}
					Logger.info("simple url");
					// Every other URL loads in this same WebView rather than leaving the activity.
					view.loadUrl(url);
					return true;
				}
			}
		});
		// The WebView stays hidden under the video until showFinalPage reveals it.
		wv.setVisibility(View.GONE);
		rewardGranted = false;
		startVideoPlayback();
	}
	
	public void releaseAndFinish() {
		// The timer is stopped first so no tick touches a player that is being released.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		// Any failure from stop or release is swallowed; the field is still cleared so repeated
		// calls skip it.
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
			mediaPlayer = null;
		} catch (Exception ex) {
			mediaPlayer = null;
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Preroll exits at once with RESULT_OK and no extras.
		if (adMode == DisplayMode.PREROLL) {
			setResult(RESULT_OK, new Intent());
			releaseAndFinish();
		} else {
			//Wait until actual finish
			if (rewardGranted) {
				Intent intent = new Intent();
				intent.putExtra("give_reward", 1);
				intent.putExtra("give_clicked", adClicked ? 1 : 0);
				setResult(RESULT_OK, intent);
				releaseAndFinish();
			} else {
				// Before the reward, back asks for confirmation; "yes" finishes without setResult,
				// so the caller gets the platform default RESULT_CANCELED.
				new AlertDialog.Builder(this)
			    .setTitle(R.string.gi_cancel_header)
			    .setMessage(R.string.gi_cancel_body)
			    .setCancelable(true)
			    .setNegativeButton(R.string.gi_cancel_no,new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int whichButton) {
			    	  //do nothing
			      }
			    })
			    .setPositiveButton(R.string.gi_cancel_yes,new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int whichButton) {
				    	  releaseAndFinish();
				      }
				    }).show();
			}
		}
	}
	
	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	public void showFinalPage() {
		// Preroll skips the page and finishes; other modes swap the surface for the WebView
		// loading finalUrl and turn the countdown label into an X.
		if (adMode == DisplayMode.PREROLL) {
			setResult(RESULT_OK, new Intent());
			releaseAndFinish();
		} else {
			((Button)findViewById(R.id.ButtonClose)).setText(" X ");
			((SurfaceView)findViewById(R.id.SurfaceView)).setVisibility(View.GONE);
			// Hiding the SurfaceView above destroys its surface, which runs surfaceDestroyed and
			// releases the player.
			WebView wv = (WebView)findViewById(R.id.webview);
			wv.setVisibility(View.VISIBLE);
			wv.loadUrl(finalUrl);
			Logger.info("Loaded: " + finalUrl);
		}
		// Set in both modes; this is what unlocks the close button and the reward result on back.
		rewardGranted = true;
	}
	
	public void startVideoPlayback() {
		try {
			//play the video
			final SurfaceView svideo = (SurfaceView)findViewById(R.id.SurfaceView);
			svideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only preroll reacts to taps on the video, skipping straight to
					// showFinalPage, which finishes it.
					if (adMode == DisplayMode.PREROLL) {
						showFinalPage();
					}
				}
			});
			
			SurfaceHolder holder = svideo.getHolder();
			// Playback follows the surface lifecycle: each new surface builds a fresh player from
			// videoUrl, so a surface recreated mid-video plays it from the start.
			holder.addCallback(new Callback() {
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Without a surface the player cannot render, so the timer and player are
					// dropped here while the activity stays open.
					if (progressTimer != null) {
						progressTimer.cancel();
						progressTimer = null;
					}
					if (mediaPlayer != null) {
						try {
							mediaPlayer.release();
						} catch (Exception ex) {
							
						}
						mediaPlayer = null;
					}
					
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						final MediaPlayer player = new MediaPlayer();
						mediaPlayer = player;
						player.setDisplay(holder);
						// Preparation is asynchronous, and sizing waits for onPrepared because the
						// video dimensions are known only then.
						player.setDataSource(videoUrl);
						player.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									Logger.info("onPrepared");
									int cvWidth = GIInhouseActivity.this.getWindowManager().getDefaultDisplay().getWidth();
									int cvHeight = GIInhouseActivity.this.getWindowManager().getDefaultDisplay().getHeight();
									int videoWidth = mp.getVideoWidth();
									int videoHeight = mp.getVideoHeight();
									float viewRatio = cvWidth/((float)cvHeight);
									float videoRatio = videoWidth/((float)videoHeight);
									FrameLayout fv = (FrameLayout)findViewById(R.id.FrameLayout01);
									ViewGroup.LayoutParams params = svideo.getLayoutParams();
									
									// Fits the video inside the screen: a relatively wider video
									// fills the width and is centred vertically, otherwise it
									// fills the height and is centred horizontally. E.g. a
									// 1080x1920 screen (0.5625) with a 1280x720 video (about
									// 1.778) gives width 1080, height 607 and a top margin of
									// (1920-607)/2 = 656.
									if (videoRatio>viewRatio) {
										params.width = cvWidth;
										params.height = (int)(cvWidth/videoRatio);
										FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams)fv.getLayoutParams();
										margins.setMargins(0, (cvHeight-params.height)/2, 0, 0);
										fv.setLayoutParams(margins);
									} else {
										params.width = (int)(cvHeight*videoRatio);
										params.height = cvHeight;
										FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams)fv.getLayoutParams();
										margins.setMargins((cvWidth-params.width)/2, 0, 0, 0);
										fv.setLayoutParams(margins);
									}
									
									svideo.setLayoutParams(params);
									mp.start();
									//fire event
									AdEvents.fire(AdEvents.EventType.FAIL_VIDEO_PLAY);
									// Ticks every 500 ms on the Timer's own thread, so the button
									// text is set through runOnUiThread.
									progressTimer = new Timer();
									progressTimer.schedule(new TimerTask() {
										public void run() {
											try {
												if (player != null) {
													if (player.isPlaying()) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																try {
																	if (player != null) {
																		if (player.isPlaying()) {
																			int duration = player.getDuration();
																			// Remaining whole seconds, truncated: duration 30000
																			// ms at position 12400 ms shows 17.
																			int position = player.getCurrentPosition();
																			((Button)findViewById(R.id.ButtonClose)).setText(" " + String.valueOf((int)((duration-position)/1000f)) + " ");
																		}
																	}
																} catch (Exception ex) {
																	
																}
															}
														});
													}
												}
											} catch (Exception ex) {
												
											}
										}
									}, 0, 500);
								} catch (Exception ex) {
									// Any failure while sizing or starting ends the activity
									// without a result.
									Logger.info("onException: " + ex.getMessage());
									releaseAndFinish();
								}
							}
						});
						player.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Stops the countdown, then shows the final page on the UI thread.
								if (progressTimer != null) {
									progressTimer.cancel();
									progressTimer = null;
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showFinalPage();
									}
								});
							}
						});
						player.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								// A playback error closes the activity without setting a result.
								Logger.info("onError: "+what+" / "+extra);
								releaseAndFinish();
								return false;
							}
						});
						player.prepareAsync();
					} catch (Exception e) {
						// Failures creating or configuring the player end the activity.
						Logger.info("onException: " + e.getMessage());
						releaseAndFinish();
					}
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width,
						int height) {
					
				}
			});
		} catch (Exception ex) {
			// If wiring the surface fails, the activity closes at once.
			Logger.info("onException: " + ex.getMessage());
			releaseAndFinish();
		}
	}
	
}
