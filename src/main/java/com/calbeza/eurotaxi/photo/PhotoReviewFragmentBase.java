/*
 * Lets the user take a photo of a given type, review it and store it. showCurrentImage picks what
 * to display: a freshly captured photo waiting to be saved, an existing image path, or a camera
 * icon that may launch the camera automatically once. The camera writes to a temporary file, and
 * onPhotoCaptured copies it to an uncompressed file named after the photo type. savePhoto
 * compresses that file into the final one, moves it to photo report storage and reports the
 * resulting path through the listener. The paths and flags survive recreation through the instance
 * state bundle.
 */
package com.calbeza.eurotaxi.photo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calbeza.eurotaxi.storage.PhotoStorage;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import java.io.File;
import java.io.IOException;

public class PhotoReviewFragmentBase extends Fragment {
    public static final String TAG = PhotoReviewFragmentBase.class.getCanonicalName();

    private PhotoReviewFragmentBase.PhotoReviewListener callback;
    /**
     * Holds the path returned by moveToStorage after a save; it is passed to the listener.
     */
    private String savedImagePath;
    private String imagePath;
    /**
     * Holds the path of the uncompressed copy of the last capture; a non-empty value means a photo
     * is waiting to be confirmed with OK.
     */
    private String imageToBeSavedPath;
    /**
     * Set only by the positive button of the exit dialog, after which hasUnconfirmedPhoto reports
     * false.
     */
    private boolean confirmedToExit = false;

    Button makePhotoButton;

    Button okButton;

    ProgressBar progressBar;

    ImageView photoImageView;

    Button cancelButton;

    /**
     * Starts true so the camera opens automatically the first time there is nothing to show; it is
     * cleared once openCamera gets past the permission check.
     */
    private boolean needToStartCamera = true;


    private String photoTypeId;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setPhotoTypeId(String photoTypeId) {
        this.photoTypeId = photoTypeId;
    }

    private boolean hasPhotoToBeSaved() {
        return imageToBeSavedPath != null && !imageToBeSavedPath.isEmpty();
    }

    public void setCallback(PhotoReviewFragmentBase.PhotoReviewListener callback) {
        this.callback = callback;
    }

    public interface PhotoReviewListener
    {
        void onPhotoSaved(String typeId, String path);
        void onLoadingChanged(boolean isLoading);
    }

    private String getUncompressedFileName() {
        // For a type id of "license" this gives "license_not_compressed.jpg"; a null id becomes
        // "null_not_compressed.jpg" through string concatenation.
        return photoTypeId + "_not_compressed.jpg";
    }

