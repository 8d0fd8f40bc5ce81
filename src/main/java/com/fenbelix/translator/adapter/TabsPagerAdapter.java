/*
 * Maps each tab constant in Tradutor to a new fragment for the pager: FragmentDefault for
 * translating and FragmentHistory for the history.
 */
package com.fenbelix.translator.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenbelix.translator.FragmentDefault;
import com.fenbelix.translator.FragmentHistory;
import com.fenbelix.translator.Tradutor;

/**
 * The two pages of MainActivity's ViewPager, in the order of its action bar tabs.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case Tradutor.TAB_DEFAULT:
                return new FragmentDefault();
            case Tradutor.TAB_HISTORY:
                return new FragmentHistory();
        }

        // Any position other than the two tab constants yields null.
        return null;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases handled in getItem.
        return 2;
    }
}
