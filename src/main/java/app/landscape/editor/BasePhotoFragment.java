/*
 * Base for photo editor pages hosted by one activity: it loads photo data, shows progress and
 * short hints, runs a storage permission flow, and saves through an EraserViewModel scoped to the
 * activity. onCreate gets the shared view model and registers this page's saving-state listener
 * and its error, saved and cleanup handlers. onHiddenChanged drops the listener on hide and
 * registers everything again on show, and onDestroy clears only the handlers that are still this
 * page's. onViewCreated either asks the activity's SkyEraserDataHolder for photo data, showing
 * progress until the result arrives, or reports the data it already holds. Saving goes through
 * checkStoragePermission and ends in viewModel.startSave, and a finished save is recorded in the
 * activity's BooleanPrefs and in landscapeUpdated.
 */
package app.landscape.editor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import data.SkyEraserDataHolder;
import app.device.info.DeviceUtils;
import app.locale.LocaleManager;
import app.log2.AppLog;
import app.ui2.BackPressClickListener;
import landscape.organizer.PhotoDataListener;
import app.activity.ActivityResultController;
import app.activity.StoragePermissionWizard;
import photo.PhotoData;
import rs.core.event.ObjectEventListener;
import xb.StorageAccessHolder;
import ui.touch.SystemUiHelper;
import ui.EraserViewModel;
import app.util.MessageResources;

import java.util.Objects;

import ui.MessageEvent;

import kotlin.Unit;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;
import yo.ui.view.ProgressView;

import res.AnimRes;
import res.IdRes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Shared base for the photo editor screens. The hosting activity must be a ValdeRoActivity (cast
 * in onAttach) and should implement SkyEraserDataHolder; it may also implement BooleanPrefs,
 * otherwise getParamsStore returns null.
 */
public abstract class BasePhotoFragment extends Fragment {
    /**
     * Tag used by every AppLog call of this page, supplied by the subclass constructor.
     */
    protected final String logTag;
    private EraserViewModel viewModel;
    /**
     * True when the page was recreated from a saved state that carries the flag written in
     * onSaveInstanceState; read through isRestored.
     */
    private boolean restored;
    /**
     * Both exit flags are read from the fragment arguments in onCreate and default to false when
     * absent; they are exposed through isSaveOnExit and isFinishOnExit.
     */
    private boolean saveOnExit;
    private boolean finishOnExit;
    private PhotoDataListener photoDataObserver;
    /**
     * Notification view of the current hint, or null; hideHint clears it as soon as the exit
     * animation starts.
     */
    private View hintView;
    /**
     * Fallback indicator, used only when the activity supplies no progress view; at most one
     * exists at a time.
     */
    private ProgressDialog progressDialog;
    /**
     * The activity's shared progress view, taken in onAttach; when it is non-null it is used
     * instead of the dialog.
     */
    private ProgressView progressView;
    /**
     * Set once a save reports success through onLandscapeUpdated.
     */
    private boolean landscapeUpdated;

    /**
     * One outstanding permission request; its code and permission are matched against the system
     * result before the callback runs.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    /**
     * Only one request is tracked: a second request made before the first is answered replaces it,
     * and the next matching result goes to the newer callback.
     */
    private PermissionRequest pendingPermission;
    private Handler handler;
    private ActivityResultController activityResultHelper;
    /**
     * Time in milliseconds when the current hint was shown, or 0 after hideHint; each
     * HideToastTask compares it with its own copy.
     */
    private long hintShownAt;
    private final StoragePermissionWizard photoLoader;
    /**
     * These handlers are kept as fixed instances so that onDestroy can tell by identity whether
     * the view model still holds this page's handler.
     */
    private final Function0<Unit> checkStorageAction = () -> {
        return checkLandscapeStorage();
    };
    private final Function1<Object, Unit> photoErrorHandler = value -> {
        return onPhotoError((MessageEvent) value);
    };
    private final Function1<Object, Unit> landscapeUpdateHandler = value -> {
        return onLandscapeUpdated((Boolean) value);
    };
    /**
     * Saving-state changes drive the progress indicator: true shows it and false hides it.
     */
    private ObjectEventListener landscapeChangeListener = value -> {
        handleLoadingState((Boolean) value);
    };

    /**
     * The activity-result controller and the storage wizard built on it are created at
     * construction, before the fragment is attached.
     */
    public BasePhotoFragment(String tag) {
        this.logTag = tag;
        this.activityResultHelper = new ActivityResultController(11);
        this.photoLoader = new StoragePermissionWizard(this, activityResultHelper);
    }

