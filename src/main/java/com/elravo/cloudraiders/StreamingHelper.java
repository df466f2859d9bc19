/*
 * beginStreaming sets mLaunching and asks for screen-capture consent. The activity must forward
 * its results to onActivityResult and, when the camera permission is requested, to
 * onRequestPermissionsResult; each answer ends in launched or failLaunch. While mStreaming is set
 * and mPaused is not, game audio, GL frames and camera images are copied into byte arrays and
 * handed to the listener with System.nanoTime timestamps. The camera rectangle, border and
 * visibility are only stored here for the game to read. Camera capture runs its image and session
 * callbacks on its own HandlerThread, and closeCamera undoes every step of setCameraCapture.
 */
package com.elravo.cloudraiders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Collections;

// The game's own streaming: after the user's consent to capture, the game's frames (captureGameVideo, on the GL
// thread) and sound (addGameAudio) go to the listener while streaming; the front camera, when asked for, is
// captured too (its picture is placed by the game in the camera rect, with a border, when visible)
public class StreamingHelper
{
	static final String TAG = "StreamingHelper";

	/**
	 * Request codes that tell this helper's results apart from other results the activity
	 * receives.
	 */
	static final int REQUEST_CAPTURE_CONSENT = 10910;
	static final int REQUEST_CAMERA_PERMISSION = 10911;

	/**
	 * Size the front camera frames are requested at, and the starting size of the camera
	 * rectangle.
	 */
	private static final int CAMERA_WIDTH = 320;
	private static final int CAMERA_HEIGHT = 240;

	public interface StreamingHelperListener
	{
		void onStreamLaunchSuccess();
		void onStreamLaunchFailed(String code, String message);
		void onFrameData(byte[] data, long timestamp);
		void onAudioData(byte[] data, long timestamp);
		void onCameraDataYuv420(byte[] yPlane, int yRowStride, int yPixelStride,
				byte[] uPlane, int uRowStride, int uPixelStride,
				byte[] vPlane, int vRowStride, int vPixelStride,
				int width, int height);
	}

	private Activity mActivity;
	private StreamingHelperListener mListener = null;

	/**
	 * mLaunching covers the gap between the consent request and its answer; it is never true
	 * together with mStreaming.
	 */
	private boolean mLaunching = false;
	private boolean mStreaming = false;
	private boolean mPaused = false;
	/**
	 * Set at beginStreaming, and cleared when the camera permission is refused.
	 */
	private boolean mCameraEnabled = false;

	/**
	 * While locked, setCameraRect ignores changes.
	 */
	private boolean mCameraLocked = false;
	private boolean mCameraVisible = true;
	private int mCameraX = 0;
	private int mCameraY = 0;
	private int mCameraWidth = CAMERA_WIDTH;
	private int mCameraHeight = CAMERA_HEIGHT;
	private int mCameraBorderWidth = 0;

	/**
	 * setCameraCapture treats a non-null mCameraThread as capture being on; mCameraCapturing turns
	 * true only once frames are actually requested.
	 */
	private HandlerThread mCameraThread = null;
	private CameraDevice mCameraDevice = null;
	private CameraCaptureSession mCameraSession = null;
	private ImageReader mCameraReader = null;
	private boolean mCameraCapturing = false;

	public StreamingHelper(Activity activity)
	{
		mActivity = activity;
	}

	public void setup(StreamingHelperListener listener)
	{
		mListener = listener;
	}

