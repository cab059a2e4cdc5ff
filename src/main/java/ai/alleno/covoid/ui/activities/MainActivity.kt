/*
 * Runs the app's home screen, showing one of three states: an error panel when offline, device
 * registration followed by the account screen when there is no account, or a splash with a timed
 * progress bar over a five-page tabbed pager of web and map fragments. One shared Handler drives
 * the progress runnable. stopProgress and cancelProgressCallbacks remove that runnable and null
 * the Handler so nothing is posted again. The explore listener given to every web page pushes the
 * bar past its final threshold, which ends the splash. Retry, return from the account screen and
 * onCreate all re-enter checkConnectionAndLoad. Back presses first unwind web history, then return
 * to the first tab, then ask before exiting.
 */
package ai.alleno.covoid.ui.activities

import ai.alleno.covoid.R
import ai.alleno.covoid.utils.CustomTabLayout
import ai.alleno.covoid.utils.MyApplication
import ai.alleno.covoid.utils.ShareTextProvider
import app.user.api.AssessmentRequester
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import app.map.view.MapFragment
import app.map.view.WebViewFragment
import shared.common.core.helper.check.HelperCheck
import shared.common.core.helper.check.HelperNetwork
import app.ui.confirm.ConfirmDialog
import shared.common.core.helper.general.HelperFirstRun
import shared.common.core.helper.general.HelperPlayStore
import app.ui.feedback.PopupWindowFactory
import shared.common.core.helper.general.HelperTime
import shared.common.core.listener.action.ActionType
import shared.common.core.listener.dialog.DialogClickListener
import shared.common.core.listener.result.ResultListener
import shared.common.core.ui.BaseActivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import tk.quavolor.ui.browser.ui.SingleTabBrowser

