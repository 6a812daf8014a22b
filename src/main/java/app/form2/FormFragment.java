/*
 * Runs a form of one or more screens. A background task loads the form record, by launcher id or
 * else by linked object id, and checks the already-submitted and login rules. The form's screens
 * are then shown one at a time as FormScreenFragment instances in the fl_form_screen container.
 * Each Next or Submit click first validates the visible screen through saveCurrentScreen, which
 * stores its answers in answersByScreen under screenIndex and may redirect to a branch target.
 * Online submission goes through a background task; offline submission uses a plain thread plus
 * offline sync, and the result leads to a confirmation, a reset to the first screen, or leaving.
 */
package app.form2;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppLogger.LogWriter;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.FieldRecord;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.ActionDialog.BaseDialogListener;
import com.melvovio.app.views.AlertDialogs;

import common.Pair;
import database.Database;
import localization.Translations;
import session.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends BaseFragment implements OnClickListener, BackgroundTaskUtil.TaskListener {

	private Button nextButton;
	private Button prevButton;
	private Button submitButton;
	private FieldRecord form;
	/**
	 * Position in screens of the screen on display, and the key under which that screen's answers
	 * are stored.
	 */
	private int screenIndex = 0;
	private List<FieldRecord> screens;
	/**
	 * Answers per screen index, written by saveCurrentScreen and saveScreenAnswers and sent whole
	 * on submit.
	 */
	private HashMap<Integer, JSONArray> answersByScreen = new HashMap<Integer, JSONArray>();
	private String launcherId;
	private String linkedObjectId;
	private String confirmationText;
	private TextView indicator;
	/**
	 * Field id to sticky value, gathered while validating screens and stored through FormApi after
	 * a successful or offline submit.
	 */
	private HashMap<String, String> stickyValues = new HashMap<String, String>();
	/**
	 * True when any option of this form's fields names a next screen; updateIndicator then hides
	 * the screen count.
	 */
	private boolean hasBranching = false;
	private View anonymousBox;
	private View anonymousSeparator;
	/**
	 * Kept as the string "1" or "0" because it is passed as is to the submit calls; "0" also lets
	 * trySubmit demand a login.
	 */
	private String postAnonymously = "0";
	/**
	 * Set when an already-filled form is opened from a slide-in launcher; Next and Submit then
	 * only show the already-filled dialog.
	 */
	private boolean alreadySubmitted = false;

	// Copies the JSONObjects of an array into a list; used below API 19, where JSONArray.remove is missing
	private List<JSONObject> toJsonObjectList(JSONArray array) {
		int length = array.length();
		List<JSONObject> objects = new ArrayList<JSONObject>(length);
		for(int i = 0; i < length; i++) {
			JSONObject object = array.optJSONObject(i);
			// Entries that are not JSONObjects are skipped.
			if (object != null)
				objects.add(object);
		}
		return objects;
	}

	private void closeForm() {
		Navigator.goBack(this);
	}

	private void hideAnonymousOption() {
		anonymousBox.setVisibility(View.GONE);
		anonymousSeparator.setVisibility(View.GONE);
	}

	private void loadFormDetails() {
		BackgroundTaskUtil.startTask(this, "TASK_ID_GET_DETAILS", null);
	}

	/** The login that the form asked for before its first screen loads the form. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Details load only while no screens are shown yet, so a later login result does not
		// restart a form in progress.
		if (resultCode == android.app.Activity.RESULT_OK && screens == null && UserSession.isLoggedIn()) loadFormDetails();
	}

	private Object fetchFormDetails(Object data) {
		Object form;
		// An empty launcherId selects the linked-object lookup; onCreate has already left if both
		// ids are empty.
		if (StringUtils.isEmpty(launcherId)) {
			FormApi api = new FormApi();
			form = api.fetchFormByLinkedObject(getContext(), linkedObjectId);
		} else {
			FormApi api = new FormApi();
			form = api.fetchFormByLauncher(getContext(), launcherId);
		}
		return form;
	}

	private Object submitFormData(Object data) {
		Object response = null;
		// Only a HashMap payload is submitted; any other payload yields null, which
		// onFormSubmitted reports as an error.
		if (null!=data&&data instanceof HashMap)
			response = submitForm((HashMap<Integer, JSONArray>) data);
		return response;
	}

	private Object submitForm(HashMap<Integer, JSONArray> data) {
		Object anonymous = postAnonymously;
		FormApi api = new FormApi();
		return api.submitForm(getContext(), form.getValue("id"), data, launcherId, linkedObjectId, (String) anonymous);
	}

	private void goToNextScreen() {
		// saveCurrentScreen may have set screenIndex to one before a branch target, so the
		// increment in moveToNextScreen lands on that target.
		if (!saveCurrentScreen()) {
			return;
		}
		moveToNextScreen();
	}

	private void trySubmit() {
		if (!saveCurrentScreen()) {
			return;
		}

		// Events with login type "loginenabled" or "private" need a logged-in user unless the
		// anonymous box is ticked.
		Boolean loginRequired = (UserSession.getLoginType(getActivity()).equals("loginenabled")
				|| UserSession.getLoginType(getActivity()).equals("private"));

		if(loginRequired && !UserSession.isLoggedIn() &&
				postAnonymously.equals("0")){
			//User is not logged in, promt login!
			showLoginPrompt();
			return;
		}

		Analytics.AnalyticsTracker.trackEvent("submittedform", "form", form.getValue("id"));
		// Online, answersByScreen goes to the TASK_ID_SUBMIT task; offline, it is sent from a
		// thread and the sync is started right away.
		if (NetworkUtils.isConnected(getContext()))
			BackgroundTaskUtil.startTaskWithMessage(this, "TASK_ID_SUBMIT", answersByScreen,
					Translations.getText("photosharer_alert_message_uploading"));
		else {
			sendAnswersInBackground();
			saveStickyValues(stickyValues);
			// With confirmOnOk true, the OK button opens the confirmation screen before the form
			// closes.
			showMessage(getContext(), Translations.getText("form_alert_message_offline"), true);
			startOfflineSync();
		}
	}

	private void onFormDetailsLoaded(Object data) {
		// A missing or unexpected result shows a toast and leaves the form.
		if (null==data||!(data instanceof FieldRecord)) {
			Toast.makeText(getContext(), Translations.getText("general_alert_message_something_wrong"),
					Toast.LENGTH_SHORT).show();
			Navigator.goBack(FormFragment.this);
			return;
		}
		View view = getView();
		if (null!=view)
			view.findViewById(R.id.iv_form_loading_place_holder).setVisibility(View.GONE);
		FieldRecord form = (FieldRecord) data;
		// Without a launcher an already-filled form ends here; with one, only a slide-in launcher
		// goes on, in read-only mode through alreadySubmitted.
		if(form.hasKey("KEY_ALREADY_SUBMITTED")){
			if(StringUtils.isEmpty(launcherId)){
				showMessage(getContext(), Translations
						.getText("form_error_alreadyfilledin"), false);
				return;
			} else {

				FieldRecord event = Database.findFirst("events", "id",
						EventSession.getInstance().getId());
				String dialogType = event.getValue("launcherview", "");

				if (!dialogType.equals("slidein")) {
					showMessage(getContext(), Translations
							.getText("form_error_alreadyfilledin"), false);
					return;
				}
				alreadySubmitted = true;
			}
		}

		this.form = form;

		//check if login is required to submit this form
		Boolean loginRequired = (UserSession.getLoginType(getActivity()).equals("loginenabled")
				|| UserSession.getLoginType(getActivity()).equals("private"));

		// A login is asked for only when the form disallows anonymous posts and the event needs a
		// login; onActivityResult reloads the details once RESULT_OK arrives with the user logged
		// in.
		if(form.getString("allowanonymoussubmissions","0", false).equals("0") &&	loginRequired && !UserSession.isLoggedIn()){
			//Form does not allow anonymous submissions & user is not logged in, promt login!
			requireLogin();
			return;
		}

		String label = form.getValue("submissionbuttonlabel");
		confirmationText = form.getValue("submissionconfirmationtext");
		if(StringUtils.isEmpty(label)) label = Translations.getText("form_action_submit");
		submitButton.setText(label);
		String formId = form.getValue("id");

		// A null id becomes SQL NULL, so formid=NULL matches no rows and hasBranching stays false;
		// any other id is escaped and quoted as a literal.
		String formIdLiteral = null == formId ? "NULL" : DatabaseUtils.sqlEscapeString(formId);

		// The nested selects go from this form's screens to their fields, then to the options of
		// those fields that set a next screen id.
		hasBranching = !Database.rawQuery("select formflow_nextscreenid from formfieldoptions where formflow_nextscreenid IS NOT NULL AND formfieldid IN ( select id from formfields where formscreenid IN ( select id from formscreens where formid="+formIdLiteral+"))").isEmpty();

		// Adding 0 makes order_value compare as a number rather than as text.
		showScreens(Database.queryTable("formscreens", "formscreens.formid", form.getValue("id"), "order_value +0 DESC"));
	}

	private void onFormSubmitted(Object data) {
		// A bad result keeps the form open so the user can try again.
		if (null==data||!(data instanceof JSONObject)) {
			Toast.makeText(getContext(), Translations.getText("general_alert_message_something_wrong"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Analytics.AnalyticsTracker.trackEvent("submittedform", "form", form.getValue("id"),
				new Pair<String, String>("userid", UserSession.getUserId(TCApplication.getInstance().getApplicationContext())),
				new Pair<String, String>("source", "Screen"));

		FieldRecord event = Database.findFirst("events", "id",
				EventSession.getInstance().getId());
		String dialogType = event.getValue("launcherview", "");

		JSONObject result = (JSONObject) data;
		String status = result.optString("status", "0");
		// Only status "1" counts as success; a missing status defaults to "0".
		if ("1".equals(status)) {
			if (!stickyValues.isEmpty())
				saveStickyValues(stickyValues);
			finishWithConfirmation();
		} else {
			String error = result.optString("error", "");
			// Handles a server-side already-filled error with the same launcher rules as
			// onFormDetailsLoaded.
			if ("Already Submitted".equals(error)) {
  				if(StringUtils.isEmpty(launcherId)){
  					showMessage(getContext(), Translations
  							.getText("form_error_alreadyfilledin"), false);
  					return;
  				} else {
  					if (!dialogType.equals("slidein")) {
  						showMessage(getContext(), Translations
  								.getText("form_error_alreadyfilledin"), false);
  						return;
  					}
  					alreadySubmitted = true;
  					showAlreadyFilledDialog();
  					screenIndex = 0;
  					showScreens(screens);
  				}
			}
		}

		// Reached after success as well: a slide-in launcher gets a fresh form on the first screen
		// with answers cleared, and any other source leaves.
		if (!StringUtils.isEmpty(launcherId) && dialogType.equals("slidein")){
			screenIndex = 0;
			answersByScreen.clear();
			showScreens(screens);
		} else {
			Navigator.goBack(this);
		}

	}

	private void startOfflineSync() {
		ApiClient.startOfflineSync(getContext());
	}

	private boolean saveCurrentScreen() {
		// Without a screen fragment, nothing is saved and false blocks both Next and Submit.
		Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
		if (null==current)
			return false;
		JSONArray answers = new JSONArray();
		String branchingTo = "";
		boolean valid = true;
		View view = current.getView();

		// The screen's root must be a ScrollView whose first child is a LinearLayout of field
		// rows; children that are not FormFieldView are skipped.
		if (null!=view&&view instanceof ScrollView) {
			ScrollView scrollView = (ScrollView) view;
			LinearLayout container = (LinearLayout) scrollView.getChildAt(0);
			int fieldCount = container.getChildCount();
			boolean errorExists = false;
			for (int i=0; i<fieldCount; i++) {
				View child = container.getChildAt(i);
				if (child instanceof FormFieldView) {
					FormFieldView fieldView = (FormFieldView) child;
					if (fieldView.isValid()) {
						Object fieldData = fieldView.getData();
						if (null!=fieldData) {
							// A field gives either one answer object or an array of them; arrays
							// are flattened into answers.
							if (fieldData instanceof JSONObject) {
								answers.put(fieldData);
							} else if (fieldData instanceof JSONArray) {
								JSONArray list = (JSONArray) fieldData;
								int size = list.length();
								for (int ii = 0; ii < size; ii++) {
									try {
										answers.put(list.get(ii));
									} catch (JSONException e) {
										LogWriter.log("Form UI", "Error while getting field data : " + e.getMessage());
									}
								}
							}
						}
						if (fieldView.isSticky()) {
							stickyValues.put(fieldView.getFieldId(), fieldView.getStickyValue());
						}
						// The first valid field with branching decides the target; later ones are
						// ignored.
						if (fieldView.hasBranching() && StringUtils.isEmpty(branchingTo)) {
							branchingTo = fieldView.getNextScreenId();
						}
					} else if (fieldView.hasError()) {
						fieldView.showError();
						if (!errorExists) {
							// Only the first erroneous field gets focus, so the view scrolls to
							// the topmost problem.
							fieldView.getParent().requestChildFocus(fieldView, fieldView);
							errorExists = true;
						}
						valid = false;
					}
				}
			}
		}
		// Answers are stored under the current index before jumpToScreen moves it; an empty target
		// or "0" means the next screen in order.
		if (valid) {
			answersByScreen.put(screenIndex, answers);
			if (!StringUtils.isEmpty(branchingTo) && !"0".equals(branchingTo))
				jumpToScreen(branchingTo);
		}

		return valid;
	}

	private void showAlreadyFilledDialog() {
		String message = Translations
				.getText("form_error_alreadyfilledin");
		AlertDialogs.showAlert(getContext(), false, "", message);
	}

	private void showAnonymousOptionIfAllowed() {
		if(form.getValue("allowanonymoussubmissions", "0").equals("1")){
			anonymousBox.setVisibility(View.VISIBLE);
			anonymousSeparator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example with 3 screens: index 2 shows Prev and Submit; index 0 with an empty back stack
	 * shows only Next; a single screen shows only Submit.
	 */
	private void updateNavigationButtons() {
		hideAnonymousOption();
		int screenCount = screens.size();
		if (1 < screenCount) {
			// This branch returns before the disabling below, so Submit keeps its current enabled
			// state on the last screen.
			if ((screenIndex+1) == screenCount) { // submit
				submitButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
				showAnonymousOptionIfAllowed();
				return;
			} else {
				// The first screen keeps Prev while the back stack still holds entries.
				if (0==screenIndex && 0>= getActivity().getSupportFragmentManager().getBackStackEntryCount()) // 1st
					prevButton.setVisibility(View.GONE);
				else
					prevButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.GONE);
			}
		} else {
			submitButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			showAnonymousOptionIfAllowed();
		}
		// The buttons stay disabled until setNavigationEnabled(true) is called.
		nextButton.setEnabled(false);
		submitButton.setEnabled(false);
	}

	private void showMessage(Context context, String message, final boolean confirmOnOk) {
		BaseDialogListener listener = new BaseDialogListener() {
			@Override
			public void onAction(View view, ActionDialog dialog) {
				dialog.dismiss();
				if (confirmOnOk)
					finishWithConfirmation();
				closeForm();
			}
		};
		AlertDialogs.showActionDialog(context, false, "", message,
				Translations.getText("general_alert_button_ok"), listener);
	}

	private void showScreens(List<FieldRecord> screens) {
		// With no screens, the form leaves at once when online; offline, the connection message's
		// OK closes it.
		if (null==screens||screens.isEmpty()) {
			if (NetworkUtils.isConnected(getContext()))
				Navigator.goBack(this);
			else {
				showMessage(getContext(), Translations
						.getText("general_alert_message_please_check_your_connection"), false);
			}
			return;
		}
		this.screens = screens;
		screenIndex = 0;
		showScreen(screens.get(0));
	}

	private void showScreen(FieldRecord screen) {
		final FragmentActivity activity = getActivity();
		if (null==activity) {
			return;
		}
		updateNavigationButtons();
		try {
			// start form screen fragments
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The new screen fragment gets its index and title through the bundle, and its class
			// name through the "clazz" extra.
			bundle.putInt("KEY_FORM_SCREEN_INDEX", screenIndex);
			bundle.putString("KEY_FORM_SCREEN_TITLE", screen.getValue(
					"title", ""));
			intent.putExtras(bundle);
			intent.putExtra("clazz", FormScreenFragment.class.getCanonicalName());
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (null!=fragmentManager) {

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (null!=transaction&&null!=getView()&&null!=getView().findViewById(R.id.fl_form_screen)) {
					// The first screen replaces the container without a back-stack entry; later
					// screens get an entry named by their index, which moveToPreviousScreen pops.
					if (0==screenIndex && 0>= getActivity().getSupportFragmentManager().getBackStackEntryCount())
						transaction.replace(R.id.fl_form_screen,
								Navigator.createFragment(activity, intent)).commit();
					else {

						// hide the previous screen from accessibility services
						Fragment current = fragmentManager.findFragmentById(R.id.fl_form_screen);
						// moveToPreviousScreen turns accessibility back on when this screen is
						// revealed again.
						if (null!=current)
							current.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
						transaction.replace(R.id.fl_form_screen,
								Navigator.createFragment(activity, intent))
								.addToBackStack("" + screenIndex).commit();
					}
				}

			}
		} catch (Exception e) {
			// Any failure while building or committing the screen leaves the form.
			Navigator.goBack(this);
			return;
		}

		FormFragment.this.updateIndicator();

	}

	private void moveToNextScreen() {
		int screenCount = screens.size();
		// Does nothing on the last screen.
		if (screenCount > (screenIndex + 1)) {
			screenIndex++;
			showScreen(screens.get(screenIndex));
		}
	}

	private void moveToPreviousScreen() {
		FormScreenFragment current = null;
		// Back is allowed when the form is past the first screen or a screen entry is still on the
		// back stack.
		if (0<screenIndex || 0< getActivity().getSupportFragmentManager().getBackStackEntryCount()) {
			int screenCount = screens.size();
			if (screenCount > (screenIndex - 1)) {
				screenIndex--;
				getActivity().getSupportFragmentManager().popBackStackImmediate();
				Fragment fragment = getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.fl_form_screen);
				if (null!=fragment&&fragment instanceof FormScreenFragment){
					current = (FormScreenFragment) fragment;
					current.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				if (null!=current)
					screenIndex = current.getScreenIndex();
			}
		}
		updateNavigationButtons();
		if (null!=current)
			current.updateNavigation(true);
		updateIndicator();
	}

	private void finishWithConfirmation() {
		String confirmButtonLabel = Translations.getText("form_title_complete");
		Intent intent = new Intent();
		// The confirmation screen shows the form's submissionconfirmationtext.
		intent.putExtra("ConfirmationText", confirmationText);
		Navigator.openForResult(getActivity(), intent, Navigator.RESULT_CONFIRMATION, confirmButtonLabel);
	}

	private void sendAnswersInBackground() {
		// Runs on a plain thread that reads answersByScreen and postAnonymously as they are when
		// it runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FormApi api = new FormApi();
				api.submitFormInBackground(getContext(), form.getValue("id"), answersByScreen,
						launcherId, linkedObjectId, "", "0", postAnonymously);
			}
		}).start();
	}

	private void saveStickyValues(HashMap<String, String> values) {
		new FormApi().storeStickyValues(getContext(), values);
	}

	private void updateIndicator() {
		// Example: index 1 of 4 screens formats the text with 2 and 4; with branching the count is
		// hidden.
		if (hasBranching)
			indicator.setVisibility(View.GONE);
		else
			indicator.setText(String.format(Translations.getText("form_label_screen_x_of_x_android"),
					(screenIndex+1), screens.size()));
	}

	/**
	 * Example: a target at position 3 sets screenIndex to 2, and moveToNextScreen shows 3. An
	 * unknown id leaves screenIndex unchanged, so the next screen in order follows.
	 */
	private void jumpToScreen(final String screenId) {
		int screenCount = screens.size();
		for (int i=0; i<screenCount; i++) {
			FieldRecord screen = screens.get(i);
			String id = screen.getValue("id", "");
			if (!screenId.equals(id))
				continue;
			screenIndex = i - 1; // -1 because we'll increase it again when showing
			break;
		}
	}

	public FieldRecord getScreen(int index) {
		// Indexes at or past the end return null; a negative index throws.
		if (index<screens.size()) {
			return screens.get(index);
		}
		return null;
	}

	public JSONArray getAnswers(int index) {
		// Null for a screen whose answers were never saved.
		return answersByScreen.get(index);
	}

	public boolean hasBranching() {
		return hasBranching;
	}

	public boolean isLastScreen(int index) {
		return (index+1) == screens.size();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment, with its fields, across configuration changes.
		setRetainInstance(true);

		Bundle args = getArguments();
		// Missing arguments, or no id of either kind, leave at once.
		if (null==args) {
			Navigator.goBack(this);
			return;
		}
		launcherId = args.getString("launcherid","");
		linkedObjectId = args.getString("linkedObjectId", "");
		if (StringUtils.isEmpty(launcherId) && StringUtils.isEmpty(linkedObjectId)) {
			LogWriter.log("Form UI", "LauncherId & LinkedObjectId not found");
			Navigator.goBack(this);
			return;
		}
		if (StringUtils.isEmpty(launcherId))
			Analytics.AnalyticsTracker.setDimension("linkedobject", linkedObjectId);
		else
			Analytics.AnalyticsTracker.setDimension("launcher", launcherId);
	}

	public void popBackStack() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (null!=fm)
			fm.popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The content key uses the same id that fetchFormDetails uses: launcherId when present,
		// else linkedObjectId.
		if (StringUtils.isEmpty(launcherId))
			ContentUtils.setContent(this,
					ContentUtils.buildKey("44", "detail", linkedObjectId));
		else
			ContentUtils.setContent(this,
					ContentUtils.buildKey("44", "detail", launcherId));

		return inflater.inflate(R.layout.layout_form, container, false);
	}

	public void showNextButton() {

		submitButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
	}

	public void showSubmitButton() {
		submitButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.GONE);
	}

	/**
	 * Replaces one field's answers on a screen: matching formfieldid entries are removed, then the
	 * new data is appended. The lock is on the map itself.
	 */
	public void saveScreenAnswers(int screen, com.melvovio.app.utils.DataRecord field, Object data) {
		synchronized (answersByScreen) {
			JSONArray container = answersByScreen.get(screen);
			int length = container == null ? 0 : container.length();
			if (0 < length) {
				for (int i = 0; i < length; i++) {
					try {
						JSONObject object = container.getJSONObject(i);
						String id = field.getValue("id", "");
						if (id.equals(object.optString("formfieldid"))) {
							// Example: [a(f1), b(f2), c(f1)] for field f1 removes a, rechecks
							// index 0 (b, kept), removes c and leaves [b].
							if (19 <= Build.VERSION.SDK_INT) {
								container.remove(i);
							} else {
								List<JSONObject> objects = toJsonObjectList(container);
								objects.remove(i);
								container = new JSONArray();
								for (JSONObject jsonObject: objects)
									container.put(jsonObject);
							}
							// the array shrank, so check the same index again
							length = container.length();
							if (0 < length)
								--i;
							continue;

						}
					} catch (JSONException e) {
						LogWriter.log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
					}
				}
			} else {
				container = new JSONArray();
			}

			// A JSONObject is appended whole; the elements of a JSONArray are appended one by one.
			if (null != data) {
				if (data instanceof JSONObject) {
					container.put((JSONObject) data);
				} else if (data instanceof JSONArray) {
					JSONArray array = (JSONArray) data;
					length = array == null ? 0 : array.length();
					if (0 < length) {
						for (int i = 0; i < length; i++) {
							try {
								container.put(array.get(i));
							} catch (JSONException e) {
								LogWriter.log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
							}
						}
					}
				}
				// The container is stored again because the pre-19 path builds a new array.
				answersByScreen.put(screen, container);
			}
		}
	}

	public void setNavigationEnabled(boolean enabled) {
		// Only the visible button of Next and Submit is toggled; when disabled it is drawn at half
		// opacity.
		if (View.VISIBLE== nextButton.getVisibility()) {
			if (enabled)
				nextButton.setAlpha(1.0f);
			else
				nextButton.setAlpha(0.5f);
			nextButton.setEnabled(enabled);
		} else if (View.VISIBLE== submitButton.getVisibility()) {
			if (enabled)
				submitButton.setAlpha(1.0f);
			else
				submitButton.setAlpha(0.5f);
			submitButton.setEnabled(enabled);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards permission results to the screen fragment on display.
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
		if (null==fragment)
			return;
		if (fragment instanceof FormScreenFragment)
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_next:
			// A read-only form shows the already-filled dialog instead of moving on or submitting.
			if(alreadySubmitted)
				showAlreadyFilledDialog();
			else
				goToNextScreen();
			break;
		case R.id.bt_prev:
			moveToPreviousScreen();
			break;
		case R.id.bt_submit:
			if(alreadySubmitted)
				showAlreadyFilledDialog();
			else
				trySubmit();
			break;

		case R.id.ll_post_anonymous:
			ImageView postAnonymousCheckbox = (ImageView) view
					.findViewById(R.id.iv_checkbox);
			postAnonymousCheckbox
					.setSelected(!postAnonymousCheckbox.isSelected());

			// A selected box shows the check drawable tinted with actionImageOverlayColor; an
			// unselected one shows the unchecked image; postAnonymously follows the selection.
			int filterColor = Translations.getColor("actionImageOverlayColor");
			Drawable drawable = ViewUtils.getTintedDrawable(view.getContext(),
					R.drawable.ic_check, filterColor);
			postAnonymousCheckbox.setImageDrawable(drawable);
			if (postAnonymousCheckbox.isSelected()) {
				postAnonymousCheckbox.setImageDrawable(drawable);
			} else {
				postAnonymousCheckbox
						.setImageResource(R.drawable.checkbox_unchecked);
			}
			postAnonymously = postAnonymousCheckbox.isSelected() ? "1" : "0";
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		indicator = view.findViewById(R.id.tv_indicator);
		indicator.setTextColor(Translations.getColor("textcolor"));

		int textColor = Translations.getColor("textcolorButtons");
		int backgroundColor = Translations.getColor("buttonBackgroundColor");
		nextButton = view.findViewById(R.id.bt_next);
		prevButton = view.findViewById(R.id.bt_prev);
		submitButton = view.findViewById(R.id.bt_submit);
		anonymousBox = view.findViewById(R.id.ll_post_anonymous);
		anonymousSeparator = view.findViewById(R.id.view_anonymous_separator);
		TextView postAnonymousTextView = (TextView) view.findViewById(R.id.tv_check_box_value);
		postAnonymousTextView.setText(Translations.getText("survey_checkbox_anonymous"));

		nextButton.setTextColor(textColor);
		prevButton.setTextColor(textColor);
		submitButton.setTextColor(textColor);

		nextButton.setTypeface(null, Typeface.BOLD);
		prevButton.setTypeface(null, Typeface.BOLD);
		submitButton.setTypeface(null, Typeface.BOLD);

		// The casts need each button background to be a GradientDrawable; any other drawable
		// throws ClassCastException.
		GradientDrawable nextDrawable = (GradientDrawable) nextButton.getBackground();
		nextDrawable.setColor(backgroundColor);
		nextDrawable.setCornerRadius(10);

		GradientDrawable prevDrawable = (GradientDrawable) prevButton.getBackground();
		prevDrawable.setColor(backgroundColor);
		prevDrawable.setCornerRadius(10);

		GradientDrawable submitDrawable = (GradientDrawable) submitButton.getBackground();
		submitDrawable.setColor(backgroundColor);
		submitDrawable.setCornerRadius(10);

		nextButton.setText(Translations.getText("form_action_next"));
		prevButton.setText(Translations.getText("form_action_previous"));
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		anonymousBox.setOnClickListener(this);
		// Runs after the buttons are found because onFormDetailsLoaded sets the submit label.
		loadFormDetails();
		ViewUtils.applyTypefaces(view);
	}

	@Override
	public boolean onBackPressed() {
		// The back key always leaves the whole form rather than the current screen.
		Navigator.goBack(this);
		return false;
	}

	@Override
	public Object doInBackground(String task, Object data) {
		// Task ids match those passed to startTask and startTaskWithMessage; unknown ids give
		// null.
		switch (task) {
			case "TASK_ID_GET_DETAILS":
				return fetchFormDetails(data);
			case "TASK_ID_SUBMIT":
				return submitFormData(data);
			default:
				return null;
		}
	}

	@Override
	public void onTaskProgress(String task, Object data) {

	}

	@Override
	public void onTaskFinished(String task, Object data) {
		// Each result goes to the handler for its task id.
		switch (task) {
			case "TASK_ID_GET_DETAILS":
				onFormDetailsLoaded(data);
				break;
			case "TASK_ID_SUBMIT":
				onFormSubmitted(data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onTaskCancelled(String task) {

	}
}
