/*
 * Binds the trip screen's views and click handlers to OrderFragment's fields and actions, loads
 * its strings and shared service instances, and sends each of its hooks to the right thread.
 * onCreate makes this fragment's OnViewChangedNotifier current and fills resources and services
 * before the parent's onCreate runs. onCreateView keeps or inflates the root view, and
 * onViewCreated then fires onViewChanged to look up views and attach listeners. Network and
 * navigation work runs on BackgroundExecutor; result and refresh callbacks are posted to the main
 * thread and skipped once the activity is gone or the view is destroyed; the remaining hooks throw
 * when called off the main thread. The isViewDestroyed flag and the nulled view fields tie that
 * posted work to the view lifecycle.
 */
package com.calbeza.eurotaxi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.counter.OrderCounter_;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.model.CancelReason;
import com.calbeza.eurotaxi.model.GeoCodeResults;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxiLimon.R;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Adds view binding, resource and service lookup, and thread dispatch on top of OrderFragment. Each
 * override either posts the parent method to the main thread, runs it on a background thread, or
 * asserts it is already on the main thread.
 */
public final class TripFragment_ extends OrderFragment implements HasViews, OnViewChangedListener {

    /**
     * Root of the current view hierarchy, through which every view lookup goes. It is null before
     * onCreateView and after onDestroyView, and lookups made in those windows return null.
     */
    private View rootView;
    /**
     * Notifier owned by this instance. onCreate makes it current while listeners register, and
     * onViewCreated fires it so that onViewChanged binds this fragment's views.
     */
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    /**
     * Starts true, so view updates posted before onCreateView are skipped. Volatile makes a write
     * here visible to any thread that reads the flag afterwards.
     */
    private volatile boolean isViewDestroyed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // View listeners registered during init go to this fragment's notifier
        OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewBinder);
        // Resources and services are assigned before super.onCreate, so the parent's onCreate can
        // already use the string fields and singletons. The listener is also registered here while
        // viewBinder is the current notifier.
        initResourcesAndServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before, so that listeners registered later by
        // other components do not land in this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists, for example for a lookup after onDestroyView;
        // onViewChanged null-checks every view it wires. The cast is unchecked, so a type mismatch
        // only surfaces as ClassCastException at the caller's assignment.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent may supply its own view. The trip layout is inflated only when the parent
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.trip_layout, container, false);
        }

        // Cleared only once a root view exists, so queued timer, payment and counter updates may
        // touch views from this point on.
        isViewDestroyed = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first, while every field below still points at the live views.
        super.onDestroyView();
        // Dropping each view reference lets the destroyed hierarchy be garbage collected. The next
        // onCreateView and onViewCreated bind all of them again.
        rootView = null;
        counterControlsLayout = null;
        mainLayout = null;
        customTimeLayout = null;
        cancelLayout = null;
        landedLayout = null;
        confirmedLayout = null;
        preOrderAcceptLayout = null;
        acceptLayout = null;
        arrivedLayout = null;
        orderIdText = null;
        routeListView = null;
        phoneText = null;
        breakdownCancelButton = null;
        otherReasonCancelButton = null;
        policeCancelButton = null;
        userCancelButton = null;
        counterInfoText = null;
        backToOrderButton = null;
        priceText = null;
        actionButton = null;
        shortArrivalButton = null;
        longArrivalButton = null;
        myTimeButton = null;
        onPlaceButton = null;
        confirmedButton = null;
        progressBar = null;
        arrivedText = null;
        overdueLayout = null;
        waitTimeText = null;
        timerText = null;
        preOrderText = null;
        costLayout = null;
        costText = null;
        commissionText = null;
        timeListView = null;
        changeTariffButton = null;
        counterStartButton = null;
        totalText = null;
        counterLayout = null;
        finishedLayout = null;
        paymentIcon = null;
        paymentText = null;
        paymentProgress = null;
        paymentStatusText = null;
        divider1 = null;
        distanceLabel = null;
        distanceText = null;
        counterCostText = null;
        durationLabel = null;
        durationText = null;
        fareText = null;
        minPriceText = null;
        divider2 = null;
        cancelInCounterButton = null;
        endTripButton = null;
        playPauseButton = null;
        completeButton = null;

        // Set after the fields are nulled. Runnables that were posted earlier and run later then
        // see the flag and skip their view updates instead of reaching null fields.
        isViewDestroyed = true;
    }

    private void initResourcesAndServices(Bundle savedInstanceState) {
        // Needs an attached activity, because every lookup here goes through getActivity(). Its
        // only caller shown is onCreate.
        Resources resources = getActivity().getResources();
        appState = new AppState(getActivity());
        // Registers with the notifier that is current at this moment, which onCreate has swapped
        // to viewBinder. That makes onViewChanged run when this fragment's view is created.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each string is read once per onCreate and kept in a parent field, so later code formats
        // text without further resource lookups.
        distanceUnit = resources.getString(R.string.km);
        moneyUnit = resources.getString(R.string.currency_name);
        inTheCityText = resources.getString(R.string.in_the_city);
        orderIdPrefix = resources.getString(R.string.order_id);
        orderLabel = resources.getString(R.string.order);
        noPriceText = resources.getString(R.string.by_counter);
        preOrderLabel = resources.getString(R.string.order_time);
        preOrderSuffix = resources.getString(R.string.tomorrow_small);
        someOrderUpdatedMessage = resources.getString(R.string.some_order_was_updated);
        generalUnknownText = resources.getString(R.string.unknown_addresses);
        connectionErrorText = resources.getString(R.string.error_connecting_to_server);
        bookingSuccessMessage = resources.getString(R.string.successful_booking);
        errorSendingDataText = resources.getString(R.string.unsuccessful_booking);
        cancelSuccessMessage = resources.getString(R.string.successful_cancellation);
        removeOrderMessage = resources.getString(R.string.remove_order_message);
        orderUpdatedMessage = resources.getString(R.string.this_order_was_updated);
        orderDeletedMessage = resources.getString(R.string.this_order_was_deleted);
        noOrderText = resources.getString(R.string.order_is_absent);
        backItemText = resources.getString(R.string.back);
        cancelMessage = resources.getString(R.string.was_cancelled);
        okText = resources.getString(R.string.ok);
        cancelText = resources.getString(R.string.cancel);
        dialogTitle = resources.getString(R.string.you_have_unfinished_order);
        minutesUnit = resources.getString(R.string.counter_tariff_title_suffix);
        counterLabel = resources.getString(R.string.counter_tariff_title_prefix);
        navigationErrorText = resources.getString(R.string.yandex_not_installed);
        geocodeErrorText = resources.getString(R.string.error_address_geocoding);
        // The generic system-service lookup returns Object, hence the cast to NotificationManager.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The remaining collaborators come from static getInstance calls given the activity. They
        // are assigned here, before the parent's onCreate, and are not reassigned elsewhere in
        // this file.
        connectionManager = BookingConnector.getInstance(getActivity());
        notificationHelper = LocationTracker.getInstance(getActivity());
        locationProvider = CounterProvider.getInstance(getActivity());
        connection = BookingServiceFactory.getInstance(getActivity());
        tripCounter = OrderCounter_.getInstance(getActivity());
        orderStore = OrderRepositoryFactory.getInstance(getActivity());
        permissionHelper = ContextHelper.getInstance(getActivity());
        preferences = AppSettings.getInstance(getActivity());
        timeOptions = TimeOptions.getInstance(getActivity());
        connectorHub = BookingConnector.getInstance(getActivity());
        popupManager = PopupViewFactory.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent runs before the views are bound. On first creation the view fields are
        // therefore still null while the parent's onViewCreated executes.
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the finder, so every lookup there reads from
        // rootView.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A lookup returns null when the layout lacks the id. A cast throws ClassCastException
        // when the layout declares a different widget type for an id.
        counterControlsLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.counter_layout);
        mainLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderDescription);
        customTimeLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.time_choosing_layout);
        cancelLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderCancellation);
        landedLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderPassengerTrip);
        confirmedLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderDrivingToPassenger);
        preOrderAcceptLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.preorderBooking);
        acceptLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderBooking);
        arrivedLayout = (TaxiRelativeLayout) 
            finder.internalFindViewById(R.id.orderPassengerLanding);
        orderIdText = (TextView) 
            finder.internalFindViewById(R.id.orderIdTextView);
        routeListView = (ListView) 
            finder.internalFindViewById(R.id.routeListView);
        phoneText = (TextView) 
            finder.internalFindViewById(R.id.phoneTextView);
        breakdownCancelButton = (TaxiButton) 
            finder.internalFindViewById(R.id.canceledBecauseOfBreaking);
        otherReasonCancelButton = (TaxiButton) 
            finder.internalFindViewById(R.id.canceledByOtherReason);
        policeCancelButton = (TaxiButton) 
            finder.internalFindViewById(R.id.canceledByPolice);
        userCancelButton = (TaxiButton) 
            finder.internalFindViewById(R.id.canceledByUser);
        counterInfoText = (TextView) 
            finder.internalFindViewById(R.id.tariffDescription);
        backToOrderButton = (TaxiButton) 
            finder.internalFindViewById(R.id.backToOrder);
        priceText = (TextView) 
            finder.internalFindViewById(R.id.price_description);
        actionButton = (TaxiButton) 
            finder.internalFindViewById(R.id.changeTripButton);
        shortArrivalButton = (TaxiButton) 
            finder.internalFindViewById(R.id.lessThen5Minutes);
        longArrivalButton = (TaxiButton) 
            finder.internalFindViewById(R.id.lessThen10Minutes);
        myTimeButton = (TaxiButton) 
            finder.internalFindViewById(R.id.myTime);
        onPlaceButton = (TaxiButton) 
            finder.internalFindViewById(R.id.onPlace);
        confirmedButton = (TaxiButton) 
            finder.internalFindViewById(R.id.startTripDrivingToPassenger);
        progressBar = (ProgressBar) 
            finder.internalFindViewById(R.id.progressBar);
        arrivedText = (TextView) 
            finder.internalFindViewById(R.id.waitingTime);
        overdueLayout = (LinearLayout) 
            finder.internalFindViewById(R.id.staying_timer_wrapper);
        waitTimeText = (TextView) 
            finder.internalFindViewById(R.id.staying_timer);
        timerText = (TextView) 
            finder.internalFindViewById(R.id.timer_text_view);
        preOrderText = (TextView) 
            finder.internalFindViewById(R.id.preOrderTimeTextView);
        costLayout = (RelativeLayout) 
            finder.internalFindViewById(R.id.orderPriceLayout);
        costText = (TextView) 
            finder.internalFindViewById(R.id.orderPriceTextView);
        commissionText = (TextView) 
            finder.internalFindViewById(R.id.orderCommissionTextView);
        timeListView = (ListView) 
            finder.internalFindViewById(R.id.choosingListView);
        changeTariffButton = (Button) 
            finder.internalFindViewById(R.id.changeTariff);
        counterStartButton = (Button) 
            finder.internalFindViewById(R.id.startCounter);
        totalText = (TextView) 
            finder.internalFindViewById(R.id.counterTextView);
        counterLayout = (RelativeLayout) 
            finder.internalFindViewById(R.id.counter_info);
        finishedLayout = (LinearLayout) 
            finder.internalFindViewById(R.id.payment_info);
        paymentIcon = (ImageView) 
            finder.internalFindViewById(R.id.payment_type_logo);
        paymentText = (TextView) 
            finder.internalFindViewById(R.id.payment_type_title);
        paymentProgress = (ProgressBar) 
            finder.internalFindViewById(R.id.payment_progress_bar);
        paymentStatusText = (TextView) 
            finder.internalFindViewById(R.id.payment_status);
        // The dividers are held as plain views, so their lookups need no cast.
        divider1 = 
            finder.internalFindViewById(R.id.divider1);
        distanceLabel = (TextView) 
            finder.internalFindViewById(R.id.distanceDescription);
        distanceText = (TextView) 
            finder.internalFindViewById(R.id.distanceTextView);
        counterCostText = (TextView) 
            finder.internalFindViewById(R.id.distancePrice);
        durationLabel = (TextView) 
            finder.internalFindViewById(R.id.timeDescription);
        durationText = (TextView) 
            finder.internalFindViewById(R.id.timeTextView);
        fareText = (TextView) 
            finder.internalFindViewById(R.id.timePrice);
        minPriceText = (TextView) 
            finder.internalFindViewById(R.id.minPrice);
        divider2 = 
            finder.internalFindViewById(R.id.divider2);
        cancelInCounterButton = (Button) 
            finder.internalFindViewById(R.id.cancelOrderInCounter);
        endTripButton = (Button) 
            finder.internalFindViewById(R.id.finishTripInCounter);
        playPauseButton = (ImageButton) 
            finder.internalFindViewById(R.id.playPauseCounter);
        completeButton = (Button) 
            finder.internalFindViewById(R.id.hideOrder);
        // These views only receive a click listener, so they stay in locals and are not kept in
        // fields.
        View preOrderOkView = finder.internalFindViewById(R.id.preOrderOk);
        View cancelOrderView = finder.internalFindViewById(R.id.cancelOrder);
        View cancelOrderUpView = finder.internalFindViewById(R.id.cancelOrderUp);
        View cancelOrderWhileWaitingView = finder.internalFindViewById(R.id.cancelOrderWhileWaiting);
        View orderCancelView = finder.internalFindViewById(R.id.orderCancel);
        View preorderCancelView = finder.internalFindViewById(R.id.preorderCancel);
        View startTripAfterLandingView = finder.internalFindViewById(R.id.startTripAfterLanding);
        View startCounterView = finder.internalFindViewById(R.id.start_counter);
        View logoView = finder.internalFindViewById(R.id.logo_on_trip_screen);

        // Each listener is attached only when its view was found. A layout without one of these
        // ids therefore still gets the rest of its handlers.
        if (preOrderOkView != null) {
            // Click handlers run on the main thread. They call through TripFragment_.this, so any
            // overridden hook they reach gets the thread handling defined below.
            preOrderOkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onBookPreorderClick();
                }
            });
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.togglePause();
                }
            });
        }
        if (onPlaceButton != null) {
            onPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onPlaceClick();
                }
            });
        }
        if (cancelOrderView != null) {
            cancelOrderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onCancelOrderClick();
                }
            });
        }
        if (cancelOrderUpView != null) {
            cancelOrderUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onCancelOrderUpClick();
                }
            });
        }
        if (cancelOrderWhileWaitingView != null) {
            cancelOrderWhileWaitingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onCancelWhileWaitingClick();
                }
            });
        }
        if (cancelInCounterButton != null) {
            cancelInCounterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onCancelInCounterClick();
                }
            });
        }
        if (myTimeButton != null) {
            myTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.startCustomTimeChoosing();
                }
            });
        }
        if (longArrivalButton != null) {
            longArrivalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.selectDefaultArrival();
                }
            });
        }
        if (orderCancelView != null) {
            orderCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onRejectClick();
                }
            });
        }
        if (preorderCancelView != null) {
            preorderCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onRejectPreorderClick();
                }
            });
        }
        if (shortArrivalButton != null) {
            shortArrivalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.selectFiveMinuteArrival();
                }
            });
        }
        // The phone number text itself acts as the call button.
        if (phoneText != null) {
            phoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.callClient();
                }
            });
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_.this.finishOrder();
                }
            });
        }
        if (startTripAfterLandingView != null) {
            startTripAfterLandingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.startTrip();
                }
            });
        }
        if (backToOrderButton != null) {
            backToOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_.this.restoreStatus();
                }
            });
        }
        if (completeButton != null) {
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onCompleteClick();
                }
            });
        }
        if (endTripButton != null) {
            endTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.finishCounterTrip();
                }
            });
        }
        // Two separate controls: counterStartButton, bound to id startCounter, calls startCounter,
        // while the view with id start_counter calls switchCounterOn.
        if (counterStartButton != null) {
            counterStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.startCounter();
                }
            });
        }
        if (startCounterView != null) {
            startCounterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.switchCounterOn();
                }
            });
        }
        // Each of the four cancellation buttons calls its own handler method.
        if (breakdownCancelButton != null) {
            breakdownCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onBreakdownClick();
                }
            });
        }
        if (otherReasonCancelButton != null) {
            otherReasonCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onOtherReasonClick();
                }
            });
        }
        if (policeCancelButton != null) {
            policeCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onPoliceClick();
                }
            });
        }
        if (userCancelButton != null) {
            userCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripFragment_ .this.onClientRefusedClick();
                }
            });
        }
        // Only a long press on the logo reaches onSosTapped; a plain tap has no handler here.
        if (logoView != null) {
            logoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    TripFragment_ .this.onSosTapped();
                    // Returning true consumes the long press, so the view delivers no click after
                    // it.
                    return true;
                }
            });
        }
    }

    @Override
    void startNavigation(final GeoCodeResults routeData, final Intent yandexIntent) {
        // Posted to the main thread with zero delay, so the parent runs after the current message
        // even when this is called from the main thread. The activity check drops the call if the
        // fragment was detached in between.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    TripFragment_.super.startNavigation(routeData, yandexIntent);
                }
            }
        }, 0L);
    }

    @Override
    void onBookingError(final Exception bookingError) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The exception is captured by the runnable and handled on the main thread, but
                // only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    TripFragment_.super.onBookingError(bookingError);
                }
            }
        }, 0L);
    }

    @Override
    void onPreorderBookingError(final Exception error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Same dispatch as onBookingError, for the preorder booking path.
                if (getActivity() != null) {
                    TripFragment_.super.onPreorderBookingError(error);
                }
            }
        }, 0L);
    }

    @Override
    void updateArrivalCountdown() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Guarded by isViewDestroyed rather than by the activity, because this only
                // redraws views. A tick queued before onDestroyView is dropped.
                if (!isViewDestroyed) {
                    TripFragment_.super.updateArrivalCountdown();
                }
            }
        }, 0L);
    }

    @Override
    void updatePaymentView() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // A payment update that arrives after the view is torn down is discarded instead
                // of writing to the nulled payment fields.
                if (!isViewDestroyed) {
                    TripFragment_.super.updatePaymentView();
                }
            }
        }, 0L);
    }

    @Override
    void updateTimers() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Can be called from any thread. Posting puts each timer refresh in the main
                // thread's queue, and the flag skips it once the view is gone.
                if (!isViewDestroyed) {
                    TripFragment_.super.updateTimers();
                }
            }
        }, 0L);
    }

    @Override
    void onPlaceReported(final DummyResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The response object is handed to the parent unchanged, on the main thread, while
                // the fragment is attached.
                if (getActivity() != null) {
                    TripFragment_.super.onPlaceReported(response);
                }
            }
        }, 0L);
    }

    @Override
    void markArrived() {
        // Runs directly when already on the main thread, otherwise posts to it
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Both branches keep the same activity guard. On the direct branch the parent's
            // changes are complete before markArrived returns, which the posted branch cannot
            // offer.
            if (getActivity() != null) {
                TripFragment_.super.markArrived();
            }
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        TripFragment_.super.markArrived();
                    }
                }
            }, 0L);
        }
    }

    @Override
    void selectArrivalTime(final int minutesUntilArrival) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The minutes are captured at call time and passed to the parent unchanged; a call
                // with 5 reaches the parent as 5.
                if (getActivity() != null) {
                    TripFragment_.super.selectArrivalTime(minutesUntilArrival);
                }
            }
        }, 0L);
    }

    @Override
    void onBookingResult(final BookingResult result, final int capturedArrivalMinutes) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // Result and minutes are captured together when the callback is posted. The
                    // parent receives exactly the pair given here, whatever happens in between.
                    TripFragment_.super.onBookingResult(result, capturedArrivalMinutes);
                }
            }
        }, 0L);
    }

    @Override
    void onOrderRejected(final Order target, final DummyResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The target order travels with the response, so the parent handles the order
                // passed in, not one looked up later.
                if (getActivity() != null) {
                    TripFragment_.super.onOrderRejected(target, response);
                }
            }
        }, 0L);
    }

    @Override
    void applyWaitingTime() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Posted even when already on the main thread, so the parent runs only after the
                // current message has finished.
                if (getActivity() != null) {
                    TripFragment_.super.applyWaitingTime();
                }
            }
        }, 0L);
    }

    @Override
    public void refreshUi() {
        // Public and not posted: it throws when called off the main thread, then skips the refresh
        // if the fragment is detached.
        BackgroundExecutor.checkUiThread();
        if (getActivity() != null) {
            TripFragment_.super.refreshUi();
        }
    }

    @Override
    void updateCounterDisplay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Counter ticks may keep arriving after the view is gone. The flag check drops
                // them before they reach the nulled counter fields.
                if (!isViewDestroyed) {
                    TripFragment_.super.updateCounterDisplay();
                }
            }
        }, 0L);
    }

    @Override
    void onCounterOrderCreated(final CreateOrderResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The created-order response reaches the parent on the main thread, and only while
                // the fragment is attached.
                if (getActivity() != null) {
                    TripFragment_.super.onCounterOrderCreated(response);
                }
            }
        }, 0L);
    }

    @Override
    void onOrderCancelled(final DummyResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Cancellation results follow the same post-and-check pattern as the other server
                // callbacks.
                if (getActivity() != null) {
                    TripFragment_.super.onOrderCancelled(response);
                }
            }
        }, 0L);
    }

    @Override
    void onTripFinished(final DummyResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The parent sees the finishing response only if an activity is still present when
                // the runnable runs.
                if (getActivity() != null) {
                    TripFragment_.super.onTripFinished(response);
                }
            }
        }, 0L);
    }

    @Override
    void onTripStarted(final DummyResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Trip-start results are handled like trip-finish results: posted, then guarded by
                // the activity check.
                if (getActivity() != null) {
                    TripFragment_.super.onTripStarted(response);
                }
            }
        }, 0L);
    }

    @Override
    void showToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // No activity or view check here; the parent's showToast runs whenever the posted
                // runnable does.
                TripFragment_.super.showToast(message);
            }
        }, 0L);
    }

    @Override
    void navigateWithYandex(final String destination, final Intent yandexIntent) {
        // Runs the parent on a background thread. The call returns at once, before any navigation
        // work has been done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TripFragment_.super.navigateWithYandex(destination, yandexIntent);
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught-exception handler, so a failure
                    // is reported the same way as one on a normal thread instead of being lost
                    // inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The arrival minutes are passed through unchanged to the parent method.
     */
    @Override
    void bookOrder(final int minutes) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // bookOrder returns before the request runs, so callers must not expect its
                    // effects to be visible when it returns.
                    TripFragment_.super.bookOrder(minutes);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void bookPreorder() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The preorder request runs off the main thread, so network calls in the
                    // parent do not block the UI.
                    TripFragment_.super.bookPreorder();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void arriveAtOrder() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Errors are forwarded to the default handler like every other background task
                    // in this class.
                    TripFragment_.super.arriveAtOrder();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void rejectOrder(final Order target) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The Order reference is captured at call time, so the task acts on that
                    // object rather than on whatever is current when it runs.
                    TripFragment_.super.rejectOrder(target);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void createCounterOrder() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Counter-order creation runs in the background; onCounterOrderCreated is the
                    // main-thread hook that takes a CreateOrderResponse.
                    TripFragment_.super.createCounterOrder();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void sendCancel(final CancelReason reason) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The cancel reason is captured when called. cancelOrder, further down, is the
                    // main-thread counterpart that takes the same CancelReason type.
                    TripFragment_.super.sendCancel(reason);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The total and the order id are captured at call time; the distance is read from the counter
     * when the request runs.
     */
    @Override
    void sendTripFinishing(final double total, final long orderId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Both primitive arguments are copied into the task, so later changes to the
                    // caller's variables do not affect the request.
                    TripFragment_.super.sendTripFinishing(total, orderId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void sendTripStart() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The request runs on a background thread; onTripStarted is the main-thread
                    // hook that takes the DummyResponse type.
                    TripFragment_.super.sendTripStart();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendSos() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Protected, unlike the other background hooks, but dispatched and
                    // error-reported in the same way.
                    TripFragment_.super.sendSos();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void fillVisibilityMap() {
        // Throws when reached from a background thread instead of touching view state there; the
        // parent then runs synchronously.
        BackgroundExecutor.checkUiThread();
        super.fillVisibilityMap();
    }

    @Override
    void refreshOrderView() {
        // The main-thread check comes before the parent call, so a wrong-thread call fails before
        // any view is changed.
        BackgroundExecutor.checkUiThread();
        super.refreshOrderView();
    }

    @Override
    void showOrderDetails() {
        // Same fail-fast rule: the order details are only built on the main thread.
        BackgroundExecutor.checkUiThread();
        super.showOrderDetails();
    }

    @Override
    void requestBooking(final int minutes) {
        // Must start on the main thread. The minutes pass through unchanged, while bookOrder is
        // the variant that runs in the background.
        BackgroundExecutor.checkUiThread();
        super.requestBooking(minutes);
    }

    @Override
    void setViewEnabled(final View element, final boolean enabled) {
        // The element and flag go to the parent as given. A null element is not checked here.
        BackgroundExecutor.checkUiThread();
        super.setViewEnabled(element, enabled);
    }

    @Override
    void startClockTimer() {
        // Timers must be started from the main thread. Their ticks come back through updateTimers,
        // which posts to it.
        BackgroundExecutor.checkUiThread();
        super.startClockTimer();
    }

    @Override
    void startArrivalTimer() {
        // The arrival timer starts on the main thread, and updateArrivalCountdown posts its view
        // refreshes back to it.
        BackgroundExecutor.checkUiThread();
        super.startArrivalTimer();
    }

    @Override
    void goToTab(final int tab) {
        // No range check on tab here; the parent receives the value as given.
        BackgroundExecutor.checkUiThread();
        super.goToTab(tab);
    }

    @Override
    void handleOnPlace() {
        // The main-thread handling step; onPlaceReported is the posted callback that takes the
        // server's DummyResponse.
        BackgroundExecutor.checkUiThread();
        super.handleOnPlace();
    }

    @Override
    void startWaitingTimer() {
        // The waiting timer is started only from the main thread.
        BackgroundExecutor.checkUiThread();
        super.startWaitingTimer();
    }

    @Override
    void removeOrder(final Order targetOrder) {
        // The targetOrder reference goes to the parent unchanged.
        BackgroundExecutor.checkUiThread();
        super.removeOrder(targetOrder);
    }

    @Override
    void enableBookingButtons() {
        // Re-enables the booking controls. Being UI-only, it refuses to run off the main thread.
        BackgroundExecutor.checkUiThread();
        super.enableBookingButtons();
    }

    @Override
    void rejectCurrentOrder() {
        // The main-thread step, while rejectOrder is the background request that takes an explicit
        // Order.
        BackgroundExecutor.checkUiThread();
        super.rejectCurrentOrder();
    }

    @Override
    void markIntendedToCancel() {
        // Checked so that the cancel-intent state is changed only on the main thread.
        BackgroundExecutor.checkUiThread();
        super.markIntendedToCancel();
    }

    @Override
    void disableButton(final Button button) {
        // The button goes to the parent as given, after the thread check.
        BackgroundExecutor.checkUiThread();
        super.disableButton(button);
    }

    @Override
    void resetCounter() {
        // Counter resets are confined to the main thread, like the other counter view methods.
        BackgroundExecutor.checkUiThread();
        super.resetCounter();
    }

    @Override
    void resetCounterPanel() {
        // The counter panel is a view, so this asserts the main thread before the parent resets
        // it.
        BackgroundExecutor.checkUiThread();
        super.resetCounterPanel();
    }

    @Override
    void completeOrder() {
        // Order completion runs synchronously on the main thread.
        BackgroundExecutor.checkUiThread();
        super.completeOrder();
    }

    @Override
    void stopTimers() {
        // Stopping timers here, on the main thread, keeps it ordered with the timer ticks that are
        // posted to the same thread.
        BackgroundExecutor.checkUiThread();
        super.stopTimers();
    }

    @Override
    void clearCounterState() {
        // The counter state is cleared on the main thread after the check.
        BackgroundExecutor.checkUiThread();
        super.clearCounterState();
    }

    @Override
    void resetCounterViews() {
        // Resets the counter views, main thread only.
        BackgroundExecutor.checkUiThread();
        super.resetCounterViews();
    }

    @Override
    void cancelOrder(final CancelReason cancellationReason) {
        // The cancellation reason passes through unchanged. sendCancel is the background request
        // that takes the same type.
        BackgroundExecutor.checkUiThread();
        super.cancelOrder(cancellationReason);
    }

    /**
     * Asserts the main thread here, while sendTripFinishing performs the request in the background.
     */
    @Override
    void finishTrip(final Order tripOrder) {
        BackgroundExecutor.checkUiThread();
        super.finishTrip(tripOrder);
    }

    @Override
    void disableControls() {
        // Disables controls only on the main thread; enableControls follows the same rule.
        BackgroundExecutor.checkUiThread();
        super.disableControls();
    }

    @Override
    void enableControls() {
        // Mirrors disableControls: the thread check, then the parent.
        BackgroundExecutor.checkUiThread();
        super.enableControls();
    }

}