/**
 * The activity is also the click listener for the overflow icon and every popup row, and onClick
 * dispatches on the clicked view's id.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * Kept so onBackPressed can reach this page's web view history; assigned only when the adapter
     * creates page 0.
     */
    private var chatbotFragment: WebViewFragment? = null
    /**
     * Assigned when the adapter creates page 4, for the same back-navigation use as
     * chatbotFragment.
     */
    private var companyFragment: WebViewFragment? = null
    /**
     * Kept so activity results for request code 1 and permission results can be forwarded to the
     * map page.
     */
    private var nearByFragment: MapFragment? = null
    /**
     * The most recently shown overflow popup; any click or back press dismisses it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Counts ACTION_EXPLORE events from the web pages; only the second and later ones end the
     * splash.
     */
    private var exploreCount: Int = 0
    /**
     * Created with the activity's thread looper. Once it is set to null it is never recreated
     * here, so handler?.postDelayed becomes a no-op and the progress loop cannot restart.
     */
    private var handler: Handler? = Handler()
    /**
     * Assigned only on the account path of checkConnectionAndLoad; the explore listener
     * dereferences it with !!, so it relies on that assignment having happened.
     */
    private var progressRunnable: Runnable? = null

    /**
     * Inflates popup_home with no parent and shows it anchored to the tapped view through
     * PopupWindowFactory. It then makes this activity the click handler for the six action rows,
     * so onClick receives every row tap by id.
     */
    private fun showPopupMenu(view: View) {

        val layoutInflater =
            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (HelperCheck.isNotNull(layoutInflater)) {

            val contentView = layoutInflater.inflate(R.layout.popup_home, null)

            val popupHelper = PopupWindowFactory()

            popupWindow = popupHelper.showPopup(contentView, this, view)

            var linearAction = contentView.findViewById<View>(R.id.id_linear_action_rate_us)

            linearAction.setOnClickListener(this)

            linearAction = contentView.findViewById(R.id.id_linear_action_about)

            linearAction.setOnClickListener(this)

            linearAction = contentView.findViewById(R.id.id_linear_action_terms)

            linearAction.setOnClickListener(this)

            linearAction = contentView.findViewById(R.id.id_linear_action_share)

            linearAction.setOnClickListener(this)

            linearAction = contentView.findViewById(R.id.id_linear_action_contact)

            linearAction.setOnClickListener(this)

            linearAction = contentView.findViewById(R.id.id_linear_action_zini)

            linearAction.setOnClickListener(this)

        }

    }

    /**
     * Sends the text as EXTRA_TEXT and the subject as EXTRA_SUBJECT in a plain-text ACTION_SEND,
     * always through a chooser with no title.
     */
    private fun shareText(sharingUrl: String, subject: String) {

        val sharingIntent = Intent(Intent.ACTION_SEND)

        sharingIntent.type = "text/plain"

        sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingUrl)

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

        startActivity(Intent.createChooser(sharingIntent, null))

    }

    /**
     * Fetches the app config and expects the result to be an Int; any other payload would fail the
     * cast. Type 2 shows the dialog on every call, type 1 at most once per day, and any other
     * value shows nothing.
     */
    private fun setupHandlerCheck() {

        val apiService = AssessmentRequester.getInstance()

        apiService.checkAppConfig(object : ResultListener() {

            override fun onSuccess(data: Any?) {

                super.onSuccess(data)

                val type = data as Int

                if (type == 2) {

                    PopupWindowFactory().showDialog(type, this@MainActivity)

                } else if (type == 1) {

                    val userPreferences = UserPrefs.getInstance()

                    // The dialog is shown at most once a day
                    if (!HelperCheck.isEmpty(userPreferences.getLastShownDate())) {

                        val lastDate = userPreferences.getLastShownDate()!!

                        // The first ten characters of the timestamp serve as the day key. The
                        // dialog shows again only when this prefix differs from the stored one, so
                        // the timestamp must have at least ten characters.
                        val today = HelperTime.get().timeStamp.substring(0, 10)

                        if (lastDate != today) {

                            userPreferences.setLastShownDate(today)

                            PopupWindowFactory().showDialog(type, this@MainActivity)

                        }
                    } else {

                        // No stored day yet, so this is the first type-1 result: store today's key
                        // and always show the dialog.
                        val date = HelperTime.get().timeStamp.substring(0, 10)

                        userPreferences.setLastShownDate(date)

                        PopupWindowFactory().showDialog(type, this@MainActivity)

                    }

                }
            }
        })

    }

    /**
     * Always resets to the main frame first, hiding the error panel, so a retry starts clean.
     * Offline goes straight to the error panel. Online with an account runs the config check,
     * splash, progress loop and pager setup. Online without an account registers the device and
     * opens the account screen.
     */
    private fun checkConnectionAndLoad() {

        val linearConnection = findViewById<LinearLayout>(R.id.id_linear_connection)

        linearConnection.visibility = View.GONE

        val frameParent = findViewById<FrameLayout>(R.id.id_parent)

        frameParent.visibility = View.VISIBLE


        if (HelperNetwork.isConnected(this)) {

            val hasAccount = MyApplication.Companion.isEnabled()

            if (hasAccount) {

                setupHandlerCheck()

                // These three views are hidden so startBounceAnimation can reveal them one after
                // another when the icon bounce ends.
                val textView: TextView = findViewById(R.id.id_text)

                textView.visibility = View.GONE

                val textTag: TextView = findViewById(R.id.id_text_tag)

                textTag.visibility = View.GONE

                val linearAssociation: LinearLayout = findViewById(R.id.id_parent_association)

                linearAssociation.visibility = View.GONE

                startBounceAnimation()


                // The flag is set before HelperFirstRun is constructed, so this block runs only
                // while isFirstTime returns false.
                if (!TempPrefs.getInstance().isFirstTime()) {

                    TempPrefs.getInstance().setFirstTime(true)

                    HelperFirstRun(this)

                }

                val linearProgress: LinearLayout = findViewById(R.id.id_linear_progress)

                linearProgress.visibility = View.VISIBLE


                // Ticks every 200 ms. Starting at 0 it adds 4 per tick (0, 4, … 68, 72), then 3
                // per tick (75, … 87, 90). At 90 no branch matches, so the loop stops and waits
                // for the explore listener to set 96 and post it again.
                progressRunnable = object : Runnable {
                    override fun run() {
                        val progressBar: ProgressBar = findViewById(R.id.id_progress_bar)

                        val progress = progressBar.progress


                        // Only reached after the explore listener sets 96; the next tick ends the
                        // splash.
                        if (progress > 94) {

                            stopProgress()

                            return
                        }

                        // This range is checked before 0..70, so a value of exactly 70 takes the
                        // +3 step and the overlap at 70 in the later branch is never used.
                        if (progress in 70..89) {

                            val textProgress = findViewById<TextView>(R.id.id_text_progress)

                            textProgress.text = getString(R.string.string_label_setting_up)


                            progressBar.progress = progressBar.progress + 3

                            handler?.postDelayed(this, 200)

                            return
                        }

                        if (progress in 0..70) {

                            progressBar.progress = progressBar.progress + 4

                            handler?.postDelayed(this, 200)

                            val text: TextView? = findViewById(R.id.id_text_progress)

                            text?.text = getString(R.string.string_label_config)
                        }
                    }
                }

                // Schedules the first tick; it runs later on the same Handler that stopProgress
                // and cancelProgressCallbacks clear.
                handler?.postDelayed(progressRunnable!!, 200)

                // The pager is built now, behind the splash, so the web pages can load and report
                // ACTION_EXPLORE while the bar runs.
                initViews()
            } else {

                // Without an account the title, tag and association views are shown at once with
                // no animation, while registration runs.
                val textView: TextView = findViewById(R.id.id_text)

                textView.visibility = View.VISIBLE

                val textTag: TextView = findViewById(R.id.id_text_tag)

                textTag.visibility = View.VISIBLE

                val linearAssociation: LinearLayout = findViewById(R.id.id_parent_association)

                linearAssociation.visibility = View.VISIBLE


                val apiService = AssessmentRequester.getInstance()

                apiService.registerDevice(object : ResultListener() {

                    override fun onSuccess(data: Any?) {

                        super.onSuccess(data)

                        // Waits 3 seconds, without holding the main thread, before opening the
                        // account screen. Request code 111 is handled in onActivityResult.
                        Handler(Looper.getMainLooper()).postDelayed({

                            val intent = Intent(this@MainActivity, AccessAccountActivity::class.java)

                            startActivityForResult(intent, 111)
                        }, 3000)
                    }

                    // A registration failure shows the same error panel as being offline; the
                    // retry button then reruns the whole check.
                    override fun onFailure(data: Any?, message: String?) {

                        super.onFailure(data, message)

                        val linearConnection: LinearLayout =
                            findViewById(R.id.id_linear_connection)

                        linearConnection.visibility = View.VISIBLE

                        val parent = findViewById<FrameLayout>(R.id.id_parent)

                        parent.visibility = View.GONE

                        val textContent: TextView = findViewById(R.id.id_text_content)

                        textContent.setText(R.string.string_error_no_internet)

                    }
                })

            }
        } else {

            // Offline: hide the main frame and show the error panel with the no-internet message.
            val linearConnection: LinearLayout = findViewById(R.id.id_linear_connection)

            linearConnection.visibility = View.VISIBLE

            val parent = findViewById<FrameLayout>(R.id.id_parent)

            parent.visibility = View.GONE

            val textContent: TextView = findViewById(R.id.id_text_content)

            textContent.setText(R.string.string_error_no_internet)

        }
    }

    /**
     * Cancels any pending tick and nulls the Handler, then hides the splash frame. That also
     * switches onBackPressed from finishing the activity to navigating the pager.
     */
    private fun stopProgress() {

        if (handler != null) {

            if (progressRunnable != null) {

                handler?.removeCallbacks(progressRunnable!!)

            }

            handler = null
        }

        val parent = findViewById<FrameLayout>(R.id.id_parent)

        parent.visibility = View.GONE

    }

    /**
     * The retry button reruns checkConnectionAndLoad, which on the account path attaches a new
     * pager adapter each time. The overflow icon goes through onClick.
     */
    private fun setupClickListeners() {

        val button: Button = findViewById(R.id.id_button_try_again)

        button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                checkConnectionAndLoad()
            }

        })

        val imageOverFlow: ImageView = findViewById(R.id.id_image_overflow)

        imageOverFlow.setOnClickListener(this@MainActivity)

    }

    /**
     * Serves five pages. Only the current page reaches resumed state. getItem runs only when the
     * fragment manager has no fragment for that position, and that is when the fields for pages 0,
     * 2 and 4 are set.
     */
    inner class TabsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {

            val fragment: Fragment

            when (position) {

                0 -> {

                    chatbotFragment =
                        WebViewFragment.newInstance(position, exploreListener)

                    fragment = chatbotFragment as WebViewFragment
                }
                2 -> {
                    // The map page reports a page index as an Int through onSuccess, and the pager
                    // jumps to it.
                    nearByFragment = MapFragment.newInstance(object : ResultListener() {

                        override fun onSuccess(data: Any?) {
                            super.onSuccess(data)

                            val pager: ViewPager = findViewById(R.id.id_view_pager)

                            pager.currentItem = data as Int
                        }

                    })

                    fragment = nearByFragment as MapFragment
                }
                4 -> {
                    companyFragment =
                        WebViewFragment.newInstance(4, exploreListener)

                    fragment = companyFragment as WebViewFragment
                }
                else -> {
                    // Pages 1 and 3 are web pages that are not stored, so back presses on them
                    // never consult web history.
                    fragment = WebViewFragment.newInstance(position, exploreListener)
                }
            }

            return fragment
        }

        override fun getCount(): Int {
            return 5
        }

        /**
         * Position 2, and any position not matched below, keeps the default title.
         */
        override fun getPageTitle(position: Int): CharSequence? {

            var dashboard = "Near By"

            if (position == 0)

                dashboard = "Corona\nChatbot"
            else if (position == 4) {

                dashboard = "Acme"

            } else if (position == 3) {

                dashboard = "Awareness"

            } else if (position == 1) {
                dashboard = "Stats"
            }

            return dashboard
        }

    }

    /**
     * Chains three stages: the icon bounces, then on its end the title fades in, then on that end
     * the tag and the association row fade in together. Each animation is attached through
     * setAnimation rather than started directly.
     */
    private fun startBounceAnimation() {

        val bounceAnimation: Animation = AnimationUtils
            .loadAnimation(this, R.anim.bounce)

        val frameIcon = findViewById<FrameLayout>(R.id.id_frame_icon)

        frameIcon.animation = bounceAnimation


        bounceAnimation
            .setAnimationListener(
                object : Animation.AnimationListener {

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {

                        val textView: TextView = findViewById(R.id.id_text)

                        textView.visibility = View.VISIBLE


                        val alphaAnimation: Animation = AnimationUtils
                            .loadAnimation(this@MainActivity, R.anim.alpha)

                        textView.animation = alphaAnimation


                        alphaAnimation
                            .setAnimationListener(
                                object : Animation.AnimationListener {

                                    override fun onAnimationRepeat(animation: Animation?) {

                                    }

                                    override fun onAnimationEnd(animation: Animation?) {

                                        val textTag: TextView = findViewById(R.id.id_text_tag)

                                        textTag.visibility = View.VISIBLE

                                        val linearAssociation: LinearLayout =
                                            findViewById(R.id.id_parent_association)

                                        linearAssociation.visibility = View.VISIBLE


                                        val alphaAssociation: Animation = AnimationUtils
                                            .loadAnimation(
                                                this@MainActivity,
                                                R.anim.alpha
                                            )

                                        // The same animation instance is attached to both views so
                                        // they fade in together.
                                        textTag.animation = alphaAssociation

                                        linearAssociation.animation = alphaAssociation


                                        alphaAssociation
                                            .setAnimationListener(object : Animation.AnimationListener {

                                                override fun onAnimationRepeat(animation: Animation?) {

                                                }

                                                override fun onAnimationEnd(animation: Animation?) {

                                                }

                                                override fun onAnimationStart(animation: Animation?) {

                                                }

                                            })

                                    }

                                    override fun onAnimationStart(animation: Animation?) {

                                    }

                                })

                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }

                })

    }

    /**
     * Does the same as stopProgress but leaves the splash frame visible; it is used on the exit
     * paths right before finish.
     */
    fun cancelProgressCallbacks() {

        if (handler != null) {

            if (progressRunnable != null) {


                handler?.removeCallbacks(progressRunnable!!)

            }

            handler = null
        }
    }

    /**
     * Passed to every web page. The first ACTION_EXPLORE only counts. The second sets the bar to
     * 96 and posts the runnable, which 200 ms later sees a value above 94 and calls stopProgress.
     * After that the Handler is null, so later events only set the bar.
     */
    private val exploreListener = object : ResultListener() {

        override fun onAction(data: Any?, action: ActionType?) {
            super.onAction(data, action)

            if (action == ActionType.ACTION_EXPLORE) {

                exploreCount += 1

                if (exploreCount > 1) {

                    val progressBar: ProgressBar = findViewById(R.id.id_progress_bar)

                    progressBar.progress = 96

                    if (handler != null) {

                        handler?.postDelayed(progressRunnable!!, 200)
                    }
                }
            }
        }
    }

    /**
     * Attaches a new adapter and links the tabs and the pager in both directions. An offscreen
     * limit of 5 covers the other four pages, so every page is created up front and the stored
     * fragment fields are filled.
     */
    override fun initViews() {

        super.initViews()

        val viewPager: ViewPager = findViewById(R.id.id_view_pager)

        TabsPagerAdapter(supportFragmentManager).also {

            viewPager.adapter = it

        }

        val tabLayout: CustomTabLayout = findViewById(R.id.id_tab_layout)

        tabLayout.setupWithViewPager(findViewById(R.id.id_view_pager))

        findViewById<ViewPager>(R.id.id_view_pager)
            .addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<CustomTabLayout>(R.id.id_tab_layout)))

        findViewById<ViewPager>(R.id.id_view_pager)
            .offscreenPageLimit = 5

    }

    /**
     * Request 111 comes from the account screen. On RESULT_OK the check reruns, now with an
     * account. Otherwise onBackPressed runs, and because the main frame is still visible it
     * finishes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 111) {

            if (resultCode == Activity.RESULT_OK) {

                checkConnectionAndLoad()

            } else {

                onBackPressed()
            }
        } else if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                nearByFragment?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Never calls super, so every exit path is chosen here. A visible main frame means the splash
     * is still up, so back finishes at once. Otherwise it goes back in web history on pages 0 and
     * 4, asks before exiting on page 0, or returns to page 0 from any other page.
     */
    override fun onBackPressed() {

        if (HelperCheck.isNotNull(popupWindow))
            popupWindow?.dismiss()

        val homeView = findViewById<FrameLayout>(R.id.id_parent)

        if (homeView.visibility == View.VISIBLE) {

            cancelProgressCallbacks()

            finish()

        } else {

            val pager: ViewPager = findViewById(R.id.id_view_pager)


            // The && checks the current page first, so a page's web view is read only while that
            // page is showing.
            if (pager.currentItem == 0 && chatbotFragment?.getWebView()!!.canGoBack()) {

                chatbotFragment?.getWebView()!!.goBack()

            } else if (pager.currentItem == 4 && companyFragment?.getWebView()!!.canGoBack()) {

                companyFragment?.getWebView()!!.goBack()

            } else {

                if (pager.currentItem == 0) {

                    val exitDialog = ConfirmDialog(this@MainActivity)

                    exitDialog.hideTitle()


                    exitDialog.setMessage(R.string.string_are_you_sure_wanna_exit)

                    exitDialog.setNegativeButton(R.string.string_button_name_no_thanks, DialogClickListener { dialog ->

                        dialog.dismiss()

                    })

                    exitDialog.setPositiveButton(R.string.string_button_name_exit, DialogClickListener { dialog ->

                        dialog.dismiss()


                        // The activity finishes 90 ms after the dialog is dismissed, and callbacks
                        // are cancelled first so no queued progress tick runs against a finishing
                        // activity.
                        Handler().postDelayed({

                            cancelProgressCallbacks()

                            this@MainActivity.finish()

                        }, 90)
                    })

                    exitDialog.show()

                } else {

                    val viewPager = findViewById<ViewPager>(R.id.id_view_pager)


                    viewPager.currentItem = 0

                }
            }
        }
    }

    /**
     * Runs the one-time migration before loading, because the account check in
     * checkConnectionAndLoad follows the logout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)


        // While the stored version is below 1, temporary prefs are cleared and the user is logged
        // out. The version is then set to 1, so this runs once.
        if (TempPrefs.getInstance().getVersion() < 1) {

            TempPrefs.getInstance().clear()

            UserPrefs.getInstance().logout()

            TempPrefs.getInstance().setVersion(1)

        }

        checkConnectionAndLoad()

        setupClickListeners()

        initialize()

    }

    /**
     * Any click dismisses the open popup first, including the overflow icon, so a new popup
     * replaces the old one. Every branch returns except contact, which sets the intent that is
     * started at the end.
     */
    override fun onClick(view: View?) {

        if (HelperCheck.isNotNull(popupWindow)) {
            popupWindow?.dismiss()
        }

        var intent: Intent? = null

        when {
            view?.id == R.id.id_image_overflow -> {
                showPopupMenu(view!!)
                return
            }

            view?.id == R.id.id_linear_action_rate_us -> {

                val playStore = HelperPlayStore(this@MainActivity)

                playStore.rateApp()
                return
            }

            view?.id == R.id.id_linear_action_about -> {

                val singleTabBrowser = SingleTabBrowser()

                singleTabBrowser.launch(
                    this,
                    "https://app.example/corona"
                )
                return
            }
            // Inside with, getShareMessage and getAppName resolve on the provider, while shareText
            // is this activity's private method.
            view?.id == R.id.id_linear_action_share ->

                with(ShareTextProvider(this@MainActivity)) {

                    shareText(getShareMessage(), getAppName())

                    return
                }

            view?.id == R.id.id_linear_action_contact ->

                intent = Intent(this, ReachUsActivity::class.java)

            view?.id == R.id.id_linear_action_terms -> {

                val singleTabBrowser = SingleTabBrowser()

                singleTabBrowser.launch(
                    this,
                    "https://app.example/terms-of-usage"
                )
                return
            }

            view?.id == R.id.id_linear_action_zini -> {

                val playStore = HelperPlayStore(this)

                playStore.openMoreApps()
                return
            }

        }

        if (intent != null) {
            startActivity(intent)
        }

    }

    /**
     * Forwards every permission result, whatever its request code, to the map page if it has been
     * created.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        nearByFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

}
