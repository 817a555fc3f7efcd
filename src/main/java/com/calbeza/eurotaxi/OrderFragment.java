/*
 * Runs the driver's order screen. It maps each order status to the panels that are shown, turns
 * button taps into server requests through connection.api (booking, rejecting, reporting on place,
 * starting and finishing a trip, cancelling, SOS), writes each result into the shared Order and
 * redraws through refreshUi. The order comes from BackgroundService or from OrderChangedEvent
 * posts. BackgroundService also keeps the status saved before a temporary screen (custom time
 * list, cancel choices) so that status can be restored later. java.util.Timer tasks tick once a
 * second for the arrival countdown, the on-place clock, the counter display and payment polling.
 * refreshOrderView rebuilds the status map before each full redraw, and actions that arrive while
 * the fragment is paused wait in pendingActions until the next onResume.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.PaymentStatusResponse;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.counter.CounterManager;
import com.calbeza.eurotaxi.counter.CounterMode;
import com.calbeza.eurotaxi.counter.GeographicalPoint3D;
import com.calbeza.eurotaxi.counter.OrderCounter;
import com.calbeza.eurotaxi.events.CounterEvent;
import com.calbeza.eurotaxi.events.order.OrderChangedEvent;
import com.calbeza.eurotaxi.model.CancelReason;
import com.calbeza.eurotaxi.model.GeoCodeResults;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.model.Payment;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxiLimon.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Of the ConnectionManager callbacks, only onOrderUpdated and onOrderRemoved act. The rest are
 * empty, and OnDataChangedListener redraws the panels when the tab is shown.
 */
public class OrderFragment extends Fragment implements OnDataChangedListener, ConnectionManager.ConnectionListener {
    static final String TAG = OrderFragment.class.getCanonicalName();
    TaxiButton startTripButton;
    TaxiButton finishTripButton;
    TaxiButton onPlaceButton;
    TextView counterInfoText;
    TaxiButton callButton;
    TextView priceText;
    TaxiButton actionButton;
    TaxiButton shortArrivalButton;
    TaxiButton longArrivalButton;
    TaxiButton rejectOrderButton;
    TaxiButton rejectPreorderButton;
    TaxiButton confirmedButton;
    ProgressBar progressBar;
    TextView arrivedText;
    LinearLayout overdueLayout;
    TextView waitTimeText;
    TextView timerText;
    TextView preOrderText;
    RelativeLayout costLayout;
    TextView costText;
    TextView commissionText;
    ListView timeListView;
    Button changeTariffButton;
    Button counterStartButton;
    TextView totalText;
    RelativeLayout counterLayout;
    String connectionErrorText;
    String bookingSuccessMessage;
    String arrivedMessage;
    String cancelSuccessMessage;
    String removeOrderMessage;
    String cancelMessage;
    String orderDeletedMessage;
    String noOrderText;
    String backItemText;
    String errorSendingDataText;
    String preorderTodayText;
    String generalUnknownText;
    String dialogTitle;
    String minutesUnit;
    String counterLabel;
    String navigationErrorText;
    String geocodeErrorText;
    ServerConnector connection;
    OrderCounter tripCounter;
    OrderRepository orderStore;
    AuthManager permissionHelper;
    RemoteConfig preferences;
    TimeOptions timeOptions;
    AppState appState;
    ConnectionManager connectionManager;
    LinearLayout finishedLayout;
    ImageView paymentIcon;
    TextView paymentText;
    ProgressBar paymentProgress;
    TextView paymentStatusText;
    View divider1;
    TextView distanceLabel;
    TextView distanceText;
    TextView counterCostText;
    TextView durationLabel;
    TextView durationText;
    TextView fareText;
    TextView minPriceText;
    View divider2;
    Button cancelInCounterButton;
    Button endTripButton;
    ImageButton playPauseButton;
    Button completeButton;
    String orderLabel;
    String orderIdPrefix;
    String preOrderTitle;
    String noPriceText;
    String preOrderLabel;
    String preOrderSuffix;
    String statusFinishedText;
    String confirmedText;
    String inTheCityText;
    String someOrderUpdatedMessage;
    String orderUpdatedMessage;
    String okText;
    String cancelText;
    NotificationManager notificationManager;
    /**
     * Set in refreshOrderView and onCounterOrderCreated. refreshUi works out its status from order
     * instead.
     */
    OrderStatus counterStatus;
    OrderPopupManager popupManager;
    /**
     * Each of these timers runs a one-second fixed-rate task on its own Timer thread. A new one is
     * only created after the previous one of its kind is cancelled, so at most one of each runs.
     */
    private Timer clockTimer;
    private Timer arrivalTimer;
    private Timer counterTimer;
    private Timer paymentTimer;
    /**
     * While false, onEventMainThread ignores OrderChangedEvent posts. setActive changes it.
     */
    private boolean active;
    private MediaPlayer orderSound;
    /**
     * Runnables held back until the next onResume, which runs them in insertion order and then
     * replaces the deque. It is created in onResume.
     */
    ArrayDeque<Runnable> pendingActions;
    /**
     * Set by the first startWaitingTimer after arriving and kept by later calls. Cleared when the
     * trip starts, the order is cancelled or completed, or the fragment detaches.
     */
    Date trackingStart;
    public BookingResult bookingResult;
    /**
     * Maps a view to the statuses in which refreshUi shows and enables it. In every other status
     * refreshUi hides and disables it. Views that are not keys are left to the explicit blocks in
     * refreshUi.
     */
    HashMap<View, List<OrderStatus>> visibilityByStatus;
    Order order;
    ConnectionManager connectorHub;
    NotificationHelper notificationHelper;
    CounterManager locationProvider;
    TaxiRelativeLayout counterControlsLayout;
    TaxiRelativeLayout mainLayout;
    TaxiRelativeLayout customTimeLayout;
    TaxiRelativeLayout cancelLayout;
    TaxiRelativeLayout landedLayout;
    TaxiRelativeLayout confirmedLayout;
    TaxiRelativeLayout preOrderAcceptLayout;
    TaxiRelativeLayout acceptLayout;
    TaxiRelativeLayout arrivedLayout;
    String distanceUnit;
    String moneyUnit;
    TextView orderIdText;
    ListView routeListView;
    TextView phoneText;
    TaxiButton landedButton;
    TaxiButton breakdownCancelButton;
    TaxiButton otherReasonCancelButton;
    TaxiButton policeCancelButton;
    TaxiButton userCancelButton;
    TaxiButton backToOrderButton;
    TaxiButton myTimeButton;
    /**
     * Payment type and status for the finished counter order. pollPaymentStatus fills it, and it
     * is carried across state saves by saveState and restoreState.
     */
    private Payment payment = new Payment();
    /**
     * Free waiting time in seconds. updateTimers and applyWaitingTime compare it with
     * minWaitSeconds, and it is taken from the preorder or regular autorun setting.
     */
    int waitAllowance = 0;
    /**
     * True from a booking request until its result or error is handled. While it is set,
     * onOrderRemoved does not close the screen.
     */
    public boolean booking = false;
    /**
     * True between onResume and onPause. runWhenResumed and onOrderRemoved use it to decide
     * whether to act now or queue.
     */
    boolean resumed = false;
    /**
     * Seconds since the on-place report, since the promised arrival and since booking or the
     * preorder time. updateTimers recomputes them on each tick and clamps them at zero.
     */
    int onPlaceElapsed = 0;
    int arrivalElapsed = 0;
    int bookingElapsed = 0;

