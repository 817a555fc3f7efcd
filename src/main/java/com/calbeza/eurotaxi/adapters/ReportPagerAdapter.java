/*
 * Supplies a ViewPager with fragments from a list owned by the caller and titles each page from
 * that fragment's arguments.
 */
package com.calbeza.eurotaxi.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.calbeza.taxiLimon.R;

import java.util.List;

public class ReportPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    private List<Fragment> fragments;
    private Context context;

    public ReportPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The parent may return a fragment the FragmentManager already holds, such as one restored
        // after recreation, instead of calling getItem. Writing it back into the list keeps
        // getItem and getPageTitle on the live instance.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final Bundle b = fragments.get(position).getArguments();
        if (b != null) {
            if (b.getString("fragment_title") != null) {
                return b.getString("fragment_title");
            }
        }
        return context.getString(R.string.no_fragment_title);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
