/*
 * Lists an event's registrants from the local database, lets staff narrow the list by name or
 * company, and check people in or out from their row, with counters above the list for checked-in,
 * currently-in and checked-out people. loadRegistrants runs buildRegistrantQuery against a table
 * chosen by offline mode and wraps the rows in RegistrantAdapter, whose filtered list
 * filterRegistrants then replaces. A row tap sets the operation on that row's PendingOperation and
 * hands it to queueCheckIn or queueCheckOut. onTaskBackground performs the operation, and
 * onTaskFinished reads the record's result, rebinds the row so onBindViewHolder shows a timed
 * status badge, and starts a sync. updateCounts refreshes the counters when the view is created,
 * on a package-scoped broadcast, and after some results.
 */
package app.checkin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PreferenceUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import database.Database;
import checkindata.CheckinCounter;
import tasks.RegistrantSyncTask;
import tasks.ApiTask;
import localization.Translations;
import callbacks.TaskCallback;

/**
 * Implements onTaskBackground, onTaskFinished and onTaskCancelled for the PendingOperation objects
 * that RegistrantAdapter passes to queueCheckIn and queueCheckOut. The adapter holds this fragment
 * only through a weak reference.
 */
public class CheckInSearchFragment extends BaseSearchFragment{

    protected RecyclerView      recyclerView;

    protected RegistrantAdapter adapter;

    protected SearchView        searchView;

    private View                emptyView;

    private TextView            emptyTitle;

    private TextView            emptyDescription;

    private TextView            totalText;

    private TextView            inText;

    private TextView            outText;

    private View                errorView;

    protected View              rootView;
    /**
     * Only ever compared against "scanwithdetailpages". onCreate overwrites it whenever arguments
     * exist, so a bundle without the key leaves it null. Because every comparison calls equals on
     * the literal, a null value simply counts as not matching.
     */
    private String              checkInType       = "fastscan";

    /**
     * Scope of the check-ins, read from the arguments. Passed to CheckinCounter, to the
     * CheckinListFragment intents, to the detail intent and to the check-in and check-out calls.
     */
    protected String            parentId;
    protected String            parentType;

    /**
     * Set in setupViews from the event's checkinsettings. onBindViewHolder reads it through the
     * adapter's weak reference to hide each row's check-out button.
     */
    private boolean             checkoutDisabled  = false;

    protected MenuItem    searchMenuItem;
    /**
     * From the "intent_extra_open_search" argument, defaulting to false. It decides both whether
     * the counter strip is shown and whether the search action view starts expanded.
     */
    private boolean             openSearchOnStart;

    /**
     * When false, onCreateOptionsMenu adds no refresh item, so menu id 777 never reaches
     * onOptionsItemSelected.
     */
    protected boolean           showRefreshItem   = true;
    /**
     * Decides what an empty query shows. When true, it shows an empty list and the empty view.
     * When false, it shows every loaded registrant.
     */
    protected boolean           clearOnEmptyQuery = true;

    //~--- methods ----------------------------------------------------------

