package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;

import app.launcher.AdFragment;
import localization.Translations;

/**
 * The generic screen host: a toolbar, in R.id.contentbox1 the fragment named by extra "clazz" with
 * the extras as its arguments, and below it the event's ad banner.
 */
public class TCActivity extends BaseActivity {
    /** Shows and hides the ad banner. */
    public class AdManager {
        public void hideAdBanner() {
            Fragment ads = getSupportFragmentManager().findFragmentById(R.id.ad_container);
            if (ads != null) getSupportFragmentManager().beginTransaction().remove(ads).commit();
            findViewById(R.id.ad_container).setVisibility(View.GONE);
        }
    }

    private final AdManager adManager = new AdManager();

    public AdManager getAdManager() {
        return adManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        applyTheme();
        if (savedInstanceState == null) {
            if (NetworkUtils.showsAds(getClass())) {
                getSupportFragmentManager().beginTransaction().add(R.id.ad_container, AdFragment.newInstance()).commit();
            }
            showScreen();
        }
    }

    /** Adds the screen named by the intent; a screen that can't be made closes the host. */
    protected void showScreen() {
        Fragment fragment = Navigator.createFragment(this, getIntent());
        if (fragment == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.contentbox1, fragment).commit();
    }

    /** Colours the toolbar from the event's theme. */
    public void applyTheme() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (!StringUtils.isEmpty(Translations.getValue("navbarColor"))) toolbar.setBackgroundColor(Translations.getColor("navbarColor"));
        if (!StringUtils.isEmpty(Translations.getValue("titleFontColor"))) toolbar.setTitleTextColor(Translations.getColor("titleFontColor"));
    }

    /**
     * Hands the result of a screen the host opened (Navigator.openForResult) to its screen; the
     * fragment library already hands a fragment the results it asked for (codes above 16 bits).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (screen != null && (requestCode & 0xffff0000) == 0) screen.onActivityResult(requestCode, resultCode, data);
    }

    /** The title of the action bar, to tap on. */
    public View getActionBarTitleView() {
        return findViewById(R.id.toolbar);
    }

    /** Shows the video call's web view over the screen; closing it ends the call. */
    public void openVideoCall() {
        android.webkit.WebView call = TCApplication.getInstance().getVideoCallWebView();
        if (call.getParent() != null) ((android.view.ViewGroup) call.getParent()).removeView(call);
        android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(call);
        dialog.setOnDismissListener(d -> TCApplication.getInstance().getVideoCallState().setActive(false));
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Hands the answer to a permission the screen asked for to the screen. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (screen != null) screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** A screen that takes the back press (BaseFragment.onBackPressed) sets its result first, or keeps the screen. */
    @Override
    public void onBackPressed() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        if (screen instanceof BaseFragment && ((BaseFragment) screen).onBackPressed()) return;
        super.onBackPressed();
    }
}
