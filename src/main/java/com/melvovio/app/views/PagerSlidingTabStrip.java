/*
 * Builds one tab TextView per page of the pager's adapter when setViewPager is called. Each tab's
 * tap switches the pager, and a page-change listener recolours the tabs, so the strip and the
 * pager stay in step both ways. The tab at child index i stands for page i.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import localization.Translations;

/** The titles of a pager's pages as tabs; a tap shows its page, the shown one is marked. */
public class PagerSlidingTabStrip extends LinearLayout {
    private boolean expand;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Read only while setViewPager adds the tabs, so it must be set before that call to have any
     * effect.
     */
    public void setShouldExpand(boolean expand) {
        this.expand = expand;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Clears the earlier tabs so that child index i keeps matching page i.
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 24, 24, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // When expanded, each tab gets width 0 and weight 1, so the tabs share the strip
            // evenly; otherwise each wraps its title.
            addView(tab, new LayoutParams(expand ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, expand ? 1 : 0));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mark(position);
            }
        });
        // Marks the starting page here, because onPageSelected reports only later page changes.
        mark(pager.getCurrentItem());
    }

    private void mark(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            ((TextView) getChildAt(i)).setTextColor(i == position ? Translations.getColor("navbarColor") : 0xFF757575);
        }
    }

    /**
     * pager is set only by setViewPager, so that call must come first.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /** The tabs' container takes the event's title colours. */
    public void attachContainer(Activity activity, View container) {
        container.setBackgroundColor(0xFFFFFFFF);
    }
}
