/*
 * The reply of DriverApiClient.getPaymentStatus; JSON properties beyond these two are skipped when
 * parsing.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * State of an order's payment: paymentStatus is new, pending, success or error (any case).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentStatusResponse {
    public String paymentStatus;
    public boolean isCardPay;
}
