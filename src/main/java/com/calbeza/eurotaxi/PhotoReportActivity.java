/*
 * Screen where the user takes a photo for each photo type of the report reasons held by
 * reasonRepository, reviews it and uploads the report. Tapping a photo in the list opens a
 * PhotoReviewFragment on the back stack. Its onPhotoSaved callback stores the local path on the
 * photo type and in AppHolder's persisted photoPaths map, then refreshes that row and the submit
 * button. showLoading uploads the reasons one at a time through serverConnector and finishes with
 * RESULT_OK once the list is empty. The loading flag blocks photo taps and back presses while a
 * save or an upload runs.
 */
package com.calbeza.eurotaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.calbeza.eurotaxi.adapters.ReportPhotosAdapter;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.photo.PhotoReviewFragment;
import com.calbeza.eurotaxi.photo.PhotoReviewFragmentBase;
import com.calbeza.eurotaxi.order.PhotoClickListener;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.storage.PhotoStorage;
import com.calbeza.eurotaxi.utils.AppHolder;
import com.calbeza.taxiLimon.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;

public class PhotoReportActivity extends AppCompatActivity implements PhotoReviewFragmentBase.PhotoReviewListener {
    PhotoReportStore reasonRepository;
    ServerConnector serverConnector;
    RecyclerView recyclerView;
    Button submitButton;
    ProgressBar progressBar;

    /**
     * True while a photo is being saved or an upload runs; photo taps and back presses are ignored
     * then.
     */
    private boolean loading = false;
    private ReportPhotosAdapter reasonAdapter;
    /**
     * Adapter position of the row whose photo is under review, or -1 when there is none. It is
     * saved across recreation so that row can be redrawn once the review returns.
     */
    private int processingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reasonAdapter = new ReportPhotosAdapter();
        String baseUrl = serverConnector.getBaseUrl();

