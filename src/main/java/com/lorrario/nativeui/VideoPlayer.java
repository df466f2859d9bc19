/*
 * Plays one video at a time, from an asset or a file path, inside a rectangle over the SDL layout.
 * _targetState holds what callers asked for and _state what the MediaPlayer is doing, and both
 * change under _lock. A start records the request and posts layoutOperation, which adds the views.
 * surfaceCreated then builds and prepares the player, and onVideoPrepared starts it 500 ms later.
 * Completion, errors, stop, touch and terminate all end in onVideoStopped, which removes views,
 * releases the player and notifies native code.
 */
package com.lorrario.nativeui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorrario.core.MainActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

public class VideoPlayer {
	private static final String TAG = "VideoPlayer";
	/**
	 * Divisor turning _volume into MediaPlayer gain, e.g. 50 gives 0.5f on both channels.
	 */
	private static final int MAX_VOLUME = 100;
	private int             _volume = 0;    // min = 0, max = 100;

	/**
	 * UNPREPARED lasts from player creation to a successful start; PLAYING also persists after
	 * surfaceDestroyed releases the player, marking a video to resume.
	 */
	private enum PlayerState
	{
		NULL, UNPREPARED, PLAYING;
	}
	/**
	 * TERMINATE is never reset by onVideoStopped, so after terminate() both start methods keep
	 * returning false.
	 */
	private enum TargetState
	{
		NULL, PLAYING, TERMINATE;
	}

	private MediaPlayer  _player;
	private final Object _lock  		= new Object();
	private PlayerState  _state 		= PlayerState.NULL;
	private TargetState  _targetState   = TargetState.NULL;
	private String       _assetFile;
	private String       _fsFile;
	private Rect         _videoRect;
	private SurfaceView  _videoSurface;
	private SurfaceView  _backgroundSurface;
	/**
	 * Position in ms saved when the surface is destroyed mid-play; 0 means start from the
	 * beginning.
	 */
	private int          _seekTo;
	

	public VideoPlayer()
	{
		_player 			= null;
		_videoSurface 		= null;
		_backgroundSurface 	= null;
		_assetFile     		= null;
		_fsFile        		= null;
		_videoRect     		= null;
		_seekTo        		= 0;
	}

	public void setVolume(int vol)
	{
		synchronized (_lock)
		{
			_volume = vol;
			// Only applied to a started player; otherwise startPlaying picks up the stored value.
			if (_state == PlayerState.PLAYING && _player != null) {
				float volume = (float)_volume / MAX_VOLUME;
				_player.setVolume(volume, volume);
			}
		}
	}

	public boolean isPlaying()
	{		
		synchronized(_lock)
		{
			// True from the moment a start is requested, and still true after stopCurrentVideo
			// until the deferred teardown runs.
			return (_targetState == TargetState.PLAYING || _state == PlayerState.PLAYING);
		}
	}

	public boolean startAssetVideo(final String fileName, final int x, final int y, final int width, final int height)
	{
		synchronized (_lock) {
			if (_targetState != TargetState.NULL || _state != PlayerState.NULL)
				return false;

			// Clearing first leaves only one source set, so unsyncCreatePlayer can't pick up a
			// stale path.
			unsyncClear();
			_targetState = TargetState.PLAYING;
			_assetFile = fileName;
			// Rect takes right/bottom: x=10, y=20, width=300, height=200 gives (10,20,310,220).
			_videoRect = new Rect(x, y, x + width, y + height);
		}
		MainActivity.postLayoutOperation(layoutOperation);

		return true;
	}

	public boolean startFileVideo(final String fileName, final int x, final int y, final int width, final int height)
	{
		synchronized (_lock) {
			if (_targetState != TargetState.NULL || _state != PlayerState.NULL)
				return false;

			unsyncClear();
			_targetState = TargetState.PLAYING;
			_fsFile = fileName;
			_videoRect = new Rect(x, y, x + width, y + height);
		}
		MainActivity.postLayoutOperation(layoutOperation);

		return true;
	}

