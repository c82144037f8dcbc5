/*
 * Serves a fixed list of fragments to a ViewPager through FragmentPagerAdapter. Page i is
 * fragments.get(i), and the page count is the list size. The list is kept by reference, not
 * copied.
 */
package com.priratra.mozhao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MainTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "MainTabAdapter";

    private ArrayList<Fragment> fragments;

    public MainTabAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);

        this.fragments = fragments;

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
