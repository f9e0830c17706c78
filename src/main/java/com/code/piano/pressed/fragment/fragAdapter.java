/*
 * Supplies the three home pages to a pager. Positions 0, 1 and 2 return the mainFrag, HomeFrag and
 * MeFrag instances that the constructor creates once, and the page count is fixed at three.
 */
package com.code.piano.pressed.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * 首页Adapter
 */
public class fragAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem, because every position below this count needs its own
     * fragment.
     */
    private final int PAGER_COUNT = 3;
    private mainFrag fragment1 = null;
    private HomeFrag fragment2 = null;
    private MeFrag fragment3 = null;

    public fragAdapter(FragmentManager fm) {
        super(fm);
        fragment1 = new mainFrag();
        fragment2 = new HomeFrag();
        fragment3 = new MeFrag();
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Logs each page position that the pager destroys, then leaves the rest to the superclass.
        System.out.println("position Destory" + position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = fragment1;
                break;
            case 1:
                fragment = fragment2;
                break;
            case 2:
                fragment = fragment3;
                break;
        }
        return fragment;
    }
}