    void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Only OrderChangedEvent handling depends on this flag.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG + ".lifecycle", "onCreate");
        // Takes the order the background service currently holds, but only if the service is
        // running. Otherwise order keeps whatever setOrder stored.
        if (BackgroundService.getInstance() != null) {
            order = BackgroundService.getInstance().getOrder();
        }
        // Keeps this fragment object, with its order, timers and payment, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);
        // Released in onDestroy.
        orderSound = MediaPlayer.create(getActivity(), R.raw.order_accept_sound);
        // Paired with removeListener and unregister in onDetach; without them the detached
        // fragment would keep receiving callbacks. onAttach registers a retained instance again.
        connectorHub.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the payment block from payment, which restoreState may have replaced before the
        // fragment started.
        updatePaymentView();
    }

    /**
     * Only the payment is put in the bundle, under the key "payment", which restoreState reads
     * back.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putSerializable("payment", payment);
        return state;
    }

    /**
     * A null bundle keeps the current payment. A bundle without the "payment" key yields null from
     * getSerializable.
     */
    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        payment = (Payment) state.getSerializable("payment");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (popupManager == null) {
            popupManager = new OrderPopupManager();
        }
        // Popups are cleared only while the background service exists.
        if (BackgroundService.getInstance() != null) {
            popupManager.removeAllPopups();
        }
        // Runs the actions queued while paused, such as a deferred tab switch or close. The fresh
        // deque created afterwards means each action runs once.
        if (pendingActions != null) {
            for (Runnable pendingAction : pendingActions) {
                pendingAction.run();
            }
        }
        pendingActions = new ArrayDeque<>();
        // Set before refreshOrderView so that anything it triggers through runWhenResumed runs at
        // once instead of being queued.
        resumed = true;
        refreshOrderView();
        Logger.log(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, runWhenResumed queues instead of running.
        resumed = false;
        Logger.log(TAG + ".lifecycle", "onPause");
    }

    /**
     * Runs now while resumed. Otherwise the runnable waits in pendingActions for the next
     * onResume.
     */
    public void runWhenResumed(Runnable runnable) {
        if (resumed) {
            runnable.run();
        } else {
            pendingActions.add(runnable);
        }
    }

    /**
     * Rebuilt on every refreshOrderView, so it uses the current view references and the current
     * orientation.
     */
    void fillVisibilityMap() {
        visibilityByStatus = new HashMap<>();

        // In portrait, mainLayout also stays visible in INTENDED_TO_CANCEL. In landscape it is
        // hidden there, and cancelLayout is shown alone.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            visibilityByStatus.put(mainLayout, Arrays.asList(OrderStatus.NO_ORDER, OrderStatus.ACCEPTED, OrderStatus.ACCEPTED_FOR_PREORDERS, OrderStatus.CONFIRMED, OrderStatus.ARRIVED, OrderStatus.LANDED, OrderStatus.INTENDED_TO_CANCEL));
        else
            visibilityByStatus.put(mainLayout, Arrays.asList(OrderStatus.NO_ORDER, OrderStatus.ACCEPTED, OrderStatus.ACCEPTED_FOR_PREORDERS, OrderStatus.CONFIRMED, OrderStatus.ARRIVED, OrderStatus.LANDED));

        visibilityByStatus.put(landedLayout, Arrays.asList(OrderStatus.LANDED));
        visibilityByStatus.put(cancelLayout, Arrays.asList(OrderStatus.INTENDED_TO_CANCEL));
        visibilityByStatus.put(acceptLayout, Arrays.asList(OrderStatus.ACCEPTED));
        visibilityByStatus.put(preOrderAcceptLayout, Arrays.asList(OrderStatus.ACCEPTED_FOR_PREORDERS));
        visibilityByStatus.put(arrivedLayout, Arrays.asList(OrderStatus.ARRIVED));
        visibilityByStatus.put(arrivedText, Arrays.asList(OrderStatus.ARRIVED));
        visibilityByStatus.put(timerText, Arrays.asList(OrderStatus.ARRIVED, OrderStatus.CONFIRMED));
        visibilityByStatus.put(confirmedLayout, Arrays.asList(OrderStatus.CONFIRMED));
        visibilityByStatus.put(customTimeLayout, Arrays.asList(OrderStatus.CUSTOM_TIME_CHOOSING));
        // The counter panels cover all four counter statuses, but playPauseButton covers only ON
        // and PAUSED, so it disappears once the counter order is finished.
        visibilityByStatus.put(counterControlsLayout, Arrays.asList(OrderStatus.COUNTER_ON, OrderStatus.COUNTER_OFF, OrderStatus.COUNTER_ORDER_FINISHED, OrderStatus.COUNTER_PAUSED));
        visibilityByStatus.put(counterLayout, Arrays.asList(OrderStatus.COUNTER_ON, OrderStatus.COUNTER_OFF, OrderStatus.COUNTER_ORDER_FINISHED, OrderStatus.COUNTER_PAUSED));
        visibilityByStatus.put(finishedLayout, Arrays.asList(OrderStatus.COUNTER_ORDER_FINISHED));
        visibilityByStatus.put(playPauseButton, Arrays.asList(OrderStatus.COUNTER_ON, OrderStatus.COUNTER_PAUSED));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    void refreshOrderView() {
        fillVisibilityMap();
        // The counter mode is stored as an ordinal and looked up in CounterMode.values(). A stored
        // index outside that array throws ArrayIndexOutOfBoundsException.
        int modeIndex = appState.counterMode().get();
        CounterMode counterMode = CounterMode.values()[modeIndex];
        if (order != null) {
            showOrderDetails();
            // A COUNTER_ORDER_FINISHED order that is redrawn while the counter mode is ON calls
            // tripCounter.finish() again.
            if (OrderStatus.COUNTER_ORDER_FINISHED.equals(order.status) && CounterMode.ON.equals(counterMode)) {
                tripCounter.finish();
            }
        } else {
            // With no order on the time chooser screen, the screen is left and the deleted message
            // is shown. The return skips refreshUi and any pending arrival choice.
            if (getActivity().getClass() == TimeChooserActivity_.class) {
                getActivity().onBackPressed();
                notificationHelper.showPopupMessage(orderDeletedMessage, true);
                return;
            }
            orderIdText.setText(noOrderText);
            phoneText.setText("");
            // Matches the choice refreshUi makes for a missing order.
            if (preferences.isShowCounterEnabled()) {
                counterStatus = OrderStatus.COUNTER_OFF;
            } else {
                counterStatus = OrderStatus.NO_ORDER;
            }
        }
        refreshUi();
        // The host activity may carry an arrival choice made outside this screen. It is read and
        // cleared after refreshUi, which hides the accept panels while a choice is pending, so the
        // buttons stay hidden while the automatic booking runs.
        if (getActivity() instanceof HostActivity) {
            ArrivalOption arrivalAutoChoice = ((HostActivity) getActivity()).outsideAction;
            // Applied once: a later refresh (each onResume) shows the buttons instead of booking again.
            ((HostActivity) getActivity()).outsideAction = null;
            if (ArrivalOption.LESS_THEN_5_MINUTES.equals(arrivalAutoChoice)) {
                selectFiveMinuteArrival();
            } else if (ArrivalOption.LESS_THEN_10_MINUTES.equals(arrivalAutoChoice)) {
                selectDefaultArrival();
            } else if (ArrivalOption.CUSTOM_TIME.equals(arrivalAutoChoice)) {
                startCustomTimeChoosing();
            } else if (ArrivalOption.BOOK_PREORDER.equals(arrivalAutoChoice)) {
                onBookPreorderClick();
            }
        }
    }

    void showOrderDetails() {
        // Route points are listed with the order comment. A tap on a point starts navigation to
        // that address.
        RoutePointAdapter routeAdapter = new RoutePointAdapter(App.getInstance(), order.extendedRoute, order.comment);
        routeListView.setAdapter(routeAdapter);
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (appState.useGoogleMaps().get()) {
                    // The query joins the point, DEFAULT_CITY and "Ukraine", then turns every
                    // space into '+'. For example "Main St 5" in city "Kyiv" becomes
                    // google.navigation:q=Main+St+5,+Kyiv+Ukraine.
                    Uri uri = Uri.parse(("google.navigation:q=" + order.extendedRoute[position] + ", " + AppConstants.DEFAULT_CITY + " Ukraine")
                            .replace(" ", "+"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    // The intent is fired only if an installed activity resolves it. Otherwise the
                    // tap does nothing.
                    if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    intent.setPackage("ru.yandex.yandexnavi");
                    // The Yandex route intent takes coordinates rather than text, so the address
                    // is geocoded first in navigateWithYandex.
                    List<ResolveInfo> activities = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
                    if (activities != null && activities.size() != 0) {
                        navigateWithYandex(order.extendedRoute[position] + ", " + AppConstants.DEFAULT_CITY + " Ukraine", intent);
                    } else {
                        // Yandex Navigator is missing, so switch to Google Maps from now on
                        Toast.makeText(App.getContext(), navigationErrorText, Toast.LENGTH_SHORT).show();
                        // The choice is persisted in appState, so later taps take the Google Maps
                        // branch.
                        appState.edit().useGoogleMaps().put(true).apply();
                    }
                }
            }
        });
        orderIdText.setText(orderIdPrefix + "#" + order.orderId);
        phoneText.setText(order.phone);
        // The cost panel needs a nonzero cost and a commission. The shown cost includes the tip,
        // for example 100.00 plus 20.00 shows "120.00".
        if (order.cost != null && order.cost.doubleValue() != 0.0 && order.commissionAmount != null) {
            if (order.tipAmount != null) {
                costText.setText(order.cost.add(order.tipAmount).toString());
            } else {
                costText.setText(order.cost.toString());
            }
            commissionText.setText(order.commissionAmount.toString());
        } else {
            costLayout.setVisibility(View.GONE);
        }
        Locale locale = App.getInstance().getResources().getConfiguration().locale;
        // The price line uses two decimals in the device locale, for example 120.5 shows as
        // "120.50", or as "120,50" in a comma locale.
        if (order.cost != null && order.cost.floatValue() != 0.0F) {
            if (order.tipAmount != null) {
                priceText.setText(String.format(locale, "%.02f", order.cost.add(order.tipAmount)));
            } else {
                priceText.setText(String.format(locale, "%.02f", order.cost));
            }
        } else {
            // With no fixed price, the text is enlarged and the margins are tightened, and
            // noPriceText is shown, followed by " + 20" when the tip is 20.
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
            RelativeLayout.LayoutParams priceParams = (RelativeLayout.LayoutParams) priceText.getLayoutParams();
            priceParams.setMargins(0, 5, 0, 0);
            priceText.setLayoutParams(priceParams);
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
            buttonParams.setMargins(0, 0, 0, 0);
            actionButton.setLayoutParams(buttonParams);
            if (order.tipAmount != null) {
                priceText.setText(noPriceText + " + " + order.tipAmount);
            } else {
                priceText.setText(noPriceText);
            }
        }
        // The preorder time is shown as HH:mm. The suffix is added only when isPreorderToday
        // answers false.
        if (order.preOrderTime != null) {
            String label = preOrderLabel + ": ";
            String text = label + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(order.preOrderTime);
            String preOrderInfo = !isPreorderToday(order) ? text + " (" + preOrderSuffix + ")" : text;
            preOrderText.setText(preOrderInfo);
        }
        // The waiting clock is restarted on every redraw of an ARRIVED order, so it survives a
        // recreated view.
        if (OrderStatus.ARRIVED.equals(order.status)) {
            startWaitingTimer();
        }
        if (OrderStatus.COUNTER_PAUSED.equals(order.status)) {
            showMinPriceInfo(true);
        }
        // The play/pause icon follows the current status on every detail redraw.
        updatePauseIcon();
    }

    void navigateWithYandex(String address, Intent intent) {
        // The geocoder is called and its result is used before this method returns. A null result
        // only shows the error toast.
        GeoCodeResults results = connection.geocoder.geocode(address);
        if (results == null) {
            showToast(geocodeErrorText);
        } else {
            startNavigation(results, intent);
        }
    }

    void startNavigation(GeoCodeResults results, Intent intent) {
        // Only the first geocoded address is used. An empty or null list shows the same error
        // toast as a failed lookup.
        if (results.addresses != null && results.addresses.size() > 0) {
            intent.putExtra("lat_to", results.addresses.get(0).geometry.location.lat);
            intent.putExtra("lon_to", results.addresses.get(0).geometry.location.lng);
            startActivity(intent);
        } else {
            showToast(geocodeErrorText);
        }
    }

    /**
     * A null preorder time counts as today. Otherwise the result is whether the "dd" strings of
     * the current date and of preOrderTime are equal.
     */
    public boolean isPreorderToday(Order order) {
        if (order.preOrderTime == null) {
            return true;
        }
        return ((String) DateFormat.format("dd", new Date()))
                .equals((String) DateFormat.format("dd", order.preOrderTime));
    }

    void requestBooking(int minutes) {
        // The accept panel and both booking flags are set before the booking request, so
        // onOrderRemoved will not close the screen while it runs. The host activity cast assumes a
        // HostActivity.
        setViewEnabled(acceptLayout, false);
        booking = true;
        ((HostActivity) getActivity()).isCurrentlyBooking = true;
        Logger.log(TAG, "Order was requested to be booked. orderRoute = " + order.route);
        bookOrder(minutes);
    }

    /**
     * Undoes everything requestBooking set, so the driver can choose a time again.
     */
    void onBookingError(Exception ex) {
        setViewEnabled(acceptLayout, true);
        booking = false;
        ((HostActivity) getActivity()).isCurrentlyBooking = false;
        Logger.error(TAG, "Error while booking order. orderId = " + order.orderId, ex);
    }

    void bookOrder(int minutes) {
        BackgroundService service = BackgroundService.getInstance();
        // The try block covers onBookingResult too, so an exception thrown while handling the
        // result also ends in onBookingError.
        try {
            this.bookingResult = service.bookOrder(order, minutes);
            onBookingResult(this.bookingResult, minutes);
        } catch (Exception ex) {
            onBookingError(ex);
        }
    }

    public void onBookPreorderClick() {
        // Mirrors requestBooking for preorders. Controls and the preorder panel are disabled and
        // the booking flags are raised before the request.
        disableControls();
        preOrderAcceptLayout.setEnabled(false);
        booking = true;
        ((HostActivity) getActivity()).isCurrentlyBooking = true;
        bookPreorder();
    }

    public void togglePause() {
        disableControls();
        // Resuming needs a known location. Without one, the status stays COUNTER_PAUSED and only a
        // toast is shown. Pausing has no such check.
        if (order.status == OrderStatus.COUNTER_PAUSED) {
            if (locationProvider.getLocation() == null) {
                Toast.makeText(App.getContext(), getString(R.string.unknown_location_in_counter), Toast.LENGTH_LONG)
                        .show();
            } else {
                tripCounter.resume();
                order.status = OrderStatus.COUNTER_ON;
                showMinPriceInfo(false);
            }
        } else {
            tripCounter.pause();
            order.status = OrderStatus.COUNTER_PAUSED;
            showMinPriceInfo(true);
        }
        updatePauseIcon();
        enableControls();
    }

    void setViewEnabled(View view, boolean enabled) {
        // Only this view changes. Android does not pass setEnabled on to child views.
        view.setEnabled(enabled);
    }

    void bookPreorder() {
        Logger.log(TAG, "Booking preorder. preorderId = " + order.orderId);
        try {
            // A preorder is booked with 0 minutes, so on success its timeOfArrival equals the
            // booking moment.
            this.bookingResult = BackgroundService.getInstance().bookOrder(order, 0);
            onBookingResult(this.bookingResult, 0);
        } catch (Exception ex) {
            onPreorderBookingError(ex);
        }
    }

    /**
     * Unlike onBookingError, this also re-enables the controls disabled by onBookPreorderClick.
     */
    void onPreorderBookingError(Exception ex) {
        enableControls();
        setViewEnabled(preOrderAcceptLayout, true);
        booking = false;
        ((HostActivity) getActivity()).isCurrentlyBooking = false;
        Logger.error(TAG, "Error while booking preorder. orderId = " + order.orderId, ex);
    }

    public void onPlaceClick() {
        Logger.log(TAG, "OnPlace was clicked");
        handleOnPlace();
    }

    void startClockTimer() {
        // Cancelling first keeps a single clock. The first tick runs immediately (delay 0), then
        // every 1000 ms, on the Timer thread.
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimers();
            }
        }, 0L, 1000L);
    }

    /**
     * Same replacement rule as startClockTimer. The countdown updates once a second from the
     * moment it is started.
     */
    void startArrivalTimer() {
        if (arrivalTimer != null) {
            arrivalTimer.cancel();
        }
        arrivalTimer = new Timer();
        arrivalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateArrivalCountdown();
            }
        }, 0L, 1000L);
    }

    void setPaymentPolling(boolean value) {
        // Every call stops the current poller, so true restarts polling from scratch and false
        // only stops it.
        if (paymentTimer != null) {
            paymentTimer.cancel();
        }
        paymentTimer = null;
        if (value) {
            paymentTimer = new Timer();
            paymentTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    pollPaymentStatus();
                }
            }, 0L, 1000L);
        }
    }

    void updateArrivalCountdown() {
        // Skips the tick while the timer text is hidden.
        if (timerText.getVisibility() == View.GONE) {
            return;
        }
        Date now = new Date();
        if (order != null && order.timeOfArrival != null) {
            // Remaining whole seconds to the promised arrival. Once due, the count is shown as a
            // positive number in red, for example arrival 90 s ago gives remainder -90 and shows
            // "1:30".
            long remainder = (order.timeOfArrival.getTime() - now.getTime()) / 1000L;
            if (remainder <= 0L) {
                // arrival time is already overdue
                remainder = Math.abs(remainder);
                timerText.setTextColor(Color.RED);
            }
            timerText.setText(formatElapsed(remainder));
        }
    }

    void pollPaymentStatus() {
        // Asks the server for the payment status of the current order once per poll tick.
        PaymentStatusResponse statusResponse = connection.api.getPaymentStatus(order.orderId);
        // No response is treated as a failed cash payment, and polling stops.
        if (statusResponse == null) {
            payment.setStatus(Payment.Status.ERROR);
            payment.setType(Payment.Type.CASH);
            updatePaymentView();
            setPaymentPolling(false);
            return;
        }
        payment.setType(statusResponse.isCardPay ? Payment.Type.CARD : Payment.Type.CASH);
        payment.setStatus(statusResponse.paymentStatus);
        updatePaymentView();
        // SUCCESS and ERROR end polling. NEW and PENDING leave the poller running for the next
        // second.
        if (payment.getStatus() == Payment.Status.SUCCESS || payment.getStatus() == Payment.Status.ERROR) {
            setPaymentPolling(false);
        }
    }

    void updatePaymentView() {
        paymentIcon.setImageResource(payment.getImage());
        paymentText.setText(payment.getText());
        // Cash hides both status widgets. Card shows the status text and shows the spinner only
        // while payment.isPending().
        if (payment.getType() == Payment.Type.CASH) {
            paymentStatusText.setVisibility(View.GONE);
            paymentProgress.setVisibility(View.GONE);
        } else {
            paymentStatusText.setVisibility(View.VISIBLE);
            paymentProgress.setVisibility(
                    payment.isPending() ? View.VISIBLE : View.INVISIBLE);

            // NEW and PENDING share the pending text. Success and error get a check mark or cross
            // in front of the localized string.
            switch (payment.getStatus()) {
                case NEW:
                case PENDING:
                    paymentStatusText.setTextColor(getResources().getColor(R.color.white));
                    paymentStatusText.setText(R.string.payment_status_pending);
                    break;
                case SUCCESS:
                    paymentStatusText.setTextColor(getResources().getColor(R.color.green));
                    paymentStatusText.setText(String.format("%s %s", '\u2713', getString(R.string.payment_status_success)));
                    break;
                case ERROR:
                    paymentStatusText.setTextColor(getResources().getColor(R.color.red));
                    paymentStatusText.setText(String.format("%s %s", '\u2718', getString(R.string.payment_status_error)));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * All four cancel buttons lead to the same cancel-reason panel. The reason is chosen there.
     */
    public void onCancelOrderClick() {
        markIntendedToCancel();
    }

    public void onCancelOrderUpClick() {
        markIntendedToCancel();
    }

    public void onCancelWhileWaitingClick() {
        markIntendedToCancel();
    }

    public void onCancelInCounterClick() {
        markIntendedToCancel();
    }

    void updateTimers() {
        // Runs only while timerText is shown, which is in ARRIVED and CONFIRMED.
        if (timerText.getVisibility() == View.GONE) {
            return;
        }
        // Example: allowance 300 s, on-place report 420 s ago, arrival promised 360 s ago. The
        // shorter wait is 360, so 60 s overdue shows "1:00" and the overdue panel appears.
        try {
            waitAllowance = order.isPreorder() ? preferences.getCounterAutorunTimeForPreorder() : preferences.getCounterAutorunTime();
            Date boardTime = order.isPreorder() ? order.preOrderTime : order.bookingTime;
            Date now = new Date();
            bookingElapsed = Math.max(0, (int) (now.getTime() - boardTime.getTime()) / 1000);
            onPlaceElapsed = Math.max(0, (int) (now.getTime() - order.onPlaceTime.getTime()) / 1000);
            arrivalElapsed = Math.max(0, (int) (now.getTime() - order.timeOfArrival.getTime()) / 1000);

            if (minWaitSeconds() > waitAllowance) {
                waitTimeText.setText(formatElapsed(minWaitSeconds() - waitAllowance));
                overdueLayout.setVisibility(View.VISIBLE);
            }
            // The main clock counts from the on-place report.
            timerText.setText(formatElapsed(onPlaceElapsed));
        } catch (Exception ex) {
            // Any exception, such as a null onPlaceTime or timeOfArrival, only logs and skips this
            // tick.
            Logger.log(TAG, "Order was probably canceled while on place button was pressed", ex);
        }
    }

    void goToTab(final int tab) {
        // Tab switches are held back until the fragment is resumed.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                BackgroundService.getInstance().getMainActivity().goToTab(tab);
            }
        });
    }

    void handleOnPlace() {
        Logger.log(TAG, "OnPlace was clicked. orderId = " + order.orderId);
        // In TripActivity, if the service already has an active order, the driver is offered to go
        // to it instead of reporting arrival for this one.
        if (getActivity() instanceof TripActivity) {
            if (BackgroundService.getInstance().getOrder() != null) {
                // another order is already active, offer to switch to it
                AlertDialogFragment.newBuilder().withMainText(dialogTitle).withButtonText(getString(R.string.go_to_the_order)).build().onConfirm(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBackPressed();
                        EventBus.getDefault().post(new CounterEvent(1));
                    }
                }).show(getFragmentManager(), "anotherOrder");
            } else {
                ((TripActivity) getActivity()).arrivedReported = false;
                disableControls();
                arriveAtOrder();
            }
        } else {
            disableControls();
            arriveAtOrder();
        }
    }

    void arriveAtOrder() {
        // The server is told only the first time. Once onPlaceTime is set, a repeated tap marks
        // arrival locally without a request.
        if (order.onPlaceTime == null) {
            onPlaceReported(connection.api.reportOnPlace(order.orderId));
        } else {
            markArrived();
        }
    }

    void onPlaceReported(DummyResponse response) {
        // A null response means the report failed. The status stays unchanged and the controls
        // become usable again.
        if (response == null) {
            enableControls();
            return;
        }
        // The on-place time is taken when the response is handled, not from the server.
        order.onPlaceTime = new Date();
        markArrived();
    }

    void markArrived() {
        enableControls();
        order.status = OrderStatus.ARRIVED;
        // This order becomes the service's active order only if none is set.
        if (BackgroundService.getInstance().getOrder() == null) {
            BackgroundService.getInstance().setOrder(order);
        }
        // In TripActivity, arrival is announced and the screen is left. Elsewhere the panel is
        // redrawn in ARRIVED with the waiting clock.
        if (getActivity() instanceof TripActivity) {
            EventBus.getDefault().post(new CounterEvent(1));
            ((TripActivity) getActivity()).arrivedReported = true;
            getActivity().onBackPressed();
        } else {
            order.status = OrderStatus.ARRIVED;
            refreshUi();
            startWaitingTimer();
        }
    }

    void startWaitingTimer() {
        // The arrival countdown stops once the driver is on place, and the clock from
        // startClockTimer takes over.
        cancelTimer(arrivalTimer);
        arrivalTimer = null;
        if (trackingStart == null) {
            trackingStart = new Date();
        }
        startClockTimer();
    }

    public void startCustomTimeChoosing() {
        // The current status is saved in the service, so the list's back item and time items can
        // restore it.
        BackgroundService.getInstance().setOrderStatus(order.status);
        order.status = OrderStatus.CUSTOM_TIME_CHOOSING;
        refreshUi();
    }

    public void selectDefaultArrival() {
        // The longer arrival option. selectFiveMinuteArrival uses getMinBookingTime instead.
        selectArrivalTime(preferences.getMaxBookingTime());
    }

    void selectArrivalTime(int minutes) {
        // The shared path for every arrival choice, including items from the custom time list.
        Log.i(TAG, "Selecting arrival time. orderId = " + order.orderId + ", time = " + minutes + " minutes");
        acceptLayout.setEnabled(false);
        disableControls();
        requestBooking(minutes);
    }

    void onBookingResult(BookingResult result, int minutes) {
        // The controls come back for every result, before the cases below decide the rest.
        enableControls();
        if (result.equals(BookingResult.ACTION_UNAVAILABLE)) {
            acceptLayout.setEnabled(true);
            preOrderAcceptLayout.setEnabled(true);
            booking = false;
            ((HostActivity) getActivity()).isCurrentlyBooking = false;
            EventBus.getDefault().post(new CounterEvent(0));
            return;
        }
        // Without a session the host goes back. With one, the error toast is shown, and the
        // IllegalStateException from getResources on a detached fragment is only logged.
        if (result.equals(BookingResult.LOST_CONNECTION)) {
            acceptLayout.setEnabled(true);
            preOrderAcceptLayout.setEnabled(true);
            if (connection.session == null) {
                ((HostActivity) getActivity()).goBack();
            } else {
                try {
                    connectionErrorText = getResources().getString(R.string.error_connecting_to_server);
                    showToast(connectionErrorText);
                } catch (IllegalStateException ex) {
                    Logger.log(TAG, "Showing error when activity is not visible", ex);
                }
            }
            booking = false;
            if (getActivity() instanceof HostActivity) {
                ((HostActivity) getActivity()).isCurrentlyBooking = false;
            }
            EventBus.getDefault().post(new CounterEvent(0));
        } else if (result.equals(BookingResult.SUCCESSFULL_BOOKING)) {
            order.status = OrderStatus.CONFIRMED;
            order.bookingTime = new Date();
            // The promised arrival is now plus the chosen minutes, for example 10 minutes gives
            // now + 600000 ms.
            long arrivalMillis = new Date().getTime() + minutes * 60 * 1000;
            order.timeOfArrival = new Date(arrivalMillis);
            // Only non-preorders become the service's active order, and only when it has none.
            if (BackgroundService.getInstance().getOrder() == null && order.preOrderTime == null) {
                BackgroundService.getInstance().setOrder(order);
            }
            EventBus.getDefault().post(new CounterEvent(1));
            acceptLayout.setEnabled(true);
            booking = false;
            if (getActivity() != null) {
                ((HostActivity) getActivity()).goBack();
                ((HostActivity) getActivity()).isCurrentlyBooking = false;
            }
            notificationHelper.showPopupMessage(bookingSuccessMessage, true);
        } else {
            EventBus.getDefault().post(new CounterEvent(0));
            notificationManager.cancel((int) order.orderId);
            orderStore.removeOrder(order);
            try {
                ((HostActivity) getActivity()).goBack();
            } catch (Exception ex) {
                Logger.log(TAG, "Failed to do onBackPressed after unsuccessful booking attempt",
                        ex);
            }
            booking = false;
            try {
                ((HostActivity) getActivity()).isCurrentlyBooking = false;
            } catch (Exception ex) {
                Logger.log(TAG,
                        "Failed to rewrite isCurrentlyBooking after unsuccessful booking attempt", ex);
            }
            acceptLayout.setEnabled(true);
        }
    }

    void removeOrder(Order order) {
        orderStore.removeOrder(order);
    }

    void rejectOrder(Order order) {
        // The reject request is sent and its response is handled before this method returns.
        onOrderRejected(order, connection.api.rejectOrder(order.orderId));
    }

    void onOrderRejected(Order order, DummyResponse response) {
        // Only a response removes the order and closes the screen. With null, the order stays, and
        // either way the buttons are enabled again.
        if (response != null) {
            removeOrder(order);
            notificationManager.cancel((int) order.orderId);
            try {
                ((HostActivity) getActivity()).goBack();
            } catch (Exception ex) {
                Logger.log(TAG, "Failed to do onBackPressed after order rejection", ex);
            }
        }
        enableBookingButtons();
    }

    void enableBookingButtons() {
        acceptLayout.setEnabled(true);
        preOrderAcceptLayout.setEnabled(true);
        enableControls();
    }

    /**
     * Only logs. The payment travels through saveState and restoreState instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log(TAG + ".lifecycle", "onSaveInstanceState");
    }

    void rejectCurrentOrder() {
        // Both accept panels and the controls are disabled until onOrderRejected re-enables them.
        Logger.log(TAG, "Order was rejected. orderId = " + order.orderId);
        preOrderAcceptLayout.setEnabled(false);
        acceptLayout.setEnabled(false);
        disableControls();
        rejectOrder(order);
    }

    public void onRejectClick() {
        rejectCurrentOrder();
    }

    public void onRejectPreorderClick() {
        rejectCurrentOrder();
    }

    public void selectFiveMinuteArrival() {
        selectArrivalTime(preferences.getMinBookingTime());
    }

    public void callClient() {
        // The number is read from phoneText, which showOrderDetails fills from order.phone.
        // ACTION_CALL dials at once and needs the CALL_PHONE permission.
        String phoneNumber = phoneText.getText().toString();
        Logger.log(TAG, "Calling the client. phoneNumber = " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    void showToast(String text) {
        // Without an app context no toast is shown.
        if (App.getContext() != null) {
            Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public void finishOrder() {
        disableControls();
        Logger.log(TAG, "Order was finished. orderId = " + order.orderId);
        // finishTrip works out the total, and onTripFinished re-enables the controls.
        finishTrip(order);
    }

    public void startTrip() {
        // Starting needs a known location. Without one, a toast is shown and nothing is sent.
        if (locationProvider.getLocation() == null) {
            Toast.makeText(App.getContext(), getString(R.string.unknown_location), Toast.LENGTH_SHORT).show();
            return;
        }
        disableControls();
        Logger.log(TAG, "Trip was started. orderId = " + order.orderId);
        // The trip start is reported first, then the counter starts under this order id, then the
        // persisted trip values are zeroed.
        sendTripStart();
        tripCounter.start(order.orderId);
        resetCounterPanel();
    }

    void applyWaitingTime() {
        // For preorders the booking clock is counted from the preorder time.
        if (order.isPreorder()) {
            bookingElapsed = Math.max(0, (int) (new Date().getTime() - order.preOrderTime.getTime()) / 1000);
        }
        // The counter gets the overdue waiting from the last updateTimers tick, never below zero.
        // For example allowance 300 with a shortest wait of 200 gives 0, and 360 gives 60.
        tripCounter.overdueWaitSeconds = Math.max(minWaitSeconds() - waitAllowance, 0);
    }

    void markIntendedToCancel() {
        // The current status is saved so restoreStatus or onOrderCancelled can read it back.
        BackgroundService.getInstance().setOrderStatus(order.status);
        order.status = OrderStatus.INTENDED_TO_CANCEL;
        refreshUi();
    }

    public void restoreStatus() {
        // Leaves the cancel panel by restoring the status saved by markIntendedToCancel, then
        // redraws everything.
        order.status = BackgroundService.getInstance().getOrderStatus();
        refreshUi();
        showOrderDetails();
    }

    void disableButton(Button button) {
        // A null button is ignored. Otherwise it is disabled and greyed with fixed colors.
        if (button != null) {
            button.setEnabled(false);
            button.setBackgroundColor(Color.parseColor("#1f282c"));
            button.setTextColor(Color.parseColor("#8a8888"));
        }
    }

    public void refreshUi() {
        OrderStatus status;
        // With no order, the counter panel or the empty panel is shown, depending on the
        // show-counter preference.
        if (order != null) {
            status = order.status;
        } else {
            if (preferences.isShowCounterEnabled()) {
                status = OrderStatus.COUNTER_OFF;
            } else {
                status = OrderStatus.NO_ORDER;
            }
        }
        // An order with no status yet is a fresh offer, shown as ACCEPTED, or as
        // ACCEPTED_FOR_PREORDERS when it has a preorder time.
        if (status == null) {
            if (order.preOrderTime == null) {
                status = OrderStatus.ACCEPTED;
            } else {
                status = OrderStatus.ACCEPTED_FOR_PREORDERS;
            }
        }

        // UNCHANGED_STATUS leaves the whole screen as it is.
        if (status.equals(OrderStatus.UNCHANGED_STATUS))
            return;

        // Each mapped view is shown and enabled if the status is in its list, and hidden and
        // disabled otherwise. Null keys are skipped. The blocks after this loop override single
        // views.
        for (View view : visibilityByStatus.keySet()) {
            if (view == null) {
                continue;
            }
            boolean show = false;
            for (OrderStatus orderStatus : visibilityByStatus.get(view)) {
                if (orderStatus.equals(status)) {
                    show = true;
                }
            }
            if (show) {
                view.setVisibility(View.VISIBLE);
                view.setEnabled(true);
            } else {
                view.setVisibility(View.GONE);
                view.setEnabled(false);
            }
        }

        // CONFIRMED starts the arrival countdown. In TripActivity it starts only when an arrival
        // time is known.
        if (status.equals(OrderStatus.CONFIRMED)) {
            disableButton(confirmedButton);
            if (getActivity() instanceof TripActivity) {
                disableButton(confirmedButton);
                if (order.timeOfArrival != null) {
                    startArrivalTimer();
                }
            } else {
                startArrivalTimer();
            }
        }

        // Before acceptance the phone is hidden, and the cost panel shows only with a nonzero cost
        // and a commission. After acceptance the reverse holds.
        if (status.equals(OrderStatus.ACCEPTED) || status.equals(OrderStatus.ACCEPTED_FOR_PREORDERS)) {
            phoneText.setVisibility(View.GONE);
            if (order.cost != null && order.cost.doubleValue() != 0d && order.commissionAmount != null) {
                costLayout.setVisibility(View.VISIBLE);
            } else {
                costLayout.setVisibility(View.GONE);
            }
        } else {
            phoneText.setVisibility(View.VISIBLE);
            costLayout.setVisibility(View.GONE);
        }

        // Entry 0 is the back item, which returns to the saved status without booking. The
        // other entries are parsed as whole minutes.
        if (status.equals(OrderStatus.CUSTOM_TIME_CHOOSING)) {
            final TimeOptionsAdapter adapter = new TimeOptionsAdapter();
            adapter.setActivity(getActivity());
            ArrayList<String> list = timeOptions.getOptions();
            list.add(0, backItemText);
            adapter.setItems(list);
            timeListView.setAdapter(adapter);
            timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        order.status = BackgroundService.getInstance().getOrderStatus();
                        refreshUi();
                    } else {
                        int timeOption = Integer.parseInt(adapter.getOption(position));
                        order.status = BackgroundService.getInstance().getOrderStatus();
                        refreshUi();
                        showOrderDetails();
                        selectArrivalTime(timeOption);
                    }
                }
            });
        }

        if (status.equals(OrderStatus.ACCEPTED)) {
            // The labels show the configured limits, for example "< 5" and "< 10" for limits of 5
            // and 10.
            shortArrivalButton.setText("< " + preferences.getMinBookingTime());
            longArrivalButton.setText("< " + preferences.getMaxBookingTime());
        }

        if (status.equals(OrderStatus.CONFIRMED)) {
            // A confirmed order starts from a clean counter.
            clearCounterState();
        }

        // While the counter runs or is paused, only the cancel and end buttons are offered.
        if (status.equals(OrderStatus.COUNTER_ON) || status.equals(OrderStatus.COUNTER_PAUSED)) {
            counterStartButton.setEnabled(false);
            counterStartButton.setVisibility(View.GONE);
            changeTariffButton.setEnabled(false);
            changeTariffButton.setVisibility(View.GONE);
            cancelInCounterButton.setEnabled(true);
            cancelInCounterButton.setVisibility(View.VISIBLE);
            endTripButton.setEnabled(true);
            endTripButton.setVisibility(View.VISIBLE);
        }

        // With the counter off, only the start button is offered.
        if (status.equals(OrderStatus.COUNTER_OFF)) {
            cancelInCounterButton.setEnabled(false);
            cancelInCounterButton.setVisibility(View.GONE);
            endTripButton.setEnabled(false);
            endTripButton.setVisibility(View.GONE);
            counterStartButton.setEnabled(true);
            counterStartButton.setVisibility(View.VISIBLE);
        }

        // After finishing, only the complete button remains.
        if (status.equals(OrderStatus.COUNTER_ORDER_FINISHED)) {
            cancelInCounterButton.setEnabled(false);
            cancelInCounterButton.setVisibility(View.GONE);
            endTripButton.setEnabled(false);
            endTripButton.setVisibility(View.GONE);
            counterStartButton.setEnabled(false);
            counterStartButton.setVisibility(View.GONE);
            completeButton.setVisibility(View.VISIBLE);
            completeButton.setEnabled(true);
        }
        // A pending automatic arrival choice hides the matching accept panel, so it cannot be
        // tapped again while refreshOrderView performs the choice.
        if (status.equals(OrderStatus.ACCEPTED) && getActivity() instanceof HostActivity && ((HostActivity) getActivity()).outsideAction != null) {
            acceptLayout.setVisibility(View.GONE);
        }
        if (status.equals(OrderStatus.ACCEPTED_FOR_PREORDERS) && getActivity() instanceof HostActivity && ((HostActivity) getActivity()).outsideAction != null) {
            preOrderAcceptLayout.setVisibility(View.GONE);
        }
        if (order != null) {
            if (status == OrderStatus.COUNTER_ON || status == OrderStatus.COUNTER_PAUSED) {
                // A running status without a counter order id starts the counter under this order,
                // for example after a recreated view.
                if (tripCounter.currentOrderId == null) {
                    tripCounter.start(order.orderId);
                }
                // The display timer is replaced on every redraw, so only one updates the counter
                // each second.
                cancelTimer(counterTimer);
                counterTimer = null;
                counterTimer = new Timer();
                counterTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        updateCounterDisplay();
                    }
                }, 0L, 1000L);
            }
        }
        // With no order, the counter is reset and shows zeros.
        if (order == null) {
            resetCounter();
        }
        // A finished order does not get the timer, so its final figures are drawn once here.
        if (OrderStatus.COUNTER_ORDER_FINISHED.equals(status)) {
            updateCounterDisplay();
        }
        // The overdue panel is hidden on every redraw. The next updateTimers tick shows it again
        // if the wait is still over the allowance.
        overdueLayout.setVisibility(View.GONE);
    }

    void resetCounter() {
        // Resets the counter and redraws at once, so the views show the reset values.
        tripCounter.reset();
        updateCounterDisplay();
    }

    public void onCompleteClick() {
        completeOrder();
    }

    public void finishCounterTrip() {
        // Without an order, the counter's own order id is logged.
        Logger.log(TAG, "Finishing trip in counter. orderId = "
                + (order == null ? tripCounter.currentOrderId.longValue() : order.orderId));
        disableControls();
        finishTrip(order);
    }

    public void startCounter() {
        // Any missing permission stops the start before the location check.
        if (permissionHelper.getMissingPermissions().length != 0) {
            Toast.makeText(App.getContext(), getString(R.string.check_permission_settings_text), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (locationProvider.getLocation() == null) {
            Toast.makeText(App.getContext(), getString(R.string.unknown_location), Toast.LENGTH_SHORT).show();
            return;
        }
        // Persisted trip values are zeroed before the counter order is created.
        if (appState != null) {
            appState.edit().tripStartTime().put(0L)
                    .tripWaitTime().put(0L)
                    .tripDistance().put(0.0F)
                    .tripCost().put(0.0F)
                    .apply();
        }
        Logger.log(TAG, "Starting counter");
        disableControls();
        createCounterOrder();
    }

    public void switchCounterOn() {
        order.status = OrderStatus.COUNTER_ON;
        refreshUi();
    }

    void updateCounterDisplay() {
        // Without a counter order the tariff line and the price are cleared. The figures below are
        // still drawn.
        if (tripCounter.currentOrderId == null) {
            counterInfoText.setVisibility(View.GONE);
            counterInfoText.setText("");
            priceText.setText("");
        } else {
            // The tariff line is built from the parts present, for example name "Day", description
            // "city" and value 3 give "Day city \n (3 <minutesUnit>)". It is written only while
            // the fragment is added.
            String tariffInfo = "";
            counterInfoText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(tripCounter.getTariffName())) {
                tariffInfo = "" + tripCounter.getTariffName();
            }
            if (!TextUtils.isEmpty(tripCounter.getTariffDescription())) {
                tariffInfo = tariffInfo + " " + tripCounter.getTariffDescription() + " ";
            }
            if (tripCounter.getTariffValue() != null) {
                tariffInfo = tariffInfo + "\n (" + tripCounter.getTariffValue() + " " + minutesUnit + ")";
            }
            if (tariffInfo.length() > 0 && isAdded()) {
                counterInfoText.setText(counterLabel + " " + tariffInfo);
            }
        }
        distanceText.setText(String.format("%.2f", Double.valueOf(tripCounter.getDistance())) + " " + distanceUnit);
        counterCostText.setText(String.format("%.2f", tripCounter.getCounterCost()) + " " + moneyUnit);
        // Duration in seconds is shown as minutes:seconds, for example 125 shows "02:05".
        durationText.setText(String.format("%02d:%02d", Long.valueOf(tripCounter.getDuration() / 60L), Long.valueOf(tripCounter.getDuration() % 60L)));
        fareText.setText(String.format("%.2f", tripCounter.getFare()) + " " + moneyUnit);
        BigDecimal total;
        // A finished order shows the counter's final total. Otherwise the running total is shown.
        if (order != null && order.status.equals(OrderStatus.COUNTER_ORDER_FINISHED)) {
            total = tripCounter.getFinalTotal();
        } else {
            total = tripCounter.getCurrentTotal();
        }
        // fewer decimals for larger amounts so the total fits
        float totalValue = total.floatValue();
        // The float only picks the precision, and the BigDecimal is formatted with it: 99.456
        // shows "99.46", 123.45 shows "123.5" and 1234.5 shows "1235".
        if (totalValue < 100.0F) {
            totalText.setText(String.format("%.2f", total));
        } else if (totalValue >= 100.0F && totalValue < 1000.0F) {
            totalText.setText(String.format("%.1f", total));
        } else {
            totalText.setText(String.format("%.0f", total));
        }
    }

    void createCounterOrder() {
        // The request is made and its response is handled before this method returns.
        onCounterOrderCreated(connection.api.createCounterOrder());
    }

    void onCounterOrderCreated(CreateOrderResponse response) {
        // A response creates a local order holding only the new id in COUNTER_ON, makes it the
        // service's active order and starts the counter. Null changes nothing except re-enabling
        // the controls.
        if (response != null) {
            counterStatus = OrderStatus.COUNTER_ON;
            resetCounter();
            order = new Order();
            order.orderId = response.id;
            order.status = OrderStatus.COUNTER_ON;
            BackgroundService.getInstance().setOrder(order);
            tripCounter.start(response.id);
            refreshUi();
        }
        enableControls();
    }

    void finishCounterOrder() {
        // Stops the trip timers, starts payment polling and shows the finished panel with its
        // complete button.
        order.status = OrderStatus.COUNTER_ORDER_FINISHED;
        tripCounter.finish();
        stopTimers();
        setPaymentPolling(true);
        refreshUi();
    }

    void completeOrder() {
        // Ends polling, returns to the first tab, clears the counter and the service's active
        // order, then detaches and re-attaches the fragment, which rebuilds its view hierarchy.
        setPaymentPolling(false);
        completeButton.setVisibility(View.GONE);
        goToTab(0);
        stopTimers();
        trackingStart = null;
        clearCounterState();
        BackgroundService.getInstance().setOrder(null);
        resetCounter();
        resetCounterPanel();
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    void stopTimers() {
        // Covers the clock, countdown and counter timers. The payment poller is stopped only
        // through setPaymentPolling(false).
        cancelTimer(clockTimer);
        clockTimer = null;
        cancelTimer(arrivalTimer);
        arrivalTimer = null;
        cancelTimer(counterTimer);
        counterTimer = null;
    }

    void clearCounterState() {
        // Without a counter, the views are left as they are.
        if (tripCounter != null) {
            tripCounter.clear();
            resetCounterViews();
        }
    }

    void resetCounterViews() {
        // Shows zeros in the same formats updateCounterDisplay uses.
        counterInfoText.setText("");
        distanceText.setText(String.format("%.2f", Float.valueOf(0.0F)) + " " + distanceUnit);
        counterCostText.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO) + " " + moneyUnit);
        durationText.setText(String.format("%02d:%02d", Integer.valueOf(0), Integer.valueOf(0)));
        fareText.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO) + " " + moneyUnit);
        totalText.setText(new DecimalFormat("0.00").format(BigDecimal.ZERO));
    }

    void cancelOrder(CancelReason reason) {
        Logger.log(TAG, "Canceling order. reason = " + reason);
        // The controls and the cancel panel stay disabled until onOrderCancelled handles the
        // response.
        disableControls();
        setViewEnabled(cancelLayout, false);
        Logger.log(TAG, "order " + order.route + " was requested to be canceled by user");
        sendCancel(reason);
    }

    void sendCancel(CancelReason reason) {
        onOrderCancelled(connection.api.cancelOrder(order.orderId, new CancelOrderMessage(reason)));
    }

    void onOrderCancelled(DummyResponse response) {
        enableControls();
        setViewEnabled(cancelLayout, true);
        // A null response keeps the order and leaves the cancel panel enabled.
        if (response != null) {
            stopTimers();
            trackingStart = null;
            // The service's saved status is checked here because order.status is still
            // INTENDED_TO_CANCEL. A counter order that was running drops back to COUNTER_OFF.
            if (order != null && OrderStatus.COUNTER_ON.equals(BackgroundService.getInstance().getOrderStatus())) {
                clearCounterState();
                order.status = OrderStatus.COUNTER_OFF;
                refreshUi();
            }
            // In MainActivity the screen returns to the first tab and the service's active order
            // is cleared. In TripActivity the screen is left.
            if (getActivity() instanceof MainActivity) {
                goToTab(0);
                BackgroundService.getInstance().setOrder(null);
            }
            if (getActivity() instanceof TripActivity) {
                getActivity().onBackPressed();
            }
            notificationHelper.showPopupMessage(cancelSuccessMessage, true);
        }
    }

    public void onBreakdownClick() {
        cancelOrder(CancelReason.BREAKDOWN);
    }

    public void onOtherReasonClick() {
        cancelOrder(CancelReason.OTHER);
    }

    public void onPoliceClick() {
        cancelOrder(CancelReason.POLICE);
    }

    public void onClientRefusedClick() {
        cancelOrder(CancelReason.CLIENT_REFUSED);
    }

    void finishTrip(Order order) {
        // The counter is stopped before its total is read.
        tripCounter.stop();
        // Examples: a LANDED order with cost 150.40 sends 150, and a counter order totalling 87.6
        // sends 88, since Math.round rounds half up.
        double counterTotal = tripCounter.getFinalTotal().doubleValue();
        // a fixed order cost takes precedence over the counter's total
        double total = Math.round(order != null && order.status == OrderStatus.LANDED && order.cost != null
                && order.cost.doubleValue() != 0.0 ? order.cost.doubleValue() : counterTotal);
        // The id is read before the counter's order id is set to -1.
        long orderId = order == null ? tripCounter.currentOrderId.longValue() : order.orderId;
        tripCounter.setOrderId(-1L);
        sendTripFinishing(total, orderId);
    }

    void sendTripFinishing(double total, long orderId) {
        onTripFinished(connection.api.finishTrip(orderId, new TripFinishingMessage(tripCounter.getDistance(), total)));
    }

    void onTripFinished(DummyResponse response) {
        // On success, counter orders go to the finished panel with payment polling, and other
        // orders complete at once. A null response only re-enables the controls.
        if (response != null) {
            if (order != null && (OrderStatus.COUNTER_ON.equals(order.status) || OrderStatus.COUNTER_PAUSED.equals(order.status))) {
                showMinPriceInfo(false);
                finishCounterOrder();
            } else {
                completeOrder();
            }
        }
        enableControls();
    }

    void sendTripStart() {
        onTripStarted(connection.api.startTrip(order.orderId));
    }

    void onTripStarted(DummyResponse response) {
        // A fixed cost means LANDED. Without one, the counter runs if it is enabled, and otherwise
        // the order is LANDED too.
        if (response != null) {
            if (order.cost != null && order.cost.doubleValue() != 0.0) {
                order.status = OrderStatus.LANDED;
            } else if (preferences.isShowCounterEnabled()) {
                order.status = OrderStatus.COUNTER_ON;
            } else {
                order.status = OrderStatus.LANDED;
            }
            resetCounter();
            // The waiting overdue is given to the counter before the clock stops and trackingStart
            // is cleared.
            applyWaitingTime();
            refreshUi();
            cancelTimer(clockTimer);
            clockTimer = null;
            trackingStart = null;
        }
        enableControls();
    }

    private void updatePauseIcon() {
        // While paused the button shows play, because a tap resumes.
        int icon = order.status == OrderStatus.COUNTER_PAUSED ? R.drawable.play_icon
                : R.drawable.pause_icon;
        playPauseButton.setImageResource(icon);
    }

    private void showMinPriceInfo(boolean show) {
        // The hint appears only for orders without a fixed cost and only while the minimum price
        // is above the current total, for example minimum 50 against total 30 shows 50.0 in the
        // resource text.
        if (show && order.cost == null) {
            double minimumPrice = tripCounter.getMinimumPrice().doubleValue();
            if (minimumPrice > tripCounter.getCurrentTotal().doubleValue()) {
                minPriceText.setText(String.format(getResources()
                        .getString(R.string.min_price_info_text), Double.valueOf(minimumPrice)));
                minPriceText.setVisibility(View.VISIBLE);
            }
        } else {
            minPriceText.setVisibility(View.GONE);
        }
    }

    void disableControls() {
        // Blocks repeated taps and shows the spinner while a request runs. enableControls reverses
        // every step.
        actionButton.setEnabled(false);
        endTripButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        counterStartButton.setEnabled(false);
        playPauseButton.setEnabled(false);
    }

    void enableControls() {
        actionButton.setEnabled(true);
        endTripButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        counterStartButton.setEnabled(true);
        playPauseButton.setEnabled(true);
    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {
        // Updates are ignored while no order is shown.
        if (order == null) {
            return;
        }
        // A "cancelled" update for this order clears the counter, stops the timers and leaves
        // TripActivity. "cancelled" updates for other orders are ignored.
        if (message.status.equals("cancelled")) {
            if (order.orderId == message.orderId) {
                clearCounterState();
                trackingStart = null;
                stopTimers();
                if (getActivity() instanceof TripActivity) {
                    getActivity().onBackPressed();
                }
            }
        } else if (message.orderId == order.orderId) {
            showOrderDetails();
            refreshUi();
        }
    }

    /**
     * A retained instance is attached to the new activity after a configuration change without
     * onCreate running again, so it registers again what onDetach removed. On the first attach
     * connectorHub is not set yet, and onCreate registers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (connectorHub != null) {
            connectorHub.addListener(this);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Mirrors onCreate and onAttach. It stops every timer, including the payment poller, so none
     * ticks against a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG + ".lifecycle", "onDetach");
        connectorHub.removeListener(this);
        EventBus.getDefault().unregister(this);
        trackingStart = null;
        stopTimers();
        setPaymentPolling(false);
    }

    /**
     * Frees the accept sound created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orderSound != null) {
            orderSound.release();
        }
    }

    /**
     * Only an active fragment takes the posted order. It then rebuilds the status map and redraws
     * the whole screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrderChangedEvent event) {
        if (!active)
            return;
        order = event.order;
        refreshOrderView();
    }

    public void closeWhenResumed() {
        // The host's closeOrder runs at the next onResume.
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                ((HostActivity) getActivity()).closeOrder();
            }
        });
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {
        // The screen closes only while the order still awaits a decision and no booking is in
        // progress. The booking result handles the rest. An offered order has no status yet
        // (refreshUi shows it as ACCEPTED).
        if (order != null && (order.status == null || OrderStatus.ACCEPTED.equals(order.status) || OrderStatus.ACCEPTED_FOR_PREORDERS.equals(order.status)
                || OrderStatus.CUSTOM_TIME_CHOOSING.equals(order.status)) && isAdded() && message.orderId == order.orderId && !booking) {
            if (getActivity() instanceof HostActivity) {
                // Closes now if resumed, otherwise at the next onResume. The removal message is
                // shown in both cases.
                if (resumed) {
                    ((HostActivity) getActivity()).closeOrder();
                } else {
                    closeWhenResumed();
                }
            } else {
                getActivity().onBackPressed();
            }
            notificationHelper.showPopupMessage(removeOrderMessage, false);
        }
    }

    protected void onSosTapped() {
        sendSos();
    }

    protected void sendSos() {
        // Does nothing unless SOS is enabled in preferences.
        if (preferences.isSosEnabled()) {
            GeographicalPoint3D location = null;
            // Without fine location permission, the permission is requested and the SOS is sent
            // without coordinates.
            if (!(this.permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
                permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION
                        , getActivity());
            } else {
                location = locationProvider.getPoint3D();
            }

            // The sound plays before the request is sent, and its player is released when it ends.
            MediaPlayer sosSound = MediaPlayer.create(getActivity(), R.raw.sos_sound);
            sosSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            sosSound.start();
            if (location != null) {
                // The SOS message takes longitude first, then latitude.
                connection.api.sendSos(new SosMessage(Double.valueOf(location.longitude), Double.valueOf(location.latitude)));
            } else {
                connection.api.sendSos(new SosMessage(null, null));
            }
        }
    }

    void resetCounterPanel() {
        // Zeroes the persisted trip start, wait, distance and cost, the same values startCounter
        // clears.
        appState.edit().tripStartTime().put(0L)
                .tripWaitTime().put(0L)
                .tripDistance().put(0.0F)
                .tripCost().put(0.0F)
                .apply();
    }

    private void cancelTimer(Timer timer) {
        // Null timers are ignored, so callers can pass a timer that was never started.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The shorter wait counts, for example 360 s since the promised arrival and 420 s since the
     * on-place report give 360.
     */
    private int minWaitSeconds() {
        return Math.min(this.arrivalElapsed, this.onPlaceElapsed);
    }

    /**
     * Up to an hour the result is minutes:seconds, for example 95 gives "1:35" and exactly 3600
     * gives "60:00". Above that it is hours:minutes:seconds, for example 3725 gives "01:02:05".
     */
    private String formatElapsed(long elapsed) {
        return elapsed > 3600L
                ? String.format("%02d:%02d:%02d", Long.valueOf(elapsed / 3600L), Long.valueOf(elapsed % 3600L / 60L),
                Long.valueOf(elapsed % 60L)) : elapsed / 60L + ":" + String.format("%02d", Long.valueOf(elapsed % 60L));
    }

    /**
     * New orders, keep-alives, status texts and raw messages are ignored here.
     */
    @Override
    public void onNewOrder(NewOrderMessage message) {}

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {}

    @Override
    public void onStatusMessage(String text) {}

    @Override
    public void onRawMessage(JSONObject object) {}

    /**
     * Selecting the trip tab redraws the panels for the current status; a page whose views are
     * gone draws them when it is made again.
     */
    @Override
    public void onDataChanged() {
        if (getView() != null) {
            refreshUi();
        }
    }

    /**
     * Answers true for every touch event.
     */
    @Override
    public boolean shouldInterceptTouch(MotionEvent event) {
        return true;
    }

    /**
     * Connection close and auth errors are ignored here.
     */
    @Override
    public void onClosed(String text) {}

    @Override
    public void onAuthError(String text) {}
}
