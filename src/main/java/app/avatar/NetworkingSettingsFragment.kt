/*
 * Shows two networking switches backed by a view model. The discoverability switch blocks the
 * screen with a non-cancelable progress dialog until the view model's discoverable result emits.
 * The show-interest switch sits in a card that is shown only when the view model reports the
 * feature enabled. The view model is fetched in onCreate, so onViewCreated can read the initial
 * switch states from it before registering the fragment as the check listener. Both switches then
 * route through onCheckedChanged by view id.
 */
package app.avatar

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders

import com.aventri.hfsresearch8285.R
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.NetworkingViewModel
import com.melvovio.app.utils.ContentUtils
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.ViewVisibility

import ids.ViewIds

import localization.Translations

class NetworkingSettingsFragment : BaseFragment(),
    CompoundButton.OnCheckedChangeListener {
    /**
     * Recreated for each discoverability change; the discoverable-result observer dismisses
     * whichever instance is current.
     */
    private lateinit var dialog: ProgressDialog
    private lateinit var viewModel: NetworkingViewModel

    /**
     * Shows the blocking dialog before passing the new value to the view model, so the user cannot
     * toggle again until the result observer dismisses it.
     */
    private fun setDiscoverable(checked: Boolean) {
        showLoadingDialog()
        viewModel.setDiscoverable(checked)
    }

    /**
     * Unlike discoverability, no loading dialog is shown and no result is observed here.
     */
    private fun setShowInterest(checked: Boolean) {
        viewModel.setShowInterest(checked)
    }

    private fun showLoadingDialog() {
        dialog = ProgressDialog(context)
        dialog.setMessage(Translations.get("general_alert_message_loading"))
        // Non-cancelable, so only the discoverable result can close it.
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ContentUtils.track(this, ContentUtils.getContent("19", "list", null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so it is ready before onViewCreated reads the stored switch
        // states.
        viewModel = ViewModelProviders.of(this).get(NetworkingViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.layout_networking_setting_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.applyStyle(view as ViewGroup)
        val discoverable = view.findViewById<SwitchCompat>(R.id.switchDiscoverable)
        // The initial state is set before the listener is attached, so this assignment does not
        // call setDiscoverable.
        discoverable.isChecked = viewModel.isDiscoverable()
        discoverable.setOnCheckedChangeListener(this)
        // Bound to the view lifecycle, so the observer goes away with the view; each emission
        // closes the loading dialog whatever the result value.
        viewModel.discoverableResult.observe(viewLifecycleOwner) { dialog.dismiss() }
        /**
         * check if feature enabled or not
         * if enabled show view otherwise hide
         */
        if (viewModel.isInterestEnabled()) {
            // Feature enabled: reveal the card, seed the switch from the stored value, then attach
            // the listener and an accessibility description.
            val interestView = view.findViewById<CardView>(ViewIds.viewInterestSetting)
            ViewVisibility.show(interestView)
            val switch = view.findViewById<SwitchCompat>(ViewIds.interestSwitch)
            switch.isChecked = viewModel.isInterestShown()
            view.findViewById<SwitchCompat>(ViewIds.interestSwitch)
                .setOnCheckedChangeListener(this)
            view.findViewById<SwitchCompat>(ViewIds.interestSwitch).contentDescription =
                Translations.get("networking_label_display_interests")
        } else {
            // Feature disabled: the card is hidden and its switch gets no listener.
            val interestView = view.findViewById<CardView>(ViewIds.viewInterestSetting)
            ViewVisibility.hide(interestView)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Dispatch on the id of the switch that changed; any other id is ignored.
        when (buttonView.id) {
            R.id.switchDiscoverable -> {
                setDiscoverable(isChecked)
            }
            R.id.switchShowInterest -> {
                setShowInterest(isChecked)
            }
        }
    }
}
