// Stand-in for the Facebook SDK's GameRequestDialog: needs a logged-in user (else its callback
// gets an error) and reports a request id and the recipients to its callback (see FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    private static final String EXTRA_REQUEST_ID = "request";
    private static final String EXTRA_RECIPIENTS = "to";

    /**
     * Recipients have no getter here, unlike the SDK's getRequestRecipients.
     */
    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "{GameRequestDialog.Result requestId:" + requestId + " to:" + recipients + "}";
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode());
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    @Override
    protected void putResult(GameRequestContent content, Intent data) {
        ArrayList<String> to = new ArrayList<>();
        if (content != null && content.getTo() != null) {
            for (String id : Arrays.asList(content.getTo().split(","))) {
                if (!id.trim().isEmpty()) {
                    to.add(id.trim());
                }
            }
        }
        data.putExtra(EXTRA_REQUEST_ID, newId("request"));
        data.putStringArrayListExtra(EXTRA_RECIPIENTS, to);
    }

    @Override
    protected Result parseResult(Intent data) {
        if (data == null) {
            return new Result(null, new ArrayList<String>());
        }
        ArrayList<String> to = data.getStringArrayListExtra(EXTRA_RECIPIENTS);
        return new Result(data.getStringExtra(EXTRA_REQUEST_ID), to != null ? to : new ArrayList<String>());
    }
}
