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
}
