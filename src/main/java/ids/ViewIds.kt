package ids

import com.aventri.hfsresearch8285.R

/** The networking screens' views. */
object ViewIds {
    val viewInterestSetting = R.id.viewInterestSetting
    val interestSwitch = R.id.switchShowInterest
    val contactImageView = R.id.contactImageView
    val ivDefaultProfile = R.id.ivDefaultProfile
    val backgroundView = R.id.backgroundView
    val linearLayoutAddInterest = R.id.linearLayoutAddInterest
    val scrollView = R.id.scrollView
    val progressBar1 = R.id.progressBar1
    val progressBar2 = R.id.progressBar2
    val progressBar3 = R.id.progressBar3
    val avatarsContainer = R.id.avatarsContainer
    val contactImage = R.id.contactImage
}
