/*
 * Shows one contact's profile with a photo, name, job line, mood, interest chips, and mail and
 * chat buttons, and holds a private note about that contact that can be edited and saved.
 * onCreateView reads the contact id and email from the arguments, gets the view model, binds the
 * views, then starts observing the contact and note data. Typing in the note field marks the note
 * as changed, which brings up a save menu item, and the first non-empty edit also sets an OK
 * result for the host. Saving creates, updates or deletes the note through the view model. A
 * DataSync callback reloads the note whenever synced data changes.
 */
package app.avatar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.aventri.hfsresearch8285.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.ContactDetailViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.IntentUtils as ContactUtils
import com.melvovio.app.utils.ContentUtils
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.EventSession
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ViewGroupUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewVisibility
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdTextView

import java.util.UUID

import app.inbox2.ChatLauncher

import localization.Translations
import session.UserSession
import sync.DataSync
import ids.ViewIds

/**
 * Acts as its own DataSync listener and as the text watcher for the note field, so
 * afterTextChanged runs for every edit of editTextNotes.
 */
class ContactDetailFragment : BaseFragment(), DataSync.DataChangeListener, TextWatcher {

    private lateinit var contactImageView: ImageView
    private lateinit var contactNameView: TextView
    private lateinit var contactFunctionView: TextView
    private lateinit var contactMoodView: TextView
    internal lateinit var editTextNotes: EditText
    private lateinit var contactDetailViewModel: ContactDetailViewModel
    private lateinit var emailOvalLayout: RelativeLayout
    private lateinit var chatOvalLayout: RelativeLayout
    private lateinit var emailIconView: ImageView
    private lateinit var chatIconView: ImageView

