// Stand-in for the Facebook Gaming Services FriendFinderDialog: needs a logged-in user (else its
// callback gets an error) and otherwise reports that the user closed it (see FacebookDialogBase).
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;

public class FriendFinderDialog extends FacebookDialogBase<Void, FriendFinderDialog.Result> {
    public static final class Result {
        Result() {
        }

        @Override
        public String toString() {
            return "{FriendFinderDialog.Result}";
        }
    }

    public FriendFinderDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.GamingFriendFinder.toRequestCode());
    }

    public void show() {
        show(null);
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    @Override
    protected void putResult(Void content, Intent data) {
    }

    /**
     * The result data is ignored; every success gives an empty Result.
     */
    @Override
    protected Result parseResult(Intent data) {
        return new Result();
    }
}
