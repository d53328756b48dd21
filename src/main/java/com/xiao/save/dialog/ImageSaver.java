/*
 * Runs a save after confirmation. onConfirmed shows a modal spinner and starts a MediaScanThread,
 * which saves the crop view's mosaic and reports through the handler or the callback. The handler
 * is created in the constructor, so it binds to the Looper of the constructing thread, and that
 * thread must have one. The fields are package-private so the thread and handler can reach them.
 */
package com.xiao.save.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.xiao.round.image.crop.ImageCropView;

public final class ImageSaver extends ContextHolder implements DialogInterface.OnDismissListener {

    /**
     * Set anew by each onConfirmed; the worker thread dismisses it when the save returns.
     */
    ProgressDialog  progressDialog = null;
    ImageCropView   cropView;
    /**
     * When it is non-null, the worker calls onSaved in place of posting the share message.
     */
    SaveCallback    callback;
    Handler         handler;

    public ImageSaver(Context context, ImageCropView cropView) {
        super(context);

        this.cropView = cropView;
        callback = null;
        handler = new SaveMessageHandler(this);

    }

    public final void setListener(SaveCallback callback) {
        this.callback = callback;
    }

    public final void onConfirmed() {
        progressDialog = new ProgressDialog(getContext());
        // Neither back nor an outside touch can close the spinner, so only the worker's dismiss
        // ends it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Wait...");
        progressDialog.setOnDismissListener(this);
        progressDialog.show();

        MediaScanThread scanThread = new MediaScanThread(this);
        scanThread.start();
    }

    public final void onDismiss(DialogInterface dialog) {
        // MediaScanThread reads callback before it dismisses the spinner, so clearing it here
        // changes neither the share dialog nor onSaved for that save.
        callback = null;
    }

}
