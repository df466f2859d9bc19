// Stand-in for the Facebook Gaming Services GamingVideoUploader: reads the video behind the Uri
// and uploads it to the player's media library as a Graph request (POST me/videos, answered by
// the GraphRequest stand-in from the data a test or run gave), reporting progress.
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GamingVideoUploader {
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    /**
     * The whole video is read into memory and sent in one request, whereas the SDK uploads it in
     * chunks.
     */
    public void uploadToMediaLibrary(String videoCaption, Uri videoUri, GraphRequest.OnProgressCallback callback)
            throws FileNotFoundException {
        byte[] video = read(videoUri);
        Bundle parameters = new Bundle();
        parameters.putString("description", videoCaption);
        parameters.putByteArray("video", video);
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/videos", parameters, HttpMethod.POST, callback)
                .executeAsync();
    }

    private byte[] read(Uri uri) throws FileNotFoundException {
        InputStream in = null;
        try {
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                in = new java.io.FileInputStream(uri.getPath());
            } else {
                in = context.getContentResolver().openInputStream(uri);
            }
            if (in == null) {
                throw new FileNotFoundException("cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("cannot read " + uri + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
