/*
 * Replaces the activity's content with a stretched, full-screen image loaded from the app asset
 * pix.png. The view is built inside runOnUiThread, as Android requires for changes to views.
 * GetBitmapFromAssets returns null when the asset cannot be opened or decoded, which leaves the
 * image view with no bitmap.
 */
package com.elravo.cloudraiders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

public class ShowImageSplash {
    private final SDLActivity mActivity;
	private ImageView mImgView;
    public ShowImageSplash(SDLActivity activity){
        mActivity = activity;

		SDLActivity.mSingleton.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap b = GetBitmapFromAssets("pix.png");
				
				ImageView imgView = new ImageView(mActivity);
				mImgView = imgView;
				imgView.setImageBitmap(b);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImgView.setBackgroundColor(255);
				mImgView.setScaleType(ImageView.ScaleType.FIT_XY);

				mActivity.setContentView(mImgView);
			}
		});
    }
    
    public Bitmap GetBitmapFromAssets(String path) {
        try {
            // Any failure to open the asset is caught and turned into a null result instead of an
            // exception.
            InputStream istr = mActivity.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
