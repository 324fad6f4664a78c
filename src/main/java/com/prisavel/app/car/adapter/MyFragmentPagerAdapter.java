/*
 * Serves a list of fragments to a ViewPager as an endless loop. When the list has more than one
 * fragment, the count is Integer.MAX_VALUE and every position maps back to a fragment by modulo,
 * so paging never reaches an end.
 */
package com.prisavel.app.car.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a list of fragments without end when there is more than one (BannerViewEx).
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position % fragments.size());
    }

    @Override
    public long getItemId(int position) {
        // The id repeats with the fragment index, so with 3 fragments positions 1 and 4 both get
        // id 1 and FragmentPagerAdapter finds the same fragment instance again.
        return position % fragments.size();
    }

    @Override
    public int getCount() {
        // An empty list gives 0 and a single fragment gives 1, so neither pages in a loop.
        return fragments.size() > 1 ? Integer.MAX_VALUE : fragments.size();
    }
}
