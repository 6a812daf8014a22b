/*
 * Shows the event's launcher modules as a paged grid of icon cells and opens a module when its
 * cell is tapped. onCreateView works out how many cell rows fit on the screen, and onResume then
 * calls loadLaunchers. loadLaunchers counts the allowed modules and either opens the single one
 * directly or builds a ViewPager whose pages each get a grid filled by buildCells. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, refreshes badge text on cells
 * already built. The fragment also handles the options menu, results from login screens, and a box
 * offering an app update.
 */
package app.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment2;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LinkResolver;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ViewUtils;

import database.Database;
import menu.MenuHelper;
import localization.Translations;
import session.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each page holds 3 * rowsPerPage cells taken in database order, so rowsPerPage must be set before
 * any page is built.
 */
public class GridLauncherFragment extends BaseFragment2 {

    /**
     * Assigned once per view in loadLaunchers, together with pagerAdapter.
     */
    private ViewPager viewPager = null;
    /**
     * Both come from the fragment arguments "type" and "typeid" and select which launcher records
     * are read. eventId is also passed to the menu, to settings and to result intents.
     */
    private String moduleType, eventId;
    /**
     * Null until loadLaunchers first runs for the current view. While it is null, loadLaunchers
     * builds a new pager, and refreshCellIcon does nothing.
     */
    private LauncherPagerAdapter pagerAdapter;
    /**
     * The starting value is replaced in onCreateView by a count based on screen height, which is
     * never below one.
     */
    private int rowsPerPage = 3;
    private TextView updateText;
    private Button updateButton;
    private LinearLayout updateBox;

    /**
     * Reads the launcher records again on each call and returns only the slice for the given page.
     * The result therefore reflects current database state and module permissions, not a snapshot
     * taken when the pager was created.
     */
    private List<LauncherItem> buildCells(int page, String moduleType, String eventId) {
        List<LauncherItem> cells = new ArrayList<>();
        // Load DataSets
        List<DataRecord> dataSet = Database.getRecords("launchers", moduleType, eventId, "order_value +0 DESC, id");

        // Remove modules that are not allowed
        List<DataRecord> removeList = new ArrayList<DataRecord>();
        // Disallowed records are gathered first and removed afterwards, because removing them
        // inside the for-each loop would throw ConcurrentModificationException.
        for (DataRecord item : dataSet) {
            if (!LauncherHelper.isModuleAllowed(item)) {
                removeList.add(item);
            }
        }
        for (DataRecord item : removeList) {
            dataSet.remove(item);
        }
         // Determine start index
        int startIndex = 3 * rowsPerPage * page;

        // Fill data
        for (int i = startIndex; i < dataSet.size(); i++) {
            // Ends the slice at the next page's start index. For example, with rowsPerPage 3, page
            // 1 covers indexes 9 to 17, and a last page that is short simply returns fewer cells.
            if (i >= (page + 1) * (3 * rowsPerPage)) {
                break;
            }
            DataRecord currentItem = dataSet.get(i);

            // Badge text is looked up per module type at build time; refreshCellIcon later
            // overwrites it for a matching cell.
            String cover = LauncherHelper.getBadgeText(getContext(), currentItem.get("moduletypeid"));
            LauncherItem item = new LauncherItem(currentItem.get("id"),
                    currentItem.get("title"),
                    currentItem.get("icon"),
                    cover,
                    currentItem.get("moduletypeid"));

            cells.add(item);
        }

        return cells;
    }

    /**
     * Binds LauncherItem cells to the grid of one page; one instance exists per instantiated page.
     */
    private class LauncherAdapter extends ArrayAdapter<LauncherItem> {
        Context context;

