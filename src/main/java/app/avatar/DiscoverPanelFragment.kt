/*
 * Shows three spinning ring images, around which contact avatars appear one at a time.
 * onViewCreated builds the three rotation animators and starts them. onDestroyView cancels them
 * and drops any avatar tasks still waiting on the handler. scheduleAvatarLoads posts delayed tasks
 * that go through setAvatarImage and placeAvatar to create a rounded image view. Each view lands
 * at a random point on a circle whose radius is half of one ring's width, around the
 * avatarsContainer centre. The animators are lateinit, so startAnimations and stopAnimations need
 * the view to have been created first.
 */
package app.avatar

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import ids.ViewIds
import com.aventri.hfsresearch8285.R
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.ImageLoader
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.ScreenUtils
import com.melvovio.app.views.RoundedImageView
import kotlin.math.cos
import kotlin.math.sin

class DiscoverPanelFragment : Fragment() {
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator

    /**
     * Created by scheduleAvatarLoads and null until then, so stopAnimations skips callback removal
     * when nothing was scheduled.
     */
    private var handler: Handler? = null

    companion object {
        fun createFragment(): DiscoverPanelFragment {
            return DiscoverPanelFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.loopd_fragment_discover_panel,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    /**
     * Each ring turns a full circle every 2000 ms at constant speed and repeats until cancelled.
     */
    private fun configureAnimator(animator: ObjectAnimator) {
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = 2000
    }

    private fun setupProgressAnimators(view: View) {
        progressBarAnimator1 = ObjectAnimator.ofFloat(
            view.findViewById<ImageView>(ViewIds.progressBar1),
            "rotation", 0f, 360f
        )

        // The second ring turns the opposite way, from 0 to -360 degrees.
        progressBarAnimator2 = ObjectAnimator.ofFloat(
            view.findViewById<ImageView>(ViewIds.progressBar2),
            "rotation", 0f, -360f
        )

        progressBarAnimator3 = ObjectAnimator.ofFloat(
            view.findViewById<ImageView>(ViewIds.progressBar3),
            "rotation", 0f, 360f
        )

        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    fun initAnimations(view: View) {
        setupProgressAnimators(view)
        startAnimations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initAnimations(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setAvatarImage(avatarId: Int, imageUrl: String) {
        // Posted tasks can run after the fragment is detached, and resources needs an attached
        // context, so this returns first.
        if (!isAdded) {
            return
        }

        val defaultImage = BitmapFactory.decodeResource(resources, R.drawable.ic_no_profile_picture)
        val context = context ?: return
        val view = view ?: return

        // Avatars are square, 35 dp on each side, converted to pixels for this screen.
        val imageSize = ScreenUtils.dpToPx(35f, context).toInt()

        // The id only picks which ring supplies the radius: 0 picks the first, 1 the second, and
        // any other value the third.
        when (avatarId) {
            0 -> {
                val avatarView = view.findViewById<ImageView>(ViewIds.progressBar1)
                placeAvatar(
                    avatarView,
                    imageUrl,
                    defaultImage,
                    imageSize,
                    imageSize
                )
            }
            1 -> {
                val avatarView = view.findViewById<ImageView>(ViewIds.progressBar2)
                placeAvatar(
                    avatarView,
                    imageUrl,
                    defaultImage,
                    imageSize,
                    imageSize
                )
            }
            else -> {
                val avatarView = view.findViewById<ImageView>(ViewIds.progressBar3)
                placeAvatar(
                    avatarView,
                    imageUrl,
                    defaultImage,
                    imageSize,
                    imageSize
                )
            }
        }
    }

    private fun placeAvatar(
        avatarView: View,
        imageUrl: String,
        placeHolder: Bitmap,
        avatarWidth: Int,
        avatarHeight: Int
    ) {
        val context = context ?: return
        val view = view ?: return
        // A new random angle for each avatar spreads the avatars around the ring, and the radius
        // is half the ring view's width after integer division.
        val angle = Math.random() * 360
        val distance = (avatarView.width / 2).toDouble()
        val avatar = createAvatarView(
            context,
            avatarWidth,
            avatarHeight,
            imageUrl,
            placeHolder
        )
        val backgroundFrame = view.findViewById<RelativeLayout>(ViewIds.avatarsContainer)

        positionAvatar(backgroundFrame, avatar, distance, angle)
    }

    // Converts the polar position (distance, angle) around the frame's center to x/y coordinates.
    private fun positionAvatar(
        backgroundFrame: ViewGroup,
        avatar: View,
        distance: Double,
        angle: Double
    ) {
        // avatar.x and avatar.y still hold the width and height set in createAvatarView, so
        // subtracting half of each centres the avatar on the point. Example: a 400x400 frame,
        // distance 100, angle 0 and a 70 px avatar give x = 200 + 100 - 35 = 265 and y = 200 + 0 -
        // 35 = 165.
        val newAvatarX = backgroundFrame.measuredWidth / 2 + distance * cos(angle) - avatar.x / 2
        val newAvatarY = backgroundFrame.measuredHeight / 2 + distance * sin(angle) - avatar.y / 2

        avatar.x = newAvatarX.toFloat()
        avatar.y = newAvatarY.toFloat()

        backgroundFrame.addView(avatar)
    }

    private fun createAvatarView(
        context: Context,
        avatarWidth: Int,
        avatarHeight: Int,
        imageUrl: String,
        placeHolderBitmap: Bitmap
    ): ImageView {
        val avatar = RoundedImageView(context)

        // An empty URL skips the loader and shows the already decoded placeholder bitmap.
        if (StringUtils.isEmpty(imageUrl)) {
            avatar.setImageBitmap(placeHolderBitmap)
        } else {
            ImageLoader.load(
                avatar,
                imageUrl,
                R.drawable.ic_no_profile_picture
            )
        }
        // positionAvatar relies on the size being stored in x and y to centre the view, and then
        // overwrites both with the final position.
        avatar.x = avatarWidth.toFloat()
        avatar.y = avatarHeight.toFloat()
        avatar.layoutParams = ViewGroup.LayoutParams(avatarWidth, avatarHeight)

        return avatar
    }

    // Shows up to four contact avatars one after another; returns the total time needed.
    fun scheduleAvatarLoads(contactList: List<DataRecord>): Long {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one. Each call replaces any earlier handler.
        handler = Handler()

        val numberOfContacts = contactList.size
        val animationDelay = 500L

        // Each contact's task runs 500 ms after the previous one, at 500, 1000, 1500 and 2000 ms,
        // and contacts past the fourth are ignored.
        var incrementingDelay = 0L

        if (numberOfContacts >= 1) {
            incrementingDelay += animationDelay
            handler?.postDelayed({
                // A record without imageurl gives the empty string, which createAvatarView turns
                // into the placeholder.
                val imageUrl = contactList[0].getString("imageurl", "")
                setAvatarImage(0, imageUrl)
            }, incrementingDelay)
        }

        if (numberOfContacts >= 2) {
            incrementingDelay += animationDelay
            handler?.postDelayed({
                val imageUrl = contactList[1].getString("imageurl", "")
                setAvatarImage(1, imageUrl)
            }, incrementingDelay)
        }

        if (numberOfContacts >= 3) {
            incrementingDelay += animationDelay
            handler?.postDelayed({
                val imageUrl = contactList[2].getString("imageurl", "")
                setAvatarImage(2, imageUrl)
            }, incrementingDelay)
        }

        if (numberOfContacts >= 4) {
            incrementingDelay += animationDelay
            handler?.postDelayed({
                val imageUrl = contactList[3].getString("imageurl", "")
                setAvatarImage(2, imageUrl)
            }, incrementingDelay)
        }

        // The extra 500 ms covers the last avatar's slot: three contacts return 2000 and an empty
        // list returns 500.
        return incrementingDelay + animationDelay
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    fun stopAnimations() {
        // Removing pending posts keeps queued avatar tasks from running against a destroyed view.
        handler?.removeCallbacksAndMessages(null)

        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }
}
