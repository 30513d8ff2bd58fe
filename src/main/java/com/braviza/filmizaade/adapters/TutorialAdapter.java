/*
 * Pages through a fixed sequence of tutorial images, creating one TutorialFragment per page from
 * the image resource at that index.
 */
package com.braviza.filmizaade.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.braviza.filmizaade.R;
import com.braviza.filmizaade.fragments.TutorialFragment;

public class TutorialAdapter extends FragmentStatePagerAdapter {

    public TutorialAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Page order and page count both come from this array; adding an entry adds a page.
     */
    private static final int[] imageRes = new int[]{R.drawable.tutorial_01,
            R.drawable.tutorial_02,
            R.drawable.tutorial_03};

    @Override
    public Fragment getItem(int position) {
        return TutorialFragment.newInstance(imageRes[position]);
    }

    @Override
    public int getCount() {
        return imageRes.length;
    }

}