    private lateinit var contactId: String
    private lateinit var contactEmail: String
    /**
     * noteId, noteText and noteGuid hold the note last loaded by bindNote. noteText is stored
     * trimmed, and saveNote compares the typed text against it to decide whether anything changed.
     */
    private var noteId: String? = ""
    private var noteText: String? = ""
    private var noteGuid: String? = ""
    /**
     * Makes sure the refresh result is set only once per fragment instance, on the first non-empty
     * edit.
     */
    private var refreshSent: Boolean = false
    /**
     * True while there are unsaved edits. onCreateOptionsMenu reads it to decide whether the save
     * item is shown.
     */
    private var notesChanged = false
    /**
     * Holds the latest untrimmed text of the note field. saveNote reads it, and an empty value
     * means the note should be deleted.
     */
    private var currentNoteText = ""
    private val MENU_SAVE_ID = 777

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Records a content-tracking event on every returned activity result, whatever the request
        // or result code.
        ContentUtils.track(this, ContentUtils.getContent("19", "list", null))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Needed so that onCreateOptionsMenu is called at all, because the save item is added
        // there.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // When there are no pending edits the menu gets no save item; afterTextChanged and
        // onOptionsItemSelected flip the flag and call invalidateOptionsMenu to rebuild it.
        if (!notesChanged) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }

        menu.add(
            0, MENU_SAVE_ID, 0,
            Translations.translate("note_action_save")
        )?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_contact_detail, group, false)

        val args = arguments
        // Both arguments are required: a missing "id" or "email" makes the !! throw while the view
        // is being created.
        contactId = args?.get("id")?.toString()!!
        contactEmail = args?.get("email")?.toString()!!

        contactDetailViewModel = ViewModelProviders.of(this).get(ContactDetailViewModel::class.java)
        // The note guid is read before initNoteData runs, because the first getNote call uses it
        // to look up the existing note.
        noteGuid = contactDetailViewModel.getNoteGuid(contactId)

        bindViews(view)
        initNoteData()

        // Registers for sync callbacks, and each callback reloads the note through onDataChanged.
        DataSync.register(context, UserSession.getCurrentUser(context), this)

        Analytics.trackScreen("registrant", contactId)
        return view
    }

    private fun registerKeyboardListener(view: View) {
        // Runs on every layout pass, so the contact photo is hidden or shown again as the soft
        // keyboard opens and closes, which leaves room for the note field.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = view.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - r.bottom
            // Example: with a root height of 2000 px and r.bottom of 1200, keypadHeight is 800,
            // which is above 300, so the photo is hidden. With r.bottom at 1950 the gap is 50, so
            // the photo is shown again.
            if (keypadHeight > screenHeight * 0.15) {// 0.15 ratio is perhaps enough to determine keypad height.
                if (View.GONE != view.findViewById<ImageView>(ViewIds.contactImageView).visibility) {
                    ViewVisibility.makeGone(view.findViewById<ImageView>(ViewIds.contactImageView))
                }
            } else {
                if (view.findViewById<ImageView>(ViewIds.contactImageView).visibility != View.VISIBLE) {
                    ViewVisibility.makeVisible(view.findViewById<ImageView>(ViewIds.contactImageView))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Accessibility is switched off for the note field for one second after the view is
        // created and then switched back on. Focus is also cleared so the field does not take
        // focus when the screen opens.
        super.onViewCreated(view, savedInstanceState)
        // prevent accessibility service from accesing the edit text on start.
        editTextNotes.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        editTextNotes.postDelayed(
            {
                editTextNotes.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }, 1000L
        )
        editTextNotes.clearFocus()
    }

    override fun afterTextChanged(editable: Editable?) {
        // A null editable counts as length zero, so currentNoteText becomes empty, which saveNote
        // treats as a delete.
        if ((editable?.length ?: 0) > 0) {
            currentNoteText = editable.toString()
            if (!refreshSent) {
                notifyResultRefresh()
                refreshSent = true
            }
        } else {
            currentNoteText = ""
        }

        // Only the first change after a load or a save rebuilds the menu. Later keystrokes skip
        // the invalidate because the flag is already set.
        if (!notesChanged) {
            notesChanged = true
            activity?.invalidateOptionsMenu()
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun onDataChanged() {
        // The guid is fetched again before loading, because sync may have created or replaced the
        // note. Observing happens on the UI thread through runOnUiThread, as LiveData observe
        // requires the main thread.
        noteGuid = contactDetailViewModel.getNoteGuid(contactId)
        activity?.runOnUiThread {
            contactDetailViewModel.getNote(contactId, noteGuid)
                .observe(this, {
                    bindNote(it)
                })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Order matters here: the keyboard is hidden and focus cleared before saving, then the
        // flag is reset and the menu rebuilt so the save item disappears.
        if (item.itemId == MENU_SAVE_ID) {
            hideKeyboard()
            editTextNotes.clearFocus()
            saveNote()
            notesChanged = false
            activity?.invalidateOptionsMenu()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gives the host activity an OK result with KEY_RESULT set to RESULT_REFRESH.
     */
    fun notifyResultRefresh() {
        val intent = Intent().also {
            it.putExtra("KEY_RESULT", "RESULT_REFRESH")
        }
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Builds one single-line white-text chip. Its background is recolored only when the
     * background_interests resource turns out to be a GradientDrawable. The content description is
     * the label followed by the chip text.
     */
    private fun createInterestView(context: Context, content: String, color:Int, contentDescriptionItem : String) : TextView {

        val textView = LoopdTextView(context)
        textView.setBackgroundResource(R.drawable.background_interests)
        val drawable = textView.background
        if (drawable is GradientDrawable) {
            drawable.setColor(color)
        }

        textView.setTextColor(Color.WHITE)
        textView.setPadding(
            ViewGroupUtils.dpToPx(8),
            ViewGroupUtils.dpToPx(4),
            ViewGroupUtils.dpToPx(8),
            ViewGroupUtils.dpToPx(4)
        )

        textView.text = content
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setLines(1)
        textView.contentDescription = "$contentDescriptionItem $content"

        return textView
    }

    private fun hideKeyboard() {
        // Does nothing when the fragment has no view.
        val view = view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun bindViews(view: View) {
        val activity = this.activity ?: return

        contactImageView = view.findViewById(R.id.contactImageView)
        contactNameView = view.findViewById(R.id.tv_contact_name)
        contactFunctionView = view.findViewById(R.id.tv_contact_function)
        editTextNotes = view.findViewById(R.id.editText_note)
        editTextNotes.maxLines= Integer.MAX_VALUE
        // Lets the multi-line note field scroll by touch inside the page.
        editTextNotes.setOnTouchListener(ScrollOnTouchListener(view, this))
        val textViewNotes = view.findViewById<TextView>(R.id.tv_note)
        // When notes are disabled, the whole notes section is hidden. Otherwise its label comes
        // from FeatureFlags for the current account.
        if(contactDetailViewModel.isNotesEnabled())
        {
            textViewNotes.text = FeatureFlags.getLabel("35",EventSession.getInstance().getAccountId())
        }
        else
        {
            view.findViewById<ConstraintLayout>(R.id.constraint_layout_notes).visibility = View.GONE
        }
        chatOvalLayout = view.findViewById(R.id.rel_oval_chat)
        emailOvalLayout = view.findViewById(R.id.rel_oval_email)
        emailIconView = view.findViewById(R.id.image_view_email)
        chatIconView = view.findViewById(R.id.image_view_chat)
        contactMoodView = view.findViewById(R.id.tv_contact_mood)

        //colors
        val textColor = Translations.getColor(getString(R.string.appearance_button_text_color))
        emailIconView.setImageDrawable(ViewUtils.getTintedDrawable(view.context.applicationContext, R.drawable.icon_email_contact_detail, textColor))
        chatIconView.setImageDrawable(ViewUtils.getTintedDrawable(view.context.applicationContext, R.drawable.icon_chat_contact_detail, textColor))

        val backgroundColor = Translations.getColor(getString(R.string.appearance_button_background_color))
        val ovalShapeBackground = ShapeDrawable(OvalShape())
        ovalShapeBackground.paint.color = backgroundColor
        chatOvalLayout.background = ovalShapeBackground
        emailOvalLayout.background = ovalShapeBackground

        val ovalShapeIcon = ShapeDrawable(OvalShape())
        ovalShapeIcon.paint.color = backgroundColor
        emailIconView.background = ovalShapeIcon
        chatIconView.background = ovalShapeIcon

        // The chat and email buttons are hidden when the view model reports that the feature is
        // off. bindContactDetails also hides email when the contact record has no "email".
        if (!contactDetailViewModel.isChatEnabled()) {
            chatOvalLayout.visibility = View.GONE
        }

        chatIconView.setOnClickListener {

            Analytics.trackAction(
                "sendmessage",
                "registrant",
                contactId
            )
            ChatLauncher.open(
                activity,
                contactId,
                launchSource,
                null
            )
        }

        if (!contactDetailViewModel.isEmailEnabled()) {
            emailOvalLayout.visibility = View.GONE
        }
        emailIconView.setOnClickListener {

            Analytics.trackEmailAction(
                "mail",
                "registrant",
                contactId,
                contactEmail
            )
            ContactUtils.sendEmail(activity, contactEmail)
        }

        val interestsRecord = contactDetailViewModel.getInterests(contactId)
        // The interests string is split on commas, so "Music,Travel" gives two chips. The chip row
        // is hidden when there is no "interests" field or when getString returns null.
        if (interestsRecord.has("interests")) {
            val interests = interestsRecord.getString("interests")?.split(",")
            if (interests.isNullOrEmpty()) {
                ViewVisibility.makeGone(view.findViewById<LoopdFlowLayout>(ViewIds.linearLayoutAddInterest))
            } else {
                ViewVisibility.makeVisible(view.findViewById<LoopdFlowLayout>(ViewIds.linearLayoutAddInterest))
                showInterests(view.findViewById<LoopdFlowLayout>(ViewIds.linearLayoutAddInterest), interests)
            }
        } else {
            ViewVisibility.makeGone(view.findViewById<LoopdFlowLayout>(ViewIds.linearLayoutAddInterest))
        }

        val moodsRecord = contactDetailViewModel.getMoods(contactId)
        if (moodsRecord.has("moods")) {
            val mood = moodsRecord.getString("moods")
            // A non-empty mood is shown wrapped in double quotes. A null or empty mood hides the
            // mood view.
            if (mood != null && mood.isNotEmpty()) {
                ViewVisibility.makeVisible(contactMoodView)
                contactMoodView.text = "\"$mood\""
            } else {
                ViewVisibility.makeGone(contactMoodView)
            }
        } else {
            ViewVisibility.makeGone(contactMoodView)
        }

        emailOvalLayout.contentDescription = Translations.translate("general_action_mail")
        chatOvalLayout.contentDescription = Translations.translate("general_label_message")
    }

    private fun showInterests(linearLayoutAddInterest: LoopdFlowLayout, interests: List<String>) {
        // Existing chips are removed first so that repeated calls do not duplicate them.
        linearLayoutAddInterest.removeAllViews()

        val backgroundColor =
            Translations.getColor(getString(R.string.appearance_button_background_color))

        val interest = Translations.translate("general_label_interest")

        interests.forEachIndexed { _, interestView ->
            linearLayoutAddInterest.addView(
                createInterestView(linearLayoutAddInterest.context, interestView, backgroundColor, interest)
            )
        }
    }

    private fun bindNote(it: DataRecord?) {
        val activity = this.activity ?: return

        // A null record gives null for all three fields, so a later save treats the note as new.
        noteId = it?.getString("id")
        noteText = it?.getString("text")
        noteGuid = it?.getString("guid")

                val defaultText = Translations.translate("note_label_my_note")
        // A note that is empty after trimming leaves the field unchanged. The watcher is removed
        // around setText so that filling in the field does not count as a user edit, which would
        // set notesChanged and the refresh result.
        noteText?.let {
                noteText = it.trim()
                if (noteText?.isNotEmpty()==true) {
                    editTextNotes.removeTextChangedListener(this)
                    editTextNotes.setText(noteText)
                    editTextNotes.addTextChangedListener(this)
                }
        }?: kotlin.run {
            editTextNotes.hint = defaultText
            noteText = ""
        }
    }

    private fun bindContactDetails(it: DataRecord?) {
        val activity = this.activity ?: return
        val rootView = view ?: return
        it ?: return
        // The keyboard listener is registered only when a photo is shown, since the photo is the
        // only view it toggles.
        if (it.has("imageurl")) {
            ViewVisibility.makeGone(rootView.findViewById<ImageView>(ViewIds.ivDefaultProfile))
            ViewVisibility.makeVisible(rootView.findViewById<ImageView>(ViewIds.contactImageView))
            ImageLoader.loadImage(
                contactImageView,
                it.getString("imageurl"),
                R.drawable.ic_no_profile_picture
            )
            contactImageView.contentDescription =
                Translations.translate("general_label_image")
            registerKeyboardListener(rootView)

        }else {
            ViewVisibility.makeGone(rootView.findViewById<ImageView>(ViewIds.contactImageView))
            ViewVisibility.makeVisible(rootView.findViewById<ImageView>(ViewIds.ivDefaultProfile))
        }
        rootView.findViewById<View>(ViewIds.backgroundView).setBackgroundColor(Translations.getColor("buttonBackgroundColor"))
        // Name is shown as first name then last name, separated by a space.
        contactNameView.text = "${it.getString("firstname")} ${it.getString("name")}"
        // When the job line comes out empty it is made invisible rather than gone, so it still
        // takes up its space in the layout.
        val terciaryText = StringUtils.join(" at ", it.getString("function"), it.getString("company"))
        if(StringUtils.isEmpty(terciaryText))
        {
            ViewVisibility.makeInvisible(contactFunctionView)
        }
        else
        {
            ViewVisibility.makeVisible(contactFunctionView)
            contactFunctionView.text = terciaryText
        }

        if (!it.has("email")) {
            emailOvalLayout.visibility = View.GONE
        }
    }

    private fun initNoteData() {
        // The contact is observed only when an account id is available. Without one, only the note
        // is loaded.
        EventSession.getInstance().getAccountId()?.let { accountId ->
            contactDetailViewModel.getContact(accountId, contactId)
                .observe(this, {
                    bindContactDetails(it)
                })
        }

        contactDetailViewModel.getNote(contactId, noteGuid)
            .observe(this, {
                bindNote(it)
            })

        // The watcher is attached last, after the observers are set up.
        editTextNotes.addTextChangedListener(this)
    }

    private fun saveNote() {
        val noteDeleted = StringUtils.isEmpty(currentNoteText)
        // Empty text deletes the note by its guid. When no note guid is known, nothing happens.
        if (noteDeleted) {
            noteGuid?.let {
                contactDetailViewModel.deleteNote(it)
            }
        } else {
            val currentNote = currentNoteText ?: return
            // Compare with previous saved note value. Update if note changed.
            if (!noteText.equals(currentNote)) {
                // A missing noteId means no note exists yet: a fresh random guid is made and the
                // id returned by createNote is kept, so the next save updates that note instead of
                // creating another.
                if (noteId.isNullOrEmpty()) {
                    // New note
                    noteGuid = UUID.randomUUID().toString()
                    noteId = contactDetailViewModel.createNote(contactId, currentNote, noteGuid!!)
                } else {
                    // Existing note
                    noteGuid?.let {
                        contactDetailViewModel.updateNote(
                            contactId,
                            noteId,
                            currentNote,
                            it
                        )
                    }
                }
            }
        }
    }
}
