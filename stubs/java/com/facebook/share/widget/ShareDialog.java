// Stand-in for the Facebook SDK's ShareDialog: shows link content (always possible, as through
// the SDK's web fallback) and reports a post id to its callback (see FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    private static final String EXTRA_POST_ID = "postId";

    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    /**
     * Every non-null type passes here; the SDK decides per content type.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return contentType != null;
    }

    @Override
    protected void putResult(ShareContent content, Intent data) {
        data.putExtra(EXTRA_POST_ID, newId("post"));
    }

    @Override
    protected Sharer.Result parseResult(Intent data) {
        return new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null);
    }
}