	// Asks the user to allow the capture; the stream starts in onActivityResult
	public void beginStreaming(boolean cameraEnabled)
	{
		IntLog.d(TAG, "beginStreaming camera " + cameraEnabled);
		// A second call while launching or streaming is ignored and keeps the first request's
		// camera choice.
		if (mStreaming || mLaunching)
		{
			return;
		}
		mCameraEnabled = cameraEnabled;
		mLaunching = true;
		try
		{
			MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mActivity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE_CONSENT);
		}
		catch (Exception e)
		{
			// A failure to start the consent screen ends the launch at once with its own code.
			failLaunch("capture_unavailable", e.toString());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other requests, or results arriving after endStreaming cleared the launch,
		// are ignored.
		if (requestCode != REQUEST_CAPTURE_CONSENT || !mLaunching)
		{
			return;
		}
		if (resultCode != Activity.RESULT_OK)
		{
			failLaunch("consent_denied", "The capture was not allowed");
			return;
		}
		if (mCameraEnabled && mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// The launch stays pending and continues in onRequestPermissionsResult, which the
			// activity must forward.
			mActivity.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}
		launched();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != REQUEST_CAMERA_PERMISSION || !mLaunching)
		{
			return;
		}
		// An empty result, as from an interrupted request, counts as a refusal; either way the
		// stream starts and only the camera is dropped.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			IntLog.d(TAG, "camera permission denied, streaming without camera");
			mCameraEnabled = false;
		}
		launched();
	}

	private void launched()
	{
		// State is switched before the camera starts and before the listener is told, so both
		// already see an active stream.
		mLaunching = false;
		mStreaming = true;
		mPaused = false;
		if (mCameraEnabled)
		{
			setCameraCapture(true);
		}
		if (mListener != null)
		{
			mListener.onStreamLaunchSuccess();
		}
	}

	private void failLaunch(String code, String message)
	{
		IntLog.d(TAG, "stream launch failed: " + code + " " + message);
		mLaunching = false;
		if (mListener != null)
		{
			mListener.onStreamLaunchFailed(code, message);
		}
	}

	// The game's sound, 16 bit samples, while streaming
	public void addGameAudio(short[] data)
	{
		if (!mStreaming || mPaused || mListener == null)
		{
			return;
		}
		// Each sample becomes two little-endian bytes; the order is set before asShortBuffer,
		// whose view takes the buffer's order. Example: 512 samples give 1024 bytes, and the
		// sample 0x1234 becomes 0x34, 0x12.
		ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data);
		mListener.onAudioData(bytes.array(), System.nanoTime());
	}

	// Called on the game's GL thread after a frame is drawn: the frame's RGBA pixels, while streaming
	public void captureGameVideo()
	{
		if (!mStreaming || mPaused || mListener == null)
		{
			return;
		}
		int[] viewport = new int[4];
		// Reads the current viewport, so this must run on the thread whose GL context is current,
		// after the frame is drawn.
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		if (viewport[2] <= 0 || viewport[3] <= 0)
		{
			return;
		}
		// Four bytes per pixel, so a 1280x720 viewport gives 3,686,400 bytes; rows come bottom row
		// first, because glReadPixels reads from the lower left.
		ByteBuffer pixels = ByteBuffer.allocateDirect(viewport[2] * viewport[3] * 4);
		GLES20.glReadPixels(viewport[0], viewport[1], viewport[2], viewport[3], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		byte[] data = new byte[pixels.capacity()];
		pixels.get(data);
		mListener.onFrameData(data, System.nanoTime());
	}

	public void pauseStreaming()
	{
		// Pausing only stops delivery; the camera keeps running and its frames are dropped.
		mPaused = true;
	}

	public void resumeStreaming()
	{
		mPaused = false;
	}

	public void endStreaming()
	{
		IntLog.d(TAG, "endStreaming");
		// Clearing mLaunching too makes late consent or permission results do nothing.
		mStreaming = false;
		mLaunching = false;
		mPaused = false;
		setCameraCapture(false);
	}

	public boolean isCameraActive()
	{
		// True only while streaming, with the camera still wanted and frames actually requested.
		return mStreaming && mCameraEnabled && mCameraCapturing;
	}

	public boolean isCameraLocked()
	{
		return mCameraLocked;
	}

	public void setCameraLock(boolean locked)
	{
		mCameraLocked = locked;
	}

	// "x,y,width,height" of the camera picture on the stream
	public String getCameraRect()
	{
		// Example: "240,180,320,240".
		return mCameraX + "," + mCameraY + "," + mCameraWidth + "," + mCameraHeight;
	}

	public void setCameraRect(int x, int y, int width, int height, boolean fromCenter)
	{
		if (mCameraLocked)
		{
			return;
		}
		// With fromCenter, x and y are the center: (400, 300) at 320x240 gives a corner at (240,
		// 180), and an odd size rounds the half down, so 321 gives 160.
		mCameraX = fromCenter ? x - width / 2 : x;
		mCameraY = fromCenter ? y - height / 2 : y;
		mCameraWidth = width;
		mCameraHeight = height;
	}

	public int getCameraBorderWidth()
	{
		return mCameraBorderWidth;
	}

	public void setCameraBorderWidth(int width)
	{
		mCameraBorderWidth = width;
	}

	public boolean isCameraVisible()
	{
		return mCameraVisible;
	}

	public void setCameraVisible(boolean visible)
	{
		mCameraVisible = visible;
	}

	public boolean isCameraCaptureSupported()
	{
		return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public boolean isCameraCapturing()
	{
		return mCameraCapturing;
	}

	// Starts or stops capturing the front camera; its frames go to the listener while streaming
	public void setCameraCapture(boolean capture)
	{
		// Asking for the state already in place does nothing; capture counts as on while the
		// thread exists.
		if (capture == (mCameraThread != null))
		{
			return;
		}
		if (!capture)
		{
			closeCamera();
			return;
		}
		// Without a front camera or the permission the call just returns, leaving capture off so a
		// later call can try again.
		if (!isCameraCaptureSupported() || mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			IntLog.d(TAG, "camera capture not possible");
			return;
		}

		try
		{
			CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
			String frontCamera = null;
			// The first front-facing camera in the list is used.
			for (String id : manager.getCameraIdList())
			{
				Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
				{
					frontCamera = id;
					break;
				}
			}
			if (frontCamera == null)
			{
				return;
			}

			mCameraThread = new HandlerThread("StreamingCamera");
			mCameraThread.start();
			final Handler handler = new Handler(mCameraThread.getLooper());
			// The reader holds at most two images; acquireLatestImage drops older ones, and each
			// image must be closed or the reader stalls.
			mCameraReader = ImageReader.newInstance(CAMERA_WIDTH, CAMERA_HEIGHT, ImageFormat.YUV_420_888, 2);
			final ImageReader cameraReader = mCameraReader;
			mCameraReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
			{
				@Override
				public void onImageAvailable(ImageReader reader)
				{
					Image image = reader.acquireLatestImage();
					if (image == null)
					{
						return;
					}
					// Frames keep arriving while paused or before streaming starts; they are
					// closed without being sent.
					if (mStreaming && !mPaused && mListener != null)
					{
						Image.Plane[] planes = image.getPlanes();
						mListener.onCameraDataYuv420(
								bytesOf(planes[0]), planes[0].getRowStride(), planes[0].getPixelStride(),
								bytesOf(planes[1]), planes[1].getRowStride(), planes[1].getPixelStride(),
								bytesOf(planes[2]), planes[2].getRowStride(), planes[2].getPixelStride(),
								image.getWidth(), image.getHeight());
					}
					image.close();
				}
			}, handler);

			// Device callbacks run on the main thread, while image and session callbacks run on
			// the camera thread.
			manager.openCamera(frontCamera, new CameraDevice.StateCallback()
			{
				@Override
				public void onOpened(CameraDevice camera)
				{
					// If capture was stopped or restarted before the camera opened, the current
					// reader differs from the one made for this call, so the late camera is closed
					// instead of kept.
					if (mCameraReader != cameraReader)
					{
						camera.close();
						return;
					}
					mCameraDevice = camera;
					try
					{
						// A preview request aimed only at the reader's surface, repeated without
						// end once the session is configured.
						final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						request.addTarget(mCameraReader.getSurface());
						camera.createCaptureSession(Collections.singletonList(mCameraReader.getSurface()), new CameraCaptureSession.StateCallback()
						{
							@Override
							public void onConfigured(CameraCaptureSession session)
							{
								mCameraSession = session;
								try
								{
									session.setRepeatingRequest(request.build(), null, handler);
									// Set only once the repeating request is accepted; a failed
									// session leaves it false.
									mCameraCapturing = true;
								}
								catch (CameraAccessException e)
								{
									IntLog.e(TAG, "camera request failed: " + e.toString());
								}
							}

							@Override
							public void onConfigureFailed(CameraCaptureSession session)
							{
								IntLog.e(TAG, "camera session failed");
							}
						}, handler);
					}
					catch (CameraAccessException e)
					{
						IntLog.e(TAG, "camera session failed: " + e.toString());
					}
				}

				@Override
				public void onDisconnected(CameraDevice camera)
				{
					// Losing the camera tears down the whole capture, so setCameraCapture(true)
					// can start over.
					closeCamera();
				}

				@Override
				public void onError(CameraDevice camera, int error)
				{
					IntLog.e(TAG, "camera error " + error);
					closeCamera();
				}
			}, new Handler(mActivity.getMainLooper()));
		}
		catch (Exception e)
		{
			IntLog.e(TAG, "camera capture failed: " + e.toString());
			// Undoes the thread and reader made before the failure.
			closeCamera();
		}
	}

	private static byte[] bytesOf(Image.Plane plane)
	{
		// Copies the plane's remaining bytes; rows may be padded, which is why the row and pixel
		// strides travel with the data.
		ByteBuffer buffer = plane.getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private void closeCamera()
	{
		// Cleared first; resources then go in the order session, device, reader, thread, and each
		// reference is nulled so onOpened can spot a stale call.
		mCameraCapturing = false;
		if (mCameraSession != null)
		{
			mCameraSession.close();
			mCameraSession = null;
		}
		if (mCameraDevice != null)
		{
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (mCameraReader != null)
		{
			mCameraReader.close();
			mCameraReader = null;
		}
		if (mCameraThread != null)
		{
			// quitSafely lets messages already queued on the thread finish before it ends.
			mCameraThread.quitSafely();
			mCameraThread = null;
		}
	}
}
