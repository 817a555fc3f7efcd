/*
 * Plain constants with no fields; what each choice does is decided by the screen that receives it.
 */
package com.calbeza.eurotaxi;

/**
 * An arrival choice made outside the trip screen (the "outsideAction" extra of the time chooser).
 * The trip screen applies it on its own as soon as it shows the order.
 */
public enum ArrivalOption {
    LESS_THEN_5_MINUTES,
    LESS_THEN_10_MINUTES,
    CUSTOM_TIME,
    BOOK_PREORDER
}