        // The base URL is given to the adapter only when it is not null.
        if (baseUrl != null) {
            reasonAdapter.setBaseUrl(baseUrl);
        }
        reasonAdapter.setReasons(reasonRepository.getReasons());
        reasonAdapter.setListener(new PhotoClickListener() {
            @Override
            public void onPhotoClick(View photoView, int position, int reasonPosition, int photoTypePosition) {
                if (loading) {
                    return;
                }

                // The position is recorded before the reason and photo type are looked up, so it
                // stays set even when a null entry stops the tap.
                processingPosition = position;

                ReportReason reason = reasonRepository.getReasons().get(reasonPosition);
                if (reason == null) {
                    return;
                }

                PhotoType photoType = reason.getPhotoTypeList().get(photoTypePosition);
                if (photoType == null) {
                    return;
                }

                openPhotoReview(photoType);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no reasons left there is nothing to report, so the screen closes; the adapter is
        // still refreshed on the way out.
        if (reasonRepository.getReasons().isEmpty()) {
            finish();
        }

        refreshAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putBoolean("isLoading", loading);

        outState.putInt("photoInProcessingPosition", processingPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Goes through onLoadingChanged rather than setLoading, so only the flag is restored
        // and progress bar visibility is not touched here.
        onLoadingChanged(savedInstanceState.getBoolean("isLoading", false));
        processingPosition = savedInstanceState.getInt("photoInProcessingPosition");
        // A review fragment restored after recreation gets this new instance as its callback, so
        // its onPhotoSaved and onLoadingChanged calls reach the live activity.
        if (processingPosition >= 0) {
            PhotoReviewFragmentBase reviewFragment = (PhotoReviewFragmentBase) getSupportFragmentManager().findFragmentByTag(PhotoReviewFragmentBase.TAG);
            if (reviewFragment != null) {
                reviewFragment.setCallback(this);
            }
        }
    }

    /**
     * The submit button is enabled only when canSend holds; the list gets a vertical
     * LinearLayoutManager and the shared adapter.
     */
    protected void setupViews() {
        setLoading(false);
        submitButton.setEnabled(canSend());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(reasonAdapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With a fragment on the back stack, Up acts like Back and returns false; otherwise the
        // screen finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            onBackPressed();
            return false;
        }
        finish();

        return true;
    }

    @Override
    public void onBackPressed() {
        if (loading) {
            return;
        }

        // Back is handled in this order: it is ignored while loading; a review holding an
        // unconfirmed photo asks for confirmation instead of closing; otherwise the top fragment
        // is popped, or with an empty stack the screen closes with RESULT_CANCELED.
        int stackSize = getSupportFragmentManager().getBackStackEntryCount();

        String lastFragmentTag = null;

        if (stackSize - 1 >= 0){
            lastFragmentTag = getSupportFragmentManager().getBackStackEntryAt(stackSize - 1).getName();
        }

        boolean hasBackStack = stackSize != 0;
        // Confirmation applies only when the top back stack entry carries the review fragment's
        // tag.
        boolean lastFragmentSelected = lastFragmentTag != null && lastFragmentTag.equals(PhotoReviewFragmentBase.TAG);
        boolean needToShowConfirmation = hasBackStack && lastFragmentSelected;

        PhotoReviewFragmentBase photoReviewFragment =
                (PhotoReviewFragmentBase) getSupportFragmentManager().findFragmentByTag(PhotoReviewFragmentBase.TAG);

        if(needToShowConfirmation && photoReviewFragment != null && photoReviewFragment.hasUnconfirmedPhoto()) {
            photoReviewFragment.showExitConfirmation();
            return;
        }

        // Going back from the last stacked entry returns to the list, so the photo_report title is
        // applied again, as onPhotoSaved does.
        if (stackSize == 1) {
            getSupportActionBar().setTitle(R.string.photo_report);
        }

        if (stackSize == 0) {
            setResult(RESULT_CANCELED, new Intent());
        }
        super.onBackPressed();
    }

    /**
     * A local file path takes priority. Without one, the remote path is prefixed with the base URL
     * when both exist, so remote "/r/1.jpg" with base "B" gives "B/r/1.jpg". With no remote path
     * the path stays empty and the base URL is not added.
     */
    private void openPhotoReview(PhotoType photoType) {
        String imagePath = photoType.getLocalPath();
        if (imagePath == null || imagePath.isEmpty()) {
            imagePath = "";
            String remotePath = photoType.getRemotePath();
            if (remotePath != null) {
                imagePath += remotePath;
            }

            String baseUrl = serverConnector.getBaseUrl();

            if (baseUrl != null && !imagePath.isEmpty()) {
                imagePath = baseUrl + imagePath;
            }
        }

        PhotoReviewFragmentBase photoReviewFragment = new PhotoReviewFragment();
        photoReviewFragment.setImagePath(imagePath);
        photoReviewFragment.setPhotoTypeId(photoType.getId());
        photoReviewFragment.setCallback(this);

        // The fragment is added over the list in photo_review_layout rather than replacing it, and
        // is pushed under the tag that onBackPressed checks.
        getSupportFragmentManager().beginTransaction().add(R.id.photo_review_layout, photoReviewFragment, PhotoReviewFragmentBase.TAG).addToBackStack(PhotoReviewFragmentBase.TAG).commit();

        getSupportActionBar().setTitle(photoType.getName());
    }

    /**
     * Keeps the flag and the progress bar in step; onLoadingChanged sets only the flag.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the progress bar, then runs the whole upload within this call.
     */
    protected void showLoading() {
        setLoading(true);
        uploadReports();
    }

    /**
     * Uploads the first remaining reason, then removes it from the list, and repeats until the
     * list is empty. Each reason sends one file per photo type: the type's id plus ".jpg" in
     * photoReportImages storage, keyed by that id. A null upload result stops at that reason and
     * shows the error dialog. For example, with reasons A, B and C where B fails, only A is
     * removed, and B and C remain for the next try.
     */
    protected void uploadReports() {
        ArrayList<ReportReason> reasonList = reasonRepository.getReasons();

        while (!reasonList.isEmpty()) {
            ReportReason reason = reasonList.get(0);

            PhotoStorage photoStorage = PhotoStorage.forType(PhotoStorage.PhotoStorageType.photoReportImages);

            Map<String, FileSystemResource> files = new HashMap<>();

            for (PhotoType photoType : reason.getPhotoTypeList()) {
                String filepath = photoStorage.getFilePath(this, photoType.getId() + ".jpg");
                FileSystemResource file = new FileSystemResource(filepath);
                files.put(photoType.getId(), file);
            }

            if (serverConnector.photoReportClient.uploadPhotoReport(reason.getId(), files) == null) {
                Glide.get(PhotoReportActivity.this).clearDiskCache();

                showSendError();
                return;
            } else {
                // After a successful upload, the sent photo ids are dropped from the persisted
                // path map and the reason's photo types are cleared before the reason leaves the
                // list.
                ArrayMap<String, String> photoPaths = AppHolder.getInstance().photoPaths.load();

                for (PhotoType type : reason.getPhotoTypeList()) {
                    photoPaths.remove(type.getId());
                }

                AppHolder.getInstance().photoPaths.save(photoPaths);

                reason.getPhotoTypeList().clear();
                reasonList.remove(reason);
            }
        }

        finishWithSuccess();
    }

    protected void refreshAdapter() {
        if (reasonAdapter == null) {
            return;
        }

        reasonAdapter.notifyDataSetChanged();
    }

    protected void showSendError() {
        Glide.get(this).clearMemory();

        refreshAdapter();
        setLoading(false);
        new AlertDialog.Builder(PhotoReportActivity.this)
                .setMessage(R.string.report_sending_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    protected void finishWithSuccess() {
        setLoading(false);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears loading and redraws only the reviewed row through a payload notification. It then
     * resets the position to -1 and re-evaluates the submit button.
     */
    protected void resetProcessing() {
        setLoading(false);
        if (processingPosition >= 0) {
            reasonAdapter.notifyItemChanged(processingPosition, new Object());
            processingPosition = -1;
        }
        submitButton.setEnabled(canSend());
    }

    @Override
    public void onPhotoSaved(final String photoId, final String photoPath) {
        // Loading stays set while the result is stored; resetProcessing clears it at the end.
        setLoading(true);
        getSupportFragmentManager().popBackStack();
        getSupportActionBar().setTitle(R.string.photo_report);

        // An unknown photo id skips the storing, but the row and the submit button are still
        // reset.
        PhotoType photoType = reasonRepository.findPhotoType(photoId);

        if (photoType != null) {
            photoType.setLocalPath(photoPath);

            ArrayMap<String, String> photoPaths = AppHolder.getInstance().photoPaths.load();
            // The path is stored under the photo id, the same key uploadReports removes after a
            // successful send.
            photoPaths.put(photoId, photoPath);
            AppHolder.getInstance().photoPaths.save(photoPaths);

            photoType.setLastUpdateDate(new Date());
        }

        resetProcessing();
    }

    /**
     * Sending is allowed when the number of captured photo types equals the number of required
     * ones. With none required and none captured, 0 equals 0 and sending is allowed.
     */
    private boolean canSend() {
        return reasonRepository.getCapturedPhotoTypes().size() == reasonRepository.getRequiredPhotoTypes().size();
    }

    @Override
    public void onLoadingChanged(boolean isProcessing) {
        loading = isProcessing;
    }
}
