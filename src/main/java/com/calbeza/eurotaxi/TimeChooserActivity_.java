package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.a.a.a.e;

/**
 * Subclass of HostActivity shown full screen without a title. It reads an arrival option and an
 * order id from the intent and hosts the order fragment.
 */
public final class TimeChooserActivity_ extends HostActivity implements org.a.a.c.a_2, org.a.a.c.b_2 {
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current during field setup and super.onCreate, and is restored before
        // setContentView.
        org.a.a.c.c_2 previous = org.a.a.c.c_2.a(notifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.a.a.c.c_2.a(previous);
        setContentView(R.layout.time_choosing_activity);
    }

    @Override
    public <T extends View> T a(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        Resources resources = getResources();
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        this.unavailableText = resources.getString(R.string.action_temporary_unavailable);
        this.bookingConnector = BookingConnector.getInstance(this);
        this.repositoryFactory = OrderRepositoryFactory.getInstance(this);
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this);
        this.connectionMonitor = AppConnectionMonitor.getInstance(this);
        this.popupViewFactory = PopupViewFactory.getInstance(this);
        this.errorHandler = SharedRestErrorHandler.getInstance(this);
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, applied as both value and mask.
        getWindow().setFlags(1024, 1024);
        readIntentExtras();
        // 1 is Window.FEATURE_NO_TITLE. Android accepts window features only before content is
        // added, so this must stay ahead of the setContentView at the end of onCreate.
        requestWindowFeature(1);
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

    public static IntentBuilder builder(Context context) {
        return new IntentBuilder(context);
    }

    @Override
    public void a(org.a.a.c.a_2 viewFinder) {
        // Runs after content is set, so the layout's fragment is available to setupViews.
        this.orderFragment = (OrderFragment)findFragment(R.id.fragment);
        this.setupViews();
    }

    private Fragment findFragment(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Each extra is read only when its key exists. Otherwise the field keeps its value.
            if(bundle.containsKey("outsideAction")) {
                this.outsideAction = (ArrivalOption)bundle.getSerializable("outsideAction");
            }

            if(bundle.containsKey("orderId")) {
                // Without the containsKey check, getLong would give 0 for a missing key and
                // overwrite orderId.
                this.orderId = bundle.getLong("orderId");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent rereads both extras; keys it lacks leave the old values.
        readIntentExtras();
    }

    @Override
    void showChooser() {
        // Both chooser calls are handed over as Runnables, with qualified super calls to avoid
        // recursion.
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                TimeChooserActivity_.super.showChooser();
            }
        }, 0L);
    }

    @Override
    void hideChooser() {
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                TimeChooserActivity_.super.hideChooser();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final String message) {
        org.a.a.a_2.a();
        super.showMessage(message);
    }

    public static class IntentBuilder extends org.a.a.a.a_2<IntentBuilder> {
        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, TimeChooserActivity_.class);
        }

        @Override
        public e a(int requestCode) {
            // Target order: support fragment, framework fragment, Activity context. Otherwise a
            // plain start drops the request code.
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

        public TimeChooserActivity_.IntentBuilder setOutsideAction(ArrivalOption outsideAction) {
            return super.a("outsideAction", outsideAction);
        }

        public TimeChooserActivity_.IntentBuilder setOrderId(long orderId) {
            // Keys "outsideAction" and "orderId" match those readIntentExtras looks for.
            return super.a("orderId", orderId);
        }
    }
}