    private void setupViews(View v){
        // Reads openSearchOnStart, parentType and parentId, so it depends on onCreate having
        // parsed the arguments first. onCreateView is its only caller.
        recyclerView     = v.findViewById(R.id.recycle_view_search_registrant);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration sepDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        // DividerItemDecoration sizes a vertical list's divider from the drawable's intrinsic
        // height, so setSize(2, 2) gives a 2-pixel line in the cellSeparator colour.
        GradientDrawable d = new GradientDrawable();

        d.setSize(2, 2);
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(Translations.getColor("cellSeparator"));
        sepDecoration.setDrawable(d);
        recyclerView.addItemDecoration(sepDecoration);

        // Empty view.
        emptyView = v.findViewById(R.id.ll_msg_view);

        // Starts with the search prompt texts. showEmpty later swaps in the no-results title,
        // description and image.
        emptyView.findViewById(R.id.iv_message).setContentDescription(Translations.getString("general_label_image"));
        emptyTitle = (TextView) emptyView.findViewById(R.id.tv_msg_title);
        emptyDescription = emptyView.findViewById(R.id.tv_msg_desc);
        emptyTitle.setText(Translations.getString("checkin_action_search"));
        emptyDescription.setText(Translations.getString("checkin_label_search_for_attendees"));

        totalText  = v.findViewById(R.id.checkins_total);
        inText     = v.findViewById(R.id.checkins_in);
        outText    = v.findViewById(R.id.checkins_out);
        errorView  = v.findViewById(R.id.view_error);

        // The counter strip appears only when the screen was opened with search expanded.
        if (openSearchOnStart) {
            v.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.GONE);
        }
        v.findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(Translations.getColor("actionbarBackgroundColor"));
        v.findViewById(R.id.checkins_counter_border_1).setBackgroundColor(Translations.getColor("actionbarContentColor"));
        v.findViewById(R.id.checkins_counter_border_2).setBackgroundColor(Translations.getColor("actionbarContentColor"));
        ((TextView) v.findViewById(R.id.checkins_in_lbl)).setTextColor(Translations.getColor("actionbarContentColor"));
        ((TextView) v.findViewById(R.id.checkins_total_lbl)).setTextColor(Translations.getColor("actionbarContentColor"));
        ((TextView) v.findViewById(R.id.checkins_out_lbl)).setTextColor(Translations.getColor("actionbarContentColor"));
        inText.setTextColor(Translations.getColor("actionbarContentColor"));
        totalText.setTextColor(Translations.getColor("actionbarContentColor"));
        outText.setTextColor(Translations.getColor("actionbarContentColor"));
        ((TextView) v.findViewById(R.id.checkins_total_lbl)).setText(Translations.getString("checkin_label_checked_in"));
        ((TextView) v.findViewById(R.id.checkins_in_lbl)).setText(Translations.getString("checkin_label_currently_in"));
        ((TextView) v.findViewById(R.id.checkins_out_lbl)).setText(Translations.getString("checkin_label_checked_out"));
        // Each counter tile opens CheckinListFragment for the same parent scope. The index is 0
        // for the checked-in total tile, 1 for currently-in and 2 for checked-out, each with its
        // tile's label as title.
        v.findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener(){

            @Override public void onClick(View v){
                String title = Translations.getString("checkin_label_checked_in");
                Intent i = CheckinListFragment.createIntent(0, parentType, parentId);

                Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
            }
        });

        DataRecord settings = Database.getFirst("checkinsettings", "eventid", EventSession.getInstance().getEventId());
        View checkOutLayout = v.findViewById(R.id.checkins_out_ll);
        View outBorder = v.findViewById(R.id.checkins_counter_border_2);
        View checkInLayout = v.findViewById(R.id.checkins_in_ll);
        View checkInBorder = v.findViewById(R.id.checkins_counter_border_1);
        // Only the exact string "1" disables check-out. A missing key falls back to "0", so
        // check-out stays enabled.
        checkoutDisabled = settings.getString("disablecheckout", "0").equals("1");

        // The currently-in tile and its border are hidden along with the checked-out ones, which
        // leaves only the checked-in total.
        if(checkoutDisabled){
            checkOutLayout.setVisibility(View.GONE);
            outBorder.setVisibility(View.GONE);
            checkInLayout.setVisibility(View.GONE);
            checkInBorder.setVisibility(View.GONE);
        }
        else{
            checkOutLayout.setVisibility(View.VISIBLE);
            outBorder.setVisibility(View.VISIBLE);
            checkOutLayout.setOnClickListener(new View.OnClickListener(){

                @Override public void onClick(View v){
                    String title = Translations.getString("checkin_label_checked_out");
                    Intent i = CheckinListFragment.createIntent(2, parentType, parentId);

                    Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
                }
            });
            checkInLayout.setVisibility(View.VISIBLE);
            checkInBorder.setVisibility(View.VISIBLE);
            checkInLayout.setOnClickListener(new View.OnClickListener(){

                @Override public void onClick(View v){
                    String title = Translations.getString("checkin_label_currently_in");
                    Intent i = CheckinListFragment.createIntent(1, parentType, parentId);

                    Navigator.openFragment(getActivity(), i, CheckinListFragment.class, title);
                }
            });
        }
    }

    /**
     * Runs from onBindViewHolder when the record's result is RESULT_CHECK_IN_SUCCESS. It shows a
     * green upper-cased badge and a filled icon, then disables the button. After 1500 ms the icon
     * and badge revert, but the button stays disabled until the row is bound again and
     * onBindViewHolder re-enables it.
     */
    private void markCheckedIn(final RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#7ED321"));
        holder.getStatusText().setText(Translations.getString("checkin_label_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_checkin);
        holder.getCheckInButton().setEnabled(false);

        // The no-argument Handler posts to the looper of the calling thread. Binding happens on
        // the UI thread, so the reset runs there too.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // This method will be executed once the timer is over
              holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
              holder.getStatusText().setVisibility(View.GONE);
          }
        }, 1500);
    }

    /**
     * Same pattern as markCheckedIn, but in red on the check-out button, for
     * RESULT_CHECK_OUT_SUCCESS.
     */
    private void markCheckedOut(final RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#EC1C19"));
        holder.getStatusText().setText(Translations.getString("checkin_label_checked_out").toUpperCase());
        holder.getCheckOutButton().setImageResource(R.drawable.ic_fill_checkout);
        holder.getCheckOutButton().setEnabled(false);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // This method will be executed once the timer is over
              holder.getCheckOutButton().setImageResource(R.drawable.ic_checkout);
              holder.getStatusText().setVisibility(View.GONE);

          }
        }, 1500);
    }

    /**
     * Same pattern as markCheckedIn, in amber, for RESULT_ALREADY_CHECK_IN. Only the check-in
     * button is filled and disabled.
     */
    private void markAlreadyCheckedIn(final RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusText().setText(Translations.getString("checkin_label_already_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_already_checkin);
        holder.getCheckInButton().setEnabled(false);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // This method will be executed once the timer is over
              holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
              holder.getStatusText().setVisibility(View.GONE);

          }
        }, 1500);
    }

    /**
     * Unlike the other three mark methods, it changes no button and schedules no reset. The badge
     * stays until a later bind reaches the default branch of the result switch.
     */
    private void markAlreadyCheckedOut(final RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusText().setVisibility(View.VISIBLE);
        holder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusText().setText(Translations.getString("ALREADY_CHECKED_OUT"));
    }

    /**
     * Called from onTaskFinished for the success and already-done results. In detail-page mode it
     * opens the detail screen with isFromList false, so the result is forwarded to it.
     */
    private void handleCheckInResult(final  DataRecord registrant, final int adapterPosition) {
      // Open the detail page if the check-in type is scan with detail pages.
      if ("scanwithdetailpages".equals(checkInType)) {
        openDetail(registrant, adapterPosition,false);
      }else{
        AppLogger.LogWriter.log("CheckIn Search","Skipping checkIn Type as its not with detail");
      }
    }

    /**
     * Turns the raw error text from a failed record into one of three translated messages. For
     * example, "Invalid registrant" shows the invalid-code label, and any text it does not
     * recognise shows the generic something-wrong message.
     */
    private void showFailure(String errorMsg) {
        String somethingWrong = Translations.getString("general_alert_message_something_wrong");
        String accessDenied = Translations.getString("checkin_label_access_denied");
        String invalidCode = Translations.getString("checkin_label_invalid_code");
        String message = somethingWrong;
        // Matches either the server text or the already-translated label, so the mapping still
        // works when the error was stored in translated form.
        if("Invalid registrant".equals(errorMsg) || errorMsg.equals(invalidCode)) {
            errorMsg = invalidCode;
            message = errorMsg;
        }
        else if(errorMsg.equalsIgnoreCase("Permission denied! Session is restricted for this registrant.") || errorMsg.equals(accessDenied)){
            errorMsg = accessDenied;
            message = accessDenied;
        }
        showError(message);
    }

    /**
     * Called from the refresh menu item and after every success or already-done result in
     * onTaskFinished. A new RegistrantSyncTask is built on each call.
     */
    private void refreshData(){
        RegistrantSyncTask registrantSyncTask = new RegistrantSyncTask(getContext());
        registrantSyncTask.execute();
    }

    /**
     * Counts are computed for the current parent scope and written as plain numbers. It is called
     * from onViewCreated, from countReceiver and from onTaskFinished when offline or disconnected.
     */
    private void updateCounts(){
        CheckinCounter counts = new CheckinCounter(getActivity(), parentType, parentId);

        int    total     = counts.getTotal();
        int    out       = counts.getOut();
        int    in        = counts.getIn();

        totalText.setText(total + "");
        inText.setText(in + "");
        outText.setText(out + "");
    }

    /**
     * Replaces the whole adapter, so any earlier filter is dropped. The new adapter shows every
     * row until filterRegistrants runs.
     */
    protected void loadRegistrants(){
        List<DataRecord> registrants = Database.rawQuery(buildRegistrantQuery());

        recyclerView.setAdapter(null);
        adapter = new RegistrantAdapter(registrants, this);
        recyclerView.setAdapter(adapter);

        // A null or empty result shows the empty view instead of the list.
        if((registrants == null) || registrants.isEmpty()){
            showEmpty();
        } else{
            showResults();
        }
    }

    /**
     * Switches between list and empty view only. errorView is left as it is.
     */
    private void showResults(){
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the error panel visible, writes the message into it, and gives it focus so the message
     * is noticed. The panel is also set clickable.
     */
    private void showError(String error){
        errorView.setVisibility(View.VISIBLE);

        TextView textView = (TextView) errorView.findViewById(R.id.error_msg);

        textView.setText(error);
        errorView.requestFocus();
        errorView.setClickable(true);
    }

    /**
     * Replaces the search prompt texts from setupViews with the nothing-found title, description
     * and image.
     */
    private void showEmpty(){
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyTitle.setText(Translations.getString("empty_label_oops"));
        emptyDescription.setText(Translations.getString("empty_label_nothing_found"));

        ((ImageView) emptyView.findViewById(R.id.iv_message)).setImageResource(R.drawable.ic_search_no_result);
    }


    /**
     * Builds a detail intent carrying the attendee id, the parent scope and any stored error, then
     * opens it for Navigator.REQUEST_DETAIL. adapterPosition is accepted but not put into the
     * intent.
     */
    private void openDetail(DataRecord registrant, int adapterPosition,boolean isFromList ){

        Intent details = new Intent();

        // The check-in result is forwarded only when detail pages follow a scan and the call came
        // from a finished operation. A tap on a row in the list sends no result.
        if("scanwithdetailpages".equals(checkInType) && isFromList == false) {
            details.putExtra("result", registrant.getString("result"));
        }
        details.putExtra("attendeeid", registrant.getString("id"));
        details.putExtra("parenttype",parentType);
        details.putExtra("parentid",parentId);
        details.putExtra("error", registrant.getString("error"));
        Navigator.navigateForResult(getActivity(),details,Navigator.REQUEST_DETAIL, Translations.getString("checkin_title_detail"));
    }

    /**
     * The table depends on offline mode: "registrant" when offline is enabled, "tmp_registrant"
     * otherwise. %1$s becomes the event id. The name column is the first name and last name joined
     * with a space, with NULL parts read as empty, so firstname "Ann" with a NULL name gives "Ann
     * ". Deleted rows are skipped unless isdeleted is NULL, and rows are ordered by first name,
     * then last name.
     */
    protected String buildRegistrantQuery(){
        return String.format("SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name," +
                "company, imageurl, scancode FROM " + (((!PreferenceUtils.OfflineSettings.isOfflineEnabled(getContext(), EventSession.getInstance().getEventId()))) ? "tmp_registrant" : "registrant") +
                " WHERE eventid == '%1$s' AND (isdeleted = 0 OR isdeleted IS NULL) ORDER BY firstname, name;", EventSession.getInstance().getEventId());
    }

    @Override public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Attaches the content returned by ContentUtils.getContent for "93" and "list" to this
        // fragment once its activity exists.
        ContentUtils.attachContent(this, ContentUtils.getContent("93", "list", null));
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. Every matching broadcast
     * recomputes the three counters.
     */
    private BroadcastReceiver countReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            updateCounts();
        }
    };

    /**
     * Synchronized on the fragment, so two calls never swap adapter.filtered at the same time. It
     * reads adapter.registrants and replaces adapter.filtered, then the list is redrawn.
     */
    protected synchronized void filterRegistrants(String searchTerm) {

        // Case and spaces are ignored. A query made only of spaces becomes empty and takes the
        // empty-query branch.
        String filter = searchTerm.toLowerCase().replace(" ", "");

        List<DataRecord> registrants = new ArrayList<DataRecord>();

        // Returns early before any adapter exists, for example if the query changes before
        // loadRegistrants has run.
        if (adapter == null || adapter.registrants == null) {
            return;
        }

        // On an empty query, the empty list built above is shown when clearOnEmptyQuery is true.
        // Otherwise every loaded row is shown.
        if (filter.equals("")) {
            if (clearOnEmptyQuery) {
                adapter.filtered = registrants;
            } else {
                adapter.filtered = adapter.registrants;
            }
            if (adapter.filtered.size() == 0) {
                showEmpty();
            } else {
                showResults();
            }
        } else {
            // Name matching works in both orders. With firstname "Ann Lee" and name "Smith", first
            // is "annlee" and last is "smith". The query "Smith Ann" becomes "smithann", which
            // lastFirst "smithannlee" contains. Rows from buildRegistrantQuery carry no firstname
            // key and hold the joined full name under name.
            for (Object obj : adapter.registrants) {
                if (obj instanceof DataRecord) {
                    DataRecord dr = (DataRecord) obj;

                    String first = dr.getString("firstname", "").toLowerCase().replace(" ", "");
                    String last = dr.getString("name", "").toLowerCase().replace(" ", "");

                    String firstLast = first + last;
                    String lastFirst = last + first;
                    String company = dr.getString("company", "").toLowerCase().replace(" ", "");
                    // The company is tested too, so a row matches on either its name or its
                    // company.
                    boolean matchesCompany = company.contains(filter);
                    boolean matches = (firstLast.contains(filter) || lastFirst.contains(filter));

                    if (matches || matchesCompany) {
                        registrants.add(dr);
                    }
                }
            }
            adapter.filtered = registrants;
            if (registrants.size() == 0) {
                showEmpty();
            } else {
                showResults();
            }
        }
        // Runs on every path except the early return, so the list redraws after the empty-query
        // branch as well.
        adapter.notifyDataSetChanged(); // Refresh the list

    }


    /**
     * One per bound row. It carries the record and its adapter position from bind time, and later
     * the operation name set in onClick, through the task calls. The holder passed to the
     * constructor is not stored.
     */
    private static  class PendingOperation {
        private DataRecord  registrant;
        private String      operation;
        private int         position;


        //~--- constructors ---------------------------------------------------------

        public PendingOperation(DataRecord registrant, RegistrantAdapter.RegistrantViewHolder holder, int position){
            this.registrant = registrant;
            this.position      = position;
        }

        //~--- get methods ----------------------------------------------------------

        public String      getOperation(){
            return operation;
        }

        public int      getPosition(){
            return position;
        }

        //~--- set methods ----------------------------------------------------------

        public void setOperation(String operation){
            this.operation = operation;
        }

        public DataRecord      getRegistrant(){
            return registrant;
        }
    }

    /**
     * Binds registrant rows and routes their taps back to the fragment. registrants holds every
     * loaded row, and filtered is the list actually shown.
     */
    public static class RegistrantAdapter extends RecyclerView.Adapter<RegistrantAdapter.RegistrantViewHolder> implements View.OnClickListener
    {

        private List<DataRecord>                      registrants;

        /**
         * Starts as the same list as registrants. filterRegistrants replaces it with a new list or
         * restores registrants.
         */
        private List<DataRecord>                      filtered;

        /**
         * A weak reference, so the adapter does not keep a destroyed fragment alive. Binding and
         * clicks do nothing once the reference is cleared.
         */
        private WeakReference<CheckInSearchFragment>   fragmentRef;

        /**
         * Translated once per adapter, and a new adapter is built on each loadRegistrants. The
         * labels are prefixed to the full name for accessibility descriptions.
         */
        private String              checkInLabel  = Translations.getString("checkin_action_check_in");

        private String              checkOutLabel = Translations.getString("checkin_action_check_out");

        private String              imageLabel = Translations.getString("general_label_image");
        //~--- constructors ---------------------------------------------------------

        public RegistrantAdapter(List<DataRecord> registrants, CheckInSearchFragment fragment){
            this.registrants = registrants;
            this.filtered    = registrants;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        //~--- methods --------------------------------------------------------------

        @Override public RegistrantViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Inflates with attachToRoot false, as a RecyclerView requires, since the RecyclerView
            // attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checkin_registrant_search_item, parent, false);

            return new RegistrantViewHolder(view);
        }

        /**
         * Holders are recycled between rows, so every bind resets icons, enabled state, visibility
         * and tags before applying the row's result.
         */
        @Override public void onBindViewHolder(RegistrantViewHolder holder, int position){
            if(fragmentRef.get() == null){
                return;
            }

            DataRecord registrant = filtered.get(position);
            PendingOperation operation = new PendingOperation(registrant, holder, position);
            String fullName = registrant.getString("name");
            // Splitting on single spaces feeds the initials. " Smith" (no first name) splits to ""
            // and "Smith". "Ann Lee Smith" gives "Ann" and "Lee". "Ann " loses its trailing empty
            // part, so it keeps "" and the whole text.
            String[] splitedName = fullName.split(" ");
            String firstName = "";
            String lastName = fullName;
            if(splitedName != null && 2 <= splitedName.length){
                firstName  = splitedName[0];
                lastName  = splitedName[1];
            }
            String imageData = registrant.getString("imageurl");

            // With no image URL, initials replace the photo. Otherwise the image loads with
            // icon_bravano as placeholder.
            if(StringUtils.isEmpty(imageData)){
                holder.photoImage.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(StringUtils.getInitials(firstName,lastName));
            } else{
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                ImageLoader.load(holder.photoImage, imageData, R.drawable.icon_bravano);
                holder.photoImage.setContentDescription(imageLabel);

            }

            holder.nameText.setText(fullName);

            if(filtered.get(position).hasKey("company")){
                holder.companyText.setVisibility(View.VISIBLE);
                holder.companyText.setText(filtered.get(position).getString("company"));
            } else{
                holder.companyText.setVisibility(View.GONE);
            }

            holder.checkInButton.setImageResource(R.drawable.ic_checkin);
            // The same PendingOperation is the tag of all three tap targets. onClick sets its
            // operation field before queuing it.
            holder.checkInButton.setTag(operation);
            holder.checkInButton.setOnClickListener(this);
            holder.checkInButton.setEnabled(true);
            holder.checkInButton.setContentDescription(checkInLabel + " " + fullName);
            // With check-out disabled, the check-out button is hidden and gets no tag or listener.
            if(fragmentRef.get().checkoutDisabled){
                holder.checkOutButton.setVisibility(View.GONE);
            } else{
                holder.checkOutButton.setVisibility(View.VISIBLE);
                holder.checkOutButton.setEnabled(true);
                holder.checkOutButton.setImageResource(R.drawable.ic_checkout);
                holder.checkOutButton.setTag(operation);
                holder.checkOutButton.setOnClickListener(this);
                holder.checkOutButton.setContentDescription(checkOutLabel + " " + fullName);
            }
            holder.itemView.findViewById(R.id.ll_detail).setTag(operation);
            holder.itemView.findViewById(R.id.ll_detail).setOnClickListener(this);
            holder.forwardIcon.setVisibility(View.VISIBLE);

            // A record with no result, such as one never checked in on this screen, falls to
            // RESULT_FAILED and so to the default branch, which hides the badge.
            String result = registrant.getString("result", "RESULT_FAILED");

            switch (result){
                case "RESULT_CHECK_IN_SUCCESS":
                    fragmentRef.get().markCheckedIn(holder);
                    break;
                case "RESULT_CHECK_OUT_SUCCESS":
                    fragmentRef.get().markCheckedOut(holder);
                    break;
                case "RESULT_ALREADY_CHECK_IN":
                    fragmentRef.get().markAlreadyCheckedIn(holder);
                    break;
                case "RESULT_ALREADY_CHECK_OUT":
                    fragmentRef.get().markAlreadyCheckedOut(holder);
                    break;
                default:
                    holder.statusText.setVisibility(View.GONE);

            }
        }

        /**
         * One listener serves every row. The tapped view's tag identifies the row, and its id
         * chooses check-in, check-out or detail.
         */
        @Override
        public void onClick(View v) {
            if(fragmentRef.get() == null){
                return;
            }

            PendingOperation operation = (PendingOperation) v.getTag();

            // Ids outside these three cases do nothing.
            switch(v.getId()){
                case R.id.iv_check_in :
                    operation.setOperation("OPERATION_CHECK_IN");
                    fragmentRef.get().queueCheckIn(operation);
                    break;
                case R.id.iv_check_out :
                    operation.setOperation("OPERATION_CHECK_OUT");
                    fragmentRef.get().queueCheckOut(operation);
                    break;
                case R.id.ll_detail :
                    fragmentRef.get().openDetail(operation.getRegistrant(), operation.getPosition(),true);
                    break;
            }
        }

        @Override
        public int getItemCount() {

            // Reports the filtered size, so the list shows only the rows that match the current
            // filter.
            return filtered.size();
        }

        //~--- inner classes --------------------------------------------------------

        class RegistrantViewHolder extends RecyclerView.ViewHolder{

            private ImageView forwardIcon;
            private TextView     initialsText;
            private ImageView    photoImage;
            private TextView     nameText;
            private TextView     companyText;
            private TextView     statusText;
            private ImageView    checkInButton;
            private ImageView    checkOutButton;

            //~--- constructors -------------------------------------------------------

            public RegistrantViewHolder(View itemView){
                // Looks up the row's views once, so binding does not have to search the layout
                // each time.
                super(itemView);

                initialsText   = (TextView) itemView.findViewById(R.id.tv_profile_initial);
                photoImage     = (ImageView) itemView.findViewById(R.id.rounded_image_registrant_item);
                nameText       = (TextView) itemView.findViewById(R.id.tv_registrant_name);
                companyText    = (TextView) itemView.findViewById(R.id.tv_registrant_company_name);
                statusText     = (TextView) itemView.findViewById(R.id.tv_registrant_checkin_status);
                checkInButton  = (ImageView) itemView.findViewById(R.id.iv_check_in);
                checkOutButton = (ImageView) itemView.findViewById(R.id.iv_check_out);
                forwardIcon    = (ImageView) itemView.findViewById(R.id.iv_forward);

                // Only the name and company texts get the shared typeface.
                ViewUtils.applyTypeface(nameText);
                ViewUtils.applyTypeface(companyText);
            }

            //~--- get methods --------------------------------------------------------

            public ImageView getCheckOutButton() {
                return checkOutButton;
            }

            public ImageView    getCheckInButton(){
                return checkInButton;
            }

            public TextView     getStatusText(){
                return statusText;
            }
        }
    }


    //~--- methods ----------------------------------------------------------------------------------
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, and the
        // search and refresh items would never appear.
        setHasOptionsMenu(true);

        // With no arguments at all, the parent scope stays null, checkInType keeps "fastscan" and
        // search opens collapsed.
        if(getArguments() != null){
            parentType = getArguments().getString("parenttype");
            parentId   = getArguments().getString("parentid");
            checkInType = getArguments().getString("checkInType");
            openSearchOnStart = getArguments().getBoolean("intent_extra_open_search",false);

        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_checkin_search, container, false);

        // Kept so onQueryTextSubmit has a window token for hiding the keyboard.
        rootView = view;
        setupViews(view);

        return view;
    }

    /**
     * Paired with the registration in onViewCreated. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    @Override public void onDestroyView(){
        super.onDestroyView();

        Context context = getContext();

        if(context != null){
            context.unregisterReceiver(countReceiver);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item){
        // 777 is the id given to the refresh item in onCreateOptionsMenu.
        if(item.getItemId() == 777){
            refreshData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setTitle(Translations.getString("general_label_search"));
        searchMenuItem.setIcon(ViewUtils.tintIcon(searchMenuItem.getIcon(), Translations.getColor("navigationColor")));
        // COLLAPSE_ACTION_VIEW lets the item expand into the SearchView and collapse back to an
        // icon.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchMenuItem.setVisible(true);

        MenuItem item = menu.findItem(R.id.search);
        // Expands search at once when the screen was opened for searching, which matches the
        // counter strip shown in setupViews.
        if (openSearchOnStart) {
            item.expandActionView();
        }

        // The refresh item is added either way. Its icon shows whether any checkins row still has
        // synced "0".
        if (showRefreshItem) {
            if (Database.count("checkins", "synced", "0") > 0) {
                MenuItem menuItem = menu.add(Menu.NONE, 777, Menu.NONE, Translations.getString("general_action_refresh_data"));
                menuItem.setIcon(R.drawable.navbar_sync_unsynceditems);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem menuItem = menu.add(Menu.NONE, 777, Menu.NONE, Translations.getString("general_action_refresh_data"));
                menuItem.setIcon(R.drawable.navbar_sync);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { // search is hit
                // Hides the soft keyboard before searching so the results are not covered.
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // Offline search reloads the local table and then filters it in memory. Online
                // search fetches matches into storage through ApiTask and lists them
                // once it completes, with no local filter.
                if (PreferenceUtils.OfflineSettings.isOfflineEnabled(getContext(), EventSession.getInstance().getEventId())) {
                    loadRegistrants();
                    filterRegistrants(query);
                } else {
                    List<BasicNameValuePair> modules = new ArrayList<>();
                    modules.add(new BasicNameValuePair("fields[0]","registrantmetavalue"));
                    modules.add(new BasicNameValuePair("fields[1]","registrantcategory"));
                    modules.add(new BasicNameValuePair("fields[2]","registranteseatingdata"));

                    // The progress dialog is shown on start and dismissed on error or completion.
                    // Only completion reloads the list, so an error leaves the previous rows
                    // visible.
                    ApiTask onlineCheckinSearchTask = new ApiTask(new TaskCallback() {
                        @Override
                        public void onStart() {
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            loadRegistrants();
                        }
                    }, getActivity(), "registrant/checkinsearch", modules);

                    // The submitted query text is passed to execute together with the requested
                    // fields.
                    onlineCheckinSearchTask.execute(query);
                }
                return true;
            }

           // Only clearing the text reacts while typing, and it goes through the empty-query rule
           // of filterRegistrants. Non-empty text waits for submit.
           @Override
           public boolean onQueryTextChange(String newText) { // as edittext change
                if(StringUtils.isEmpty(newText)){
                    filterRegistrants("");
                }
               return true;
           }
       });

    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        if(context != null){
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from this app reach it. The action is the package name plus
            // ".checkin_count_updated".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(countReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(countReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
            }
        }


        // Fills the counters once when the view is ready, before any broadcast arrives.
        updateCounts();
    }

    /**
     * Checks the scan code, then runs the requested operation on the registrant. Returning null
     * makes onTaskFinished show the generic error toast.
     */
    @Override
    public Object onTaskBackground(String tag, Object data) {

        PendingOperation operation = (PendingOperation) data;

        // Search rows can lack a scancode. It is then read from the registrant table by id, and
        // the operation is abandoned if that record has none either.
        if(!operation.getRegistrant().hasKey("scancode")){

            DataRecord map = Database.getFirst("registrant", "id", operation.getRegistrant().getString("id"));

            if(!map.hasKey("scancode")) {
                return null;
            }
            // Writes into the record that the adapter list also holds, so later taps on the same
            // row skip the lookup.
            operation.getRegistrant().values.put("scancode",map.getString("scancode"));
        }

        // The operation name was set in RegistrantAdapter.onClick. Any other value returns null.
        switch(operation.getOperation()){
            case "OPERATION_CHECK_IN":
                checkInRegistrant(parentType, parentId, operation.getRegistrant());
                return operation;

            case "OPERATION_CHECK_OUT":
                checkOutRegistrant(parentType, parentId, operation.getRegistrant());
                return operation;

            default :
                return null;
        }
    }

    /**
     * Reads the record's result, defaulting to RESULT_FAILED, and maps each result to a row
     * update, a message or nothing.
     */
    @Override
    public void onTaskFinished(String tag, Object data) {
        if (data == null) {
            Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            PendingOperation operation = (PendingOperation) data;
            String status = operation.getRegistrant().getString("result", "RESULT_FAILED");

            switch (status) {
                case "RESULT_CHECK_IN_SUCCESS":
                case "RESULT_CHECK_OUT_SUCCESS":
                case "RESULT_ALREADY_CHECK_IN":
                case "RESULT_ALREADY_CHECK_OUT":
                    // Rebinding the stored position makes onBindViewHolder run the matching mark
                    // method for this result.
                    if (adapter != null) {
                        /** this will mark/fill the checkin button. **/
                        adapter.notifyItemChanged(operation.getPosition());
                    }

                    handleCheckInResult(operation.getRegistrant(), operation.getPosition());

                    refreshData();

                    // Counters are recomputed here only when offline mode is enabled or there is
                    // no connection.
                    if (NetworkUtils.isConnected(getContext()) && !PreferenceUtils.OfflineSettings.isOfflineEnabled(getContext(), EventSession.getInstance().getEventId())) {

                    } else {
                        updateCounts();
                    }
                    break;
                // A passed last-check-in percentage is reported the same way as access denied.
                case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                case "RESULT_ACCESS_DENIED":
                    showError(Translations.getString("checkin_label_access_denied"));
                    break;
                case "RESULT_FAILED":
                    showFailure(operation.getRegistrant().getString("error", ""));
                    break;
                // A queued operation shows nothing.
                case "RESULT_ADDED_TO_QUEUE":
                    break;
                case "RESULT_INVALID_REGISTRANT":
                    showError(Translations.getString("checkin_label_invalid_code"));
                    break;
                default:
                    Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onTaskCancelled(String tag, Object data) {

    }
}