    private String getPhotoFileName()
    {
        return photoTypeId + ".jpg";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Restores the fields written in onSaveInstanceState, so the keys must match exactly.
            // A missing camera flag falls back to false, so a restored fragment does not relaunch
            // the camera unless the saved state said to.
            needToStartCamera = bundle.getBoolean("needToStartCameraDuringInit", false);
            imagePath = bundle.getString("imagePath", null);
            photoTypeId = bundle.getString("photoTypeId");
            imageToBeSavedPath = bundle.getString("imageToBeSavedPath", null);
            savedImagePath = bundle.getString("savedImagePath", null);
            confirmedToExit = bundle.getBoolean("isConfirmedToExit");
        }
    }

    protected void showCurrentImage() {
        setLoading(false);
        updateButtons();

        // A pending capture wins over imagePath, so a retaken photo is shown instead of the
        // earlier one.
        if (hasPhotoToBeSaved()) {
            loadImage(imageToBeSavedPath);
        } else if (imagePath != null && !imagePath.isEmpty()) {
            // The tinted placeholder stays visible while Glide loads the file.
            photoImageView.setImageDrawable(getTintedDrawable(R.drawable.placeholder_image));
            loadImage(imagePath);

        } else {
            photoImageView.setImageDrawable(getTintedDrawable(R.drawable.camera));
            if (needToStartCamera) {
                openCamera();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("needToStartCameraDuringInit", needToStartCamera);
        bundle.putString("imagePath", imagePath);
        bundle.putString("photoTypeId", photoTypeId);
        bundle.putString("imageToBeSavedPath", imageToBeSavedPath);
        bundle.putString("savedImagePath", savedImagePath);
        bundle.putBoolean("isConfirmedToExit", confirmedToExit);
    }

    private boolean requestCameraPermission()
    {
        // Returns true when a request had to be made, meaning the caller must wait for
        // onRequestPermissionsResult, which matches request code 2. A false result means the
        // camera can be opened now.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return true;
        } else {
            // Permission has already been granted
            return false;
        }
    }

    protected void updateButtons() {
        final boolean hasPhoto = hasPhotoToBeSaved();
        okButton.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        cancelButton.setText(hasPhoto ? R.string.cancel : R.string.back);
    }

    protected void openCamera() {
        // Nothing happens when the fragment is detached.
        if (getActivity()==null || getActivity().getPackageManager()==null)
            return;
        if (!requestCameraPermission()) {
            // Cleared before launching so that a recreated fragment does not open the camera a
            // second time on its own.
            needToStartCamera = false;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                    File photoFile = null;
                    PhotoStorage photoStorage = PhotoStorage
                            .forType(PhotoStorage.PhotoStorageType.temp_images);
                    try {
                        // Every capture reuses the same temporary name. If the file cannot be
                        // created, the error is logged and the camera is not started.
                        photoFile = photoStorage.createFile(getContext(), "temp_image.jpg");
                    } catch (IOException e) {
                        Logger.error(TAG, e.getLocalizedMessage());
                    }
                    if (photoFile != null) {
                        // The authority string must match the FileProvider declared for the app,
                        // otherwise getUriForFile throws.
                        Uri photoURI = FileProvider
                                .getUriForFile(getContext(), "com.calbeza.taxiLimon.fileprovider",
                                        photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        // Request code 1 is the code onActivityResult checks for.
                        startActivityForResult(takePictureIntent, 1);
                    }
            } else {
                Toast.makeText(getContext(), R.string.unable_to_start_camera,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private Drawable getTintedDrawable(int res) {
        Drawable photoDrawable = DrawableCompat.wrap(getResources().getDrawable(res));
        DrawableCompat.setTint(photoDrawable, getResources().getColor(R.color.gray));
        return photoDrawable;
    }

    private void loadImage(String path) {
        Drawable placeholder = getTintedDrawable(R.drawable.placeholder_image);

        // Both caches are skipped because captures are rewritten under the same file names, and a
        // cached bitmap would show an older photo.
        Glide.with(getContext())
                .load(path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(placeholder)
                .fitCenter()
                .into(photoImageView);
    }

    public boolean hasUnconfirmedPhoto()
    {
        return imageToBeSavedPath!=null && !confirmedToExit;
    }

    public void showExitConfirmation()
    {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.confirmation_to_close_photo_review)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        confirmedToExit = true;
                        getActivity().onBackPressed();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture is ignored and leaves the current image and buttons as they were.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The interface is locked before the copy starts, so OK and Cancel cannot act on a
            // half-copied file.
            setLoading(true);
            setButtonsEnabled(false);
            onPhotoCaptured();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // An empty result array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Permission denied
                Toast.makeText(getContext(), R.string.need_camera_permission,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onMakePhotoClicked() {
        openCamera();
    }

    protected void onCancelClicked() {
        if (hasUnconfirmedPhoto())
            showExitConfirmation();
        else
            getActivity().onBackPressed();
    }

    protected void onOkClicked() {
        // The buttons are disabled first so that a second tap cannot start another save while one
        // is running.
        setButtonsEnabled(false);
        setLoading(true);
        savePhoto();
    }

    protected void setButtonsEnabled(boolean isEnabled) {
        okButton.setEnabled(isEnabled);
        cancelButton.setEnabled(isEnabled);
        makePhotoButton.setEnabled(isEnabled);
    }

    protected void setLoading(boolean isLoading) {
        if (callback != null) {
            callback.onLoadingChanged(isLoading);
        }
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    protected void onPhotoCaptured() {
        PhotoStorage photoStorage = PhotoStorage
                .forType(PhotoStorage.PhotoStorageType.temp_images);
        // Any earlier uncompressed capture is deleted first so that the copy replaces it.
        photoStorage.deleteFile(getContext(), getUncompressedFileName());
        imageToBeSavedPath = photoStorage.copyFile(getContext(), "temp_image.jpg", getUncompressedFileName());
        showCapturedPhoto();
    }

    protected void showCapturedPhoto() {
        loadImage(imageToBeSavedPath);
        setLoading(false);
        setButtonsEnabled(true);
        updateButtons();
    }

    protected void savePhoto() {
        PhotoStorage photoStorage = PhotoStorage
                .forType(PhotoStorage.PhotoStorageType.temp_images);
        // The uncompressed file is removed once it has been compressed, so only the final file
        // remains, and that file is then moved out of temporary storage.
        photoStorage.compressFile(getContext(), getUncompressedFileName(), getPhotoFileName());
        photoStorage.deleteFile(getContext(), getUncompressedFileName());

        savedImagePath = photoStorage
                .moveToStorage(getContext(), getPhotoFileName(),
                        PhotoStorage.PhotoStorageType.photoReportImages);
        notifyPhotoSaved();
    }

    protected void notifyPhotoSaved() {
        setLoading(false);
        setButtonsEnabled(true);
        // The listener is optional; without one the save still completes, but no path is reported.
        if (callback!=null) {
            callback.onPhotoSaved(photoTypeId, savedImagePath);
        }
    }
}
