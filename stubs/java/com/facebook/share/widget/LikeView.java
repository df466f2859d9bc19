// Stand-in for the Facebook SDK's LikeView: a view showing a Like button for an object (a URL).
// A click toggles the like and, as the SDK's Like dialog does, starts an activity for result
// with the Like request code; the host activity's onActivityResult then gets that code once
// the "dialog" (a test, in Robolectric) returns a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.internal.CallbackManagerImpl;

public class LikeView extends FrameLayout {
    public static final String ACTION_LIKE = "com.facebook.share.widget.LikeView.LIKE";
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String EXTRA_LIKED = "liked";

    public enum Style {
        BOX_COUNT
    }

    public enum AuxiliaryViewPosition {
        INLINE
    }

    public enum ObjectType {
        UNKNOWN
    }

    private final TextView label;
    private String objectId = null;
    private ObjectType objectType = ObjectType.UNKNOWN;
    private Style style = Style.BOX_COUNT;
    private AuxiliaryViewPosition auxiliaryViewPosition = AuxiliaryViewPosition.INLINE;
    private boolean liked = false;

    public LikeView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
        updateLabel();
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType != null ? objectType : ObjectType.UNKNOWN;
        updateLabel();
    }

    /**
     * The style, like the auxiliary view position below, is only stored here and changes nothing
     * on screen; the SDK's LikeView lays itself out by them.
     */
    public void setLikeViewStyle(Style style) {
        this.style = style != null ? style : Style.BOX_COUNT;
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
        this.auxiliaryViewPosition = position != null ? position : AuxiliaryViewPosition.INLINE;
    }

    private void toggleLike() {
        liked = !liked;
        updateLabel();
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(ACTION_LIKE);
        intent.putExtra(EXTRA_OBJECT_ID, objectId);
        intent.putExtra(EXTRA_LIKED, liked);
        try {
            activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode());
        } catch (ActivityNotFoundException e) {
            Log.w("LikeView", "no Like dialog: " + e);
        }
    }

    private void updateLabel() {
        label.setText(liked ? "Liked" : "Like");
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
