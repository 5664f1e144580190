/*
 * Manages the landscape organizer fragment inside MainFragment's child fragment manager: adding or
 * reusing it, hiding, removing and restoring it, and routing its view model's results back to the
 * main fragment. openLandscapeOrganizer2 either refreshes an organizer that is already visible, or
 * stores the callback and calls showOrganizer. The organizer's model is wired by observeModel,
 * which hooks up results, dispose ticks and navigation. Navigation puts a categories fragment
 * inside the organizer, and bindCategories forwards that fragment's model events to the
 * organizer's model. Results pass through applyResult and wait in lastResult while the app isn't
 * ready. onActivityRestored, restorePending and onResume re-show an organizer after a state
 * restore.
 */
package app.debug

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.analytics.Analytics2
import app.analytics.Logger
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.log2.AppLog
import controller.ControllerArguments
import app.util.BundleUtils
import app.util.MapBundles
import debug.DebugFlags
import landscape.category.LandscapeCategoryItemsFragment
import landscape3.LandscapeCategoryViewModel
import rs.core.event.ListenerFactory.Companion.fromLambda
import rs.core.print
import text.StringUtils
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerController(private var mainFragment: MainFragment) {

    private var viewDestroyed = false

    /**
     * Set by onActivityRestored when it hides a visible restored organizer. onResume then shows it
     * again and clears the flag, and hideLandscapeOrganizer also clears it.
     */
    @JvmField
    var restorePending: Boolean = false
    /**
     * Holds a result that arrived before the app was ready, until applyPendingResult replays it.
     * It is cleared once a result is actually applied.
     */
    @JvmField
    var lastResult: LandscapeOrganizerResult? = null

    /**
     * Set only when openLandscapeOrganizer2 opens a new or hidden organizer, and invoked last in
     * applyResult. A refresh of an already visible organizer keeps the earlier callback.
     */
    private var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    /**
     * Counts organizer fragments that have been added and have not yet reported detach.
     * showOrganizer adds nothing while the count is 1 or more.
     */
    private var fragmentCounter = 0

    /**
     * Kept as a field so observeModel can ask isConnected about this same instance and never
     * connect it twice. checkNotNull throws on null navigation arguments.
     */
    private val onNavigateListener: (ControllerArguments?) -> Unit = {
        showCategoriesFragment(checkNotNull(it))
    }

    /**
     * Kept as a field, like onAfterCloseListener, so unbindListeners can remove exactly the
     * instance that showOrganizer connected.
     */
    private val onBeforeOpenListener: (Any?) -> Unit = {
        print("LandscapeOrganizerController.onBeforeActivityOpen()")
        mainFragment.onBeforeNativeWindowOpen2()
    }

    private val onAfterCloseListener: (Any?) -> Unit = {
        print("LandscapeOrganizerController.onAfterActivityClosed()")
        mainFragment.onAfterNativeActivityClosed()
    }

    /**
     * Hiding always comes first. The fragment is removed only for modified or invalidated results,
     * and both steps run even when the result is then deferred. A deferred result replayed later
     * hides again, which does nothing if the organizer is already hidden.
     */
    private fun applyResult(r: LandscapeOrganizerResult) {

        hideLandscapeOrganizer()
        if (r.isLandscapeModified || r.isInvalidated) {
            removeLandscapeOrganizer()
        }
        if (!mainFragment.isAppReady) {
            lastResult = r
            return
        }

        lastResult = null

        mainFragment.onAfterNativePopupClosed2()

        // On Android 10 and later this undoes the navigation bar contrast enforcement that
        // showOrganizer turned on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.setNavigationBarContrastEnforced(false)
        }

        // The add menu's photo choices: the picked or taken photo starts the photo landscape wizard
        // (MainFragment's results 24 and 26), and a cancelled pick reopens the organizer.
        when (r.resultCode) {
            LandscapeOrganizerResult.RESULT_CREATE_LANDSCAPE_CAMERA -> mainFragment.takePhoto()
            LandscapeOrganizerResult.RESULT_CREATE_LANDSCAPE_GALLERY -> mainFragment.pickPhoto()
        }
        // Runs after the camera or gallery launch above, for every result code.
        onResult?.invoke(r)
    }

    /**
     * Clears restorePending and logs a null screen name. The container is hidden only if it exists
     * and is visible, and commitNow applies the hide before the method returns.
     */
    private fun hideLandscapeOrganizer() {
        restorePending = false
        Host.shared.analytics.logScreen(activity, null)
        val fm = mainFragment.childFragmentManager
        val container = fm.findFragmentById(R.id.landscape_organizer_container)
        if (container != null && container.isVisible) {
            // 8194 = FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
            fm.beginTransaction().hide(container).setTransition(8194).commitNow()
        }
    }

    /**
     * Runs on attach, on reuse and after a restore, so it can run several times for one fragment.
     * The isConnected guard keeps the navigate listener from being connected more than once.
     */
    private fun observeModel(fragment: Fragment) {
        val model = ViewModelProvider(fragment, ViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)

        model.setOnResult { result ->
            applyResult(result)
        }

        model.setOnDisposeTick {
            removeLandscapeOrganizer()
        }

        if (!model.stateEvents.isConnected(onNavigateListener)) {
            model.stateEvents.connectFunction(onNavigateListener)
        }
    }

    /**
     * Hands a card chosen in the categories list to the organizer's model. Throws if no organizer
     * fragment is present.
     */
    private fun openItem(item: LandscapeViewItem) {
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val model = ViewModelProvider(organizerFragment, ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        model.onLandscapeSelectedFromCard(item)
    }


    /**
     * Hides the organizer's menu and converts the navigation arguments to a bundle;
     * toBundleOrThrow throws on values it can't convert. The categories fragment then goes into
     * the organizer's own child container with commitNow, so bindCategories can find it straight
     * away.
     */
    private fun showCategoriesFragment(controllerParams: ControllerArguments) {
        val organizerFragment = findOrganizerFragment()
        organizerFragment?.setMenuVisibility(false)
        val fragment = LandscapeCategoryItemsFragment()
        val args = MapBundles.toBundleOrThrow(controllerParams.toMap())
        // Logs the byte length of the categoryItem string. When the key is absent the fallback
        // "[]" is measured, which gives 2.
        if (DebugFlags.verboseLogging) {
            print("LandscapeOrganizerController",
                "onMoreClick: parcel size=${(controllerParams.getString("categoryItem") ?: "[]").toByteArray().size}");
        }
        fragment.arguments = args
        val organizerFragment2 = checkNotNull(findOrganizerFragment())
        val fm2 = organizerFragment2.childFragmentManager
        fm2.beginTransaction()
            .replace(R.id.landscape_categories_fragment, fragment)
            .commitNow()

        bindCategories()
    }

    /**
     * Looks for an existing organizer first. When canReuseParams returns true, that fragment is
     * removed and fragment is set to null, so a new one is created below. Otherwise the existing
     * one is observed and restored.
     */
    private fun showOrganizer(args: Bundle) {
        AppLog.info("LandscapeOrganizerController", "showLandscapeOrganizer")
        Host.shared.analytics.logScreen(activity, "Landscape Organizer")
        val fragmentManager = mainFragment.childFragmentManager

        var fragment: Fragment? = fragmentManager.findFragmentById(R.id.landscape_organizer_container)

        if (fragment != null) {
            val controllerParams = ControllerArguments(BundleUtils.toMap(args))
            val newParams = LandscapeOrganizerViewModel.paramsFrom(controllerParams)
            val model = ViewModelProvider(fragment, ViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)
            if (model.canReuseParams(newParams)) {
                removeLandscapeOrganizer()
                fragment = null
            }
        }

        // Navigation bar contrast stays enforced while the organizer is shown, until applyResult
        // turns it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.setNavigationBarContrastEnforced(true)
        }

        if (fragment == null) {
            // If an earlier organizer has not yet reported detach, the count is 1 and this call
            // returns without adding a fragment.
            if (fragmentCounter >= 1) {
                return
            }
            fragmentCounter++;
            val organizerFragment = LandscapeOrganizerFragment()
            YoModel.ad.consentController
            // This writes into the caller's bundle, which then becomes the fragment's arguments.
            args.putBoolean("enable_personalized_ads", false)
            organizerFragment.arguments = args
            // The model is looked up only once the fragment signals attach, since
            // ViewModelProvider needs a fragment attached to a manager.
            organizerFragment.attachSignal.addListenerNow(fromLambda {
                observeModel(organizerFragment)
            })
            // Each detach decrements the count. Strict checks require it to be back at 0, and any
            // count still above 0 is recorded as a non-fatal exception along with the count.
            organizerFragment.detachSignal.connectFunction {
                fragmentCounter--
                if (DebugFlags.strictChecks) {
                    check(fragmentCounter == 0)
                }
                if (fragmentCounter > 0) {
                    val logger = Logger.instance
                    logger.setIntKey("fragmentCounter", fragmentCounter)
                    logger.recordException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            organizerFragment.menuEvent.connectFunction(onBeforeOpenListener)
            organizerFragment.activityResultEvent.connectFunction(onAfterCloseListener)

            // 4097 = FragmentTransaction.TRANSIT_FRAGMENT_OPEN
            fragmentManager.beginTransaction()
                .setTransition(4097)
                .add(R.id.landscape_organizer_container, organizerFragment)
                .commit()
            return
        }

        // Reuse path: the existing fragment is observed again and then shown by restoreOrganizer.
        observeModel(fragment)
        restoreOrganizer(args)
    }

    /**
     * Sends the parsed params to the organizer's model, rebinds categories if a categories
     * fragment exists, and shows the organizer with an asynchronous commit. onResume calls it with
     * an empty Bundle, so paramsFrom sees an empty map.
     */
    private fun restoreOrganizer(args: Bundle) {
        val organizerFragment = findOrganizerFragment() ?: return
        val model = ViewModelProvider(organizerFragment, ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)

        val controllerParams = ControllerArguments(BundleUtils.toMap(args))
        val params = LandscapeOrganizerViewModel.paramsFrom(controllerParams)
        model.updateOrganizerParams(params)
        val cf = findCategoriesFragment()
        if (cf != null) {
            bindCategories()
        }
        mainFragment.childFragmentManager.beginTransaction()
            .show(organizerFragment)
            .commit()
    }

    /**
     * The categories model uses the default factory and is scoped to the categories fragment,
     * while the organizer model uses ViewModelFactory. The item selection and surprise events are
     * wired with the deferred variants; the other events connect directly.
     */
    private fun bindCategories() {
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment == null) return
        val categoryModel = ViewModelProvider(categoriesFragment).get(LandscapeCategoryViewModel::class.java)
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val model = ViewModelProvider(organizerFragment, ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        categoryModel.itemsEvent.connectFunction {
            model.onLandscapesDeletedFromCategory(it)
        }
        categoryModel.editedItemEvent.connectFunction {
            model.onLandscapeEditedFromCategory(it)
        }
        categoryModel.itemSelectedEvent.addListenerDeferred(fromLambda {
            openItem(it as LandscapeViewItem)
        })
        categoryModel.surpriseEvent.addFunctionDeferred {
            model.onSurpriseSelected(it)
        }
        categoryModel.unlockedEvent.connectFunction {
            model.onLandscapeUnlocked(it)
        }
    }

    /**
     * Disposes the model's state events and removes the two menu and activity-result listeners by
     * the same instances that showOrganizer added.
     */
    private fun unbindListeners() {
        val organizerFragment = findOrganizerFragment() ?: return
        val model = ViewModelProvider(organizerFragment, ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)

        model.stateEvents.dispose()
        organizerFragment.menuEvent.removeListener(onBeforeOpenListener)
        organizerFragment.activityResultEvent.removeListener(onAfterCloseListener)
    }

    /**
     * requireActivity throws if the fragment is not attached to an activity.
     */
    private val activity: Activity
        get() = mainFragment.requireActivity()

    fun getHostFragment(): MainFragment {
        return this.mainFragment
    }

    private fun findCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val organizerFragment = findOrganizerFragment() ?: return null
        val f = organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
        return f
    }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        val fm = mainFragment.childFragmentManager
        return fm.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * If an organizer is already visible, its menu is re-enabled, the new params go to its model,
     * and the method returns. Otherwise the callback is stored and the selected location's
     * landscape id is put in as selectedLandscapeId. organizerArgs are copied in afterwards, so a
     * caller's own selectedLandscapeId overrides it.
     */
    fun openLandscapeOrganizer2(organizerArgs: Bundle?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        AppLog.info("LandscapeOrganizerController", "openLandscapeOrganizer")
        val openedFragment = findOrganizerFragment()
        if (openedFragment != null && !openedFragment.isHidden) {
            openedFragment.setMenuVisibility(true)
            AppLog.warn("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            val model = ViewModelProvider(openedFragment, ViewModelFactory.instance)
                .get(LandscapeOrganizerViewModel::class.java)
            val controllerParams = ControllerArguments(BundleUtils.toMap(organizerArgs ?: Bundle.EMPTY))
            model.onParamsReceived(LandscapeOrganizerViewModel.paramsFrom(controllerParams))
            return
        }
        onResult = callback
        Analytics2.logEvent("open_landscape_organizer", null)

        val locationManager = Host.shared.model.locationManager
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedLocationId)


        val args = Bundle()
        args.putString("selectedLandscapeId", landscapeId)
        if (organizerArgs != null) {
            args.putAll(organizerArgs)
        }

        print("openLandscapeOrganizer(), before native-window open")
        mainFragment.onBeforeNativeWindowOpen2()

        showOrganizer(args)
    }

    /**
     * Returns true when the back press is consumed. An open categories fragment is removed first
     * and the organizer menu restored. Then the organizer may consume the press itself. Otherwise
     * the organizer is hidden and false is returned so the caller carries on.
     */
    fun onBackPressed(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false

        if (!organizerFragment.isVisible) return false

        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            organizerFragment.childFragmentManager.beginTransaction()
                .remove(categoriesFragment)
                .commitNow()
            return true
        }

        if (organizerFragment.consumesBackPress()) return true
        mainFragment.onAfterNativePopupClosed2()
        this.hideLandscapeOrganizer()
        return false
    }

    /**
     * Marks the view destroyed and unbinds the listeners from the organizer, if one is present.
     */
    fun onDestroyView() {
        AppLog.info("LandscapeOrganizerController", "onDestroyView")
        viewDestroyed = true
        unbindListeners()

    }

    fun onResume() {
        if (restorePending) {
            restoreOrganizer(Bundle())
            restorePending = false
        }

    }

    /**
     * commitNowAllowingStateLoss lets the removal go through even after the fragment state has
     * been saved.
     */
    fun removeLandscapeOrganizer() {
        AppLog.warn("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) {
            return
        }

        unbindListeners()
        val fm = mainFragment.childFragmentManager
        fm.beginTransaction()
            .remove(checkNotNull(findOrganizerFragment()))
            .commitNowAllowingStateLoss()
    }

    /**
     * applyResult clears lastResult only once the app is ready. If it still isn't, the same result
     * is stored again.
     */
    fun applyPendingResult() {
        val result = lastResult
        if (result != null) {
            applyResult(result)
        }
    }

    /**
     * Reconnects the model of a restored organizer. A restored organizer that is visible is hidden
     * at once and flagged, so onResume shows it again with fresh params. Any categories fragment
     * is rebound as well.
     */
    fun onActivityRestored() {
        val organizerFragment = findOrganizerFragment()

        if (organizerFragment != null) {
            observeModel(organizerFragment)
            if (!organizerFragment.isHidden) {
                if (DebugFlags.showToasts) {
                    Toast.makeText(activity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                val fm = mainFragment.childFragmentManager
                fm.beginTransaction().hide(organizerFragment).commitNow()
                restorePending = true
            }
        }

        val cf = findCategoriesFragment()
        if (cf != null) {
            bindCategories()
        }
    }

    companion object {
    }
}
