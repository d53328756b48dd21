/*
 * Drives MainActivity under Robolectric from the open button to the crop screen. A click must show
 * the select_photo toast and start an ACTION_PICK request. Feeding that request back with
 * RESULT_OK and a URI must start ImageCropActivity with the URI both as data and as EXTRA_OUTPUT.
 * A wrong request code, a cancelled result or a missing intent must each start nothing.
 */
package com.xiao.round.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.xiao.mosaic.R;
import com.xiao.round.image.crop.ImageCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * clickable in every test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startScreenShowsOpenButton() {
        assertTrue(activity.findViewById(R.id.open_pic_button).isShown());
    }

    @Test
    public void pickedPhotoOpensCropScreen() {
        activity.findViewById(R.id.open_pic_button).performClick();
        assertEquals(activity.getString(R.string.select_photo), ShadowToast.getTextOfLatestToast());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The code must be the one MainActivity accepts in onActivityResult;
        // otherResultsStartNothing reuses the same value to tell a wrong request code from a right
        // one.
        assertEquals(286261584, pick.requestCode);

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // receiveResult hands the pick result back through the activity's onActivityResult, just
        // as the system would after a photo is chosen.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(uri, crop.getData());
        assertEquals(uri, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void otherResultsStartNothing() {
        Intent data = new Intent().setData(Uri.parse("file:///a.jpg"));
        // Each call breaks one condition (result code, request code, data), so each one alone must
        // be enough to stop the crop screen from starting.
        activity.onActivityResult(286261584, Activity.RESULT_CANCELED, data);
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        activity.onActivityResult(286261584, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
