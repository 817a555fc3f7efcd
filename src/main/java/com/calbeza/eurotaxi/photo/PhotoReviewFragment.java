/*
 * Connects the photo review screen's layout to the base fragment and routes each step of the
 * capture flow to the right thread. onCreate registers this fragment with its own view-change
 * notifier, and onViewCreated fires that notifier. onViewChanged then looks up the buttons,
 * progress bar and image, wires the clicks and shows the current image. File work for capturing
 * and saving runs on a background executor, and the follow-up display steps are posted back to the
 * main thread.
 */
package com.calbeza.eurotaxi.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of PhotoReviewFragmentBase and runs its work on the UI or background thread.
 */
public final class PhotoReviewFragment
    extends PhotoReviewFragmentBase
    implements HasViews, OnViewChangedListener
{

    private View rootView;
    /**
     * This notifier belongs to this fragment alone and is installed only around onCreate, so the
     * registration made in injectViews lands here.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public void onCreate(Bundle bundle)
    {
        // The previous notifier is restored after super.onCreate, so the registration does not
        // spill into components created later.
        final OnViewChangedNotifier oldscope = OnViewChangedNotifier.replaceNotifier(injector);
        injectViews(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(oldscope);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, and the matching fields in
        // onViewChanged are then left null.
        return(rootView == null) ? null : (T)rootView.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The base Fragment returns no view by default, so the layout is inflated here without
        // attaching it to the container.
        if (rootView==null)
            rootView = inflater.inflate(R.layout.fragment_photo_review, container, false);

        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed view hierarchy be collected; the fields
        // are set again on the next onViewChanged.
        rootView = null;
        cancelButton = null;
        okButton = null;
        makePhotoButton = null;
        progressBar = null;
        photoImageView = null;
    }

    private void injectViews(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews viewFinder) {
        cancelButton = (Button) viewFinder.internalFindViewById(R.id.cancel_button);
        okButton = (Button) viewFinder.internalFindViewById(R.id.ok_button);
        makePhotoButton = (Button) viewFinder.internalFindViewById(R.id.make_photo_button);
        progressBar = (ProgressBar) viewFinder.internalFindViewById(R.id.progress_bar);
        photoImageView = (ImageView) viewFinder.internalFindViewById(R.id.photo_image_view);
        // Each listener is wired only if its view was found, so a layout that lacks a button does
        // not crash here.
        if (makePhotoButton != null) {
            makePhotoButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onMakePhotoClicked();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onCancelClicked();
                }
            });
        }
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onOkClicked();
                }
            });
        }
        // This is called last because it needs the fields assigned just above.
        showCurrentImage();
    }

    protected void updateButtons() {
        // Runs at once when already on the main thread and is posted otherwise, so main-thread
        // callers see the buttons updated before this returns.
        if (Thread.currentThread() == android.os.Looper.getMainLooper().getThread()) {
            super.updateButtons();
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                public void run() {
                    PhotoReviewFragment.super.updateButtons();
                }
            }, 0);
        }
    }

    protected void openCamera() {
        if (Thread.currentThread() == android.os.Looper.getMainLooper().getThread()) {
            super.openCamera();
        }
        else {
            UiThreadExecutor.runTask("", new Runnable() {
                public void run() {
                    PhotoReviewFragment.super.openCamera();
                }
            }, 0);
        }
    }

    protected void showCapturedPhoto() {
        // This is always posted, even from the main thread; here it is reached from the background
        // onPhotoCaptured.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                PhotoReviewFragment.super.showCapturedPhoto();
            }
        }, 0);
    }

    protected void notifyPhotoSaved() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                PhotoReviewFragment.super.notifyPhotoSaved();
            }
        }, 0);
    }

    protected void onPhotoCaptured() {
        // The copy of the captured file runs off the main thread, and any throwable is passed to
        // the default uncaught-exception handler rather than swallowed by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    PhotoReviewFragment.super.onPhotoCaptured();
                }
                catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    protected void savePhoto() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    PhotoReviewFragment.super.savePhoto();
                }
                catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    protected void setButtonsEnabled(boolean isEnabled) {
        // Throws when not on the main thread, because the base method touches views directly.
        BackgroundExecutor.checkUiThread();
        super.setButtonsEnabled(isEnabled);
    }

    protected void setLoading(boolean isLoading) {
        BackgroundExecutor.checkUiThread();
        super.setLoading(isLoading);
    }
}
