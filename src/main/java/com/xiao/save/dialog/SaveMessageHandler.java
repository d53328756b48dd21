/*
 * Receives the save worker's results on the Looper that ImageSaver was built on. what=1 carries a
 * saved path and opens a ShareDialog, and what=2 carries an error text shown as a short toast.
 */
package com.xiao.save.dialog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

final class SaveMessageHandler extends Handler {
    final ImageSaver saver;

    SaveMessageHandler(ImageSaver saver) {
        this.saver = saver;

    }

    @Override
    public final void handleMessage(Message msg) {
        // Other what values are ignored, and a null path or an empty error is dropped without
        // notice.
        switch (msg.what) {
            case 1:
                String path = (String) msg.obj;
                if (path != null) {
                    new ShareDialog(this.saver.getContext(), path).show();
                }
                return;
            case 2:
                String error = (String) msg.obj;
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(this.saver.getContext(), error, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
        }
    }
}
