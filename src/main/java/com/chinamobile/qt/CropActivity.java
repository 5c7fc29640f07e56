/*
 * Receives an image URI in the intent data plus a "type" extra, loads it into the CropView and
 * hands two JPEG crops back to the caller. The flag field makes the confirm button a two-state
 * machine. In state 1 it keeps the current crop and switches the aspect. In state 2 it keeps the
 * second crop, writes both files to the paths chosen in onCreate and finishes. The cancel text,
 * the back arrow and system back all finish with RESULT_CANCELED.
 */
package com.chinamobile.qt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.qt.partyschool.R;
import com.oginotihiro.cropview.CropView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Two-step cropper. The first confirm takes a 390:567 crop and the second takes a 490:490 crop.
 * Both are then written as JPEGs and their paths are returned in the "square" and "rectangle"
 * extras, with RESULT_CANCELED if either could not be written.
 */
public class CropActivity extends Activity {

    private TextView tvCancel;
    private TextView tvConfirm;
    private Uri imageUri;
    private CropView cropView;
    private String type;
    private ImageView ivBack;
    /**
     * Output paths, set in onCreate before any confirm click can run. The file names are constant,
     * so each run overwrites the files of the previous one.
     */
    private String saveSquarePath;
    private String saveRectanglePath;
    /**
     * Filled by the confirm button: the rectangle bitmap on the first click, the square one on the
     * second. Each is recycled once written, so neither may be read after that.
     */
    private Bitmap squareSaveBitmap;
    private Bitmap rectangleSaveBitmap;

    private final String TAG = CropActivity.class.getSimpleName();
    /**
     * Confirm-step state. 1 means the first crop has not been taken yet; 2 means the next confirm
     * writes both files and finishes.
     */
    private int flag = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropView = findViewById(R.id.cropview);
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_confirm);
        ivBack = findViewById(R.id.iv_crop_back);

        imageUri = getIntent().getData();
        type = getIntent().getStringExtra("type");

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 1;
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 1;
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First confirm: keeps the 390:567 crop and switches the same view to a 1:1
                // aspect, so the user re-crops the same image for the square.
                if(flag == 1){
                    rectangleSaveBitmap = cropView.getOutput();
                    cropView.setAspect(490, 490);
                    flag = 2;
                }else{
                    squareSaveBitmap = cropView.getOutput();

                    //将选取的照片保存到本地sd卡,并返回保存的路径
                    File squareFile = new File(saveSquarePath);
                    FileOutputStream fos;
                    // Starts as RESULT_OK and drops to RESULT_CANCELED on a failed compress or any
                    // I/O error on either file. Both writes are still attempted.
                    int result = RESULT_OK;
                    try {
                        fos = new FileOutputStream(squareFile);
                        // compress returns false when the bitmap cannot be encoded; 90 is the JPEG
                        // quality on a 0 to 100 scale.
                        if (!squareSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                            result = RESULT_CANCELED;
                        }
                        squareSaveBitmap.recycle();
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        result = RESULT_CANCELED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = RESULT_CANCELED;
                    }

                    //将选取的照片保存到本地sd卡,并返回保存的路径
                    File rectangleFile = new File(saveRectanglePath);
                    FileOutputStream fos2;
                    try {
                        fos2 = new FileOutputStream(rectangleFile);
                        if (!rectangleSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos2)) {
                            result = RESULT_CANCELED;
                        }
                        rectangleSaveBitmap.recycle();
                        fos2.flush();
                        fos2.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        result = RESULT_CANCELED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = RESULT_CANCELED;
                    }

                    // The extras are set even when result is RESULT_CANCELED, so the caller must
                    // check the result code before reading the files.
                    Intent intent = new Intent();
                    intent.putExtra("square", saveSquarePath);
                    intent.putExtra("rectangle", saveRectanglePath);
                    setResult(result, intent);
                    finish();
                }

            }
        });

        // Uses the shared external storage root when it is mounted and the app's cache directory
        // otherwise. The confirm handler builds Files from these paths, so they must be set here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            saveSquarePath = Environment.getExternalStorageDirectory() + File.separator + "square" + ".jpeg";
            saveRectanglePath = Environment.getExternalStorageDirectory() + File.separator + "reactangle" + ".jpeg";
        } else {
            saveSquarePath = getCacheDir() + File.separator + "square" + ".jpeg";
            saveRectanglePath = getCacheDir() + File.separator + "reactangle" + ".jpeg";
        }

        // Gallery case: the picked URI goes straight to the crop view.
        if ("photo".equals(type)) {
            cropView.of(imageUri)
                    .withAspect(390, 567)
                    .initialize(CropActivity.this);
        }
        // Camera case: the caller wraps a bare file path with Uri.parse, so toString yields the
        // path again and Uri.fromFile turns it into a file URI. If type matches neither case, the
        // crop view is never initialized.
        if ("camera".equals(type)) {
            File temp = new File(imageUri.toString());
            cropView.of(Uri.fromFile(temp))
                    .withAspect(390, 567)
                    .initialize(CropActivity.this);
        }
    }

    /**
     * Opens the URI through the content resolver and decodes it at full size. Returns null when
     * the stream cannot be opened or the data cannot be decoded.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before the default handling finishes the activity, so system
        // back reports the same code as the two cancel controls.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