        public LauncherAdapter(Context context, List<LauncherItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        /**
         * Every cell counts as enabled, so the grid treats all positions as clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Reuses convertView when the grid supplies one. Every field is therefore set on every
         * call, and the badge view is hidden explicitly so that a recycled cell does not keep an
         * old badge.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater rowInflater = LayoutInflater.from(context);
            final LauncherItem item = getItem(position);

            if (convertView == null) {
                convertView = rowInflater.inflate(R.layout.cell_launcher, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // A null or empty icon value falls back to the bundled default drawable instead of
            // calling the image loader.
            if (item.getIcon() == null || item.getIcon().equals("")) {
                icon.setImageResource(R.drawable.icon);
            } else {
                ImageLoader.displayImage(icon, item.getIcon());
            }

            TextView number = (TextView) convertView.findViewById(R.id.number);
            String numberText = item.getBadge();
            // A null badge hides the number view; any non-null text, even an empty string, is
            // shown and announced with the notification label.
            if (numberText != null) {
                number.setText(numberText);
                number.setVisibility(View.VISIBLE);
                number.setContentDescription(numberText + " " + Translations.translate("general_label_notification"));
            } else {
                number.setVisibility(View.GONE);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(item.getTitle());
            text.setTextColor(Translations.getColor("launcherTextColor"));
            icon.setContentDescription(item.getTitle());
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Modules that need a login show the login screen, passing this fragment
                        // and the module id and title; other modules open straight away. Any
                        // exception from either path is printed and the tap is otherwise ignored.
                        if (UserSession.requiresLogin(getActivity(), item.getId()))
                            UserSession.showLogin(getActivity(), GridLauncherFragment.this, item.getId(), item.getTitle());
                        else
                            LauncherHelper.openModule(getActivity(), item.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Supplies one inflated grid page per pager position and keeps the grid adapter of each built
     * page for badge refreshes.
     */
    public class LauncherPagerAdapter extends PagerAdapter {

        /**
         * Fixed at construction. loadLaunchers computes it from the allowed-module count.
         */
        private int pageCount;
        private Context context;
        String moduleType;
        String eventId;
        /**
         * Keyed by page position. Rebuilding a page replaces its entry, and destroyItem leaves the
         * entry in place, so refreshCellIcon can still reach adapters of pages that are off
         * screen.
         */
        private HashMap<Integer, LauncherAdapter> adapters = new HashMap<>();
        private LauncherAdapter currentAdapter;

        public LauncherPagerAdapter(int pageCount, Context context, String moduleType, String eventId) {
            this.pageCount = pageCount;
            this.context = context;
            this.moduleType = moduleType;
            this.eventId = eventId;
        }

        @Override
        public void destroyItem(final View container, final int position, final Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // Pages are identified by their root view, which is the object instantiateItem
            // returns.
            return container == (View) object;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        public HashMap<Integer, LauncherAdapter> getAdapters() {
            return adapters;
        }

        /**
         * Inflates a new page layout, fills its grid from buildCells for this position, records
         * the adapter in the map, and attaches the view to the pager before returning it as the
         * page key.
         */
        @Override
        public Object instantiateItem(final View collection, final int position) {
            ViewPager pager = (ViewPager) collection;
            LayoutInflater rowInflater = LayoutInflater.from(context);
            View view = rowInflater.inflate(R.layout.tclauncher, pager, false);

            // Create and Set Adapter
            List<LauncherItem> cells = buildCells(position, moduleType, eventId);
            currentAdapter = new LauncherAdapter(context, cells);
            adapters.put(position, currentAdapter);
            GridView grid = (GridView) view.findViewById(R.id.grid);
            grid.setAdapter(currentAdapter);
            pager.addView(view);

            return view;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader arg1) {
        }

        /**
         * Returning null means no pager state is saved, and restoreState above ignores whatever it
         * is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }
    }

    @SuppressWarnings("deprecation")
	private void loadLaunchers() {
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    final Bundle extras = getArguments();

                    moduleType = extras.getString("type");
                    eventId = extras.getString("typeid");

                    // Set Background
                    if (v != null) {
                        ImageView bg = (ImageView) v.findViewById(R.id.bg);
                        // An empty value for the background key gives a plain background colour.
                        // Otherwise the image loads asynchronously and the view is looked up again
                        // in the callback, because the fragment's view may be gone by the time the
                        // image arrives.
                        if (StringUtils.isEmpty(Translations.getValue("iPhone5launcherBackground"))) {
                            bg.setBackgroundColor(Translations.getColor("launcherBackgroundColor"));
                        } else {
                            ImageLoader.loadBitmap(Translations.getValue("iPhone5launcherBackground"), new ImageLoader.ImageCallback() {
                                @Override
                                public void onImageLoaded(Bitmap b) {
                                    View v = getView();
                                    if (v != null) {
                                        ImageView bg = (ImageView) v.findViewById(R.id.bg);
                                        if (bg != null) {
                                            bg.setImageBitmap(b);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // get the item count
                    double itemCount = Database.getCount("launchers", moduleType, eventId);

                    // Remove modules that are not allowed
                    List<DataRecord> dataSet = Database.getRecords("launchers", moduleType, eventId, "order_value +0 DESC, id");
                    // itemCount starts as the raw record count and is reduced by one for each
                    // disallowed record, so it ends as the number of allowed modules.
                    for (DataRecord item : dataSet) {
                        if (!LauncherHelper.isModuleAllowed(item)) {
                            itemCount--;
                        }
                    }

                    // The loop opens every allowed record, and with exactly one allowed that is
                    // the single module. This check runs on every resume, not only when the pager
                    // is first built.
                    if (itemCount == 1) { // If only one module is visible, then open that module
                        for (DataRecord currentItem : dataSet) {
                            if (LauncherHelper.isModuleAllowed(currentItem)) {
                                LauncherHelper.openModule(getActivity(), currentItem.get("id"));
                            }
                        }
                        Navigator.finish(GridLauncherFragment.this);
                    } else {
                        // Calculated total pages
                        double pageCount = itemCount / (3 * rowsPerPage);
                        // The fraction digits of the quotient's decimal string show whether a
                        // partial last page is needed. For example, with 10 items and rowsPerPage
                        // 3: 10 / 9 is 1.111…, the digits are non-zero, and pages becomes 2. With
                        // 9 items the quotient is 1.0, the digits are 0, and pages stays 1.
                        long pageRemaining = Long.parseLong(("" + pageCount).split("\\.")[1]);
                        int pages = (int) pageCount + ((pageRemaining > 0) ? 1 : 0);

                        // Initialise viewpager
                        if (v != null && pagerAdapter == null) {
                            // Built only when pagerAdapter is null, so later resumes keep the
                            // existing pages and do not rebuild them.
                            pagerAdapter = new LauncherPagerAdapter(pages, getActivity(), moduleType, eventId);
                            viewPager = (ViewPager) v.findViewById(R.id.viewerpager);
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                // Updates the markers so that the child at the selected index
                                // shows the active drawable and all others the inactive one. This
                                // relies on the marker children being ImageViews in page order.
                                @Override
                                public void onPageSelected(int position) {
                                    View v = getView();
                                    if (v != null) {
                                        LinearLayout pager = (LinearLayout) v.findViewById(R.id.pager);
                                        final int n = pager.getChildCount();
                                        for (int i = 0; i < n; i++) {
                                            ImageView img = (ImageView) pager.getChildAt(i);
                                            img.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrolled(int arg0, float arg1, int arg2) {
                                }

                                @Override
                                public void onPageScrollStateChanged(int arg0) {
                                }
                            });

                            viewPager.setAdapter(pagerAdapter);

                            // Iniatlize the marker icons
                            LinearLayout pager = (LinearLayout) v.findViewById(R.id.pager);
                            // Clears any old markers first. With zero or one page, no markers are
                            // added, and the listener's loop then has nothing to update.
                            pager.removeAllViews();
                            if (pages > 1) {
                                // Both marker drawables are tinted with the launcher text colour
                                // before any marker view uses them.
                                ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_active, Translations.getColor("launcherTextColor"));
                                ViewUtils.tintDrawable(getActivity(), R.drawable.viewpager_marker_inactive, Translations.getColor("launcherTextColor"));
                                for (int i = 0; i < pages; i++) {
                                    ImageView img = new ImageView(getActivity());
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.leftMargin = 4;
                                    lp.rightMargin = 4;
                                    img.setLayoutParams(lp);
                                    img.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                    pager.addView(img);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    
    @Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // A missing "disableeventcheckin" value counts as "0", which means enabled. The helper
        // menu is added only in that case, and the superclass menu is added either way.
        String disabled = Database.getFirst("checkinsettings", "eventid", EventSession.getInstance().getEventId()).getOrDefault("disableeventcheckin", "0");

        if (disabled.equals("0")) {
            MenuHelper.createMenu(menu, inflater, eventId, null, getActivity());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens the settings screen and is consumed here; all other items go to
        // MenuHelper and then the superclass.
        if (item.getItemId() == MenuHelper.SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            Navigator.open(getActivity(), intent, Navigator.SETTINGS_SCREEN, Translations.translate("settings_title_page"));
            return true;
        } else {
            MenuHelper.onItemSelected(item, eventId, null, getActivity());
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Receives update broadcasts and passes the module type id from the extra to refreshCellIcon.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String moduleCover = intent.getStringExtra("MODULE_TYPE_ID");
            refreshCellIcon(moduleCover);
        }
    };

    /**
     * Only the three listed module type ids cause a refresh, and an empty id is ignored. It
     * updates the badge of the first matching cell found, then redraws only that page's adapter
     * and stops. Because HashMap iteration order is not defined, any page may be searched first.
     */
    private void refreshCellIcon(String moduleCover) {
        if (pagerAdapter == null) return;
        // Locks on the pager adapter while walking its adapter map and changing items.
        synchronized (pagerAdapter) {
            if (!StringUtils.isEmpty(moduleCover) && ("101".equals(moduleCover) || "65".equals(moduleCover) || "91".equals(moduleCover))) {
                if (!pagerAdapter.getAdapters().isEmpty()) {
                    Collection<LauncherAdapter> adapters = pagerAdapter.getAdapters().values();
                    if (adapters == null) return;
                    Iterator<LauncherAdapter> iterator = adapters.iterator();
                    boolean found = false;
                    while (iterator.hasNext()) {
                        LauncherAdapter adapter = iterator.next();
                        int count = adapter.getCount();
                        for (int i = 0; i < count; i++) {
                            LauncherItem item = adapter.getItem(i);
                            if (moduleCover.equals(item.getModuleTypeId())) {
                                item.setBadge(LauncherHelper.getBadgeText(getContext(), item.getModuleTypeId()));
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            // refresh the adapter
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result codes are compared as literal values. With code 415 and no data, this screen
        // passes 415 back up with the event id and closes.
        if (resultCode == 415) {
            if (data == null) {
                Intent i = new Intent();
                i.putExtra("eventid", eventId);
                getActivity().setResult(415, i);
                getActivity().finish();
            }
        } else if (246 == resultCode) {
            // Starts the login screen from a module context without a restart, and its result
            // comes back through the activity.
            Intent login = Login.createIntent(getActivity());
            login.putExtra("homebutton", AppConfig.getHomeButton());
            login.putExtra("loginFromModule", true);
            login.putExtra("restart", false);
            getActivity().startActivityForResult(login, 0);
        } else if (Activity.RESULT_OK == resultCode && data != null && data.hasExtra("login") && data.hasExtra("passhash")) {
            // A successful result carrying both login and passhash closes this launcher. In
            // container mode it first opens the container splash screen for the returned event id.
            if (AppConfig.isLoopdContainer()) {
                Intent newIntent = new Intent(getActivity(), LoopdSplashActivity.class);
                newIntent.putExtra("eventid", data.getStringExtra("eventId"));
                startActivity(newIntent);
            }
            Navigator.finish(this);
        }
    }
    
    /**
     * Returns the themed action bar height in pixels, or 0 if the theme does not define it;
     * onCreateView then uses a 48dp fallback.
     */
    private int getActionBarSize() {
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
            return actionBarSize;
        }
        return 0;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The action string is the package name followed by ACTION_UPDATE_LAUNCHER, so only
        // broadcasts using that same string reach updateReceiver.
        AppConfig.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", updateReceiver);//Register BroadcastReceiver
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
        AppConfig.unregisterReceiver(getContext(), updateReceiver);//UnRegister BroadcastReceiver
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database is initialised here, before the ad count and the later launcher queries
        // run.
        rootView = inflater.inflate(R.layout.viewpager, container, false);
        // The adapter belonged to the old view's pager; loadLaunchers gives the new pager its own.
        pagerAdapter = null;

        // Initisalise datastorage
        Database.init(getActivity());
        
        // Starts from the full display height and subtracts 56dp when the event has any ad record,
        // and then the action bar height.
        int usableHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // Remove the ad banner height from the calculation, if there is one
        if (Database.getCount("ad", "eventid", EventSession.getInstance().getEventId()) > 0) {
            usableHeight -= DisplayUtils.dpToPx(56, getActivity());
        }
        
        usableHeight -= getActionBarSize() == 0 ? DisplayUtils.dpToPx(48, getActivity()) : getActionBarSize();
        // Counts how many whole 120dp cells fit in the remaining height. For example, with 700px
        // left and 240px cells: 700 to 460 gives one row, 460 to 220 gives two, and 220 is not
        // above 240, so rowsPerPage is 2.
        int cellSize = DisplayUtils.dpToPx(120, getActivity());
        // rowsPerPage is reset before counting; on a screen shorter than one cell it still
        // counts one row.
        rowsPerPage = 0;
        // 120dp = cellsize
        while (usableHeight > cellSize || rowsPerPage == 0) {
            usableHeight = usableHeight - cellSize;
            rowsPerPage++;
        }

        //process deeplinks of module types
        if (!(getActivity() instanceof BaseLauncher) && getArguments().containsKey("linktomodule")) {
    		String deeplink = getArguments().getString("linktomodule");
    		Navigator.LinkTarget target = LinkResolver.resolve(getActivity(), deeplink);
    		if (target != null) {
	    		Navigator.open(getActivity(), target.intent, target.screen, target.title);
    		}
    	}

        /// Update Box Code
        updateText = (TextView) rootView.findViewById(R.id.text_view_update_text);
        ViewUtils.applyTypeface(updateText);
        updateText.setTextColor(Translations.getColor("textcolor"));
        updateText.setText(Translations.translate("update_app_label_update_available_android"));

        // Add identifier to the Update Button - Update Now if an update is available
        updateButton = (Button) rootView.findViewById(R.id.button_update_text);
        updateButton.setText(Translations.translate("update_app_action_update"));//update text
        updateButton.setTextColor(Translations.getColor("textcolorButtons"));//text color
        updateButton.setBackgroundColor(Translations.getColor("buttonBackgroundColor"));// background color

        // Add identifier to the UpdateBox - Is visible if there is an update available else 'GONE'
        updateBox = (LinearLayout) rootView.findViewById(R.id.linear_update_box);

        // The update box is shown or hidden once, when the view is created.
        if (NetworkUtils.isUpdateAvailable(getActivity())) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             final String appPackageName = v.getContext().getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Opens the store app page for this package, and falls back to the store's web
                // page when no activity can handle the market URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            }
        });

        finishViewSetup();
        return rootView;
    }
    
    @Override
	public void onResume() {
        super.onResume();
        // Runs on every resume: it tracks the event, clears the title, reloads launcher state, and
        // refreshes the base launcher.
        Analytics.instance.track("event", EventSession.getInstance().getEventId());
        ContentUtils.setTitle(this, "");
        loadLaunchers();
        BaseLauncher.refresh(getActivity());
    }

}
