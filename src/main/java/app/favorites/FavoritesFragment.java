/*
 * A list fragment that shows saved items in one of two modes, conference bag or personal program,
 * using an adapter, item type and mode passed to newInstance. A tap opens the item's detail screen
 * for its type. A long press asks for confirmation, then removes the item from the local database
 * and the adapter, triggers a sync or personal-program update depending on the mode, and logs an
 * analytics event. The root view is inflated once and reused, and the empty state is shown only
 * when the adapter is null or has no items.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PersonalProgramUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;

import localization.Translations;
import database.Database;

public class FavoritesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

	private View rootView;
	private ListItem.ItemAdapter adapter;
	private ItemType itemType;
	private ListMode listMode;

	/**
	 * The three values are assigned straight to fields; a null adapter is allowed and is treated
	 * as an empty list in onActivityCreated.
	 */
	public static FavoritesFragment newInstance(ListItem.ItemAdapter adapter, ItemType itemType, ListMode listMode) {
		FavoritesFragment fragment = new FavoritesFragment();
		fragment.adapter = adapter;
		fragment.itemType = itemType;
		fragment.listMode = listMode;

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);

		// The empty container and its translated text are set once, when the activity is created,
		// not on later adapter changes.
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.empty)).setText(Translations.get("favorites_alert_message_add_content"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached root view is detached from its old parent first, because a View can have only
		// one parent and returning it while still attached would make adding it to the new
		// container fail.
		if(NetworkUtils.isViewNull(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onPause() {

		// Dropping the drawable on pause frees the image, and onResume sets it again if the list
		// is still empty.
		super.onPause();
		((ImageView) rootView.findViewById(R.id.emptyimg)).setImageDrawable(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter != null && adapter.getCount() == 0) {
			ImageView empty = ((ImageView) rootView.findViewById(R.id.emptyimg));
			// The image is chosen by mode and forced to 200 dp on each side, converted to pixels
			// for the current display.
			empty.setImageResource((listMode == ListMode.ConferenceBag) ? R.drawable.empty_conf_bag : R.drawable.empty_pers_prog);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) empty.getLayoutParams();
			lp.height = DisplayUtils.dpToPx(200.0F, getActivity());
			lp.width = DisplayUtils.dpToPx(200.0F, getActivity());
			empty.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Object item = parent.getItemAtPosition(position);

		if (item instanceof ListItem) {

			// Mandatory sessions and read-only agendas cannot be removed from the personal program
			if (listMode == ListMode.PersonalProgram && itemType == ItemType.Session) {
				String sessionId = ((ListItem) item).getId();
				DataRecord session = Database.getFirst("persprog", "sessionid", sessionId);
				DataRecord personalsettings = Database.getFirst("personalsettings", "eventid", EventSession.getCurrent().getEventId());
				boolean mandatory = session.getString("mandatory", "0").equals("1");
				boolean personalagendaisreadonly = personalsettings.getString("myagendareadonly", "0").equals("1");

				if (mandatory || personalagendaisreadonly) {
					return false;
				}
			}

			// The deletion runs only when the user confirms; the no-button has a null listener.
			ActionDialog.ActionDialogListener confirmListener = new ActionDialog.ActionDialogListener() {
				@Override
				public void onActionClick(View dialogView, ActionDialog dialog) {
					dialog.dismiss();
					String id;
					String idString;
					String type;

					// Conference bag entries are soft-deleted: deleted is set to "1" and synced to
					// "0" so the following sync can send the removal. Other items match on the row
					// id, and every other type matches on tableid plus the typeToKey value, for
					// example "bravano" for Exhibitor.
					if (listMode == ListMode.ConferenceBag) {
						ContentValues cv = new ContentValues();
						cv.put("deleted", "1");
						cv.put("synced", "0");

						if (itemType == ItemType.Other) {
							id = ((ListItem) item).getId();

							Database.update("personal", cv, "type == 'confbag' AND id =='" + escapeSql(id) + "'");
						} else {
							id = ((ListItem) item).getId();

							Database.update("personal", cv, "type == 'confbag' AND tableid =='" + escapeSql(id) + "'" + " AND table_value == '"
									+ typeToKey(itemType) + "'");
						}

						ApiClient.sync(getActivity(), null);
					} else {
						// The column name comes from the type name, so Session gives "sessionid"
						// and Exhibitor gives "bravanoid". Here the id is bound as a parameter,
						// not escaped into the SQL text.
						idString = itemType.toString().toLowerCase();
						type = (idString.equals("exhibitor") ? "bravano" : idString) + "id";
						id = ((ListItem) item).getId();

						Database.delete("persprog", type + " = ?", new String[]{id});

						PersonalProgramUtils.removeItem(getActivity(), EventSession.getCurrent().getEventId(), itemType.toString().toLowerCase(),
								((ListItem) item).getId());
					}

					// The item is removed from the adapter after the stored change, so the list
					// updates without reloading.
					adapter.remove(item);
					adapter.notifyDataSetChanged();

					if (listMode == ListMode.ConferenceBag) {
						// For the conference bag the label is the singular of the type key, such
						// as the singular of "sessions" for Session.
						Analytics.track("removeconfbag", StringUtils.toSingular(typeToKey(itemType)), ((ListItem) item).getId());
					} else if (listMode == ListMode.PersonalProgram) {
						Analytics.track("removepersprog", "persprog", ((ListItem) item).getId());
					}
				}
			};

			AlertDialogs.showConfirmDialog(getActivity(), false, "", Translations.get("favorites_alert_message_are_you_sure_delete"),
					Translations.get("general_alert_button_yes"), Translations.get("general_alert_button_no"), confirmListener, null);
		}
		// Any other long press is consumed, even when the item is not a ListItem and
		// nothing is shown.
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long i) {
		ListItem item;
		Object itemObj;
		String id;

		itemObj = l.getItemAtPosition(position);
		if (itemObj instanceof ListItem) {
			item = (ListItem) itemObj;

			id = item.getId();

			Intent intent = new Intent();

			// Agenda has no case here, so tapping an Agenda item opens nothing.
			switch (itemType) {
			case Session:
				intent.putExtra("id", id);

				// Both branches open the same session target; the flag only adds the isFromAgenda
				// extra.
				if (FeatureFlags.isEnabled("107")) {
					intent.putExtra("isFromAgenda", true);
					Navigator.open(getActivity(), intent, Navigator.sessionTarget, Translations.get("session_title_detail"));
				} else {
					Navigator.open(getActivity(), intent, Navigator.sessionTarget, Translations.get("session_title_detail"));
				}
				break;
			case Exhibitor:
				intent.putExtra("id", id);
				Navigator.open(getActivity(), intent, Navigator.exhibitorTarget, Translations.get("exhibitor_title_detail"));
				break;
			case Attendee:
				intent.putExtra("id", id);
				Navigator.open(getActivity(), intent, Navigator.attendeeTarget, Translations.get("attendee_title_detail"));
				break;
			case Catalog:
				intent.putExtra("id", id);
				Navigator.open(getActivity(), intent, Navigator.catalogTarget, Translations.get("catalog_title_detail"));
				break;
			case Other:
				// Other items carry a URL read from the extra column of their personal row, and
				// the item's own title becomes the screen title.
				intent.putExtra("url", Database.getFirst("personal", "id", id).getString("extra"));
				Navigator.open(getActivity(), intent, Navigator.otherTarget, item.getTitle());
				break;
			}
		}
	}

	/**
	 * Session and Agenda both map to "sessions". All six constants have a case, so the default
	 * branch, which returns the constant's name, is reached only for a constant without one.
	 */
	private String typeToKey(ItemType value) {

		switch (value) {
		case Session:
			return "sessions";
		case Exhibitor:
			return "bravano";
		case Attendee:
			return "attendees";
		case Catalog:
			return "catalog";
		case Other:
			return "other";
		case Agenda:
			return "sessions";
		default:
			return value.toString();
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public enum ListMode {
		ConferenceBag, PersonalProgram
	}

	/**
	 * Agenda is used only in typeToKey, where it shares the "sessions" key with Session.
	 */
	public enum ItemType {
		Session, Exhibitor, Attendee, Catalog, Other, Agenda
	}
}
