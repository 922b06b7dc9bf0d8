/*
 * Wraps the platform MediaController so that every hide() call first notifies an optional
 * listener, letting the owner react before the controls disappear.
 */
package info.ralvarel.video.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MediaControllerCustom extends MediaController {

    private OnHideListener mHideListener;

    public MediaControllerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaControllerCustom(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public MediaControllerCustom(Context context) {
        super(context);
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setHideListener(OnHideListener hideListener) {
        mHideListener = hideListener;
    }

    @Override
    public void hide() {
        // The listener runs before super.hide(), so the controls are still showing when it is
        // called.
        if (mHideListener != null) {
            mHideListener.onHide();
        }
        super.hide();
    }

    public interface OnHideListener {
        void onHide();
    }
}