    /**
     * Called when the photo data observer reports a change in progress visibility; it returns null
     * as the Unit its function type requires.
     */
    private Unit onPermissionResult(Boolean value) {
        applyProgressState(value);
        return null;
    }

    private void applyProgressState(boolean show) {
        if (show) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private void handleLoadingState(Boolean show) {
        if (show) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * On false nothing happens. On true both flags go to the activity's BooleanPrefs, with
     * param_new_landscape taken from the view model's landscape. Then landscapeUpdated is set and
     * hideProgressAfterUpdate runs, which subclasses may override.
     */
    private Unit onLandscapeUpdated(Boolean updated) {
        if (!updated) return null;
        getParamsStore().setBoolean("param_landscape_updated", true);
        if (viewModel != null) {
            getParamsStore().setBoolean("param_new_landscape", viewModel.getLandscape().isNewLandscape());
        }
        setLandscapeUpdated(true);
        hideProgressAfterUpdate();
        return null;
    }

    private Unit onPhotoError(MessageEvent value) {
        showToast(value);
        return null;
    }

    /**
     * The event's duration is mapped through MessageResources.toToastDuration before the toast is
     * shown.
     */
    private void showToast(MessageEvent event) {
        Toast.makeText(getActivity(), event.message, MessageResources.toToastDuration(event.duration)).show();
    }

    /**
     * Cleanup handler of the view model; it asks for storage with the flag set to true.
     */
    private Unit checkLandscapeStorage() {
        ensureLandscapeStorage(true);
        return null;
    }

    protected void hideProgressAfterUpdate() {
        hideProgress();
    }

    /**
     * A removeTimestamp of -1 keeps the hint up until hideHint is called.
     */
    protected void showHint(ViewGroup container, String message) {
        showHintView(container, message, false, -1);
    }

    protected void showHint(ViewGroup container, String message, long removeTimestamp) {
        showHintView(container, message, false, removeTimestamp);
    }

    /**
     * removeTimestamp is a delay in milliseconds passed to postDelayed, not a clock time, and a
     * value of 0 or less schedules no removal. handler is created in onCreate, so a hint with a
     * delay needs onCreate to have run first.
     */
    protected void showHintView(ViewGroup container, String message, boolean isWarning, long removeTimestamp) {
        AppLog.logDebug(logTag, "showHint: message=%s", message);

        // A hint still showing is animated out first; this also resets hintShownAt, so its pending
        // removal task will not act on the new hint.
        if (hintView != null) {
            hideHint();
        }
        final Activity activity = getActivity();
        if (activity == null) return;
        final TransientNotification notif;
        // The container's first child is reused as the notification when present, so repeated
        // hints share one view; otherwise the layout is inflated and added.
        if (container.getChildCount() == 0) {
            LayoutInflater lf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notif = (TransientNotification) lf.inflate(R.layout.view_transient_notification, container, false);
            container.addView(notif);
        } else {
            notif = (TransientNotification) container.getChildAt(0);
        }

        TextView messageView = notif.findViewById(R.id.message);
        messageView.setText(message);
        hintView = notif;

        Animation anim = AnimationUtils.loadAnimation(notif.getContext(), AnimRes.enter);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The background is set when the entrance animation starts: secondary for
                // warnings, primary otherwise.
                if (isWarning) {
                    notif.applySecondaryBackground();
                } else {
                    notif.applyPrimaryBackground();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is made VISIBLE only after the entrance ends; hideHint makes it
                // INVISIBLE after its exit animation.
                notif.setVisibility(View.VISIBLE);
            }
        });

        notif.startAnimation(anim);
        // Example: a hint shown at time T with removeTimestamp 3000 posts a task that carries T.
        // If another hint is shown at T+1000, hintShownAt changes, so at T+3000 the task finds no
        // match and the newer hint stays up.
        hintShownAt = System.currentTimeMillis();
        if (removeTimestamp > 0) {
            handler.postDelayed(new HideToastTask(hintShownAt), removeTimestamp);
        }
    }

