/*
 * Builds its layout in code: a ViewPager with one page per url, each page an image above its
 * caption, and an optional close button below. The extras are read once in onCreate, and the
 * adapter makes and drops pages as the user swipes.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.utils.ImageLoader;

import localization.Translations;

/**
 * The photos of a set, for systems without the image viewer: extras urls ("a,b,"), messages
 * ("x;;y;;"), index (the first page shown) and showClose (a button that closes the gallery).
 */
public class Gallery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // split drops trailing empty strings, so "a,b," gives two urls and so two pages.
        final String[] urls = extras.getString("urls", "").split(",");
        // The same rule holds with ";;": "x;;y;;" gives captions for pages 0 and 1.
        final String[] messages = extras.getString("messages", "").split(";;");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ViewPager pager = new ViewPager(this);
        // Android saves and restores a view's state, such as the current page, only when the view
        // has an id.
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LinearLayout page = new LinearLayout(container.getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                ImageView image = new ImageView(container.getContext());
                // With height 0 and weight 1 the image fills whatever the caption leaves.
                page.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                TextView message = new TextView(container.getContext());
                // A page past the end of messages, or whose caption is the literal text "null",
                // keeps an empty caption.
                if (position < messages.length && !"null".equals(messages[position])) message.setText(messages[position]);
                page.addView(message);
                // ImageLoader does the loading, and the page is added and returned at once.
                ImageLoader.load(image, urls[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                // The adapter's key object for a page is the page view itself.
                return view == page;
            }
        });
        // Set after the adapter, so the pager has pages to move to.
        pager.setCurrentItem(extras.getInt("index"));
        // Weight 1 gives the pager all the height above the close button.
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (extras.getBoolean("showClose")) {
            Button close = new Button(this);
            close.setText(Translations.get("general_alert_button_close"));
            close.setOnClickListener(v -> finish());
            root.addView(close);
        }
        setContentView(root);
    }
}
