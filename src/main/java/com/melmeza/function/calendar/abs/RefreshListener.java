/*
 * Callback contract a listener implements to refresh content using the given ViewPager.
 */
package com.melmeza.function.calendar.abs;

import android.support.v4.view.ViewPager;

public interface RefreshListener {

    public void refreshListener(ViewPager viewPager);
}
