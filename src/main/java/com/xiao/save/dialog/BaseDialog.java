/*
 * Template for two-button alert dialogs. Subclasses override the title, message and label getters,
 * and show() builds a new AlertDialog from them on each call, with this object as the click and
 * dismiss listener. A null title or message leaves that part out, and the default labels come from
 * the ok and cancel string resources.
 */
package com.xiao.save.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.xiao.mosaic.R;

public class BaseDialog extends ContextHolder implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Null until the first show(), then holds the dialog that the latest call built.
     */
    public Dialog dialog = null;

    public BaseDialog(Context context) {
        super(context);
    }

    protected String getTitle() {
        return null;
    }

    protected String getMessage() {
        return null;
    }

    protected String getPositiveLabel() {
        return getContext().getString(R.string.ok);
    }

    protected String getNegativeLabel() {
        return getContext().getString(R.string.cancel);
    }

    /**
     * The getters are read here at show time. The dismiss listener is attached after create, so
     * onDismiss runs however the dialog closes.
     */
    public final void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(getPositiveLabel(), this);
        builder.setNegativeButton(getNegativeLabel(), this);
        String title = getTitle();
        if (title != null) {
            builder.setTitle(title);
        }
        String msg = getMessage();
        if (msg != null) {
            builder.setMessage(msg);
        }
        this.dialog = builder.create();
        this.dialog.setOnDismissListener(this);
        this.dialog.show();
    }

    /**
     * The default handlers do nothing; subclasses override them to act on BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public void onClick(DialogInterface dialog, int which) {
    }

    public void onDismiss(DialogInterface dialog) {
    }
}