	public boolean stopCurrentVideo()
	{
		synchronized (_lock) {
			if (_targetState != TargetState.PLAYING)
				return false;

			_targetState = TargetState.NULL;
			// A started player is torn down 5 ms later on the UI thread; otherwise
			// layoutOperation, surfaceCreated or startPlaying later see the cleared target and
			// stop.
			if (_state == PlayerState.PLAYING) {
				final java.util.Timer timer = new java.util.Timer();
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onVideoStopped();
							}
						});
						timer.cancel(); //Terminate the timer thread
					}
				}, 5);
			}
			return true;
		}
	}

	public void terminate()
	{
		synchronized (_lock) {
			_targetState = TargetState.TERMINATE;
			// Unlike stopCurrentVideo, teardown happens at once on the calling thread.
			if (_state == PlayerState.PLAYING)
				onVideoStopped();
		}
	}

	private void unsyncClear() {
		_assetFile = null;
		_fsFile = null;
		_videoRect = null;
		_videoSurface = null;
		_backgroundSurface = null;
		_seekTo = 0;
	}

	/**
	 * Adds a full-screen white background, then the video view at _videoRect; a request withdrawn
	 * before this runs goes straight to the stop path.
	 */
	private SDLActivity.LayoutOperation layoutOperation = new SDLActivity.LayoutOperation() {
		@Override
		public void handleLayout(ViewGroup layout) {
			synchronized (_lock) {
				if (_targetState == TargetState.PLAYING) {
					_backgroundSurface = new SurfaceView(MainActivity.getContext());
					WindowManager wm = (WindowManager) MainActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(metrics);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
					params.leftMargin = 0;
					params.topMargin = 0;
					_backgroundSurface.setBackgroundColor(Color.WHITE);
					layout.addView(_backgroundSurface);

					_videoSurface = new SurfaceView(MainActivity.getContext());
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(_videoRect.width(), _videoRect.height());
					params1.leftMargin = _videoRect.left;
					params1.topMargin = _videoRect.top;
					layout.addView(_videoSurface, params1);
					_videoSurface.requestFocus();
					_videoSurface.setBackgroundColor(Color.WHITE);

					// Player creation waits until this surface exists.
					_videoSurface.getHolder().addCallback(surfCallback);
					_videoSurface.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Any touch-down on the video stops it, and every touch on the view is
							// consumed.
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								stopCurrentVideo();
							return true;
						}
					});
				}
				else
					onVideoStopped();
			}
		}
	};

	private SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
			Log.d(TAG, "Surface changed");
		}
		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			Log.d(TAG, "Surface created");
			boolean needPrepare = false;
			synchronized (_lock)
			{
				// UNPREPARED is skipped so setup isn't repeated; PLAYING here means resuming after
				// surfaceDestroyed.
				if (_state == PlayerState.NULL || _state == PlayerState.PLAYING)
				{
					if (_targetState == TargetState.PLAYING)
					{
						unsyncCreatePlayer(arg0);
						// A data-source failure has already released and nulled the player via
						// onError, which skips prepare.
						needPrepare = _player != null;
					} else
						onVideoStopped();
				}
			}
			if (needPrepare)
				try {
					_player.prepare();
				} catch (IOException e) {
					onError(e);
				}
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			Log.d(TAG, "Surface destroyed");
			synchronized (_lock)
			{
				if (_state == PlayerState.PLAYING)
				{
					// The player is released but _state stays PLAYING, so the next surfaceCreated
					// rebuilds it and startPlaying seeks back.
					_seekTo = _player.getCurrentPosition();
					unsyncReleasePlayer();
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener onVideoEnd = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer p) {
			onVideoStopped();
		}
	};

	private MediaPlayer.OnPreparedListener onVideoPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer p) {	
			Log.i(TAG, "height " + _player.getVideoHeight() + " width " + _player.getVideoWidth());

			// A zero video dimension is treated as an error.
			if( _player.getVideoHeight() == 0 || _player.getVideoWidth() == 0)
			  onError(null);
			else
			{
				_player.setDisplay(_videoSurface.getHolder());
				_player.seekTo(0);
		        // Start is delayed 500 ms and moved to the UI thread; the null checks skip it if
		        // onVideoStopped ran meanwhile, and only then does the white surface turn
		        // transparent.
		        Timer timer = new Timer();	        
		        timer.schedule(new TimerTask() {
					@Override
					public void run() {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (_player != null && _videoSurface != null)
								{
									_videoSurface.setBackgroundColor(Color.TRANSPARENT);
									startPlaying();
								}
							}
						});
					}
				}, 500);
			}
		}
	};

	private MediaPlayer.OnErrorListener onVideoError = new MediaPlayer.OnErrorListener()
	{
	    @Override
	    public boolean onError(MediaPlayer mp, int what, int extra)
	    {
	        onPlayerError(what, extra);
	        // Returning true marks the error handled, so MediaPlayer does not also call the
	        // completion listener.
	        return true;
	    }
	};

	private void startPlaying() {
		// A target changed during the delay stops the video instead.
		if (_targetState == TargetState.PLAYING) {
			_player.start();
			// A start() that doesn't take effect counts as an error.
			if (_player.isPlaying()) {
				_state = PlayerState.PLAYING;

				if (_seekTo > 0) {
					// The seek comes after start, resuming at the saved position.
					_player.seekTo(_seekTo);
					_seekTo = 0;
				}
				float volume = (float)_volume / MAX_VOLUME;
				_player.setVolume(volume, volume);
			} else
				onError(null);
		} else
			onVideoStopped();
	}


	private void unsyncCreatePlayer(SurfaceHolder hld) {
		_player = new MediaPlayer();
		_state = PlayerState.UNPREPARED;
		_player.setScreenOnWhilePlaying(true);
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setOnCompletionListener(onVideoEnd);
		_player.setOnPreparedListener(onVideoPrepared);
		_player.setOnErrorListener(onVideoError);

		try {
			// An asset name takes priority over a file path, and the descriptor is closed in
			// finally once the data source is set.
			if (_assetFile != null) {
				Context ctx = MainActivity.getInstance().getApplicationContext();
				AssetFileDescriptor afd = null;
				try {
					afd = ctx.getAssets().openFd(_assetFile);
					_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					if (afd != null) afd.close();
				}
			} else if (_fsFile != null)
				_player.setDataSource(_fsFile);
			else throw new Exception("FILE is null");
		} catch (Exception e) {
			onError(e);
		}
	}

	private void onError(Throwable t)
	{
		if(t != null)
			Log.e(TAG, "VIDEO ERROR", t );
		else
			Log.e(TAG, "VIDEO ERROR" );
		onVideoStopped();
	}
	
	private void onPlayerError(int what, int extra)
	{
	    Log.e(TAG, String.format("VIDEO ERROR %d %d", what, extra));
	    onVideoStopped();
	}

	/**
	 * Repeat calls find no surface or player, only reset state and notify again.
	 */
	private void onVideoStopped()
	{
		Log.d(TAG, "video stopped");
		synchronized(_lock)
		{
			destroyVideoSurface();
			unsyncReleasePlayer();
			_state = PlayerState.NULL;
			if (_targetState != TargetState.TERMINATE)
				_targetState = TargetState.NULL;
		}
		// Native notification runs after _lock is released.
		save_native_onVideoStopped();
	}

	private void destroyVideoSurface()
	{
		if (_videoSurface != null) {
			// References are copied because the fields are nulled right away, while removal runs
			// later in the posted operation.
			final SurfaceView surface = _videoSurface;
			final SurfaceView backgroundSurface = _backgroundSurface;
			MainActivity.postLayoutOperation(new SDLActivity.LayoutOperation() {
				@Override
				public void handleLayout(ViewGroup layout) {
					// Detaching the callback first keeps the view's removal from reaching
					// surfCallback.
					surface.getHolder().removeCallback(surfCallback);
					ViewGroup parent = (ViewGroup) surface.getParent();
					if (parent != null) {
						parent.removeView(surface);
						parent.removeView(backgroundSurface);
					}
				}
			});
		}
		_videoSurface = null;
		_backgroundSurface = null;
	}

	private void save_native_onVideoStopped()
	{
		try{
			// Throwable is caught, so a missing native binding only logs.
			native_onVideoStopped();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Can't call native onStop method", t);
		}
	}

	private void unsyncReleasePlayer()
	{
		if(_player != null)
		{
			// Listeners are detached before release so no later completion or error callback
			// reaches this object.
			_player.setOnCompletionListener(null);
			_player.setOnErrorListener(null);
			_player.release();
		}
	    _player = null;
	}
	private native void native_onVideoStopped();
}
