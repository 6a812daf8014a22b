package ids

import com.aventri.hfsresearch8285.R

/** The networking screens' views. */
object ViewIds {
    val viewInterestSetting = R.id.viewInterestSetting
    val interestSwitch = R.id.switchShowInterest
}
