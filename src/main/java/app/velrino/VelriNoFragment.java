/*
 * Shows a scavenger hunt's items in a list, lets the user scan codes to mark items found, and
 * shows a congratulations page or message once the group is fully scanned. onCreate reads the
 * launcher id, the group id and the launcher record from the arguments. onViewCreated creates the
 * manager, loads the stored items, starts a download that reloads the list on a "SUCCESS" status,
 * and may open a splash gallery. The scan button opens the scanner with request code 650;
 * onActivityResult looks up the code, and submitScan ticks the row and records the scan on an io
 * thread, then checks for completion on the main thread.
 */
package app.velrino;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;

import java.util.List;

import database.Database;
import dialogs.GuestEmailDialog;
import localization.Translations;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import session.UserSession;

public class VelriNoFragment extends BaseFragment {

	// fields

	private VelriNoManager huntRepository;
	/**
	 * Row from the "launchers" table keyed by launcherId. Its "eventid", "description" and
	 * "splashscreenurl" entries drive the download, the header text, the splash and the info
	 * action.
	 */
	private DataRecord launcherConfig;
	private ProgressBar progressBar;
	/**
	 * Null until refreshItems first shows a non-empty list; submitScan and showCompletion return
	 * early while it is null.
	 */
	private ItemAdapter itemAdapter;
	private String launcherId;
	private String groupId;
	/**
	 * Holds the download and reload subscriptions so onDestroyView can dispose them; clear()
	 * leaves the container usable if the view is created again.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	// submit a scanned code

	private void submitScan(String code) {
		if (itemAdapter == null) {
			return;
		}

		// Matches by the code field of the rows now in the adapter; -1 means no shown row has this
		// code.
		int position = itemAdapter.indexOfCode(code);

		if (position == -1) {
			return;
		}
		// The row is ticked before recording starts on the io thread, so the user sees feedback at
		// once.
		markItemChecked(position);

		ScavengerItem item = (ScavengerItem) itemAdapter.getItem(position);

		// recordScan returns true once the repository call returns, and onScanSubmitted then
		// checks for completion on the main thread.
		Observable.fromCallable(() -> recordScan(item))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onScanSubmitted);
	}

	private String getSourceType() {
		// Nested screens are the group screens that onListItemClick opens with "isNested" set; all
		// other screens report as launchers.
		return getArguments().getBoolean("isNested", false) ? "group" : "launcher";
	}

	private String getSourceId() {
		// Besides returning the id, the nested branch logs a "group" screen view on every call,
		// including calls made to build trackEvent arguments.
		if (getArguments().getBoolean("isNested", false)) {
			Analytics.tracker.trackScreen("group", groupId);

			return groupId;
		}
		// Top-level screens report the launcher id straight from the arguments, or null when it is
		// absent.
		return getArguments().getString("launcherid", null);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	private Boolean recordScan(ScavengerItem item) throws Exception {
		// Runs on the io scheduler. The event id comes from the launcher record and the item id
		// from the row that matched the scan.
		huntRepository.recordScan(launcherConfig.getString("eventid"), item.id);

		return true;
	}

	private void onScanSubmitted(Boolean recorded) throws Exception {
		// The Boolean is not inspected; completion is checked after any recorded scan.
		showCompletion();
	}

	private void launchScannerIfPermitted() {
		// Callback from GuestEmailDialog: the scanner opens only if a session token exists by
		// then.
		if (!StringUtils.isEmpty(UserSession.getToken(TCApplication.getInstance().getApplicationContext()))) {
			launchScanner();
		}
	}

	private void onScanButtonClick(View view) {
		// There are three cases: logged-in users scan at once, users without a token are first
		// asked for an email, and guests who already hold a token scan at once.
		if (UserSession.isLoggedIn(TCApplication.getInstance().getApplicationContext())) {
			launchScanner();
		} else if (StringUtils.isEmpty(UserSession.getToken(TCApplication.getInstance().getApplicationContext()))) {
			new GuestEmailDialog(
					view.getContext(),
					this::launchScannerIfPermitted, "")
					.show();
		} else {
			launchScanner();
		}
	}

	private List<ScavengerItem> fetchItems() throws Exception {
		// Called on the io thread by refreshItems, so the manager's group lookup stays off the
		// main thread.
		return huntRepository.getItemsForGroup(groupId);
	}

	private String syncEventData() throws Exception {
		// Uses its own VelriNoManager instead of huntRepository; syncHunt uses the returned status
		// string to decide whether the list reloads.
		return new VelriNoManager()
				.downloadScavengerItems(launcherConfig.getString("eventid"));
	}

	// launch the scanner

	private void launchScanner() {
		// Request code 650 must match the case in onActivityResult, which reads the scanned text
		// from the "SCAN_RESULT" extra.
		Navigator.openForResult(getActivity(), new Intent(), Navigator.SCANNER,
				Translations.getText("scan_title_scan"),
				650);
	}

	// show the list

	private void showItems(List<ScavengerItem> scavengerItems) {
		// Keeping the adapter in itemAdapter is what lets submitScan and markItemChecked find
		// rows; each reload replaces it.
		setListAdapter(itemAdapter = new ItemAdapter(getActivity(), scavengerItems));
	}

	private void showGroupItems(List<ScavengerItem> scavengerItems) {
		// Same as showItems; refreshItems picks this when the manager reports groups, so each row
		// is a group that a tap opens.
		setListAdapter(itemAdapter = new ItemAdapter(getActivity(), scavengerItems));
	}

	private void showCompletion() {
		// A download that finishes before any list is shown produces no completion message.
		if (itemAdapter == null) {
			return;
		}

		// The launcher record is read here without a null check, so a congratulations lookup needs
		// a matching "velrino" row whenever the group is fully scanned.
		DataRecord launcher = Database.getRecord("velrino", "launcherid", launcherId);
		// Completion is decided by the manager's stored state for the group, not by the rows on
		// screen.
		boolean fullyScanned = huntRepository.isGroupFullyScanned(groupId);

		// are all items found?
		if (fullyScanned) {
			// track the completed event
			Analytics.tracker.trackEvent("scavengerhuntcomplete", getSourceType(), getSourceId(), groupId);

			// When both keys exist, the web page wins over the text dialog.
			if (launcher.containsKey("congratulationsurl")) {
				// launch the web url
				Intent intent = new Intent();

				String url = launcher.getString("congratulationsurl");
				// Adds "&" when the URL already has a query, otherwise "?": "page?l=en" becomes
				// "page?l=en&appid=A&deviceid=D".
				url += url.contains("?") ? "&" : "?";
				url += "appid=" + AppLogger.appId + "&deviceid=" + DeviceUtils.getDeviceId(getActivity());
				intent.putExtra("url", url);

				Navigator.openScreen(getActivity(), intent, Navigator.WEB,
						Translations.getText("catalog_title_detail"));
			} else
				if (launcher.containsKey("congratulationstext")) {
					AlertDialogs.show(getActivity(), false, "",
							launcher.getString("congratulationstext"));
				}
		}
	}

	private void showSplashIfNeeded() {
		// The splash shows once per event: the flag is stored under the event id before the
		// gallery opens, so later visits skip it. The info menu item can still open it.
		if (launcherConfig.containsKey("splashscreenurl")
				&& !huntRepository.isExplanationImageShown(launcherConfig.getString("eventid", false))) {
			huntRepository.setExplanationImageShown(launcherConfig.getString("eventid", false), true);

			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcherConfig.getString("splashscreenurl"));
			intent.putExtra("showClose", true);

			startActivity(intent);
		}
	}

	/**
	 * Downloads the scavenger items of the event and reloads the screen.
	 */
	private void syncHunt() {
		Observable.fromCallable(this::syncEventData)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<String>(){

			@Override
			public void onComplete() {
				hideProgress();
			}

			@Override
			public void onSubscribe(Disposable d) {
				disposables.add(d);
			}

			@Override
			public void onNext(String status) {
				// An empty status skips both the reload and the completion check; onComplete still
				// hides the progress bar.
				if (StringUtils.isEmpty(status)) {
					return;
				}

				// Only "SUCCESS" reloads the list. refreshItems is asynchronous, so the completion
				// check below runs before the reloaded list arrives.
				if ("SUCCESS".equals(status)) {
					refreshItems();
				}

				showCompletion();
			}

			@Override
			public void onError(Throwable e) {
				hideProgress();
				// The toast is guarded because the fragment may have been detached by the time the
				// download fails.
				if (getActivity() != null) Toast.makeText(getActivity(),
						Translations.getText("general_alert_message_please_check_your_connection"),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	// handle events

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ScavengerItem item = (ScavengerItem) l.getItemAtPosition(position);

		// getHasGroups decides whether rows are groups, which open a nested copy of this screen,
		// or plain items, which open the detail screen.
		if (huntRepository.getHasGroups()) {
			// go into the group
			Intent intent = new Intent();
			// The row's id becomes the nested screen's groupid, and launcherid is passed along so
			// that screen reads the same launcher record.
			intent.putExtra("groupid", item.id);
			intent.putExtra("isNested", true);
			intent.putExtra("launcherid", launcherId);

			Navigator.openScreen(getActivity(), intent, Navigator.GROUP, item.title);
		} else {
			// no sub groups, open the detail screen for this item
			Intent intent = new Intent();
			intent.putExtra("id", item.id);

			Navigator.openScreen(getActivity(), intent, Navigator.DETAIL,
					Translations.getText("catalog_title_detail"));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 650:
				// Returns when there is no result intent or no scanned text.
				if (intent == null || StringUtils.isEmpty(intent.getStringExtra("SCAN_RESULT"))) {
					return;
				}

				String scanCode = intent.getStringExtra("SCAN_RESULT");
				// Tracking and logging happen before the lookup, so unknown codes are recorded
				// too.
				Analytics.tracker.trackEvent("scannedscavengerhunt", getSourceType(), getSourceId(), scanCode);
				AppLogger.LogWriter.log("Scavenger Hunt", "Scan code : " + scanCode);

				// The lookup goes through the manager for this group, not through the list. An
				// empty id means no item has the code, and a non-empty scanned marker means it was
				// already found.
				ScavengerItem scavengerItem = huntRepository.findScancodeItem(groupId, scanCode);

				if (StringUtils.isEmpty(scavengerItem.id)) {
					Toast.makeText(getActivity(),
							Translations.getText("velrino_label_no_results_for_this_code"),
							Toast.LENGTH_SHORT).show();

				} else
					if (StringUtils.isEmpty(scavengerItem.scanned)) {
						// submitScan then finds the row by code in the shown list; if the list
						// does not hold it, nothing is ticked or recorded.
						submitScan(scanCode);
					} else {
						Toast.makeText(getActivity(),
								Translations.getText("velrino_label_already_scanned"),
								Toast.LENGTH_SHORT).show();
					}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// getString returns null for a missing key, so groupid is null when the arguments lack it.
		launcherId = getArguments().getString("launcherid");
		// Loaded once here; later methods read keys from this record directly.
		launcherConfig = Database.getRecord("launchers", "id", launcherId);
		groupId = getArguments().getString("groupid");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (launcherConfig.containsKey("splashscreenurl")) {
			// Item id 16 is matched in onOptionsItemSelected; the item is added only when a splash
			// URL is configured.
			MenuItem item = menu.add(Menu.NONE, 16, Menu.NONE, Translations.getText("velrino_action_info"));
			item.setIcon(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_info,
					Translations.getColor("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept across view recreations. On reuse it is detached from its old
		// parent so it can be attached again, and viewReused is set.
		if (NetworkUtils.isViewNull(rootView)) {
			rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
		} else {
			viewReused = true;
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		disposables.clear();
	}

	/**
	 * Marks the row found in memory and animates it. Rows that are not visible are redrawn through
	 * notifyDataSetChanged; a visible row fades its initial out and the checked icon in over one
	 * second.
	 */
	public void markItemChecked(int position) {
		ScavengerItem item = (ScavengerItem) itemAdapter.getItem(position);

		if (item == null) {
			return;
		}

		// getView treats any non-empty value as scanned, so "0" is enough to draw the checked
		// icon.
		item.scanned = "0";

		// notify adapter
		View view = itemAdapter.getVisibleItemView(position);

		if (view == null) {
			itemAdapter.notifyDataSetChanged();
		} else {
			TextView initial = (TextView) view.findViewById(R.id.initial);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			// do our flash animation
			initial.animate().alpha(0.0f).setDuration(1000);
			// Alpha is set to zero before the icon is made visible, so it fades in from
			// transparent instead of appearing at full opacity.
			icon.setAlpha(0.0f);

			icon.setVisibility(View.VISIBLE);
			icon.animate().alpha(1.0f).setDuration(1000);
			icon.setImageResource(R.drawable.scavenger_checked);
		}
	}

	public void refreshItems() {
		Observable.fromCallable(this::fetchItems)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new Observer<List<ScavengerItem>>() {
						@Override
						public void onSubscribe(Disposable d) {
							disposables.add(d);
						}

						@Override
						public void onNext(List<ScavengerItem> scavengerItems) {
							// A null or empty result leaves the current list and itemAdapter
							// unchanged.
							if (scavengerItems == null || scavengerItems.isEmpty()) {
								AppLogger.LogWriter.log("Scavenger Hunt", "No items found");
							} else if (huntRepository.getHasGroups()) {
								showGroupItems(scavengerItems);
							} else {
								showItems(scavengerItems);
							}
						}

						@Override
						public void onComplete() {

						}

						@Override
						public void onError(Throwable e) {
						}
					});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 16 is the id added in onCreateOptionsMenu; this reopens the splash whatever the shown
		// flag says.
		if (item.getItemId() == 16) {
			// launch the splash screen
			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcherConfig.getString("splashscreenurl"));
			intent.putExtra("showClose", true);

			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		ContentUtils.loadContent(this,
				ContentUtils.getPage("92", "list", null));

		TextView description = (TextView) view.findViewById(R.id.description);

		if (launcherConfig.containsKey("description")) {
			description.setText(launcherConfig.getString("description"));

		} else {
			description.setVisibility(View.GONE);
		}

		ImageView addButton = (ImageView) view.findViewById(R.id.add_button);

		// set up the floating scan button
		addButton.setVisibility(View.VISIBLE);

		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		oval.getPaint().setColor(Translations.getColor("navbarColor"));

		// On a white navbar the QR icon is tinted with the navigation color; otherwise the
		// button's image is left as set.
		if (Translations.getColor("navbarColor") == Color.WHITE) {
			addButton.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_qr,
					Translations.getColor("navigationColor")));
		}

		addButton.setBackground(oval);
		addButton.setContentDescription(Translations.getText("general_action_scan"));
		addButton.setOnClickListener(this::onScanButtonClick);

		// set up and refresh the content
		huntRepository = new VelriNoManager();

		// huntRepository must exist before these three calls. Stored items show first, then the
		// download may reload them, and the splash check runs without waiting for either.
		refreshItems();
		syncHunt();
		showSplashIfNeeded();

		// For nested screens getSourceId also logs a "group" screen view, so two screen events are
		// sent here.
		Analytics.tracker.trackScreen(getSourceType(), getSourceId());
	}

	/**
	 * The adapter which shows the items for the scavenger hunt.
	 */
	private class ItemAdapter extends ArrayAdapter<ScavengerItem> {
		public ItemAdapter(Context context, List<ScavengerItem> items) {
			super(context, 0, items);
		}

		/**
		 * Return the position in the list for the item associated with the
		 * given code.
		 *
		 * @param code
		 *            The code the items are stored with.
		 * @return The index of the item.
		 */
		public int indexOfCode(String code) {
			// A linear scan where the first match wins, so duplicate codes resolve to the lowest
			// position. Items with an empty code never match.
			int size = getCount();
			for (int i = 0; i < size; i++) {
				ScavengerItem item = (ScavengerItem) getItem(i);

				if (!StringUtils.isEmpty(item.code) && item.code.equals(code)) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * Return the view for given position
		 *
		 * @param pos
		 *            The position
		 */
		public View getVisibleItemView(int pos) {
			// Example: with the first visible position 10 and 5 children, positions 10 to 14 are
			// visible, so 12 maps to child 2 and 15 returns null.
			final int firstListItemPosition = getListView().getFirstVisiblePosition();
			final int lastListItemPosition = firstListItemPosition + getListView().getChildCount() - 1;

			if (pos < firstListItemPosition || pos > lastListItemPosition) {
				// this method was called but the given position is not visible !
				return null;
			} else {
				// convert the absolute position to a relative position
				final int childIndex = pos - firstListItemPosition;
				return getListView().getChildAt(childIndex);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScavengerItem item = (ScavengerItem) getItem(position);

			// Recycled views arrive through convertView, so a new view is inflated only when none
			// can be reused.
			if (convertView == null) {
				// there is no view to reuse, so inflate a new one
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.cell_tcobject_square, parent, false);
			}

			// get references to the various elements
			TextView text = (TextView) convertView
					.findViewById(R.id.text);
			TextView sub1 = (TextView) convertView
					.findViewById(R.id.sub1);
			TextView sub2 = (TextView) convertView
					.findViewById(R.id.sub2);
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.icon);

			// set the text of each element in the list item
			text.setText(item.title);

			// Set on every call because a recycled view may carry state from another row.
			sub1.setVisibility(View.GONE);
			sub2.setVisibility(View.GONE);

			icon.setVisibility(View.VISIBLE);

			// An empty scanned marker shows the trophy icon; any other value shows the checked
			// icon, matching what markItemChecked animates.
			if (StringUtils.isEmpty(item.scanned)) {
				icon.setImageResource(R.drawable.scavenger_throphy);
			} else {
				icon.setImageResource(R.drawable.scavenger_checked);
			}

			return convertView;
		}

	}

}
