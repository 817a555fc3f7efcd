/*
 * Adds service setup, view binding and thread dispatch to PhotoReportActivity. onCreate registers
 * this activity with its own notifier and sets the booking service and reason repository before
 * the base onCreate. It then sets the photo report layout, which triggers onViewChanged to find
 * the progress bar, photo list and send button and call setupViews. uploadReports runs on a
 * background executor. The send-error, success and reset callbacks are queued back on the main
 * thread, and refreshAdapter runs inline when it is already on the main thread.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoReportActivity_ extends PhotoReportActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration in initServices land here;
        // the previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate so serverConnector and reasonRepository are set while it
        // executes.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Goes through the overridden setContentView, which fires the notifier and so binds the
        // views.
        setContentView(R.layout.layout_photo_report);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.serverConnector = BookingServiceFactory.getInstance(this);
        this.reasonRepository = ReasonRepository.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload fires the notifier only after the content is in place, so onViewChanged
        // can find the views.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    public static PhotoReportActivity_.IntentBuilder intent(Context context) {
        return new PhotoReportActivity_.IntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.progressBar = (ProgressBar)viewFinder.internalFindViewById(R.id.progress_bar);
        this.recyclerView = (RecyclerView)viewFinder.internalFindViewById(R.id.photos_recycler_view);
        this.submitButton = (Button)viewFinder.internalFindViewById(R.id.send_button);
        // If the layout has no send button, no click handler is attached and the screen still
        // binds.
        if(submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A click only calls showLoading on this activity; any further work depends on
                    // what showLoading does.
                    PhotoReportActivity_.this.showLoading();
                }
            });
        }

        // Called after all three fields are assigned so setupViews can use them; any of them is
        // null when its id is missing from the layout.
        setupViews();
    }

    @Override
    protected void refreshAdapter() {
        // Runs inline on the main thread and is queued otherwise, so a call from a worker thread
        // still reaches the adapter on the UI thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refreshAdapter();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                public void run() {
                    PhotoReportActivity_.super.refreshAdapter();
                }
            }, 0L);
        }
    }

    @Override
    protected void showSendError() {
        // Queued on the main thread even when called from it, so it runs after the current message
        // has finished.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.showSendError();
            }
        }, 0L);
    }

    @Override
    protected void finishWithSuccess() {
        // Success handling is queued on the main thread the same way, so it can be triggered from
        // the upload thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.finishWithSuccess();
            }
        }, 0L);
    }

    @Override
    protected void resetProcessing() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.resetProcessing();
            }
        }, 0L);
    }

    @Override
    protected void uploadReports() {
        // Hands the upload to the background executor with an empty id, no delay and an empty
        // serial name, and returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PhotoReportActivity_.super.uploadReports();
                } catch (Throwable throwable) {
                    // Any Throwable, errors included, goes to the process's default uncaught
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, PhotoReportActivity_.class);
        }

        /**
         * Launch order is support fragment, platform fragment, Activity context, then a plain
         * startActivity that ignores requestCode and returns no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if(fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if(context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }
    }
}
