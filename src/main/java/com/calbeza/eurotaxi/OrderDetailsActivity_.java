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
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.a.a.a.e;

/**
 * Subclass of TripActivity that fills its fields from resources, singletons and the launch intent,
 * then binds views once content is set.
 */
public final class OrderDetailsActivity_ extends TripActivity implements org.a.a.c.a_2, org.a.a.c.b_2 {
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is made current before the fields are filled and super.onCreate runs. The
        // returned previous value is put back afterwards, so nested activities stay balanced.
        org.a.a.c.c_2 previous = org.a.a.c.c_2.a(notifier);
        // Fields are assigned before super.onCreate, so the base class already sees them there.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.a.a.c.c_2.a(previous);
        // Content is set only after the previous notifier is back. Each setContentView overload
        // then triggers view binding.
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
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this);
        this.connectionMonitor = AppConnectionMonitor.getInstance(this);
        this.popupViewFactory = PopupViewFactory.getInstance(this);
        this.errorHandler = SharedRestErrorHandler.getInstance(this);
        this.repositoryFactory = OrderRepositoryFactory.getInstance(this);
        // The order is read last, after all services are in place.
        loadOrderFromIntent();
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
        // Runs after setContentView, so the fragment declared in the layout exists. setupViews
        // relies on orderFragment being set.
        orderFragment = (OrderFragment)findFragment(R.id.fragment);
        setupViews();
    }

    private Fragment findFragment(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    private void loadOrderFromIntent() {
        Bundle bundle = getIntent().getExtras();
        // With no extras or no "order" key, order keeps whatever value it had.
        if(bundle != null) {
            if(bundle.containsKey("order")) {
                this.order = (Order)bundle.getParcelable("order");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent rereads the extras. An intent without "order" leaves the old order in
        // place.
        loadOrderFromIntent();
    }

    @Override
    public void onBackPressed() {
        // The super call is qualified inside the Runnable. A plain onBackPressed() would re-enter
        // this override.
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                OrderDetailsActivity_.super.onBackPressed();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final String message) {
        org.a.a.a_2.a();
        super.showMessage(message);
    }

    public static class IntentBuilder extends org.a.a.a.a_2<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, OrderDetailsActivity_.class);
        }

        @Override
        public e a(int requestCode) {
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

        public OrderDetailsActivity_.IntentBuilder setOrder(Order order) {
            // Stored under "order", the key loadOrderFromIntent reads.
            return super.a("order", order);
        }
    }
}
