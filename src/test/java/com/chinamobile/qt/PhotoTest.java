/*
 * Robolectric checks of the head-picture flow. changeHead starts PhotoActivity for a result, and
 * its chooser dialog starts a gallery pick. The picked image goes to CropActivity, whose two crops
 * return to PhotoActivity and, after saving, reach the page as the answer to the original call.
 * Each activity is built by hand from its recorded intent, and results are fed back with
 * receiveResult. Separate tests cover a crop that cannot be written and cancelling the chooser.
 */
package com.chinamobile.qt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.chinamobile.qt.partyschool.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private final Device device = new Device();

    /** changeHead through the bridge: the PhotoActivity that MainActivity starts, with its chooser up. */
    private PhotoActivity changeHead(String[] callbackId, IntentForResult[] started) {
        // exec returns the callback id that is later passed to result; the one-element arrays
        // carry the id and the started intent back to the caller.
        callbackId[0] = device.exec("QtPlugin", "changeHead", "[]");
        started[0] = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // setup runs create through resume, so the chooser is already showing.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started[0].intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return photo;
    }

    private static int[] size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decodes only the header for the sizes, with no pixels. A file that fails to decode gives
        // -1 for both.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }

    /** An 800x600 image in the cache, as the gallery hands it on. */
    private File picture() throws Exception {
        File picture = new File(device.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument has no effect.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void pickedImageIsCroppedTwiceShownAndSaveAnswersThePage() throws Exception {
        device.launch();
        String[] callbackId = new String[1];
        IntentForResult[] head = new IntentForResult[1];
        PhotoActivity photo = changeHead(callbackId, head);

        File picture = picture();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_photo).performClick();
        IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick the way the gallery would, with a file URI as the result data.
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // Two confirms produce the rectangle and the square crop; the result is checked only after
        // the second.
        cropper.findViewById(R.id.tv_confirm).performClick();
        cropper.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        int[] rectangle = size(cropped.getStringExtra("rectangle"));
        int[] square = size(cropped.getStringExtra("square"));
        // With delta 567, the width must lie within 1 px of height times 390/567. A height of 600
        // gives about 412.7, so only 412 or 413 pass.
        assertEquals(567 * rectangle[0], 390 * rectangle[1], 567);
        // The rectangle keeps the full 600 px height of the 800x600 picture, and the square is
        // 600x600, the largest square that picture holds.
        assertEquals(600, rectangle[1]);
        assertEquals(600, square[0]);
        assertEquals(600, square[1]);

        shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        // The save row becomes visible once the crops have returned.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.ll_photo_save).getVisibility());
        photo.findViewById(R.id.tv_photo_save).performClick();
        assertTrue(photo.isFinishing());
        // Hands PhotoActivity's result to MainActivity by hand; it answers the bridge call with
        // the square crop's path.
        shadowOf(device.activity).receiveResult(head[0].intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals("OK " + shadowOf(photo).getResultIntent().getStringExtra("square"), device.result(callbackId[0]));
    }

    @Test
    public void cropThatCannotBeWrittenIsCancelled() throws Exception {
        // CropActivity is built straight from a picture and type "photo", without the
        // PhotoActivity chain.
        Intent crop = new Intent().setData(Uri.fromFile(picture())).putExtra("type", "photo");
        // Each pass blocks one of the two output files, so both write paths are shown to end in a
        // cancel.
        for (String name : new String[] {"square.jpeg", "reactangle.jpeg"}) {
            File blocked = new File(Environment.getExternalStorageDirectory(), name);
            // Clears any leftover file or empty folder first, so mkdirs can succeed.
            blocked.delete();
            assertTrue(blocked.mkdirs()); // a folder stands where the crop is written
            CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
            cropper.findViewById(R.id.tv_confirm).performClick();
            cropper.findViewById(R.id.tv_confirm).performClick();
            // The file name is the assertion message, so a failure shows which write was blocked.
            assertEquals(name, Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
            // Removes the folder so the next pass and later tests can write there.
            assertTrue(blocked.delete());
        }
    }

    @Test
    public void cancelInTheChooserFinishes() {
        device.launch();
        // Throwaway arrays; only the activity matters here.
        PhotoActivity photo = changeHead(new String[1], new IntentForResult[1]);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.btn_select_cancel).performClick();
        // Cancel ends PhotoActivity.
        assertTrue(photo.isFinishing());
    }
}