    /**
     * Shown after the storage permission is denied. Retry repeats the permission request with the
     * same flag, and Cancel only closes the dialog.
     */
    public void showPermissionRationale(boolean callActionAladdin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleManager.getString(LocaleManager.getString("New landscape"));
        builder
                .setMessage(LocaleManager.getString("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(LocaleManager.getString("Cancel"), (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(LocaleManager.getString("Retry"), (dialog, which) -> onRetryClicked(callActionAladdin, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {

    }

    private void onRetryClicked(boolean callActionAladdin, DialogInterface dialog, int which) {
        requestStoragePermission(callActionAladdin);
    }

    /**
     * The result of this request is matched in onRequestPermissionsResult against the code given
     * here.
     */
    private void requestStoragePermission(boolean callActionAladdin) {
        requestPermission(granted -> onPermissionChecked(callActionAladdin, granted), Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    /**
     * requireNonNull throws NullPointerException when the held photo data has no landscapeInfo.
     */
    protected LandscapeInfo getLandscapeInfo2() {
        return Objects.requireNonNull(getPhotoData2().landscapeInfo);
    }

    /**
     * Uses the progress view the activity supplied in onAttach, or the blocking dialog when there
     * is none.
     */
    protected void showProgress() {
        AppLog.logMp(logTag, "showProgress");

        if (progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    /**
     * Returns null when the activity does not implement BooleanPrefs.
     */
    public BooleanPrefs getParamsStore() {
        if (getActivity() instanceof BooleanPrefs) {
            return (BooleanPrefs)getActivity();
        }

        return null;
    }

    /**
     * Does nothing when the page is detached or a dialog already exists, so repeated calls do not
     * stack dialogs. The user cannot cancel the dialog; it stays until dismissProgressDialog.
     */
    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(LocaleManager.getString("Please wait..."));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        }
    }

    /**
     * Returns null when the page is detached or the activity is not a SkyEraserDataHolder.
     */
    protected PhotoData getPhotoData2() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof SkyEraserDataHolder) {
                return ((SkyEraserDataHolder)activity).getPhotoData();
            }
        }

        return null;
    }

    /**
     * Shows the shared view in indeterminate mode with the localized wait text.
     */
    protected void showProgressView() {
        View v = progressView;
        if (v == null) return;
        v.setVisibility(View.VISIBLE);
        ProgressBar pb = v.findViewById(R.id.progress_bar);
        pb.setIndeterminate(true);
        TextView textView = (TextView) v.findViewById(IdRes.progressText);
        textView.setText(LocaleManager.getString("Please wait..."));
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getActivity();
    }

    /**
     * Unlike getPhotoData2, this method throws: a host that is not a SkyEraserDataHolder causes a
     * ClassCastException naming its class.
     */
    public synchronized SkyEraserDataHolder getDataHolder() {
        try {
            return (SkyEraserDataHolder) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    /**
     * Skipped when the page is detached or the activity has no support action bar; it runs on
     * start and each time the page is shown again.
     */
    protected void updateToolbarTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(getToolbarTitle());
            }
        }
    }

    protected abstract String getToolbarTitle();

    /**
     * The base version only hides progress; it ends both the requestPhotoData path and the path
     * posted from onViewCreated.
     */
    public void onPhotoDataLoaded(PhotoData value) {
        AppLog.logMp(logTag, "onPhotoDataLoaded");

        hideProgress();
    }

