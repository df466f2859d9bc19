/*
 * Sends the result of a Facebook Graph video upload to native code under the request id it was
 * created with, and logs progress along the way.
 */
package com.elravo.cloudraiders;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

class GamingVideoUploadCallback implements GraphRequest.OnProgressCallback
	{
		final FBInterface fbInterface;
		final int requestId;

		GamingVideoUploadCallback(FBInterface fbInterface, int requestId)
		{
			this.fbInterface = fbInterface;
			this.requestId = requestId;
		}

		@Override
		public void onCompleted(GraphResponse response) 
		{
			IntLog.d(fbInterface.TAG, "UploadGamingVideo finished, response: " + ((response != null) ? response.toString() : "null") + ", request ID: " + requestId);
			// Success means a response arrived with no error. The response text, or "null", is
			// passed along.
			SDLMain.mcFacebookUploadGamingVideoResult(requestId, response != null && response.getError() == null, ((response != null) ? response.toString() : "null"));
			return;
		}

		@Override
		public void onProgress(long current, long max)
		{
			IntLog.d(fbInterface.TAG, "UploadGamingVideo progress: " + current + " / " + max);
			return;
		}
	};
