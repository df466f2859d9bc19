/*
 * Plays a video held in memory on a TextureView laid over the SDL activity and reports outcomes
 * through SDLMain.mcVideoPlayerEvent. PlayVideo stores the bytes; if no surface texture exists yet
 * it only shows the view, and onSurfaceTextureAvailable replays the stored buffer. With a surface
 * it builds a MediaPlayer fed by MemoryMediaSource and prepares it asynchronously, then onPrepared
 * fits the view to the requested box and starts playback. mCanPlay blocks a second start while a
 * player is active; StopVideo and onCompletion release the player and reopen it.
 */
package com.elravo.cloudraiders;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * MediaDataSource and MediaPlayer.setDataSource(MediaDataSource) exist only from API level 23.
 */
@TargetApi(Build.VERSION_CODES.M)
class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
  private RelativeLayout mViewLayout;
  private TextureView mTextureView;
  private SurfaceTexture mSurfaceTexture;
  private MediaPlayer mMediaPlayer;

  /**
   * Turns false only once a player is actually created, and back to true whenever that player is
   * released.
   */
  private boolean mCanPlay = true;
  private boolean mLooping = false;
  /**
   * Box requested by the game, in view pixels; the video is fitted inside it, not stretched.
   */
  private int mX = 0;
  private int mY = 0;
  private int mW = 256;
  private int mH = 256;

  /**
   * True from onPrepared until stop or completion; until then the real video dimensions are
   * unknown, so layout is deferred.
   */
  private boolean mVideoReady = false;
  private int mVideoWidth = 256;
  private int mVideoHeight = 256;

  /**
   * Last bytes handed to PlayVideo, kept so playback can start once the surface arrives and so
   * looping can restart from it.
   */
  private byte[] mDataBuffer;

  VideoPlayer() {
    IntLog.d("VideoPlayer", "VideoPlayer()");

    // Create view
    mTextureView = new TextureView(SDLActivity.mSingleton);
    mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        IntLog.d("VideoPlayer", "onSurfaceTextureAvailable(" + width + "x" + height + ")");
        mSurfaceTexture = surfaceTexture;
        // A PlayVideo call made before the surface existed resumes here.
        if (mDataBuffer != null) {
          PlayVideo(mDataBuffer);
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        IntLog.d("VideoPlayer", "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        IntLog.d("VideoPlayer", "onSurfaceTextureDestroyed");
        // With no texture, the next PlayVideo only shows the view and waits for a new one.
        mSurfaceTexture = null;
        return false;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      }
    });
    mTextureView.setVisibility(View.GONE);

    // Create holding layout
    mViewLayout = new RelativeLayout(SDLActivity.mSingleton);
    mViewLayout.addView(mTextureView);
    // The layout fills the content area, so setX/setY in UpdatePosition are offsets from its
    // top-left corner.
    SDLActivity.mSingleton.addContentView(mViewLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  //  game API

  boolean CanPlayVideo() {
    return mCanPlay;
  }

  void PlayVideo(byte[] dataBytes) {
    IntLog.d("VideoPlayer", "PlayVideo()");
    if (!mCanPlay) {
      IntLog.d("VideoPlayer", "PlayVideo() can't play");
      SDLMain.mcVideoPlayerEvent("PlayFailure", "can't play", "", "");
      return;
    }
    mDataBuffer = dataBytes;
    // A GONE view gets no surface; showing it lets the texture be created, which calls PlayVideo
    // again through the listener.
    if (mSurfaceTexture == null) {
      IntLog.d("VideoPlayer", "PlayVideo() waiting for surface");
      mTextureView.setVisibility(View.VISIBLE);
      return;
    }
    mCanPlay = false;
    mTextureView.setVisibility(View.VISIBLE);

    // Create player
    IntLog.d("VideoPlayer", "PlayVideo() Launching player");
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mMediaPlayer.setDataSource(new MemoryMediaSource(dataBytes));
    mMediaPlayer.setOnCompletionListener(this);
    mMediaPlayer.setOnPreparedListener(this);

    // Bind player with surface
    try {
      mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
    } catch (Exception e) {
      IntLog.d("VideoPlayer", "PlayVideo() Failed to set surface");
      throw e;
    }

    // And go
    mMediaPlayer.prepareAsync();
  }

  void StopVideo() {
    IntLog.d("VideoPlayer", "StopVideo()");
    if (mMediaPlayer != null) {
      mMediaPlayer.stop();
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    mTextureView.setVisibility(View.GONE);
    mVideoReady = false;
    // Reopens PlayVideo even if stop arrives before onPrepared.
    mCanPlay = true;
  }

  void SetLooping(boolean looping) {
    IntLog.d("VideoPlayer", "SetLooping() " + looping);
    mLooping = looping;
  }

  void SetPosition(int x, int y) {
    IntLog.d("VideoPlayer", "SetPosition() " + x + "; " + y);
    mX = x;
    mY = y;
    // Before onPrepared the values are only stored and applied by the UpdatePosition call there.
    if (mVideoReady)
      UpdatePosition();
  }

  void SetSize(int w, int h) {
    IntLog.d("VideoPlayer", "SetSize() " + w + "x" + h);
    mW = w;
    mH = h;
    if (mVideoReady)
      UpdatePosition();
  }

  /**
   * Uniform fit, centred: box 800x600 at (100,50) and a 1920x1080 video give scales 0.4167 and
   * 0.5556; the smaller yields 800x450, placed at (100,125).
   */
  private void UpdatePosition() {
    float xscale = (float) mW / (float) mVideoWidth;
    float yscale = (float) mH / (float) mVideoHeight;
    float scale = xscale < yscale ? xscale : yscale;
    int vw = (int) ((float) mVideoWidth * scale + 0.5f);
    int vh = (int) ((float) mVideoHeight * scale + 0.5f);
    int vx = mX + (mW - vw) / 2;
    int vy = mY + (mH - vh) / 2;
    IntLog.d("VideoPlayer", "UpdatePosition() " + vx + "; " + vy + ", " + vw + "x" + vh);
    mTextureView.setX(vx);
    mTextureView.setY(vy);
    mTextureView.getLayoutParams().width = vw;
    mTextureView.getLayoutParams().height = vh;
    mTextureView.requestLayout();
  }

  //  media player callbacks

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    IntLog.d("VideoPlayer", "onPrepared()");
    // Reads the field, not the callback argument; both refer to the same player here.
    mVideoWidth = mMediaPlayer.getVideoWidth();
    mVideoHeight = mMediaPlayer.getVideoHeight();
    IntLog.d("VideoPlayer", "onPrepared() Size " + mVideoWidth + "x" + mVideoHeight);
    mVideoReady = true;
    // View changes must run on the UI thread; errors there are only logged, so no failure event is
    // sent.
    SDLActivity.mSingleton.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          UpdatePosition();
          mMediaPlayer.start();
          SDLMain.mcVideoPlayerEvent("PlaySuccess", "", "", "");
        } catch (Exception e) {
          IntLog.e("VideoPlayer", "onPrepared() failed with: " + e.toString());
        }
      }
    });
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    IntLog.d("VideoPlayer", "onCompletion()");
    // Looping replaces the player: it is released, mCanPlay reset so PlayVideo accepts the same
    // buffer again, and "0" tells the game more plays follow.
    if (mLooping) {
      IntLog.d("VideoPlayer", "onCompletion() Loop again");
      mMediaPlayer.release();
      mMediaPlayer = null;
      mVideoReady = false;
      mCanPlay = true;
      SDLMain.mcVideoPlayerEvent("PlayCompleted", "0", "", "");
      PlayVideo(mDataBuffer);
    } else {
      IntLog.d("VideoPlayer", "onCompletion() stop");
      mMediaPlayer.release();
      mMediaPlayer = null;
      mTextureView.setVisibility(View.GONE);
      mVideoReady = false;
      mCanPlay = true;
      SDLMain.mcVideoPlayerEvent("PlayCompleted", "1", "", "");
    }
  }

  //  helper

  @TargetApi(Build.VERSION_CODES.M)
  class MemoryMediaSource extends MediaDataSource {
    private byte[] mData;

    MemoryMediaSource(byte[] data) {
      mData = data;
    }

    @Override
    public long getSize() {
      return mData.length;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
      if (mData == null) {
        IntLog.d("VideoPlayer", "MemoryMediaSource::readAt() No buffer available");
        return -1;
      }
      // Example: 100 bytes, position 90, size 32 clamps size to 10 and copies bytes 90..99;
      // position 100 leaves size 0, so -1 signals end of data.
      if (position > mData.length) {
        IntLog.d("VideoPlayer", "MemoryMediaSource::readAt() Requested position " + position + " outside data " + mData.length);
        return -1;
      }
      if (position + size > mData.length) {
        size = mData.length - (int) position;
      }
      if (size > 0) {
        System.arraycopy(mData, (int) position, buffer, offset, size);
        return size;
      } else
        return -1;
    }

    @Override
    public void close() {
      mData = null;
    }
  }
}
