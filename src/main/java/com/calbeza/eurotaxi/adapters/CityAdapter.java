/*
 * Feeds a spinner with City objects and draws each one by its localized name, centered, in both
 * the closed view and the dropdown. Position lookups match cities by id, not by object identity.
 */
package com.calbeza.eurotaxi.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.City;
import com.calbeza.taxiLimon.R;

import java.util.ArrayList;

public class CityAdapter extends ArrayAdapter {

    public ArrayList<City> cities;

    /**
     * ArrayAdapter's own lookup relies on equals. Routing through findCityPosition lets a
     * separately loaded City with the same id still find its row.
     */
    @Override
    public int getPosition(Object item) {
        return findCityPosition((City) item);
    }

    public CityAdapter(Context context, ArrayList<City> cities) {
        super(context, R.layout.spinner_dropdown_item, cities);
        this.cities = cities;
    }

    /**
     * Linear scan over the adapter's items. Returns the first index whose id equals aCity's, or -1
     * when nothing matches or the list is empty.
     */
    public int findCityPosition(City aCity) {
        for (int idx = 0; idx < getCount(); ++idx) {
            if (aCity.getId().equals(((City) getItem(idx)).getId())) {
                return idx;
            }
        }
        return -1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        City city = (City) getItem(position);
        // The cast holds only if spinner_dropdown_item's root is a CheckedTextView. The parent's
        // text is then replaced by the localized name.
        CheckedTextView cityView = (CheckedTextView) super.getView(position, convertView, parent);
        cityView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        cityView.setText(city.getLocalizedName());
        return cityView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        City city = (City) getItem(position);
        TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
        dropDownView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        dropDownView.setText(city.getLocalizedName());
        return dropDownView;
    }
}
