/*
 * Renders one Order as a list row. setOrder sets the background, the time text, the route points
 * and the price or tip, and decides which of them show. It reads child views and text fields that
 * a subclass must have set before it runs; the constructor only stores the context and the three
 * display flags. formatPrice builds the enlarged amount-plus-currency text used for both the fare
 * and the tip.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxiLimon.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderItemView  extends RelativeLayout {

	TextView sosTextView;
	TextView timeTextView;
	LinearLayout routeLayout;
	RelativeLayout orderLayout;

	TextView priceTextView;
	TextView tipTextView;
	ImageView paymentTypeImage;
	String counterText;
	String tomorrowText;
	Order order;
	int defaultBackgroundColor;

	Context context;
	boolean compactRoutes, showDate;
	boolean showPrice;
	
	public OrderItemView(Context context, boolean compactRoutes, boolean showDate, boolean showPrice) {
		super(context);
		this.context = context;
		this.compactRoutes = compactRoutes;
		this.showDate = showDate;
		this.showPrice = showPrice;
	}

	/**
	 * Rounds to whole units in the configuration locale and enlarges only the number part. For
	 * example, 12.6 with plus true gives "+13 " followed by the currency name, and the first four
	 * characters are drawn at 1.5 times size.
	 */
	public SpannableString formatPrice(BigDecimal price, boolean plus){
		String priceString = String.format(context.getResources().getConfiguration().locale, "%.0f ", price);
		if (plus){
			priceString = "+" + priceString;
		}
		
		int priceLen = priceString.length();
		String currency = context.getResources().getString(R.string.currency_name);
		SpannableString span = new SpannableString(priceString + currency);
		span.setSpan(new RelativeSizeSpan(1.5f), 0, priceLen, 0);
		return span;
	}
	public Order getOrder() {
		return order;
	}
	public void setOrder(Order value) {
		order = value;

		// A non-null backgroundColor must be a string that Color.parseColor accepts, or an
		// IllegalArgumentException is thrown here.
		if ( order.backgroundColor != null ) {
			orderLayout.setBackgroundColor(Color.parseColor(order.backgroundColor));
		} else {
			orderLayout.setBackgroundColor(defaultBackgroundColor);
		}
		
		if (order.timeOfArrival == null && order.preOrderTime == null) {
			timeTextView.setText("");
			timeTextView.setVisibility(INVISIBLE);
		} else {
			// The arrival time wins over the pre-order time when both are set.
			Date shownTime = order.preOrderTime;
			if (order.timeOfArrival != null) {
				shownTime = order.timeOfArrival;
			}

			SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
			String date = hhmm.format(shownTime);
			
			int len = date.length();
			// A second line is added only when the shown time falls on a different calendar day
			// than now: tomorrowText for the next day, dd:MM:yy otherwise. It follows a CRLF and
			// is drawn at 0.65 size from index len (5 for "HH:mm"). With no date added, the span
			// covers zero characters.
			if (showDate){
				Date now = new Date();
				SimpleDateFormat ddmmyy = new SimpleDateFormat("dd:MM:yy");
				String currentDate = ddmmyy.format(now);
				String tomorrowDate = ddmmyy.format(new Date(now.getTime() + DateUtils.DAY_IN_MILLIS));
				String itemDate = ddmmyy.format(shownTime);
				if (!currentDate.equals(itemDate)){
					if (itemDate.equals(tomorrowDate)) {
						date += "\r\n" + tomorrowText;
					} else {
						date += "\r\n" + itemDate;
					}
				}				
			}
			SpannableString span = new SpannableString(date);
			span.setSpan(new RelativeSizeSpan(0.65f), len, date.length(), 0);
			timeTextView.setText(span);
			timeTextView.setVisibility(VISIBLE);
		}
		timeTextView.setTypeface(FontLoader.load("fonts/Scada-Regular.ttf", context));

		// Rows are recycled, so the previous order's route points are removed before the new ones
		// are added.
		routeLayout.removeAllViews();
		if (order.extendedRoute != null) {
			for (int i = 0; i < order.extendedRoute.length; i++) {
				RoutePointView currentPoint = RoutePointItemView.create(context, compactRoutes);
				// The order comment is appended to the first route point only.
				if (i == 0 && order.comment != null) {
					currentPoint.bind(order.extendedRoute[i] + " " + order.comment, i == 0);
				} else {
					currentPoint.bind(order.extendedRoute[i], i == 0);
				}

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (i == 0) {
					// Only the first point has the bigger margins
					lp.setMargins(0, 12, 0, 12);
				} else {
					lp.setMargins(0, 0, 0, 12);
				}
				// Add the routePointItem view to the list
				routeLayout.addView(currentPoint, lp);
			}
		}

		// With a known cost, the price shows cost plus tip (300 and 50 give "350 ") and the tip
		// line is hidden. Without a cost, the price shows counterText and any tip shows on its own
		// with a plus sign.
		if (order.cost != null) {
			tipTextView.setVisibility(GONE);
			if (order.tipAmount != null){
				priceTextView.setText(formatPrice(order.cost.add(order.tipAmount), false));
			} else {
				priceTextView.setText(formatPrice(order.cost, false));				
			}
			priceTextView.setTypeface(FontLoader
					.load("fonts/Scada-Regular.ttf", context));
		} else {
			if (order.tipAmount == null){
				tipTextView.setVisibility(GONE);
			} else {
				tipTextView.setText(formatPrice(order.tipAmount, true));
				tipTextView.setVisibility(VISIBLE);
				tipTextView.setTypeface(FontLoader
						.load("fonts/Scada-Regular.ttf", context));
			}
			priceTextView.setText(counterText);
			priceTextView.setTypeface(FontLoader
					.load("fonts/Scada-Regular.ttf", context));
		}
		paymentTypeImage.setVisibility(GONE);

		if (!showPrice){
			priceTextView.setVisibility(GONE);
		} else {
			priceTextView.setVisibility(VISIBLE);		
		}
		
		// Runs last, so the price visibility it sets is what remains: hidden for SOS and as
		// showPrice says otherwise.
		if (order.isSos) {
			// The SOS label puts the call sign on a second line under the sos string.
			sosTextView.setText(context.getString(R.string.sos) + "\n" + order.callSign);
			sosTextView.setVisibility(VISIBLE);
			priceTextView.setVisibility(GONE);
		} else {
			sosTextView.setVisibility(GONE);
			priceTextView.setVisibility(showPrice ? VISIBLE : GONE);
		}
	}
}
