/*
 * Asks whether to save. The positive button notifies a SaveConfirmListener and closes the dialog,
 * and the negative button finishes the hosting Activity. The listener is dropped on dismiss, so it
 * must be set again before a later show for it to be called.
 */
package com.xiao.save.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.xiao.mosaic.R;

public final class ConfirmSaveDialog extends BaseDialog {

    /**
     * Stays null until setListener is called; with no listener, the positive button only closes
     * the dialog.
     */
    private SaveConfirmListener listener = null;

    public ConfirmSaveDialog(Context context) {
        super(context);
    }

    public final void setListener(SaveConfirmListener l) {
        listener = l;
    }

    protected final String getTitle() {
        return getContext().getString(R.string.save);
    }

    protected final String getMessage() {
        return getContext().getString(R.string.want_save);
    }

    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Declining finishes the host, so the context must be an Activity.
            case DialogInterface.BUTTON_NEGATIVE:
                ((Activity) getContext()).finish();
                break;

            // Notify before dismissing, because onDismiss clears the listener.
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onConfirmed();
                }
                // This is the DialogInterface the platform passed to onClick, and it shadows the
                // inherited dialog field.
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;

            // The builder adds no neutral button, so any other button code is ignored.
            default:
                return;
        }
    }

    /**
     * Runs on every close, including a back press, so the listener is cleared whether or not it
     * was called.
     */
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener = null;
    }
}
