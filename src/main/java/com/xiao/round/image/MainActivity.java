/*
 * Start screen. A button click opens the system image picker, and the Uri of the picked image is
 * passed to ImageCropActivity. The same request code is used by startActivityForResult in onClick
 * and checked in onActivityResult.
 */
package com.xiao.round.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.xiao.mosaic.R;
import com.xiao.round.image.crop.ImageCropActivity;

public class MainActivity extends Activity implements View.OnClickListener {
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored. A null data intent throws inside
        // the try and is only logged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 286261584) {
                try {
                    Uri imageUri = data.getData();

                    Intent cropIntent = new Intent(this, ImageCropActivity.class);
                    cropIntent.setDataAndType(imageUri, "image/*");
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivity(cropIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(this, R.string.select_photo, Toast.LENGTH_LONG).show();
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Intent.setType clears the data set in the constructor, so the picker intent carries only
        // this type.
        choosePictureIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(choosePictureIntent, 286261584);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_start);
        // The activity itself is the listener, so a click on the open button starts a new pick.
        findViewById(R.id.open_pic_button).setOnClickListener(this);
    }
}