    protected EraserViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Checks only the progress view, not the fallback dialog.
     */
    public boolean isProgressShowing() {
        if (isProgressViewVisible()) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the shared controller, which the storage wizard was built with.
        activityResultHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a ValdeRoActivity; the progress view is taken once here
        // and kept.
        progressView = ((ValdeRoActivity) requireActivity()).getProgressView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(logTag, "onCreate: state=%s", savedInstanceState);
        // The view model is scoped to the activity, so all its pages share it, and each page must
        // claim its handlers again when shown.
        viewModel = new ViewModelProvider(requireActivity()).get(EraserViewModel.class);
        setupViewModel();

        handler = new Handler();
        Bundle args = getArguments();
        if (args != null) {
            saveOnExit = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }
        // Only a state bundle written by onSaveInstanceState carries the flag, so a first creation
        // gives false.
        restored = (savedInstanceState != null) && savedInstanceState.getBoolean("extra_restored", false);
        photoDataObserver = new PhotoDataListener();
        photoDataObserver.onProgressVisibilityChanged = value -> onPermissionResult(value);
        // The activity's back press is offered to the page first (onBackPressed); one the page
        // leaves goes on to the activity.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (onBackPressed()) return;
                // Disabling this callback before dispatching again stops the dispatcher from
                // calling it a second time, so the press reaches the next callback or the
                // activity; it is enabled again for later presses.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(logTag, "onDestroy");

        activityResultHelper.clear();

        photoDataObserver.cancelMigration();
        photoDataObserver = null;

        // Each handler below is cleared only if the view model still holds this page's instance; a
        // page that registered its own handler since then keeps it.
        viewModel.getSavingState().removeListener(landscapeChangeListener);
        // The view model outlives the page, so the handlers it still holds from this page are
        // dropped: a save that ends later must not call into a destroyed page.
        if ((Object) viewModel.getOnError() == photoErrorHandler) viewModel.setOnError(null);
        if ((Object) viewModel.getOnSaved() == landscapeUpdateHandler) viewModel.setOnSaved(null);
        if (viewModel.getOnCleanup() == checkStorageAction) viewModel.setOnCleanup(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logDebug(logTag, "onDestroyView");

        // recycle runs before the base class hides any progress, as the view goes away.
        recycle();
        hideProgress();

        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        AppLog.logDebug(logTag, "onHiddenChanged: hidden=%s", hidden);

        super.onHiddenChanged(hidden);
        if (hidden) {
            // A hidden page stops following the saving state but keeps its error, saved and
            // cleanup handlers until another page replaces them. When the page is shown again,
            // setupViewModel registers everything anew.
            viewModel.getSavingState().removeListener(landscapeChangeListener);
        } else {
            setupViewModel();
            updateToolbarTitle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        // Results are ignored unless a request is pending, its permission is among those returned,
        // and its code matches; a result with a different code leaves the request pending.
        if (pendingPermission == null) return;

        if (!java.util.Arrays.asList(requestedPermissions).contains(pendingPermission.permission)) return;

        if (pendingPermission.requestCode == requestCode) {
            // an interrupted request delivers no results
            final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Only the first result is read, since a single permission was requested.
            pendingPermission.callback.onResult(granted);
            pendingPermission = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMp(logTag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug(logTag, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
        // Marks the saved state so that the recreated page reports isRestored() as true.
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.logMp(logTag, "onStart");

        updateToolbarTitle();
    }

    @Override
    public void onStop() {
        AppLog.logMp(logTag, "onStop");

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Photo data is requested when it is missing, invalid or has no photo. Otherwise the held
        // data is reported through a post to the handler, so onPhotoDataLoaded runs after this
        // callback and the view setup below have finished.
        boolean req = requiresPhotoData();
        AppLog.logMp(logTag, "onViewCreated: requiresPhotoData=%b", req);
        if (req) {
            requestPhotoData();
        } else {
            handler.post(this::reloadPhotoData);
        }

        // Fullscreen mode follows shouldUseStatusBar, which is false unless a subclass overrides
        // it.
        SystemUiHelper.setFullscreen(getActivity(), (ViewGroup)getActivity().getWindow().getDecorView(), shouldUseStatusBar(),false);
        setupToolbar();
    }

    /**
     * Requires a toolbar with id R.id.toolbar in the page layout and an AppCompatActivity host;
     * navigation clicks go through BackPressClickListener.
     */
    private void setupToolbar() {
        final Toolbar toolbar = getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackPressClickListener(getActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);
    }

    private void reloadPhotoData() {
        notifyPhotoDataIfAvailable();
    }

    /**
     * Does nothing in the base page, because shouldUseStatusBar returns false there.
     */
    public void updateStatusBar(boolean show) {
        if (shouldUseStatusBar()) {
            SystemUiHelper.setFullscreen(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), show,false);
        }
    }

    /**
     * If the permission is already granted, the callback runs at once with true and nothing is
     * recorded. Otherwise the request is recorded and the answer arrives in
     * onRequestPermissionsResult. An attached activity is required.
     */
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        Activity activity = getActivity();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        pendingPermission = new PermissionRequest(requestCode, callback, permission);
        requestPermissions(new String[] {permission}, requestCode);
    }

    protected void recycle() {
        AppLog.logDebug(logTag, "recycle");
    }

    public final void requestPhotoData() {
        requestPhotoData(0);
    }

    /**
     * Progress is shown before the request, whose result goes through onRequestFinished to
     * onPhotoDataLoaded; the base version of that method hides progress again.
     */
    public void requestPhotoData(int flags) {
        AppLog.logMp(logTag, "requestPhotoData");

        showProgress();
        getDataHolder().requestPhotoData(flags, isPhotoDataRequired(), result -> {
            onRequestFinished(result);
        });
    }

    private void onRequestFinished(PhotoData photoData) {
        AppLog.logMp(logTag, "onRequestFinished");

        onPhotoDataLoaded(photoData);
    }

    protected boolean shouldUseStatusBar() {
        return false;
    }

    /**
     * Example: held data that is valid but has a null photo still returns true, so onViewCreated
     * requests the data again.
     */
    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData2();
        return (photoData == null) || photoData.isInvalid() || (photoData.photo == null);
    }

    public abstract boolean isPhotoDataRequired();

    /**
     * The activity's back press offered to the page first; true when the page handled it. The base
     * page leaves it to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    private void notifyPhotoDataIfAvailable() {
        PhotoData value = getPhotoData2();
        if (value != null) onPhotoDataLoaded(value);
    }

    protected void setupViewModel() {
        viewModel.getSavingState().addListener(landscapeChangeListener);
        viewModel.setOnError(photoErrorHandler);
        viewModel.setOnSaved(landscapeUpdateHandler);
        viewModel.setOnCleanup(checkStorageAction);
    }

    /**
     * The cast requires YoStorage's landscape storage access to be a LandscapeStorage. Both
     * branches end in viewModel.startSave.
     */
    private void ensureLandscapeStorage(boolean saveOnExit) {
        if (((LandscapeStorage)YoStorage.getLandscapeStorageAccess()).isInitialized()) {
            onLandscapeStorageReady(saveOnExit);
        } else {
            viewModel.startSave();
        }
    }

    /**
     * Starts a save. When the storage access framework is available, the storage check runs
     * directly. Otherwise WRITE_EXTERNAL_STORAGE is requested first, and a denial shows the
     * rationale dialog.
     */
    protected void checkStoragePermission(boolean saveOnExit) {
        if (StorageAccessHolder.isSafAvailable()) {
            ensureLandscapeStorage(saveOnExit);
        } else {
            requestStoragePermission(saveOnExit);
        }
    }

    private void onPermissionChecked(boolean saveOnExit, boolean value) {
        if (!value) {
            showPermissionRationale(saveOnExit);
        } else {
            onLandscapeStorageReady(saveOnExit);
        }
    }

    private void onLandscapeStorageReady(boolean saveOnExit) {
        viewModel.startSave();
    }

    protected void setLandscapeUpdated(boolean value) {
        landscapeUpdated = value;
    }

    protected boolean isFinishOnExit() {
                return finishOnExit;
            }

    protected boolean isSaveOnExit() {
                return saveOnExit;
            }

    public interface PermissionCallback {
        void onResult(boolean isAllowed);
    }

    /**
     * Static, so it can be shown from any activity. The dialog cannot be cancelled, so OK is the
     * only way out, and it does nothing beyond closing the dialog.
     */
    public static void showMemoryError(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(LocaleManager.getString("Not enough memory.") + "\n" + LocaleManager.getString("Editing is not available."));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, widgetId) -> onOkClicked(dialog, widgetId));
        builder.show();
    }

