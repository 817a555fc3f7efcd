/*
 * Holds a payment's status and method. Status strings are turned into the enum, with NEW as the
 * fallback for anything unrecognised. The method maps to a drawable and a string resource id. The
 * no-argument constructor gives a new cash payment.
 */
package com.calbeza.eurotaxi.model;

import com.calbeza.taxiLimon.R;

import java.io.Serializable;

public class Payment implements Serializable {
    private Status status;
    private Type type;

    public Payment() {
        this(Status.NEW.toString(), Type.CASH);
    }

    public Payment(String status, Type type) {
        this.status = Status.get(status);
        this.type = type;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatus(String status) {
        this.status = Status.get(status);
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * An unrecognised status string also lands here as pending, because Status.get maps it to NEW.
     */
    public boolean isPending() {
        return this.status == Status.NEW || this.status == Status.PENDING;
    }

    public int getImage() {
        return getImage(this.type);
    }

    public static int getImage(Type type) {
        // Anything other than CARD, null included, gives the cash image. getText follows the same
        // rule.
        return type == Type.CARD ? R.drawable.payment_type_card : R.drawable.payment_type_cash;
    }

    public int getText() {
        return this.type == Type.CARD ? R.string.payment_type_card : R.string.payment_type_cash;
    }

    public static enum Status {
        NEW,
        PENDING,
        SUCCESS,
        ERROR;

        private Status() {
        }

        /**
         * Matching ignores case, so "success" gives SUCCESS. A null value or an unknown name such
         * as "refunded" throws inside the try and yields NEW.
         */
        public static Status get(String value) {
            try {
                return valueOf(value.toUpperCase());
            } catch (Exception e) {
                return NEW;
            }
        }
    }

    public static enum Type {
        CASH,
        CARD;

        private Type() {
        }
    }
}
