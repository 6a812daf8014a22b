/*
 * Lets the user pick registrants to add to a chat and returns their ids to the caller. The list
 * first shows up to 15 people who have joined conversations in the current event. A search query
 * runs the registrant/searchChat request and, when it completes, lists rows from the
 * tmp_registrant table. Selected ids live in selectedIds: they are seeded from the participants
 * argument, toggled by tapping a row and mirrored by each row's checkbox. The Save menu item puts
 * the ids into an intent as registrant_ids and goes back.
 */
package app.inbox2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ObjectQueries;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ActionBarSearch;
import com.melvovio.app.views.Separator;
import localization.Translations;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsFragment extends BaseListFragment implements ActionBarSearch.Listener {

	/**
	 * Search UI in the action bar; this fragment receives its text changes and submitted queries.
	 */
	private ActionBarSearch actionMenu;
	/**
	 * Keeps selection order, which becomes the order of the returned ids.
	 */
	protected List<Integer> selectedIds = new ArrayList<>();

	/**
	 * Shows the separator and hides the empty placeholder; showEmptyState does the reverse.
	 */
	private void hideEmptyState(){
		rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
		rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
	}

	private void showEmptyState(){
		rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
		TranslatedTexts.setText(rootView, R.id.no_content_text, "inbox_label_start_typing");
		((ImageView)rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
		rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
	}

	/**
	 * Lists every registrant of the current event in tmp_registrant who is visible in chat, not
	 * deleted and not the current user, ordered by full name. When nothing matches, an alert
	 * appears and the previous adapter stays in place.
	 */
	private void loadSuggestedContacts(final Context ctx) {

		if (ctx != null) {

			hideEmptyState();
			Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator.setText(Translations.getText("inbox_label_suggested_contacts"));

			String eventId = EventSession.getInstance().getEventId();

			// full_name joins first name and last name with a space, turning nulls into empty
			// strings: firstname Ana and a null name give "Ana ". Rows where both names are empty
			// are excluded.
			String select_query="SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as "
					+ "full_name FROM tmp_registrant as registrant WHERE (registrant.firstname != '' OR registrant.name != '') AND "
					+ "id != '" + UserSession.getCurrentUser(ctx).optString("id", "") + "' AND eventid = '"
					+ eventId + "' AND visibleinchat = 1 AND isdeleted = 0 ORDER BY full_name";

			ObjectQueries.Mapping sqlMapper = new ObjectQueries.Mapping
					("full_name", null, "imageurl");

			List<ListItem> initItems= ObjectQueries.query
					(select_query, sqlMapper ,false );
			if( initItems.size() ==0 ) {
				AlertDialogs.show
						(getActivity(),false,"",Translations.getText("inbox_error_no_results"));
			} else {
				ListItem.ItemAdapter adapter = new ParticipantListAdapter(ctx,initItems);
				adapter.setLayoutResource(R.layout.cell_tcobject_compact);
				setListAdapter(adapter);
			}
		}
	}

	/**
	 * Shows up to 15 registrants who have joined any conversation in the current event, excluding
	 * the current user. GROUP BY keeps one row per person even when that person is in several
	 * conversations.
	 */
	private void loadConversationContacts(final Context ctx) {
		if (ctx != null) {
			hideEmptyState();
			Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			separator.setText(Translations.getText("inbox_label_suggested_contacts"));

			String eventId = EventSession.getInstance().getEventId();

			String select_query="SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as "
					+ "full_name FROM registrant JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id "
					+ "JOIN conversation ON conversationparticipant.conversationid = conversation.id "
					+ "WHERE conversationparticipant.status = 'joined' AND conversation.eventid = '"
					+ eventId + "' AND registrant.id != '"
					+ UserSession.getCurrentUser(ctx).optString("id", "")
					+ "' GROUP BY registrant.id ORDER BY registrant.name, registrant.firstname LIMIT 15";

			ObjectQueries.Mapping sqlMapper= new ObjectQueries.Mapping
					("full_name",null,"imageurl" );
			List<ListItem> initItems = ObjectQueries.query
					(select_query, sqlMapper,false );
			// The adapter is set even for an empty result, which clears the list before the empty
			// state is shown.
			ListItem.ItemAdapter adapter = new ParticipantListAdapter(ctx,initItems);
			adapter.setLayoutResource(R.layout.cell_tcobject_compact);
			setListAdapter(adapter);

			if (initItems == null || initItems.size() <= 0) {
				showEmptyState();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object obj = l.getItemAtPosition(position);
		if (obj instanceof ListItem) {
			ListItem item = (ListItem) obj;
			try {
				// Tapping toggles the row's registrant id. A non-numeric id throws, is printed and
				// leaves the selection unchanged, but the list is still refreshed.
				int registrantId = Integer.parseInt(item.getId());
				if( this.selectedIds.contains(registrantId)) {
					// Boxing makes remove delete the matching id; remove(int) would remove by
					// position instead.
					this.selectedIds.remove(new Integer(registrantId));
				}
				else {
					this.selectedIds.add(registrantId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		getArguments().getString("conversationId");
		Bundle extras = getArguments();
		// Ids passed as participants start selected, so those rows show as checked.
		if( extras != null && extras.containsKey("participants")) {
			int[] participants = extras.getIntArray("participants");
			for( int pid : participants ) {
				this.selectedIds.add(pid);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		actionMenu = new ActionBarSearch(getContext(), this);
		actionMenu.createMenu(menu, inflater);
		Context ctx = getContext();
		if (ctx != null) {
			// Item id 1 is the one onOptionsItemSelected treats as Save. It is added only when a
			// context exists.
			menu.add(0, 1, 0, Translations.getText("inbox_action_save"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused. On reuse it is first detached from its old parent,
		// because a view can have only one parent.
		if (rootView == null) {

			this.rootView = inflater.inflate(R.layout.fragment_message_add_participants, container, false);

		} else {
			viewReused = true;
			if (this.rootView.getParent() != null) ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
		}

		return this.rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Copies the selection in order: tapping 7 and then 3 returns [7, 3].
			final int[] ids = new int[selectedIds.size()];
			for ( int i = 0; i < ids.length ; i ++) {
				ids[i] = selectedIds.get(i);
			}
			Intent resultIntent = new Intent();
			resultIntent.putExtra("registrant_ids", ids);
			// The result is set before going back, so the caller can read registrant_ids.
			setResult(Activity.RESULT_OK, resultIntent);
			getActivity().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTextChanged(CharSequence s, int position) {
		// Only clearing the text reacts here, by showing the start-typing prompt; non-empty text
		// waits for onSearchQuery.
		if (s.toString().equals("")) {
			showEmptyState();
		}
	}

	/**
	 * The conversation contacts become the initial list each time the view is created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context ctx = getContext();
		if (ctx != null) {
			loadConversationContacts(ctx);
		}
	}

	@Override
	public void onSearchQuery(String q) {
		// An empty query restores the conversation contact list without a network call.
		if (q.equals("")) {
			loadConversationContacts(getContext());
		} else {
			new tasks.ApiTask(new callbacks.TaskCallback() {

				@Override
				public void onStart() {
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				}

				@Override
				public void onError(String msg) {
					// On error the dialog closes and the current list is kept.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

				}

				@Override
				public void onComplete() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// getContext is null once the fragment is detached, and loadSuggestedContacts
					// then does nothing.
					reloadSuggested(AddParticipantsFragment.this, getContext());

				}

			}, getActivity(), "registrant/searchChat", null).execute(q);
		}
	}

	/**
	 * Adds a selection checkbox to each row on top of the base item layout.
	 */
	private class ParticipantListAdapter extends ListItem.ItemAdapter {


		public ParticipantListAdapter(Context context, List<ListItem> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			Object obj = this.getItem(position);
			if (obj instanceof ListItem) {
				ListItem item = (ListItem) obj;

				int registrantId = Integer.parseInt(item.getId());
				CheckBox box = v.findViewById(R.id.checkbox);
				if(box != null){
					box.setVisibility(View.VISIBLE);
					// The checked state is set on every bind, so recycled rows do not keep the
					// previous row's state.
					box.setChecked(AddParticipantsFragment.this.selectedIds.contains(registrantId));
				}
			}
			return v;
		}

	}

	/**
	 * Static entry used by the search callback to reload the list from tmp_registrant.
	 */
	static void reloadSuggested(AddParticipantsFragment frag, Context ctx) {
		frag.loadSuggestedContacts(ctx);
	}
}