    private static void onOkClicked(DialogInterface dialog, int widgetId) {

    }

    /**
     * Read from the current resource configuration, so it follows the orientation after a
     * configuration change.
     */
    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isProgressViewVisible() {
        View v = progressView;
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * The field is set to null so that the next showProgressDialog builds a new dialog.
     */
    protected void dismissProgressDialog() {
        if (progressDialog == null) return;
        progressDialog.cancel();
        progressDialog = null;
    }

    /**
     * Hides the view when present and dismisses any dialog, undoing either path of showProgress.
     */
    protected void hideProgress() {
        AppLog.logMp(logTag, "hideProgress");
        if (progressView != null) {
            hideProgressView();
        }

        // hide dialog if any
        dismissProgressDialog();
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    // Hides the hint only if no newer hint was shown in the meantime.
    private class HideToastTask implements Runnable {
        private long timestamp;

        private HideToastTask(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            if ((hintShownAt == timestamp) &&
                    (hintView != null)) {
                hideHint();
            }
        }
    }

    protected void hideHint() {
        // Resetting the show time first makes every pending HideToastTask miss its match, since
        // each carries a positive clock time.
        hintShownAt = 0;
        if (hintView != null) {
            AppLog.logDebug(logTag, "hideToast");
            View view = hintView;
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), AnimRes.exit);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.INVISIBLE);
                }
            });

            view.startAnimation(anim);

            // The reference is dropped at once while the exit animation still runs, so a new hint
            // can start; the view itself stays in its container and is reused.
            hintView = null;
        }
    }

    protected void hideProgressView() {
        if (progressView == null) {
            return;
        }
        View v = progressView;
        // GONE rather than INVISIBLE, so the view takes no layout space while hidden.
        v.setVisibility(View.GONE);
    }

    public boolean isRestored() {
        return restored;
    }
}
