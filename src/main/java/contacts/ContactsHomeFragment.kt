/*
 * Runs the networking contacts screen: a contact list and search results in a RecyclerView inside
 * a sliding panel, a discover panel for finding discoverable contacts, a pending-request badge,
 * and an options menu for ordering, export and settings. Data comes from ContactViewModel
 * LiveData, observed from onCreate, and goes into updateContactsList, updateSearchResults,
 * updateContactRequestBadge and showDiscoveredContacts. These switch the screen among the discover
 * intro, the download view and the sliding list panel. The contact adapter is created lazily on
 * the first non-empty list, and from then on its presence changes the menu, what collapsing the
 * panel does, and how settings results are applied. The view model is attached in onCreate and
 * detached in onDestroyView, where the delayed Handler work and the back-stack listener are also
 * cleared.
 */
package contacts

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ids.ViewIds
import app.avatar.ContactDetailFragment
import app.avatar.ContactListDialog
import app.avatar.ContactRequestsFragment
import app.avatar.DialogConfirmListener
import app.avatar.DiscoverPanelFragment
import app.avatar.NetworkingSettingsFragment
import app.avatar.RevealContactsAction
import app.avatar.SlidingPanelListener
import app.networking.ContactManager
import com.aventri.hfsresearch8285.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.melvovio.app.BaseActivity
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.AppLogger
import com.melvovio.app.utils.ContactExporter
import com.melvovio.app.utils.ContentUtils
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.hide
import com.melvovio.app.utils.show
import com.melvovio.app.views.AlertDialogs
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView
import repository.ContentSyncCallback
import localization.Translations
import java.io.File
import session.UserSession

