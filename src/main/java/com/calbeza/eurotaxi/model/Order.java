/*
 * Builds a taxi order record from server messages, keeps it current on updates, and carries it
 * between Android components as a single JSON string written by one shared Jackson mapper.
 * fromMessage creates a fresh order and derives display fields: joined route text, a fallback
 * phone, the arrival time and a status. updateFromMessage refreshes the same derived fields in
 * place but leaves status, cost, orderId, callSign and backgroundColor as they were. Natural
 * ordering puts SOS orders first, then the earliest arrival. equals and hashCode use orderId
 * alone.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

/**
 * Unknown JSON properties are skipped on reading. This lets the parcel round trip absorb extra
 * properties Jackson writes, such as the preorder flag it detects from isPreorder().
 */
@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class Order implements Parcelable, Comparable<Order> {

    public static final String TAG = Order.class.getCanonicalName();
    /**
     * The CREATOR and writeToParcel share this mapper, so the field mapping used to write a parcel
     * is the one used to read it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The raw Creator type needs Object-typed createFromParcel and newArray. They only delegate to
     * the typed helpers below.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Creator() {

        // Reads back the one string writeToParcel wrote. A parse failure is logged and rethrown
        // unchecked, so the caller fails instead of receiving null.
        public Order createOrder(Parcel parcel) {
            try {
                return OBJECT_MAPPER.readValue(parcel.readString(), Order.class);
            } catch (IOException e) {
                Logger.error(TAG, "Cannot create order from parcelable", e);
                throw new RuntimeException(e);
            }
        }

        public Order[] newOrderArray(int i) {
            return new Order[i];
        }

        @Override
        public Object[] newArray(int i) {
            return this.newOrderArray(i);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.createOrder(parcel);
        }
    };
    public String backgroundColor;
    public Date receiveTime;
    public String[] extendedRoute;
    public String route;
    public double[] startCoords;
    public BigDecimal cost;
    public String comment;
    public long orderId;
    public Date bookingTime;
    public Date preOrderTime;
    public Date timeOfArrival;
    public OrderStatus status;
    public String phone;
    public BigDecimal tipAmount;
    public BigDecimal commissionAmount;
    public String callSign;
    public boolean isSos;
    public String[] tags;
    public Date onPlaceTime;

    public Order() {
    }

    /**
     * The route joins stops with a blank line, so ["A","B"] becomes "A\n\nB". A null route keeps
     * extendedRoute null and shows the no-data string. A null phone becomes the unknown-phone
     * string.
     */
    public static Order fromMessage(BasicOrderMessage message, Context context) {
        Order order = new Order();
        order.backgroundColor = message.backgroundColor;
        Resources resources = context.getResources();
        order.extendedRoute = message.route;
        if (order.extendedRoute != null) {
            order.route = TextUtils.join("\n\n", order.extendedRoute);
        } else {
            order.route = resources.getString(R.string.no_data);
        }

        order.startCoords = message.startCoords;
        order.cost = message.cost;
        order.comment = message.comment;
        order.orderId = message.orderId;
        order.tipAmount = message.tipAmount;
        order.commissionAmount = message.commissionAmount;
        order.callSign = message.callSign;
        order.isSos = message.isSos;
        order.tags = message.tags;

        if (message.phone != null) {
            order.phone = message.phone;
        } else {
            Logger.debug(TAG, "Unknown phone");
            order.phone = resources.getString(R.string.unknown_phone);
        }

        order.preOrderTime = message.preOrderTime;
        // A pre-order's preOrderTime is also its arrival time. Otherwise the message's arrivalTime
        // is used, so compareTo can sort both kinds by one field.
        if (message.preOrderTime == null) {
            order.timeOfArrival = message.arrivalTime;
        } else {
            order.timeOfArrival = message.preOrderTime;
        }

        order.onPlaceTime = message.onPlaceTime;
        order.bookingTime = message.bookingTime;
        // message.status must not be null, since equals is called on it. Any value other than the
        // three listed leaves status null.
        if (message.status.equals("accepted")) {
            order.status = OrderStatus.CONFIRMED;
        } else if (message.status.equals("arrived")) {
            order.status = OrderStatus.ARRIVED;
        } else if (message.status.equals("landed")) {
            // For "landed", a non-zero cost gives LANDED. A zero or missing cost gives COUNTER_ON
            // when the counter setting is on, else LANDED. For example, cost 0.00 with the counter
            // enabled gives COUNTER_ON.
            if (order.cost != null && order.cost.floatValue() != 0.0F) {
                order.status = OrderStatus.LANDED;
            } else if (AppSettings.getInstance(context).isShowCounterEnabled()) {
                order.status = OrderStatus.COUNTER_ON;
            } else {
                order.status = OrderStatus.LANDED;
            }
        }

        return order;
    }

    /**
     * Recomputes route, phone and arrival time exactly as fromMessage does. Unlike fromMessage, it
     * does not log a missing phone.
     */
    public void updateFromMessage(UpdateOrderMessage message, Context context) {
        this.extendedRoute = message.route;
        Resources resources = context.getResources();
        if (this.extendedRoute == null) {
            this.route = resources.getString(R.string.no_data);
        } else {
            this.route = TextUtils.join("\n\n", this.extendedRoute);
        }

        this.startCoords = message.startCoords;
        this.comment = message.comment;
        this.tipAmount = message.tipAmount;
        this.commissionAmount = message.commissionAmount;
        this.isSos = message.isSos;
        this.tags = message.tags;
        if (message.phone == null) {
            this.phone = resources.getString(R.string.unknown_phone);
        } else {
            this.phone = message.phone;
        }

        this.preOrderTime = message.preOrderTime;
        if (message.preOrderTime == null) {
            this.timeOfArrival = message.arrivalTime;
        } else {
            this.timeOfArrival = message.preOrderTime;
        }

        this.onPlaceTime = message.onPlaceTime;
        this.bookingTime = message.bookingTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try {
            // The whole object, derived fields included, goes in as one string. A serialization
            // failure is logged and rethrown unchecked.
            parcel.writeString(OBJECT_MAPPER.writeValueAsString(this));
        } catch (IOException e) {
            Logger.error(TAG, "Cannot create parcelable from order", e);
            throw new RuntimeException(e);
        }
    }

    public boolean isPreorder() {
        return this.preOrderTime != null;
    }

    @Override
    public int compareTo(Order another) {
        if (this.isSos && !another.isSos) {
            return -1;
        } else if (!this.isSos && another.isSos) {
            return 1;
        } else if (this.timeOfArrival == null) {
            return another.timeOfArrival == null ? 0 : -1;
        } else if (another.timeOfArrival == null) {
            return 1;
        } else {
            return this.timeOfArrival.compareTo(another.timeOfArrival);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Order order = (Order) o;
            // Only orderId counts, so an updated copy equals the stale one it replaces, matching
            // hashCode.
            return this.orderId == order.orderId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // From orderId alone, as equals.
        return (int) (orderId ^ (orderId >>> 32));
    }

    public static class Comparators {
        /**
         * Both comparators require non-null receiveTime on every order. ASC puts the oldest first.
         * DESC swaps the operands to put the newest first.
         */
        public static Comparator<Order> RECEIVE_TIME_ASC = new Comparator() {

            public int compareOrders(Order o1, Order o2) {
                return o1.receiveTime.compareTo(o2.receiveTime);
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return this.compareOrders((Order) obj1, (Order) obj2);
            }
        };
        public static Comparator<Order> RECEIVE_TIME_DESC = new Comparator() {

            public int compareOrders(Order o1, Order o2) {
                return o2.receiveTime.compareTo(o1.receiveTime);
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                return this.compareOrders((Order) obj1, (Order) obj2);
            }
        };

        public Comparators() {
        }
    }
}
