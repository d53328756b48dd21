/*
 * Worker thread for one save. It calls saveMosaic on the crop view, closes the spinner, asks the
 * media scanner to index the file, then reports. A save that succeeds with no callback posts
 * what=1 with the path, and a failed save posts what=2 with an error string. A callback, when one
 * is present, is called on this thread after either outcome.
 */
package com.xiao.save.dialog;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.xiao.mosaic.R;

import java.io.File;

final class MediaScanThread extends Thread {
    final ImageSaver owner;

    MediaScanThread(ImageSaver saver) {
        this.owner = saver;
    }

    public final void run() {
        // A null path means the save failed.
        String path = this.owner.cropView.saveMosaic();
        // Read once: the dismiss below makes onDismiss clear callback on the main thread.
        SaveCallback callback = this.owner.callback;
        if (this.owner.progressDialog != null) {
            // Dialog.dismiss may be called from any thread, so the worker closes the spinner
            // directly.
            this.owner.progressDialog.dismiss();
        }
        if (path != null) {
            // The scan broadcast and MediaScannerConnection are each guarded on their own, so a
            // failure in one, even an Error, doesn't skip the other or the report.
            try {
                this.owner.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e2) {
                e2.printStackTrace();
            }
            try {
                MediaScannerConnection.scanFile(this.owner.getContext(), new String[]{path}, null, null);
            } catch (Exception e3) {
                e3.printStackTrace();
            } catch (Error e22) {
                e22.printStackTrace();
            }

            Log.e("1111", "path : " + path);
            // With a callback, the callback replaces the share dialog, so the path is posted only
            // when none was read.
            if (callback == null) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = path;
                this.owner.handler.sendMessage(msg);
            }
        } else {
            // The error text is resolved on the worker and carried in obj, to be shown on the
            // handler's thread.
            String error = this.owner.getContext().getString(R.string.save_error);
            Message msg2 = new Message();
            msg2.what = 2;
            msg2.obj = error;
            this.owner.handler.sendMessage(msg2);
        }

        // Runs on this worker thread, not the main thread, after both success and failure.
        if (callback != null) {
            callback.onSaved();
        }
    }
}
