/*
 * Draws frames for one display into a TextureView through a separate render thread. create builds
 * the view. When its surface texture becomes available it is kept and passed with its size to
 * ChromeCastRD.sessionStarted. renderFrameToTexture starts MultiDisplayRenderThread on first use
 * with the caller's current EGL context, so it must be called on the thread where that context is
 * current. A destroyed surface or destroy ends the session and finishes the thread.
 */
package com.elravo.cloudraiders;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class MultiDisplayPresentation {

	private static final String TAG = "MultiDisplayPresent";

	/**
	 * Display id that keys every ChromeCastRD call for this presentation.
	 */
	private int presentationID = 0;

	private TextureView mTextureView;
	private SurfaceTexture mSurfaceTexture;
	private MultiDisplayRenderThread mRenderThread;

	public MultiDisplayPresentation(Display display) {
		presentationID = display.getDisplayId();
	}

	/**
	 * Only builds the view; the surface callbacks fire after the view from getView is attached to
	 * a window.
	 */
	public void create() {
		Log.d(TAG, "create");

		mTextureView = new TextureView(SDLActivity.mSingleton);

		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			public void  onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				Log.d(TAG, "onSurfaceTextureAvailable(" + width + "x" + height + "): " + presentationID);
				mSurfaceTexture = surfaceTexture;
				ChromeCastRD.sessionStarted(presentationID, MultiDisplayPresentation.this, width, height);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				Log.d(TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
			}

			@Override
			public boolean  onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				ChromeCastRD.sessionEnded(presentationID);
				Log.d(TAG, "onSurfaceTextureDestroyed");
				if (mRenderThread != null) {
					mRenderThread.finish();
					mRenderThread = null;
					Log.d(TAG, "RemoteDisplayTextureRenderThread destroyed...");
				}
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}

	public void destroy() {
		ChromeCastRD.sessionEnded(presentationID);
		if (mRenderThread != null) {
			mRenderThread.finish();
		}
		mRenderThread = null;
		mTextureView = null;
	}

	public TextureView getView() {
		return mTextureView;
	}

	/**
	 * Starts the render thread once, and only if a surface texture and a current EGL context
	 * exist; each missing piece logs a warning and returns, so the next renderFrameToTexture tries
	 * again.
	 */
	private void initRenderThread() {
		Log.d(TAG, "initRenderThread");
		if (mRenderThread == null) {
			if (mSurfaceTexture == null) {
				Log.w(TAG, "Can't create render thread, no active surface texture to render to.");
				return;
			}

			EGL10 egl = (EGL10) EGLContext.getEGL();
			if (egl == null) {
				Log.w(TAG, "Can't create render thread, could not obtain the EGL object.");
				return;
			}
			// eglGetCurrentContext gives the context bound to the calling thread, and the render
			// thread is handed it to share data with.
			EGLContext eglContext = egl.eglGetCurrentContext();
			if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
				Log.w(TAG, "Can't create render thread, no active eglContext. This context must be the one Unity uses for rendering so we can share data.");
				return;
			}

			mRenderThread = new MultiDisplayRenderThread(this, eglContext, mSurfaceTexture);
			mRenderThread.start();
		}
	}

	public void onGlError(String funcName, int error, String errorString) {
	}

	/**
	 * Draws the texture idTexture through the render thread; frames requested before the surface
	 * is available are dropped.
	 */
	public void renderFrameToTexture(int idTexture) {
		if (mRenderThread == null) {
			initRenderThread();
		}

		// the render thread stays null while no surface texture or EGL context is available
		if (mRenderThread != null) {
			mRenderThread.renderFrame(idTexture);
		}
	}

	/**
	 * Forwards completion of a frame to ChromeCastRD with this display's id.
	 */
	public void notifyRemoteFrameDone(int idColorStream)
	{
		ChromeCastRD.notifyFrameDone(presentationID,idColorStream);
	}
}