class ContactsHomeFragment : ContactBaseFragment(), ContentSyncCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in onCreate before anything else uses it; reading it earlier throws because it is
     * lateinit.
     */
    override lateinit var viewModel: ContactViewModel
    /**
     * Holds the Handler for the delayed collapse-and-dialog step; removing its callbacks in
     * onDestroyView cancels that step if the view goes away first.
     */
    private var handler: Handler? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance survives configuration changes
        // of this fragment.
        viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        viewModel.attach(this, this)
        // Observers are registered with the fragment, not its view, as lifecycle owner, so they
        // can fire while no view exists; that is why every handler they reach begins with a view
        // null check.
        observeViewModel()
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true)
        // With no arguments, the launcher analytics parameter is simply not tracked.
        val args = arguments ?: return
        // A missing "launcherid" key is tracked as an empty string.
        Analytics.trackParameter("launcher", args.getString("launcherid", ""))
        ContactManager.previousSortKey = ContactManager.previousSortKey
    }

    override fun collapsePanel() {
        // Collapses only when the panel is expanded or anchored, but touch is re-enabled in every
        // case, which undoes the lock set by showContacts.
        val view = view ?: return
        if (isPanelExpanded) {
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).panelState = PanelState.COLLAPSED
        }
        enableSlidingTouch(view)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_contact_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.bindLifecycle(lifecycle)
    }

    private var backStackListener: androidx.fragment.app.FragmentManager.OnBackStackChangedListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.detach()
        // A null token removes every pending callback and message, including the delayed
        // discovered-contacts dialog.
        handler?.removeCallbacksAndMessages(null)
        // Balances the add in onActivityCreated; the listener refers to the activity and calls
        // onRefresh, so it must not outlive the view.
        backStackListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A logged-out user is sent to login before any listener or load is set up, so nothing
        // below runs for them.
        if (!UserSession.isLoggedIn()) {
            redirectToLogin()
            return
        }

        ViewUtils.resetClipChildren(view as ViewGroup?)

        setupDiscoverButton(view)
        // Both pull-to-refresh layouts share one handler, onRefresh, so pulling either one reloads
        // the same data.
        view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).setOnRefreshListener(this)
        // The fragment itself is passed as the TextWatcher, so search typing is handled by the
        // text-watcher methods it inherits.
        view.findViewById<LoopdEditText>(ViewIds.searchView).addTextChangedListener(this)
        viewModel.loadContacts(false)
    }

    private fun setupDiscoverButton(root: View) {
        // One drawable built from the translated button color backs both the docked and the
        // dragged discover buttons.
        val drawable = AlertDialogs.buttonDrawable(
            1,
            Translations.getColor("buttonBackgroundColor"), 0, 0, -0x1)
        root.findViewById<ImageView>(ViewIds.dragedDiscoverButton).background = drawable
        root.findViewById<ImageView>(ViewIds.discoverButton).background = drawable
        
        val slidingLayout = root.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
        // Slide events go to a listener that holds both the root view and this fragment.
        slidingLayout.addPanelSlideListener(SlidingPanelListener(root, this))

        root.findViewById<ImageView>(ViewIds.discoverButton).contentDescription = Translations.translate("networking_action_discover")
    }

    private fun observeViewModel() {
        // Only the first key of the map is used: it becomes sortBy and its list becomes the
        // contacts, e.g. {"name" -> [a, b]} calls updateContactsList("name", [a, b]); a null or
        // empty map is ignored.
        viewModel.contactsLiveData().observe(this) { contactsMap ->
            val set: Collection<String> = contactsMap?.keys ?: emptySet()
            if (contactsMap != null && !set.isEmpty()) {
                val contacts = contactsMap[set.elementAt(0)] as ArrayList<Any>
                updateContactsList(set.elementAt(0), contacts)
            }
        }

        // Same first-key rule as the contacts observer, but the list goes to the search-results
        // section.
        viewModel.searchResultsLiveData().observe(this) { searchResultsMap ->
            val set: Collection<String> = searchResultsMap?.keys ?: emptySet()
            if (searchResultsMap != null && !set.isEmpty()) {
                val searchResults = searchResultsMap[set.elementAt(0)] as ArrayList<Any>
                updateSearchResults(set.elementAt(0), searchResults)
            }
        }

        // The count may be null; updateContactRequestBadge ignores a null count.
        viewModel.requestCountLiveData().observe(this) { count ->
            updateContactRequestBadge(count)
        }

        // A null list only collapses the panel; see showDiscoveredContacts for the other cases.
        viewModel.discoveredLiveData().observe(this) { contacts ->
            showDiscoveredContacts(contacts)
        }
    }

    /**
     * Anchored counts as open as well as expanded, so collapsePanel and showContacts treat both
     * states alike.
     */
    private val isPanelExpanded: Boolean
        get() {
            val view = view ?: return false
            return view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).panelState == PanelState.EXPANDED || view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).panelState == PanelState.ANCHORED
        }

    /**
     * Checks only whether each LiveData map is non-empty, not its lists, so {"name" -> []} still
     * counts as having contacts; used by updateEmptyTopView to keep the top bar.
     */
    private val hasContacts: Boolean
        get() {
            val contactsMap = viewModel.contactsLiveData().value as Map<String, ArrayList<DataRecord>>?
            if (contactsMap != null && !contactsMap.isEmpty()) return true
            val searchResultsMap = viewModel.searchResultsLiveData().value as Map<String, ArrayList<DataRecord>>?
            return searchResultsMap != null && !searchResultsMap.isEmpty()
        }

    /**
     * Switches to the discover intro by hiding the download view and the list panel; the flag only
     * decides the label, e.g. refreshDiscoverVisibility passes isDiscoverable(), so a false value
     * writes the not-discoverable text and true leaves the label as is.
     */
    override fun setLoading(loading: Boolean) {
        val view = view ?: return
        view.findViewById<RelativeLayout>(ViewIds.downloadView).hide()
        view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).hide()
        view.findViewById<View>(ViewIds.contactsDiscoverInfo).show()

        val drawable = AlertDialogs.buttonDrawable(
            1,
            Translations.getColor("buttonBackgroundColor"), 0, 0, -0x1)
        view.findViewById<ImageView>(ViewIds.discoverIcon).background = drawable
        if (!loading) {
            view.findViewById<LoopdTextView>(ViewIds.settingsLabel).text = Translations.translate("networking_label_settings_not_discoverable")
        }
        // Tapping the discover icon runs RevealContactsAction with the root view and this
        // fragment.
        view.findViewById<ImageView>(ViewIds.discoverIcon).setOnClickListener(RevealContactsAction(view, this))
        // The menu is rebuilt because onCreateOptionsMenu picks its items from the intro's
        // visibility.
        activity?.invalidateOptionsMenu()
        view.findViewById<ImageView>(ViewIds.discoverIcon).contentDescription = Translations.translate("networking_action_discover")
    }

    /**
     * Shows the list panel and hands the loaded items to updateContactsList, which also prepends
     * the contacts header.
     */
    override fun onItemsLoaded(sortBy: String, contacts: List<DataRecord>) {
        val view = view ?: return
        view.findViewById<View>(ViewIds.contactsDiscoverInfo).hide()
        view.findViewById<RelativeLayout>(ViewIds.downloadView).hide()
        view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()
        updateContactsList(sortBy, contacts as ArrayList<Any>)
        activity?.invalidateOptionsMenu()
    }

    /**
     * Shows only the download view, hiding the intro and the list panel, then rebuilds the menu to
     * match.
     */
    override fun showDownloadView() {
        val view = view ?: return
        view.findViewById<View>(ViewIds.contactsDiscoverInfo).hide()
        view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).hide()
        view.findViewById<RelativeLayout>(ViewIds.downloadView).show()
        activity?.invalidateOptionsMenu()
    }

    override fun setDiscoverButtonVisible(isVisible: Boolean) {
        val view = view ?: return
        if (isVisible) {
            view.findViewById<ImageView>(ViewIds.discoverButton).show()
            view.findViewById<ImageView>(ViewIds.dragedDiscoverButton).show()
            // The visible discover button becomes the handle for dragging the panel; hiding the
            // buttons leaves the drag view as it was.
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).setDragView(view.findViewById<ImageView>(ViewIds.discoverButton))
        } else {
            view.findViewById<ImageView>(ViewIds.discoverButton).hide()
            view.findViewById<ImageView>(ViewIds.dragedDiscoverButton).hide()
        }
    }

    /**
     * Both headers are always added, even for empty sections, e.g. two contacts and no others give
     * [contactsHeader, c1, c2, otherHeader].
     */
    override fun buildItemList(): ArrayList<Any> {
        val list = ArrayList<Any>()
        list.add(0, contactsHeader)
        list.addAll(viewModel.contactItems())
        list.add(otherHeader)
        list.addAll(viewModel.otherItems())
        return list
    }

    override fun openContactDetail(contact: DataRecord) {
        val activity = activity ?: return
        // The detail screen gets the contact's "id" and "email" fields as Intent extras and is
        // opened with a translated title.
        val i = Intent()
        i.putExtra("id", contact.getField("id"))
        i.putExtra("email", contact.getField("email"))
        Navigator.open(activity, i, ContactDetailFragment::class.java, Translations.translate("networking_title_detail"))
    }

    private fun openSettings() {
        val activity = activity ?: return
        val title = Translations.translate("networking_label_settings")
        Navigator.open(activity, Intent(), NetworkingSettingsFragment::class.java, title)
    }

    private fun openContactRequests() {
        val activity = activity ?: return
        val title = Translations.translate("networking_title_contact_requests")
        Navigator.open(activity, Intent(), ContactRequestsFragment::class.java, title)
    }

    override fun onContactClicked(contact: DataRecord) {}

    /**
     * Only request code 0 with RESULT_OK and KEY_RESULT equal to "RESULT_REFRESH" refreshes the
     * badge and reloads; a missing or empty result does nothing, and any other code or a non-OK
     * result re-applies the settings state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) return
                val result = data.getStringExtra("KEY_RESULT")
                if (StringUtils.isEmpty(result)) return
                if ("RESULT_REFRESH" == result) {
                    updateContactRequestBadge(viewModel.requestCount())
                    onRefresh()
                }
            } else {
                updateSettingsLabel()
            }
        } else {
            updateSettingsLabel()
        }
    }

    /**
     * Before the list adapter exists, the intro label shows discoverability; once it exists, the
     * adapter's interest display is turned on or off to match isInterestEnabled, and only a log
     * line is written when it already matches.
     */
    private fun updateSettingsLabel() {
        val adapter = contactAdapter
        if (adapter == null) {
            val view = view ?: return
            if (viewModel.isDiscoverable()) {
                view.findViewById<LoopdTextView>(ViewIds.settingsLabel).text = Translations.translate("networking_label_settings_discoverable")
            } else {
                view.findViewById<LoopdTextView>(ViewIds.settingsLabel).text = Translations.translate("networking_label_settings_not_discoverable")
            }
        } else {
            if (viewModel.isInterestEnabled()) {
                if (adapter.isShowingInterest()) AppLogger.LogWriter.log("Discover", "Already showing interest") else {
                    AppLogger.LogWriter.log("Discover", "Showing interest")
                    adapter.showInterest()
                }
            } else {
                if (adapter.isShowingInterest()) {
                    AppLogger.LogWriter.log("Discover", "Hiding interest")
                    adapter.hideInterest()
                } else AppLogger.LogWriter.log("Discover", "Already hide the interest")
            }
        }
    }

    override fun onError(msgLocalization: String) {
        // No toast is shown once the view is gone, so a late error from the view model is dropped.
        if (view == null) return
        Toast.makeText(context, Translations.translate(msgLocalization), Toast.LENGTH_SHORT).show()
    }

    override fun onRefresh() {
        // The list state is reset before the reload, the same order every sort handler below uses.
        resetListState()
        viewModel.refresh()
    }

    /**
     * Synchronized on the fragment instance, so this method and updateSearchResults never run at
     * the same time.
     */
    @Synchronized
    private fun updateContactsList(sortBy: String?, contacts: ArrayList<Any>?) {
        val view = view ?: return
        val activity: Activity = activity ?: return
        // A null sortBy returns before the discover panel is shown.
        if (sortBy == null) return

        // The discover panel is shown and panel touch enabled even when the list turns out to be
        // null or empty.
        showDiscoverPanelView(view)
        if (contacts == null) return
        if (contacts.size > 0) {
            // The header is inserted into the list that was passed in, so the adapter gets
            // [contactsHeader, ...contacts]; three contacts become four items.
            contacts.add(0, contactsHeader)
            view.findViewById<View>(ViewIds.contactsDiscoverInfo).hide()
            view.findViewById<RelativeLayout>(ViewIds.downloadView).hide()
            view.findViewById<LinearLayout>(ViewIds.topView).show()
            view.findViewById<LoopdEditText>(ViewIds.searchView).show()
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()
            view.findViewById<FrameLayout>(ViewIds.contactLayout).show()
            // Stops whichever pull-to-refresh spinner is running now that data has arrived.
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing) view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing = false
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing) view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing = false
            // The adapter and layout manager are set up once, on the first non-empty list, with an
            // empty starting list; later calls only replace its data.
            if (contactAdapter == null) {
                val showInterest = viewModel.isInterestEnabled()
                val contactsList: ArrayList<Any> = ArrayList<Any>()
                initAdapter(ContactAdapter(showInterest, contactsList, 1, viewModel.isShowingInterest()))
                // The layout manager is built with the application context, not the activity.
                view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = createLayoutManager(view.context.applicationContext)
                view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = contactAdapter
            }
            contactAdapter?.setContacts(sortBy, contacts)
            activity.invalidateOptionsMenu()
            updateTopViewBackground(view)
        } else {
            // An empty list hides the list container only while no adapter exists; an existing
            // adapter keeps showing what it had.
            if (contactAdapter == null) view.findViewById<FrameLayout>(ViewIds.contactLayout).hide()
            updateEmptyTopView(view)
        }
    }

    /**
     * Same flow as updateContactsList, but it prepends otherHeader, calls setSearchResults, and
     * does not stop on a null sortBy.
     */
    @Synchronized
    private fun updateSearchResults(sortBy: String?, results: ArrayList<Any>?) {
        val view = view ?: return
        val activity: Activity = activity ?: return
        
        showDiscoverPanelView(view)
        if (results == null) return
        if (results.size > 0) {
            results.add(0, otherHeader)
            view.findViewById<View>(ViewIds.contactsDiscoverInfo).hide()
            view.findViewById<RelativeLayout>(ViewIds.downloadView).hide()
            view.findViewById<LinearLayout>(ViewIds.topView).show()
            view.findViewById<LoopdEditText>(ViewIds.searchView).show()
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()
            view.findViewById<FrameLayout>(ViewIds.contactLayout).show()
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing) view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing = false
            if (view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing) view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing = false
            if (contactAdapter == null) {
                val showInterest = viewModel.isInterestEnabled()
                val contactsList: ArrayList<Any> = ArrayList<Any>()
                initAdapter(ContactAdapter(showInterest, contactsList, 1, viewModel.isShowingInterest()))
                view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = createLayoutManager(view.context.applicationContext)
                view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = contactAdapter
            }
            contactAdapter?.setSearchResults(sortBy, results)
            activity.invalidateOptionsMenu()
            updateTopViewBackground(view)
        } else {
            if (contactAdapter == null) view.findViewById<FrameLayout>(ViewIds.contactLayout).hide()
            updateEmptyTopView(view)
        }
    }

    private fun updateTopViewBackground(view: View) {
        // Uses a tinted background while at least one item is selected; with no adapter the count
        // falls back to -1, giving white.
        if ((contactAdapter?.selectedCount() ?: -1) > 0) {
            view.findViewById<LinearLayout>(ViewIds.topView).setBackgroundColor(Color.parseColor("#f4f6f8"))
        } else {
            view.findViewById<LinearLayout>(ViewIds.topView).setBackgroundColor(Color.WHITE)
        }
    }

    private fun updateEmptyTopView(view: View) {
        // A null request count counts as zero.
        val requestCount = viewModel.requestCountLiveData().value ?: 0
        // The top bar is hidden only when there are no pending requests and neither LiveData holds
        // any data.
        if (requestCount <= 0 && !hasContacts) {
            view.findViewById<LinearLayout>(ViewIds.topView).hide()
        } else {
            updateTopViewBackground(view)
            view.findViewById<LinearLayout>(ViewIds.topView).show()
        }
    }

    /**
     * Shows the result list and hides the empty-search placeholder; showEmptySearch does the
     * reverse.
     */
    override fun showSearchResults() {
        val view = view ?: return
        view.findViewById<LinearLayout>(ViewIds.emptySearchView).hide()
        view.findViewById<FrameLayout>(ViewIds.contactLayout).show()
    }

    override fun showEmptySearch() {
        val view = view ?: return
        view.findViewById<FrameLayout>(ViewIds.contactLayout).hide()
        view.findViewById<LinearLayout>(ViewIds.emptySearchView).show()
    }

    override fun onContactSelected(contact: DataRecord) {
        // Selection goes through the view model, while unselection below goes straight to the
        // adapter.
        viewModel.selectContact(contact)
    }

    override fun onContactUnselected(contact: DataRecord) {
        contactAdapter?.deselectContact(contact)
    }

    override fun exportToEmail() {
        // The export starts before the argument and context checks, so it still runs when
        // analytics is skipped.
        viewModel.exportEmail()
        val args = arguments ?: return
        val context = context ?: return
        val userId: String? = UserSession.getUserId(context.applicationContext)
        // A missing user id is tracked as an empty string.
        Analytics.instance.trackEvent("exporttoemail", "launcher", args.getString("launcherid", ""), userId ?: "")
    }

    override fun exportToAddressBook() {
        viewModel.exportAddressBook()
        val args = arguments ?: return
        val context = context ?: return
        val userId: String? = UserSession.getUserId(context.applicationContext)
        Analytics.instance.trackEvent("exporttoaddressbook", "launcher", args.getString("launcherid", ""), userId ?: "")
    }

    public override fun onContactInterestAdded(contact: DataRecord) {
        viewModel.addInterest(contact)
    }

    internal fun launchNetworkingHome() {
        Navigator.openNetworkingHome(this)
    }

    private fun showDiscoverPanelView(view: View) {
        enableSlidingTouch(view)
        view.findViewById<View>(ViewIds.discoverPanel).show()
    }

    override fun hideDiscoverPanel() {
        // Looks up the panel by the tag "DiscoverPanelFragment", the same tag showDiscoverPanel
        // uses; commit() applies the removal asynchronously.
        val ac = activity ?: return
        val fm = ac.supportFragmentManager
        val discoverPanel = fm.findFragmentByTag("DiscoverPanelFragment")
        if (discoverPanel != null) {
            fm.beginTransaction().remove(discoverPanel).commit()
        }
    }

    /**
     * A null list only collapses the panel; an empty list collapses it and shows a toast; a
     * non-empty list waits for the delay returned by scheduleAvatarLoads (e.g. 1500 gives 1.5 s),
     * then collapses and opens the dialog.
     */
    private fun showDiscoveredContacts(contacts: List<DataRecord>?) {
        val view = view ?: return
        if (contacts == null) {
            collapsePanel()
            return
        }
        if (contacts.size > 0) {
            val discoverPanel = findDiscoverPanelFragment()
            // If no panel fragment has that tag, or it is another type, the panel collapses and no
            // dialog opens.
            if (discoverPanel == null || discoverPanel !is DiscoverPanelFragment) {
                collapsePanel()
                return
            }
            val delay = discoverPanel.scheduleAvatarLoads(contacts)
            // The no-argument Handler binds to the current thread's looper, which for these
            // observers is the main thread.
            handler = Handler()
            handler?.postDelayed(Runnable {
                collapsePanel()
                openDiscoveredContactsDialog(contacts)
            }, delay.toLong())
        } else {
            collapsePanel()
            // The resolved resource string is passed through Translations.translate before it is
            // shown.
            Toast.makeText(view.context.applicationContext, Translations.translate(getString(R.string.networking_msg_no_contact_discover)), Toast.LENGTH_SHORT).show()
        }
    }

    private fun findDiscoverPanelFragment(): Fragment? {
        val ac = activity ?: return null
        val fm = ac.supportFragmentManager
        return fm.findFragmentByTag("DiscoverPanelFragment")
    }

    private fun openDiscoveredContactsDialog(discoverableContacts: List<DataRecord>?) {
        val ac = activity ?: return
        // The dialog is shown only from a BaseActivity; otherwise nothing appears.
        if (ac !is BaseActivity) return
        val filterDialog = ContactListDialog.newInstance(discoverableContacts, Translations.translate("networking_title_discovered_contacts"), 1)
        showDialogFragment(ac, filterDialog)
    }

    override fun enableSlidingTouch(root: View) {
        // Re-enabled by collapsePanel and showDiscoverPanelView; disabled by showContacts.
        root.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).setTouchEnabled(true)
    }

    override fun disableSlidingTouch(root: View) {
        root.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).setTouchEnabled(false)
    }

    override fun showContacts() {
        val view = view ?: return
        // Expands the panel unless it is already expanded or anchored, then locks touch so it
        // cannot be dragged until collapsePanel runs.
        if (!isPanelExpanded) {
            val slidingLayout = view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
            slidingLayout?.panelState = PanelState.EXPANDED
        }
        disableSlidingTouch(view)
    }

    // Shows the discover intro while no contact list has been set up yet.
    override fun onPanelCollapsed(view: View) {
        // Once an adapter exists, a collapsed panel keeps showing the list.
        if (contactAdapter == null) {
            view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).hide()
            view.findViewById<View>(ViewIds.contactsDiscoverInfo).show()
            activity?.invalidateOptionsMenu()
        }
    }

    private fun updateContactRequestBadge(requestCount: Int?) {
        val view = view ?: return
        // A null count changes nothing; a positive count shows the bar and badge; zero or less
        // hides the request row and lets updateEmptyTopView decide about the bar.
        if (requestCount != null) {
            if (requestCount > 0) {
                view.findViewById<LinearLayout>(ViewIds.topView).show()
                view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).show()
                // The click listener is set again on every update; tapping opens the
                // contact-requests screen.
                view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).setOnClickListener { openContactRequests() }
                view.findViewById<LoopdTextView>(ViewIds.contactRequestBadge).text = requestCount.toString()
                updateTopViewBackground(view)
                // The spoken label is the count plus the translated text, e.g. 3 gives "3 "
                // followed by the pending-requests label.
                view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).contentDescription = requestCount.toString() + " " + Translations.translate("networking_label_pending_requests")
            } else {
                view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).hide()
                updateEmptyTopView(view)
            }
        }
    }

    fun exportContacts() {
        // Writes the CSV from the current view, then collapses the panel and ends the export.
        ContactExporter.exportCsv(view)
        collapsePanel()
        finishExport()
    }

    public override fun onSortByName() {
        resetListState()
        viewModel.sortByName()
    }

    public override fun onSortByCompany() {
        resetListState()
        viewModel.sortByCompany()
    }

    public override fun onSortByRecent() {
        resetListState()
        viewModel.sortByRecent()
    }

    public override fun onSortByGroup() {
        resetListState()
        viewModel.sortByGroup()
    }

    override fun onBackPressed(): Boolean {
        // With no adapter, back handling falls to the base class.
        val adapter = contactAdapter ?: return super.onBackPressed()
        // In selection mode, a back press only clears the selection and is consumed.
        return if (adapter.isSelectionMode) {
            adapter.clearSelection()
            true
        } else {
            super.onBackPressed()
        }
    }

    override fun onContactRemoved(contact: DataRecord) {
        contactAdapter?.removeContact(contact)
        refreshDiscoverVisibility()
    }

    /**
     * When the adapter reports no contacts, or there is no adapter, the top bar is hidden unless
     * the request row is visible, and the screen goes back to the discover intro.
     */
    private fun refreshDiscoverVisibility() {
        val view: View = view ?: return
        val selectedItems = (contactAdapter?.contactCount() ?: -1) > 0
        if (!selectedItems) {
            if (view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest).visibility != View.VISIBLE) {
                view.findViewById<LinearLayout>(ViewIds.topView).hide()
            }
            // The discoverable flag is passed as the loading flag, so the not-discoverable label
            // is written only when discovery is off.
            setLoading(viewModel.isDiscoverable())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (context?.applicationContext == null) return
        val view = view ?: return
        // The full menu appears only when the intro is hidden, an adapter exists and it has
        // contacts; every other case gets the single settings icon below.
        if (view.findViewById<View>(ViewIds.contactsDiscoverInfo).visibility != View.VISIBLE && contactAdapter != null) {
            if ((contactAdapter?.contactCount() ?: 0) > 0) {
                // Order-by is offered only while the search box is empty, e.g. with "ann" typed
                // only export and settings appear.
                if (StringUtils.isEmpty(view.findViewById<LoopdEditText>(ViewIds.searchView).text.toString())) {
                    val orderItem = menu.add(0, orderByMenuId, 0, Translations.translate("networking_label_order_by"))
                    orderItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                }
                val exportItem = menu.add(0, exportMenuId, 0, Translations.translate("networking_label_export"))
                exportItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                val settingsItem = menu.add(0, settingsMenuId, 0, Translations.translate("networking_action_settings"))
                settingsItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                super.onCreateOptionsMenu(menu, inflater)
                return
            }
        }
        // This fallback settings item uses a different translation key from the one in the full
        // menu, and it is always shown as an icon.
        val item = menu.add(0, settingsMenuId, 0, Translations.translate("networking_label_settings"))
        item?.setIcon(R.drawable.ic_more)
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Settings, order-by and export fall through to super after they are handled, so super's
        // return value is what is returned.
        when (item.itemId) {
            settingsMenuId -> openSettings()
            orderByMenuId -> showOrderByMenu()
            exportMenuId -> exportContacts()
            android.R.id.home -> return handleHomeUp(item)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With fragments on the back stack it returns false and leaves the event unhandled here; with
     * none, selection mode is cleared and the event consumed, otherwise super decides.
     */
    private fun handleHomeUp(item: MenuItem): Boolean {
        val currentActivity = activity ?: return super.onOptionsItemSelected(item)
        val backStackCount = currentActivity.supportFragmentManager.backStackEntryCount
        if (backStackCount <= 0) {
            val adapter = contactAdapter ?: return super.onOptionsItemSelected(item)
            if (adapter.isSelectionMode) {
                adapter.clearSelection()
                return true
            }
        } else if (backStackCount >= 1) {
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFileSaved(file: File?) {
        val ctx = context ?: return
        if (file == null) return
        val fileUri: Uri
        fileUri = if (24 <= Build.VERSION.SDK_INT) {
            FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName + ".fileprovider", file)
        } else {
            Uri.fromFile(file)
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Mobile app contacts export")
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.type = "text/csv"
        // Lets the receiving app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        sendShareIntent(intent)
    }

    override fun onResult(msgLocalization: String, finish: Boolean) {
        val view = view ?: return
        // The listener gets the finish flag and this fragment, so confirming the dialog can act on
        // it.
        val listener = DialogConfirmListener(finish, this)
        AlertDialogs.showActionDialog(view.context, false, "", Translations.translate(msgLocalization), Translations.translate("general_alert_button_ok"), listener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        // The host activity's intent is marked with "isChildActivity" each time the fragment's
        // activity is created.
        activity.intent.putExtra("isChildActivity", true)
        // Reload once this fragment is back on top of the back stack.
        backStackListener = androidx.fragment.app.FragmentManager.OnBackStackChangedListener {
            val count = activity.supportFragmentManager.backStackEntryCount
            if (count == 0) {
                // The view is read when the listener fires, so it may be null by then and is only
                // used through a safe call.
                val innerView = view
                innerView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                onRefresh()
            }
        }
        // Removed again in onDestroyView; if it were not removed, each new activity creation would
        // add another listener.
        activity.supportFragmentManager.addOnBackStackChangedListener(backStackListener!!)
        ContentUtils.track(this, ContentUtils.getContent("19", "list", null))
    }

    override fun showDiscoverPanel() {
        // The transaction is attempted only while the fragment is added; the tag lets
        // hideDiscoverPanel and findDiscoverPanelFragment find it later.
        if (isAdded) {
            val ac = activity ?: return
            val fm = ac.supportFragmentManager
            fm.beginTransaction()
                .add(R.id.discoverContainer, DiscoverPanelFragment.createFragment(), "DiscoverPanelFragment")
                .commit()
        }
    }
}
