/*
 * The surface callbacks drive the lifecycle: creation turns the accelerometer on and sets
 * SDLMain.mSurfaceCreated, destruction turns it off and suspends rendering, and each size change
 * is passed on with a mapped pixel format. initEGL must run first to choose a config and create
 * the context, and createEGLSurface binds a window surface to it. Restore rebuilds that surface
 * for the kept context, and destroyEGL releases everything so initEGL can run again. Key, touch
 * and sensor callbacks go straight to SDLActivity's native entry points.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// The game's GL surface: the engine draws into it through the EGL context made here (initEGL/flipEGL/destroyEGL,
// called through SDLActivity), and it hands size changes, keys, touches and the accelerometer to the engine
public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener, SensorEventListener
{
	/**
	 * Static so other code can read whether the window has focus without holding this view.
	 */
	public static boolean mHasFocusNow = false;

	/**
	 * EGL10 has no constant for this context attribute key, so it is spelled out here for
	 * eglCreateContext.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Renderable-type bits for the config request; initEGL picks one according to the major
	 * version.
	 */
	private static final int EGL_OPENGL_ES_BIT = 1;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	// SDL pixel formats handed with the size
	private static final int SDL_PIXELFORMAT_RGB565 = 0x15151002;
	private static final int SDL_PIXELFORMAT_RGB888 = 0x16161804;
	private static final int SDL_PIXELFORMAT_RGBA8888 = 0x16462004;
	private static final int SDL_PIXELFORMAT_RGBX8888 = 0x16261804;

	/**
	 * initEGL sets the first three and createEGLSurface sets the surface; destroyEGL clears all
	 * four, and a null display means EGL is not initialized.
	 */
	private EGLDisplay mEGLDisplay = null;
	private EGLConfig mEGLConfig = null;
	private EGLContext mEGLContext = null;
	private EGLSurface mEGLSurface = null;

	private SensorManager mSensorManager;

	public SDLSurface(Context context)
	{
		super(context);
		getHolder().addCallback(this);

		// Key events reach only the focused view, so focus is also needed in touch mode for onKey
		// to fire.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this);
		setOnTouchListener(this);

		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		IntLog.d("MC_dev", "SDLSurface: surfaceCreated");
		enableSensor(Sensor.TYPE_ACCELEROMETER, true);
		SDLMain.mSurfaceCreated = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		IntLog.d("MC_dev", "SDLSurface: surfaceDestroyed");
		enableSensor(Sensor.TYPE_ACCELEROMETER, false);
		// The engine is called only after SDLMain reports it initialized, so a surface lost during
		// startup never reaches native code.
		if (SDLMain.mainInit)
		{
			SDLMain.mcRenderSuspend();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		IntLog.d("MC_dev", "SDLSurface: surfaceChanged " + width + "x" + height + " format " + format);

		// Any format not listed below, RGB_565 included, is reported as RGB565.
		int sdlFormat = SDL_PIXELFORMAT_RGB565;
		switch (format)
		{
			case PixelFormat.RGBA_8888:
				sdlFormat = SDL_PIXELFORMAT_RGBA8888;
				break;
			case PixelFormat.RGBX_8888:
				sdlFormat = SDL_PIXELFORMAT_RGBX8888;
				break;
			case PixelFormat.RGB_888:
				sdlFormat = SDL_PIXELFORMAT_RGB888;
				break;
			default:
				break;
		}
		SDLActivity.onNativeResize(width, height, sdlFormat);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		mHasFocusNow = hasWindowFocus;
		// Only gaining focus is reported, as screen event 1; losing focus just updates the flag.
		if (hasWindowFocus && SDLMain.mainInit)
		{
			SDLMain.mcScreenEvent(1);
		}
	}

	public boolean initEGL(int majorVersion, int minorVersion)
	{
		IntLog.d("MC_dev", "SDLSurface: initEGL " + majorVersion + "." + minorVersion);
		try
		{
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// The version numbers EGL reports are not used.
			egl.eglInitialize(dpy, new int[2]);

			int renderableType = (majorVersion >= 2) ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT;
			// Asks for at least a 16-bit depth buffer; only the first matching config is taken.
			int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfig = new int[1];
			// A false return and zero matches both mean there is no config; nothing is stored in
			// either case.
			if (!egl.eglChooseConfig(dpy, configSpec, configs, 1, numConfig) || numConfig[0] == 0)
			{
				IntLog.e("MC_dev", "SDLSurface: no EGL config for " + majorVersion + "." + minorVersion);
				return false;
			}

			// The context gets the requested major version; minorVersion is only logged.
			int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, majorVersion, EGL10.EGL_NONE };
			EGLContext ctx = egl.eglCreateContext(dpy, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);
			if (ctx == null || ctx == EGL10.EGL_NO_CONTEXT)
			{
				IntLog.e("MC_dev", "SDLSurface: couldn't create EGL context");
				return false;
			}

			// Fields are set only after the context exists, so a failed attempt leaves the earlier
			// state as it was.
			mEGLDisplay = dpy;
			mEGLConfig = configs[0];
			mEGLContext = ctx;
			return createEGLSurface();
		}
		catch (Exception e)
		{
			IntLog.e("MC_dev", "SDLSurface: initEGL failed: " + e.toString());
			return false;
		}
	}

	private boolean createEGLSurface()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// The old surface is unbound from the context before it is destroyed, so the context is
		// free to be made current on the new one.
		if (mEGLSurface != null)
		{
			egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(mEGLDisplay, mEGLSurface);
			mEGLSurface = null;
		}

		EGLSurface surface = egl.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, getHolder(), null);
		if (surface == null || surface == EGL10.EGL_NO_SURFACE)
		{
			IntLog.e("MC_dev", "SDLSurface: couldn't create EGL surface");
			return false;
		}
		// If binding fails, the new surface is destroyed and mEGLSurface stays null, so
		// HasActiveContext reports false.
		if (!egl.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext))
		{
			IntLog.e("MC_dev", "SDLSurface: couldn't make EGL context current");
			egl.eglDestroySurface(mEGLDisplay, surface);
			return false;
		}
		mEGLSurface = surface;
		return true;
	}

	public void destroyEGL()
	{
		// When initEGL never stored a display there is nothing to release.
		if (mEGLDisplay == null)
		{
			return;
		}
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Unbinding first lets the surface and context really be destroyed instead of staying
		// alive while current.
		egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (mEGLSurface != null)
		{
			egl.eglDestroySurface(mEGLDisplay, mEGLSurface);
		}
		if (mEGLContext != null)
		{
			egl.eglDestroyContext(mEGLDisplay, mEGLContext);
		}
		egl.eglTerminate(mEGLDisplay);
		// Resetting every field makes HasActiveContext false and lets initEGL start over.
		mEGLSurface = null;
		mEGLContext = null;
		mEGLConfig = null;
		mEGLDisplay = null;
	}

	public void flipEGL()
	{
		try
		{
			EGL10 egl = (EGL10) EGLContext.getEGL();
			// Native rendering and GL commands are both finished before the swap, so the shown
			// frame is complete.
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);
			egl.eglWaitGL();
			egl.eglSwapBuffers(mEGLDisplay, mEGLSurface);
		}
		catch (Exception e)
		{
			// An EGL exception is logged and the frame dropped instead of ending the render loop.
			IntLog.e("MC_dev", "SDLSurface: flipEGL failed: " + e.toString());
		}
	}

	// Called by the game on its thread after the surface came back: a new EGL surface for the kept context
	public void Restore()
	{
		IntLog.d("MC_dev", "SDLSurface: Restore");
		// Without a context (never initialized, or destroyed) nothing is rebuilt; success shows
		// only through HasActiveContext, since the result of createEGLSurface is ignored.
		if (mEGLContext != null)
		{
			createEGLSurface();
		}
	}

	public boolean HasActiveContext()
	{
		return mEGLContext != null && mEGLSurface != null;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Back and volume keys go on to the activity
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
		{
			// Returning false leaves the key unhandled here, so the system and the activity see
			// it.
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			SDLActivity.onNativeKeyDown(keyCode);
			return true;
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			SDLActivity.onNativeKeyUp(keyCode);
			return true;
		}
		// Other actions, such as ACTION_MULTIPLE, are not consumed.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int touchDevice = event.getDeviceId();
		int action = event.getActionMasked();
		// A move event carries every active pointer, so each one is reported with its own id.
		if (action == MotionEvent.ACTION_MOVE)
		{
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				SDLActivity.onNativeTouch(action, event.getX(i), event.getY(i), event.getPressure(i), event.getPointerId(i), touchDevice);
			}
		}
		else
		{
			// Down and up events concern only the pointer at the action index, for example the
			// second finger lifting in a two-finger gesture.
			int i = event.getActionIndex();
			SDLActivity.onNativeTouch(action, event.getX(i), event.getY(i), event.getPressure(i), event.getPointerId(i), touchDevice);
		}
		// Every touch is consumed so that the view keeps receiving the rest of the gesture.
		return true;
	}

	private void enableSensor(int sensortype, boolean enabled)
	{
		if (mSensorManager == null)
		{
			return;
		}
		if (enabled)
		{
			Sensor sensor = mSensorManager.getDefaultSensor(sensortype);
			if (sensor != null)
			{
				// Updates come at game rate; a null handler delivers them on the main thread.
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, null);
			}
		}
		else
		{
			mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(sensortype));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// Dividing by standard gravity gives values in g, so a phone lying flat reads about
			// (0, 0, 1).
			SDLActivity.onNativeAccel(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH,
					event.values[2] / SensorManager.GRAVITY_EARTH);
		}
	}
}
