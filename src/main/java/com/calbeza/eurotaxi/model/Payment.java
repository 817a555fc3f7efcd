package com.calbeza.eurotaxi.model;

import com.calbeza.taxiLimon.R;

import java.io.Serializable;

/**
 * Payment state for an order: status and type are both enums.
 */
public class Payment implements Serializable {
    private com.calbeza.eurotaxi.model.Payment.Status status;
    private com.calbeza.eurotaxi.model.Payment.Type type;

    /**
     * Defaults to a new cash payment.
     */
    public Payment() {
        this(com.calbeza.eurotaxi.model.Payment.Status.NEW.toString(), com.calbeza.eurotaxi.model.Payment.Type.CASH);
    }

    public Payment(String status, com.calbeza.eurotaxi.model.Payment.Type type) {
        this.status = com.calbeza.eurotaxi.model.Payment.Status.get(status);
        this.type = type;
    }

    public com.calbeza.eurotaxi.model.Payment.Status getStatus() {
        return this.status;
    }

    public void setStatus(com.calbeza.eurotaxi.model.Payment.Status status) {
        this.status = status;
    }

    public void setStatus(String status) {
        this.status = com.calbeza.eurotaxi.model.Payment.Status.get(status);
    }

    public com.calbeza.eurotaxi.model.Payment.Type getType() {
        return this.type;
    }

    public void setType(com.calbeza.eurotaxi.model.Payment.Type type) {
        this.type = type;
    }

    /**
     * NEW and PENDING both count as pending; SUCCESS and ERROR do not.
     */
    public boolean isPending() {
        return this.status == com.calbeza.eurotaxi.model.Payment.Status.NEW || this.status == com.calbeza.eurotaxi.model.Payment.Status.PENDING;
    }

    public int getImage() {
        return getImage(this.type);
    }

    public static int getImage(com.calbeza.eurotaxi.model.Payment.Type type) {
        // Any type other than CARD, including null, shows the cash image.
        return type == com.calbeza.eurotaxi.model.Payment.Type.CARD ? R.drawable.payment_type_card : R.drawable.payment_type_cash;
    }

    public int getText() {
        return this.type == com.calbeza.eurotaxi.model.Payment.Type.CARD ? R.string.payment_type_card : R.string.payment_type_cash;
    }

    public static enum Status {
        NEW,
        PENDING,
        SUCCESS,
        ERROR;

        private Status() {
        }

        /**
         * Matching ignores case. Null or unknown text falls back to NEW: "success" gives SUCCESS,
         * "refunded" gives NEW.
         */
        public static com.calbeza.eurotaxi.model.Payment.Status get(String value) {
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
