/*
 * openCamera offers a dialog with the camera and, when allow_import_from_camera_roll is true, the
 * gallery. The chosen intent starts for a result under CAMERA or GALLERY. onActivityResult decodes
 * the image, scales it down to fit and rewrites picture.jpg in the cache as JPEG at quality 90,
 * then passes both the file and the bitmap to onPictureSelected. The camera image is read from
 * picture.jpg itself and the gallery image from the returned content URI. Both sources share that
 * one cache file, so each new picture overwrites the last.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import localization.Translations;

/**
 * A screen that takes a picture with the camera or from the gallery, scaled to fit
 * getPictureWidth x getPictureHeight and saved as a JPEG, then handed to onPictureSelected.
 */
public abstract class PicturePickerFragment extends BaseFragment {
    /**
     * These request codes tell onActivityResult which source returned; any other code is ignored
     * there.
     */
    private static final int CAMERA = 7301, GALLERY = 7302;
    protected boolean restoredView;

    public int getPictureWidth() {
        return 800;
    }

    public int getPictureHeight() {
        return 800;
    }

    public abstract void onPictureSelected(File file, Bitmap bitmap);

    private File pictureFile() {
        return new File(requireContext().getCacheDir(), "picture.jpg");
    }

    /** Lets the user take a picture, or pick one from the gallery where the app allows it. */
    public void openCamera() {
        CharSequence[] options = getResources().getBoolean(R.bool.allow_import_from_camera_roll)
                ? new CharSequence[]{Translations.get("profile_action_take_picture"), Translations.get("profile_action_open_gallery")}
                : new CharSequence[]{Translations.get("profile_action_take_picture")};
        new AlertDialog.Builder(requireActivity()).setItems(options, (dialog, which) -> {
            // Index 0 is always the camera; index 1 exists only when the gallery is offered.
            if (which == 0) takePicture();
            else openGallery();
        }).show();
    }

    public void takePicture() {
        // The authority is the package name plus ".fileprovider". The camera app writes the
        // full-size picture to this URI, and the flag grants it write access.
        Uri picture = androidx.core.content.FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", pictureFile());
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, picture).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA);
    }

    public void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a request code from elsewhere leaves the file untouched and calls
        // nothing.
        if (resultCode != Activity.RESULT_OK || (requestCode != CAMERA && requestCode != GALLERY)) return;
        File file = pictureFile();
        try {
            Bitmap picture;
            if (requestCode == GALLERY) {
                try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in);
                }
            } else {
                picture = BitmapFactory.decodeFile(file.getPath());
            }
            // An image that can't be decoded ends here without calling onPictureSelected.
            if (picture == null) return;
            // The scale is capped at 1, so small images are never enlarged. For example, 1600x1200
            // fitted to 800x800 takes min(0.5, 0.667) = 0.5 and becomes 800x600.
            float scale = Math.min(1f, Math.min((float) getPictureWidth() / picture.getWidth(), (float) getPictureHeight() / picture.getHeight()));
            // Math.max keeps each side at least one pixel after rounding.
            picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            onPictureSelected(file, picture);
        } catch (IOException e) {
            AppLogger.LogWriter.log("Picture", e.toString());
        }
    }
}
