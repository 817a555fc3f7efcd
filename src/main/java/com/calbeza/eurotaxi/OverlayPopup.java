/*
 * Shows a message in a floating system overlay window with one close button, and can close it
 * automatically after displayDuration. show checks overlay permission through permissionChecker;
 * without permission it shows a toast instead. addPopupView replaces any popup still on screen,
 * builds a new layout, adds it to the WindowManager and registers a receiver that resizes the
 * window on configuration changes. removePopup takes the window and the receiver away again,
 * whether it is called from the button or from the timer. The static button colors and
 * permissionChecker are set from outside, as ColoredOverlayPopup does.
 */
package com.calbeza.eurotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.utils.CircleAnimation;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.eurotaxi.views.Circle;
import com.calbeza.taxiLimon.R;

import java.util.Timer;
import java.util.TimerTask;

public class OverlayPopup {
    private static final String logTag = OverlayPopup.class.getCanonicalName();
    /**
     * Milliseconds used both as the circle animation length and as the auto-close delay.
     */
    private int displayDuration = 4000;
    Context context;
    String message;
    boolean hasTimer;

    public RelativeLayout popupLayout;

    /**
     * Static fields, so all popups share the colors loaded last; they stay 0 until something sets
     * them.
     */
    public static int timerButtonColor;
    public static int noTimerButtonColor;
    /**
     * This class never assigns it, yet show dereferences it, so it must be set first, as
     * ColoredOverlayPopup does.
     */
    AuthManager permissionChecker;
    WindowManager windowManager;
    /**
     * The auto-close timer of the popup on screen, if it has one.
     */
    Timer timer;

    public OverlayPopup(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.hasTimer = timerEnabled;
    }

    /**
     * Inflates a fresh layout on each call, so popupLayout always refers to the newest popup; the
     * timed removal compares against this reference.
     */
    private void buildView(){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupLayout = (RelativeLayout) layoutInflater.inflate(R.layout.popup_notification_layout, null);

        TextView textViewMessage = (TextView) popupLayout.findViewById(R.id.messageTextView);
        textViewMessage.setText(message);

        final TaxiButton btnClose = (TaxiButton) popupLayout.findViewById(R.id.ok_in_popup);
        Circle circleTimer = (Circle) popupLayout.findViewById(R.id.circleTimer);
        int currentWidthOfTimerIc = circleTimer.getLayoutParams().width;
        int height = 16;
        circleTimer.setDimensions(currentWidthOfTimerIc, height);

        // With a timer, the circle animates over displayDuration and the button takes
        // timerButtonColor. Without one, the circle is hidden and the button takes
        // noTimerButtonColor.
        if (hasTimer) {
            CircleAnimation anim = new CircleAnimation(circleTimer, 0);
            anim.setDuration(displayDuration);
            circleTimer.startAnimation(anim);

            // If the button already removed the popup, the later timed removeView throws
            // IllegalArgumentException, which removePopup catches and logs. The removal runs on the
            // main thread, as the button's does, and leaves a popup that replaced this one alone.
            final RelativeLayout timedLayout = popupLayout;
            timer = new Timer();
            // The TimerTask runs on the Timer's own thread, which is why the removal is posted to
            // the main looper.
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   new Handler(Looper.getMainLooper()).post(() -> {
                                       if (popupLayout == timedLayout) {
                                           removePopup();
                                       }
                                   });
                               }
                           },
                    displayDuration);

            btnClose.setBackgroundColor(timerButtonColor);
        } else {
            circleTimer.setVisibility(View.GONE);
            btnClose.setBackgroundColor(noTimerButtonColor);
        }

        // Closing by hand leaves the timer scheduled; the timer is cancelled only when a later
        // popup replaces this one.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePopup();
            }
        });
    }

    /**
     * Sizes the window to the current display less 5% on each side, using integer arithmetic. A
     * 1080 x 1920 display gives paddings of 54 and 96, so the centered window is 972 x 1728.
     */
    private WindowManager.LayoutParams createLayoutParams(){
        Point size = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int paddingX =  5 * width / 100;
        int paddingY =  5 * height / 100;
       int windowType;
        // Overlays must use TYPE_APPLICATION_OVERLAY from Android O onward; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.width = width - (2 * paddingX);
        layoutParams.height = height - (2 * paddingY);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    /**
     * Adds the window only when permissionChecker reports overlay permission. Otherwise a long
     * toast asks for the permission and nothing else is shown.
     */
    public void show() {
        if (permissionChecker.hasOverlayPermission()) {
            addPopupView();
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, context.getString(R.string.need_overlay_permission_message), duration);
            toast.show();
        }
    }

    private void addPopupView() {
        // An already visible popup is replaced: its window is removed before a new layout is built
        // and added. The earlier popup's timer is stopped, so it cannot close the new one.
        if (timer != null) {
            timer.cancel();
        }
        // isShown is false once the earlier view has been removed, so the removal and the
        // unregister run only for a popup that is still attached. A receiver that was never
        // registered is logged rather than thrown.
        if(popupLayout != null && popupLayout.isShown()) {
            windowManager.removeView(popupLayout);
            try {
                context.unregisterReceiver(configChangeReceiver);
            } catch (IllegalArgumentException e) {
                Logger.warn(logTag, "rotationReceiver in not registered yet", e);
            }
        }

        buildView();
        WindowManager.LayoutParams layoutParams = createLayoutParams();
        windowManager.addView(popupLayout, layoutParams);
        // Registered for each popup added; removePopup and a replacing addPopupView unregister it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        this.context.registerReceiver(configChangeReceiver, intentFilter);
    }

    /**
     * Both steps share one catch. If removeView fails because the view is already gone, the
     * receiver is not unregistered and the error is only logged.
     */
    private void removePopup() {
        try {
            windowManager.removeView(popupLayout);
            context.unregisterReceiver(configChangeReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(logTag, "Error removing view from WindowsManager", e);
        }
    }

    /**
     * On a configuration change such as a rotation, the window is resized to the new display
     * through createLayoutParams. If the view is no longer attached, updateViewLayout throws and
     * the state is logged.
     */
    public BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) && popupLayout != null && windowManager != null) {
                try {
                    WindowManager.LayoutParams updatedLayoutParams = createLayoutParams();
                    windowManager.updateViewLayout(popupLayout, updatedLayoutParams);
                } catch (IllegalArgumentException e) {
                    boolean layoutParamsNullInfo = createLayoutParams() == null;
                    boolean isManagerParent = popupLayout.getParent() == windowManager;
                    Logger.error(logTag, "LayoutParams is null:" + layoutParamsNullInfo + "\n" +
                            "is windowManager parent of currentLayout:" + isManagerParent, e);
                }
            }
        }
    };
}
