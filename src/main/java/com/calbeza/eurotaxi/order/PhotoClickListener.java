/*
 * Single-method callback; implementations decide what a tap does, and OrderAdapter calls it only
 * with a valid position.
 */
package com.calbeza.eurotaxi.order;

import android.view.View;

/**
 * A tap on a row of a list: the tapped view, its adapter position, and the group (e.g. report
 * reason) and item within that group the row shows.
 */
public interface PhotoClickListener {
    void onPhotoClick(View view, int position, int groupIndex, int itemIndex);
}
