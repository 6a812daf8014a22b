/*
 * Gathers view ids from the generated R class in one object, so the networking screens refer to
 * them by these property names. Each property holds a plain int id, read when the object is first
 * used.
 */
package ids

import com.aventri.hfsresearch8285.R

/** The networking screens' views. */
object ViewIds {
    val viewInterestSetting = R.id.viewInterestSetting
    /**
     * The property name can differ from the resource name: this one holds R.id.switchShowInterest.
     */
    val interestSwitch = R.id.switchShowInterest
    val contactImageView = R.id.contactImageView
    val ivDefaultProfile = R.id.ivDefaultProfile
    val backgroundView = R.id.backgroundView
    val linearLayoutAddInterest = R.id.linearLayoutAddInterest
    val scrollView = R.id.scrollView
    /**
     * The three progress bars are separate views, each with its own id.
     */
    val progressBar1 = R.id.progressBar1
    val progressBar2 = R.id.progressBar2
    val progressBar3 = R.id.progressBar3
    val avatarsContainer = R.id.avatarsContainer
    val contactImage = R.id.contactImage
    val slidingLayout = R.id.slidingLayout
    val panelContent = R.id.panelContent
    val panelIconExpanded = R.id.panelIconExpanded
    val panelIconCollapsed = R.id.panelIconCollapsed
    val discoverButton = R.id.discoverButton
    val dragedDiscoverButton = R.id.dragedDiscoverButton
    val discoverIcon = R.id.discoverIcon
    val discoverPanel = R.id.discoverPanel
    val discoverRefresh = R.id.discoverRefresh
    val contactsDiscoverInfo = R.id.contactsDiscoverInfo
    val contactsRefresh = R.id.contactsRefresh
    val downloadView = R.id.downloadView
    val searchView = R.id.searchView
    val topView = R.id.topView
    val contactLayout = R.id.contactLayout
    val recyclerView = R.id.recyclerView
    val emptySearchView = R.id.emptySearchView
    val viewContactRequest = R.id.viewContactRequest
    val contactRequestBadge = R.id.contactRequestBadge
    val settingsLabel = R.id.settingsLabel
}
