/*
 * Supplies a ViewPager with fragments and tab titles kept in two parallel lists, where position i
 * maps to fragments.get(i) and titles.get(i). addFragment keeps the lists aligned by adding to
 * both together. getCount follows the fragment list only.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MFragmentPagerAdapter extends FragmentPagerAdapter {
   private List<Fragment> fragments = new ArrayList<>();

    private List<String> titles = new ArrayList<>();
    public MFragmentPagerAdapter(FragmentManager fm) {
        super(fm);

    }
    /**
     * The given list is used as it is, so later addFragment calls add to the caller's list too.
     * Only addFragment adds entries to titles, and getPageTitle needs one at each position it is
     * asked for.
     */
    public MFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;

    }
    public void addFragment(Fragment fragment,String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        super.destroyItem(container, position, object);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
