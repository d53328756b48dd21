/*
 * Screen that opens the image named by the intent's data, shows it in the crop view with a seek
 * bar that sets the mosaic cell size, and saves the result. onCreate resolves the data URI to a
 * file path and picks a decode size from the memory the process has left. It finishes if either
 * step yields nothing or anything throws. The crop button saves at once, while back opens a
 * confirm dialog whose confirmation saves with this activity as listener, and onSaved then
 * finishes it.
 */
package com.xiao.round.image.crop;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.xiao.bitmap.util.BitmapUtilsKt;
import com.xiao.mosaic.R;
import com.xiao.round.image.ads.AdController;
import com.xiao.save.dialog.ConfirmSaveDialog;
import com.xiao.save.dialog.ImageSaver;
import com.xiao.save.dialog.SaveCallback;
import com.xiao.save.dialog.SaveConfirmListener;

public class ImageCropActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SaveCallback, SaveConfirmListener {
    private ImageCropView cropView = null;
    private Uri outputUri  = null;
    private AdController adController = null;
    private SeekBar seekBar = null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            if (intent != null)
                this.outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            setContentView(R.layout.layout_image_crop);
            // Creating the ad controller also installs the process-wide uncaught exception
            // handler, each time this activity is created.
            this.adController = new AdController(findViewById(R.id.ADMobAD));
            this.adController.loadAd();
            Uri data = getIntent().getData();
            String pathFromUri = null;
            // Document URIs carry an id whose form depends on the provider, so each known
            // authority is resolved separately; all other URIs are handled by scheme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, data)) {
                if ("com.android.externalstorage.documents".equals(data.getAuthority())) {
                    // The id is split at ':' and only the primary volume becomes a path under
                    // external storage; other volumes leave the path null, so the activity
                    // finishes.
                    String[] parts = DocumentsContract.getDocumentId(data).split(":");
                    String type = parts[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        pathFromUri = Environment.getExternalStorageDirectory() + "/" + parts[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(data.getAuthority())) {
                    String id = DocumentsContract.getDocumentId(data);
                    // The downloads id is parsed as a number and appended to the public downloads
                    // URI; a non-numeric id throws, and the catch finishes the activity.
                    pathFromUri = BitmapUtilsKt.getPathFromUri(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
                } else if ("com.android.providers.media.documents".equals(data.getAuthority())) {
                    String[] parts = DocumentsContract.getDocumentId(data).split(":");
                    String type = parts[0];
                    Uri uri = null;
                    // The first part picks the media collection, and the second is passed as the
                    // _id selection argument; an unrecognised type leaves uri null for the lookup.
                    if ("image".equals(type)) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    pathFromUri = BitmapUtilsKt.getPathFromUri(this, uri, "_id=?", new String[] { parts[1] });
                }
            } else {
                if ("content".equalsIgnoreCase(data.getScheme())) {
                    pathFromUri = BitmapUtilsKt.getPathFromUri(this, data, null, null);
                } else if ("file".equalsIgnoreCase(data.getScheme())) {
                    pathFromUri = data.getPath();
                }
            }
            if (pathFromUri == null) {
                finish();
            } else {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
                // Memory class is in megabytes and total PSS in kilobytes, so PSS is divided by
                // 1024 before subtracting: class 256 and PSS 51200 give 206.
                int availableMem = 0;
                if (processMemoryInfo != null && processMemoryInfo.length > 0) {
                    int totalPss = processMemoryInfo[0].getTotalPss();
                    final int memoryClass = activityManager.getMemoryClass();
                    Log.d("PANDAZ", "memory class : " + memoryClass);
                    availableMem = memoryClass - totalPss / 1024;
                }
                Log.d("PANDAZ", "available : " + availableMem);
                // This is int arithmetic, so the byte count fits only while availableMem is below
                // 2048.
                final int availableBytes = availableMem * 1024 * 1024;
                // Example: 206 MB is 216006656 bytes, divided by 12 gives about 18000555, whose
                // square root is about 4242, so the 2048 decode is tried.
                final int maxSide = (int) Math.sqrt(availableBytes / 3.0 / 4.0);
                Bitmap bitmap = null;
                if (maxSide >= 2048.0) {
                    bitmap = BitmapUtilsKt.decodeScaled(pathFromUri, 2048);
                }
                // The 1024 decode runs when memory was too low for 2048 or the 2048 decode
                // returned null.
                if (bitmap == null) {
                    bitmap = BitmapUtilsKt.decodeScaled(pathFromUri, 1024);
                }
                if (bitmap == null) {
                    finish();
                } else {
                    this.cropView = findViewById(R.id.image_crop_view);
                    this.cropView.setImageBitmap(bitmap);
                    findViewById(R.id.image_crop_button) .setOnClickListener(this);
                    this.seekBar = findViewById(R.id.image_mosaic_seekbar);
                    this.seekBar.setOnSeekBarChangeListener(this);
                    // The result stays RESULT_CANCELED here.
                    setResult(RESULT_CANCELED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    /**
     * If onCreate finished before the view was set, the bitmap lookup below throws, and the catch
     * only prints the trace.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.cropView != null) {
            this.cropView.release();
        }
        if (this.adController != null) {
            this.adController.destroy();
        }
        try {
            Bitmap bitmap = ((BitmapDrawable) this.cropView.getDrawable()).getBitmap();
            if (bitmap != null)
                bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.image_crop_button: {
                // The button path saves without setting a listener, unlike the confirm path below.
                new ImageSaver(this, this.cropView).onConfirmed();
                break;
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back does not finish by itself; the dialog gets this activity as its confirm listener.
        ConfirmSaveDialog dialog = new ConfirmSaveDialog(this);
        dialog.setListener(this);
        dialog.show();
    }
    @Override
    public final void onConfirmed() {
        ImageSaver saver = new ImageSaver(this, this.cropView);
        saver.setListener(this);
        saver.onConfirmed();
    }
    @Override
    public final void onSaved() {
        finish();
    }
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (this.cropView != null) {
            this.cropView.setMosaicSize(progress);
            this.cropView.invalidate();
        }
    }
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
