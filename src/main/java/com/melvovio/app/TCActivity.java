package com.melvovio.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;

import localization.Translations;

/**
 * The generic screen host: a toolbar and, in R.id.container, the fragment named by extra "clazz"
 * with the extras as its arguments.
 */
public class TCActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        applyTheme();
        if (savedInstanceState == null) {
            Fragment fragment = Navigator.createFragment(this, getIntent());
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /** Colours the toolbar from the event's theme. */
    public void applyTheme() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (!StringUtils.isEmpty(Translations.getValue("navbarColor"))) toolbar.setBackgroundColor(Translations.getColor("navbarColor"));
        if (!StringUtils.isEmpty(Translations.getValue("titleFontColor"))) toolbar.setTitleTextColor(Translations.getColor("titleFontColor"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
