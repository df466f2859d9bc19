/*
 * Hands textures from the caller to the render thread through one slot guarded by the object's
 * monitor. renderFrame waits until the slot is empty, fills it and wakes the thread; run takes the
 * texture, empties the slot, draws it as a full screen quad, swaps buffers and calls
 * notifyRemoteFrameDone. finish, an interrupt or a failed EGL setup ends the loop, after which run
 * releases the surface and context. GL and EGL errors go to the presentation's onGlError.
 */
package com.elravo.cloudraiders;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// Draws the game's texture onto an external display's surface: a GL thread with its own EGL context that
// shares the game's, so the game's textures can be drawn; each frame asked for (renderFrame) is drawn and reported done
public class MultiDisplayRenderThread extends Thread {

	private static final String TAG = "MultiDisplayRender";

	/**
	 * EGL10 lacks these EGL 1.4 constants, so they are declared with EGL's values for the context
	 * client version attribute and the ES 2 renderable bit.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D uTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";

	// x, y, u, v of a full screen quad
	private static final float[] QUAD = {
			-1f, -1f, 0f, 0f,
			 1f, -1f, 1f, 0f,
			-1f,  1f, 0f, 1f,
			 1f,  1f, 1f, 1f,
	};

	private final MultiDisplayPresentation mPresentation;
	/**
	 * Passed to eglCreateContext as the share context, so texture ids from the game's context name
	 * the same textures here.
	 */
	private final EGLContext mSharedContext;
	private final SurfaceTexture mSurfaceTexture;

	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;
	private int mProgram;

	private boolean mFinished = false;
	/**
	 * The slot: -1 when empty, otherwise the next texture id to draw; texture 0 counts as pending
	 * too.
	 */
	private int mPendingTexture = -1;

	public MultiDisplayRenderThread(MultiDisplayPresentation presentation, EGLContext sharedContext, SurfaceTexture surfaceTexture) {
		super("MultiDisplayRenderThread");
		mPresentation = presentation;
		mSharedContext = sharedContext;
		mSurfaceTexture = surfaceTexture;
	}

	/**
	 * Blocks the caller while an earlier texture still waits, so at most one frame is queued: two
	 * quick calls with 5 then 6 make the second wait until run takes 5. It stops waiting once
	 * finish is called, and on interrupt it restores the flag and drops the frame.
	 */
	public synchronized void renderFrame(int textureId) {
		while (mPendingTexture >= 0 && !mFinished) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		mPendingTexture = textureId;
		notifyAll();
	}

	/**
	 * Wakes both the render loop and any renderFrame caller that is waiting.
	 */
	public synchronized void finish() {
		mFinished = true;
		notifyAll();
	}

	@Override
	public void run() {
		// On failure the partly built EGL state is released, and finish lets waiting callers go.
		if (!initGL()) {
			releaseGL();
			finish();
			return;
		}

		while (true) {
			int texture;
			synchronized (this) {
				while (!mFinished && mPendingTexture < 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt ends the loop just as finish does.
						mFinished = true;
					}
				}
				if (mFinished) {
					break;
				}
				texture = mPendingTexture;
				// Emptying the slot and notifying inside the lock lets a waiting renderFrame queue
				// the next texture while this one draws.
				mPendingTexture = -1;
				notifyAll();
			}

			draw(texture);
			if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
				eglError("eglSwapBuffers");
			}
			// Reported after the swap, with the id of the texture that was drawn.
			mPresentation.notifyRemoteFrameDone(texture);
		}

		releaseGL();
		Log.d(TAG, "finished");
	}

	private boolean initGL() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (!mEgl.eglInitialize(mEglDisplay, new int[2])) {
			eglError("eglInitialize");
			return false;
		}

		// Asks for 8-bit RGB that can render ES 2; only the first matching config is taken.
		int[] configSpec = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, numConfigs) || numConfigs[0] == 0) {
			eglError("eglChooseConfig");
			return false;
		}

		int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		mEglContext = mEgl.eglCreateContext(mEglDisplay, configs[0], mSharedContext, contextAttribs);
		// Each step depends on the one before; the first failure logs, reports and ends setup.
		if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
			eglError("eglCreateContext");
			return false;
		}

		// The SurfaceTexture serves as the native window that the remote display shows.
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, configs[0], mSurfaceTexture, null);
		if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
			eglError("eglCreateWindowSurface");
			return false;
		}

		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
			eglError("eglMakeCurrent");
			return false;
		}

		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		// Setup succeeds only if linking raised no GL error.
		return checkGlError("glLinkProgram");
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		checkGlError("glCompileShader");
		return shader;
	}

	private void draw(int texture) {
		// QUAD holds 16 floats of 4 bytes each, so 64 bytes, in the native byte order GL reads.
		FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);

		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);

		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		quad.position(0);
		// A stride of 16 bytes is one vertex of four floats; positions are floats 0 and 1 and
		// texture coordinates floats 2 and 3 of each vertex, hence position 0 here and 2 below.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(texCoord);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
		// Four vertices as a triangle strip make two triangles covering clip space from -1 to 1,
		// with texture coordinates from 0 to 1 on each axis.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Reads one GL error flag and returns false when any is set.
	 */
	private boolean checkGlError(String funcName) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			mPresentation.onGlError(funcName, error, GLUtils.getEGLErrorString(error));
			return false;
		}
		return true;
	}

	private void eglError(String funcName) {
		int error = mEgl.eglGetError();
		Log.w(TAG, funcName + " failed: " + GLUtils.getEGLErrorString(error));
		mPresentation.onGlError(funcName, error, GLUtils.getEGLErrorString(error));
	}

	private void releaseGL() {
		// Null when initGL never got a display, so there is nothing to release.
		if (mEglDisplay == null) {
			return;
		}
		// Unbinding first lets the surface and context be destroyed.
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		if (mEglContext != null && mEglContext != EGL10.EGL_NO_CONTEXT) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		}
		mEglSurface = null;
		mEglContext = null;
	}
}
