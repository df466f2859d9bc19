// Stand-in for the Facebook SDK's MessageDialog: shares content to Messenger. Like the SDK, it
// shows only when the Messenger app is installed; what it showed is kept (see FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.messenger.MessengerUtils;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public MessageDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Message.toRequestCode());
    }

    public static void show(Activity activity, ShareContent content) {
        new MessageDialog(activity).show(content);
    }

    @Override
    protected boolean canShowContent(ShareContent content) {
        return MessengerUtils.hasMessengerInstalled(getActivity());
    }

    @Override
    protected void putResult(ShareContent content, Intent data) {
    }

    @Override
    protected Sharer.Result parseResult(Intent data) {
        return new Sharer.Result(null);
    }
}
