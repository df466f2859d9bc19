// Stand-in for the Facebook Gaming Services GamingImageUploader: uploads an image to the
// player's media library as a Graph request (POST me/photos, answered by the GraphRequest
// stand-in from the data a test or run gave).
package com.facebook.gamingservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.io.ByteArrayOutputStream;

/**
 * Unlike the SDK uploader, this one never opens a media dialog; shouldLaunchMediaDialog only
 * travels as a request parameter.
 */
public class GamingImageUploader {
    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String imageCaption, Bitmap imageBitmap, boolean shouldLaunchMediaDialog,
                                     GraphRequest.Callback callback) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Bundle parameters = new Bundle();
        parameters.putString("caption", imageCaption);
        parameters.putByteArray("picture", stream.toByteArray());
        parameters.putBoolean("launch_media_dialog", shouldLaunchMediaDialog);
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", parameters, HttpMethod.POST, callback)
                .executeAsync();
    }
}
