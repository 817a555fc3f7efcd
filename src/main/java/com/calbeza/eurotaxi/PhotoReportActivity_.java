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

import org.a.a.a.e;

/**
 * Subclass of PhotoReportActivity that injects its services, binds the photo list, progress bar
 * and send button, and routes UI and upload calls.
 */
public final class PhotoReportActivity_ extends PhotoReportActivity implements org.a.a.c.a_2, org.a.a.c.b_2 {
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same ordering as the other activities: the notifier is current during field setup and
        // super.onCreate, then the previous one is restored before content is set.
        org.a.a.c.c_2 previous = org.a.a.c.c_2.a(notifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.a.a.c.c_2.a(previous);
        setContentView(R.layout.layout_photo_report);
    }

    @Override
    public <T extends View> T a(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        this.serverConnector = BookingServiceFactory.getInstance(this);
        this.reasonRepository = ReasonRepository.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        notifier.a((org.a.a.c.a_2) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.a((org.a.a.c.a_2) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.a((org.a.a.c.a_2) this);
    }

    public static PhotoReportActivity_.IntentBuilder builder(Context context) {
        return new PhotoReportActivity_.IntentBuilder(context);
    }

    @Override
    public void a(org.a.a.c.a_2 viewFinder) {
        // findViewById gives null for an id missing from the layout, hence the null check on
        // submitButton.
        this.progressBar = (ProgressBar)viewFinder.a(R.id.progress_bar);
        this.recyclerView = (RecyclerView)viewFinder.a(R.id.photos_recycler_view);
        this.submitButton = (Button)viewFinder.a(R.id.send_button);
        if(submitButton != null) {
            // A click only calls showLoading.
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PhotoReportActivity_.this.showLoading();
                }
            });
        }

        // setupViews runs after all three view fields are assigned.
        setupViews();
    }

    @Override
    protected void refreshAdapter() {
        // On the main thread the refresh runs at once. From any other thread it is handed over as
        // a Runnable instead.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refreshAdapter();
        } else {
            org.a.a.b_2.a("", new Runnable() {
                public void run() {
                    // The super call is qualified; an unqualified call would loop back into this
                    // override.
                    PhotoReportActivity_.super.refreshAdapter();
                }
            }, 0L);
        }
    }

    @Override
    protected void showSendError() {
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.showSendError();
            }
        }, 0L);
    }

    @Override
    protected void finishWithSuccess() {
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.finishWithSuccess();
            }
        }, 0L);
    }

    @Override
    protected void resetProcessing() {
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                PhotoReportActivity_.super.resetProcessing();
            }
        }, 0L);
    }

    @Override
    protected void uploadReports() {
        // The upload is wrapped in a task object rather than run inline.
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "") {
            @Override
            public void a() {
                try {
                    PhotoReportActivity_.super.uploadReports();
                } catch (Throwable throwable) {
                    // Throwables from the upload are not swallowed. They go to the default
                    // uncaught-exception handler together with the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public static class IntentBuilder extends org.a.a.a.a_2<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, PhotoReportActivity_.class);
        }

        @Override
        public e a(int requestCode) {
            // Same target order as the other builders: support fragment, framework fragment,
            // Activity, then a plain start that drops the request code.
            if(supportFragment != null) {
                supportFragment.startActivityForResult(c, requestCode);
            } else if(fragment != null) {
                fragment.startActivityForResult(c, requestCode, a);
            } else if(b instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)b, c, requestCode, a);
            } else {
                b.startActivity(c, a);
            }

            return new e(b);
        }
    }
}
