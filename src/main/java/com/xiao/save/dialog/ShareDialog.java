/*
 * Shown after a successful save and offers to share the saved file. The positive button sends an
 * ACTION_SEND intent with the path as the stream, and either button then closes the dialog.
 */
package com.xiao.save.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.xiao.mosaic.R;

public final class ShareDialog extends BaseDialog {
    /**
     * The filesystem path returned by the save, passed unchanged to Uri.parse when sharing.
     */
    private String path = null;

    public ShareDialog(Context context, String path) {
        super(context);
        this.path = path;
    }

    protected final String getTitle() {
        return getContext().getString(R.string.save);
    }

    protected final String getMessage() {
        return getContext().getString(R.string.save_succ);
    }

    /**
     * The positive slot takes the share label and the negative slot the ok label, so OK here only
     * closes the dialog.
     */
    protected final String getPositiveLabel() {
        return getContext().getString(R.string.share);
    }

    protected final String getNegativeLabel() {
        return getContext().getString(R.string.ok);
    }

    /**
     * Any button falls through to dismiss below.
     */
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(this.path));
                getContext().startActivity(shareIntent);


                break;
            default:
                break;
        }
        // Dismiss errors are only logged, so a click never throws out of this handler.
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
