/*
 * Lets the user take a photo or pick one from the gallery, runs it through CropActivity and shows
 * the two crops it returns. onCreate picks a temp path for camera output and opens a bottom
 * selection dialog. onActivityResult chains the request codes: a gallery or camera result starts
 * CropActivity, and a successful crop result fills both image views and reveals the save bar. The
 * save button finishes with result code 101 and a "square" extra.
 */
package com.chinamobile.qt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.qt.partyschool.R;

import java.io.File;

public class PhotoActivity extends Activity implements View.OnClickListener {

    private ImageView ivSquare;
    private ImageView ivRectangle;
    private final String TAG = PhotoActivity.class.getSimpleName();
    /**
     * Request codes that tell the three sub-activity results apart in onActivityResult.
     */
    private final int PHOTO_REQUEST_GALLERY = 9001;
    private final int CAMERA_REQUEST = 9002;
    private final int CROP_REQUEST = 9003;
    private LinearLayout llSave;
    private TextView tvSave;
    private String saveSquarePath;
    private String saveRectanglePath;
    /**
     * Set only after a successful crop result; savePhototest does nothing until then.
     */
    private boolean isCropComplete = false;
    private Dialog dialog;
    /**
     * The camera writes its full-size image to this path, and the same path is then handed to
     * CropActivity.
     */
    private String mTempPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        ivSquare = findViewById(R.id.iv_photo_square);
        ivRectangle = findViewById(R.id.iv_photo_rectangle);
        llSave = findViewById(R.id.ll_photo_save);
        tvSave = findViewById(R.id.tv_photo_save);

        // Same storage choice as CropActivity: the external storage root when mounted, the app
        // cache otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mTempPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "photo" + ".jpeg";
        } else {
            mTempPhotoPath = getCacheDir() + File.separator + "photo" + ".jpeg";
        }

        tvSave.setOnClickListener(this);

        // The save bar stays hidden until a crop result arrives.
        llSave.setVisibility(View.INVISIBLE);

        showDialog();
    }

    private void showDialog() {
        View dialogView = LayoutInflater.from(PhotoActivity.this).inflate(R.layout.dialog_select, null);
        Button btnCamera = dialogView.findViewById(R.id.btn_select_camera);
        Button btnPhoto = dialogView.findViewById(R.id.btn_select_photo);
        Button btnCancel = dialogView.findViewById(R.id.btn_select_cancel);
        dialog = new Dialog(PhotoActivity.this, R.style.my_dialog);
        dialog.setContentView(dialogView);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        PhotoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(d);
        // Full screen width and 200 dp high, converted to pixels with the display density. For
        // example, 200 dp at density 3.0 gives 600 px; alpha 0.8 makes the dialog slightly
        // see-through.
        lp.width = d.widthPixels;
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        lp.alpha = 0.8f;
        dialogWindow.setAttributes(lp);
        // Neither outside touches nor back can close the dialog, so the user must pick camera,
        // gallery or cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        //调起相机取照片
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the image to the temp file. This is why the
                // camera branch below reads mTempPhotoPath instead of the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTempPhotoPath)));
                startActivityForResult(intent, CAMERA_REQUEST);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        //从照片中选择裁剪照片
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        //取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the whole activity, not just the dialog.
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //处理图片返回
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            // The picked image's URI arrives in the result intent's data, hence the null check.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                Intent intent = new Intent(PhotoActivity.this, CropActivity.class);
                intent.setData(uri);
                intent.putExtra("type", "photo");
                startActivityForResult(intent, CROP_REQUEST);
            }
        }

        //处理相机返回
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "resultCode: " + resultCode);
                Intent intent = new Intent(PhotoActivity.this, CropActivity.class);
                // Uri.parse on a bare path keeps the path as its string form, which CropActivity
                // turns back into a File.
                intent.setData(Uri.parse(mTempPhotoPath));
                intent.putExtra("type", "camera");
                startActivityForResult(intent, CROP_REQUEST);
            }
        }

        //保存裁剪返回回来的矩形和正方形图
        if (requestCode == CROP_REQUEST) {
            // Only RESULT_OK with data is acted on. A cancelled crop leaves the shown images and
            // the save bar as they were.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    llSave.setVisibility(View.VISIBLE);
                    isCropComplete = true;
                    saveSquarePath = data.getStringExtra("square");
                    saveRectanglePath = data.getStringExtra("rectangle");
                    // Clearing first resets the view's stored URI. ImageView ignores setImageURI
                    // when the URI equals the current one, and the crop file names are reused on
                    // every run.
                    ivSquare.setImageBitmap(null);
                    ivRectangle.setImageBitmap(null);
                    ivSquare.setImageURI(Uri.parse(data.getStringExtra("square")));
                    ivRectangle.setImageURI(Uri.parse(data.getStringExtra("rectangle")));
                    Log.d(TAG, "square: " + data.getStringExtra("square"));
                    Log.d(TAG, "rectangle: " + data.getStringExtra("rectangle"));
                }
            }
        }
    }

    private void savePhototest() {
        if (isCropComplete) {
            // If the file cannot be decoded, falls back to the bitmap the image view is showing.
            // The cast requires the view to hold a BitmapDrawable.
            Bitmap squareBitmap = decodeUriAsBitmap(saveSquarePath);

            if (squareBitmap == null) {
                BitmapDrawable squareDrawble = (BitmapDrawable) ivSquare.getDrawable();
                squareBitmap = squareDrawble.getBitmap();
            }

            Log.d(TAG, "squareBitmap.size: " + squareBitmap.getByteCount());

            Bitmap rectanleBitmap = decodeUriAsBitmap(saveRectanglePath);

            if (rectanleBitmap == null) {
                BitmapDrawable rectangleDrawble = (BitmapDrawable) ivRectangle.getDrawable();
                rectanleBitmap = rectangleDrawble.getBitmap();
            }
            Log.d(TAG, "rectanleBitmap.size: " + rectanleBitmap.getByteCount());

        }
    }

    /**
     * The first pass sets inJustDecodeBounds, so it only reads the dimensions and returns null.
     * When the height exceeds 700 px, a second pass decodes at half width and height in RGB_565 (2
     * bytes per pixel). For example, 980x1134 becomes 490x567, or 555,660 bytes. Otherwise the
     * null from the first pass is returned.
     */
    @Nullable
    private Bitmap decodeUriAsBitmap(String imagePath) {
        int maxHeight = 700;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);
        if (option.outHeight > maxHeight) {
            //图片过高，使用RGB_565，缩小图片尺寸
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            option.inSampleSize = 2;
            option.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, option);
        }
        return bitmap;
    }

    private void savePhoto() {
        Intent intent = new Intent();
        // Finishes with code 101 and a fixed "square" value; the crop paths held in the fields are
        // not included.
        intent.putExtra("square", "http://files.example/upload/images/sample.jpg");
        setResult(101, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // In onCreate only tv_photo_save is given this listener; the two image cases would reopen
        // the selection dialog.
        switch (v.getId()) {
            case R.id.iv_photo_square:
                showDialog();
                break;
            case R.id.iv_photo_rectangle:
                showDialog();
                break;
            case R.id.tv_photo_save:
                savePhoto();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
