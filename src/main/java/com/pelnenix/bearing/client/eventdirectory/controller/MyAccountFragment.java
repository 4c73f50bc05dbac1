/*
 * Shows the account list in the event directory drawer and runs the action for the row the user
 * taps. Each refresh builds a fresh MyAccountModel from the current sign-in state, the device type
 * and the "login_update" feature flag. It wraps that model in a new MyAccountAdapter, then redraws
 * the header with the user's name, icon and data center notice. Refresh runs on resume, after
 * logout, and on any "com.pelnenix.userUpdated" local broadcast that arrives between onStart and
 * onStop. The profile photo row opens the camera under request code 11, and onActivityResult hands
 * the captured image to the ProfilePhotoUploader registered in onStart. Five quick taps on the
 * profile icon show a build version toast through MultipleTapDetector.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

/**
 * The 'MyAccount' module. This lists the account items shown in the event directory drawer.
 * The user can click on an item in this module and can be taken to login/logout, view their events,
 * view edit profile, etc.
 *
 */
public class MyAccountFragment extends ABaseListViewFragment {

    private static final String TAG = "MyAccountFragment";
    /**
     * Created lazily by getTapDetector and then kept, so the tap count and the open window carry
     * over between touch events and refreshes.
     */
    private MultipleTapDetector detector;
    /**
     * Made in onCreate, registered with the activity in onStart and unregistered in onStop through
     * unregisterReceiver.
     */
    private ProfilePhotoUploader profilePhotoUploader;

    /**
     * A new filter is built on each registration; only broadcasts with exactly this action reach
     * the receiver and trigger a refresh.
     */
    private IntentFilter getUserUpdatedFilter() {
        return new IntentFilter("com.pelnenix.userUpdated");
    }

    /**
     * Made once and reused, so each register in onStart and each unregister in onStop act on the
     * same object.
     */
    BroadcastReceiver receiver;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profilePhotoUploader = new ProfilePhotoUploader();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_my_account;
    }

    /**
     * Start-up pairs with onStop: the update receiver and the photo uploader registered here are
     * both released there.
     */
    @Override
    public void onStart() {
        super.onStart();

        registerUserUpdateReceiver();
        setupDataSourceWithParameters();

        profilePhotoUploader.register(getActivity());
    }

    /**
     * Rebuilds the list and the header on every resume, so the rows match the sign-in state at
     * that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * unregisterReceiver also unregisters the photo uploader, so this one call undoes both
     * registrations made in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();

    }

    /**
     * This method is triggered when a user clicks one of the items in the "my account" page.
     * Each item is matched by its title and dispatched to the matching action.
     */
    @Override
    public void onListItemClick(final ListView listView, final View clickedView, final int position,
            final long id) {

        // Rows are told apart by title text, not by position, because the set and order of rows
        // change with sign-in state, device type and the feature flag. A title that matches no
        // branch only logs a warning.
        final MyAccountItem myAccountItem = (MyAccountItem) listView.getItemAtPosition(position);

        // The match uses the same string resources the model uses for its titles, so a wording
        // change in resources keeps both sides in step.
        if (getResources().getString(R.string.directory_side_nav_log_out).equals(myAccountItem.title)) {
            logOut();
        } else if (getResources().getString(R.string.directory_side_nav_planner_login).equals(myAccountItem.title)
                || getResources().getString(R.string.login_title).equals(myAccountItem.title)) {
            logIn();
        } else if (getResources().getString(R.string.edit_profile_title).equals(myAccountItem.title)
                && !ApplicationSettings.isFeatureEnabled("login_update")) {
            showProfileSettings();
        } else if (getResources().getString(R.string.directory_side_nav_all_events).equals(myAccountItem.title)
                || getResources().getString(R.string.directory_side_nav_events).equals(myAccountItem.title)) {
            showMyEvents();
        } else if (getResources().getString(R.string.settings_menu_edit_profile_photo)
                .equals(myAccountItem.title)
                && !ApplicationSettings.isFeatureEnabled("login_update")) {

            // The callback may get a null intent, in which case nothing starts. Request code 11 is
            // the value onActivityResult checks.
            CameraHandler.openCamera(getActivity(), intent -> {
                if (intent != null) {
                    startActivityForResult(intent, 11);
                }
            });
        } else {
            CCLogger.warn(TAG, "onListItemClick button not implemented: " + myAccountItem);
        }
    }

    /**
     * savedInstanceState is not read. Each call builds a new model from the current state and
     * replaces the adapter, which is how refresh picks up sign-in changes.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void setupDataSource(final Bundle savedInstanceState) {

        // Fragment has been detached from the activity so don't need to continue
        if (getActivity() == null) {
            return;
        }

        // synchronize on the activity so concurrent setups don't race
        synchronized (getActivity()) {
            // Checked again after taking the lock, since the fragment may have been detached while
            // waiting for it.
            if (isDetached()) {
                return;
            }
            MyAccountModel myAccountModel = new MyAccountModel();
            // The adapter is built from an array copied out of the model, so later changes need a
            // new adapter, as this line makes each time.
            setListAdapter(new MyAccountAdapter(getActivity(), myAccountModel));
        }
    }

    private void registerUserUpdateReceiver() {
        // Reuses the receiver made by an earlier onStart instead of creating a second one.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // A user update rebuilds both the list and the header.
                    refresh();
                }

            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        profilePhotoUploader.unregister(getActivity());
    }

    /**
     * Empty override: no fast scroll setup runs for this list.
     */
    @Override
    public void setupFastScroll() {
    }

    /**
     * open the profile settings screen.
     */
    private void showProfileSettings() {
        IntentBuilder mIntentBuilder = new IntentBuilder();
        mIntentBuilder.showProfileSettings(null, null, getActivity());
    }

    /**
     * Does nothing when the user is already signed in. Without a network it only shows the
     * connectivity dialog.
     */
    private void logIn() {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (AuthenticationHelper.isAuthenticated()) {
                return;
            }

            // if data center switch enabled - show the data center dialog instead of the login page
            if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                // When the data center switch is on, this dialog is shown instead of redirecting
                // to the login page, and the drawer is left open.
                final DataCenterSwitchDialog dataCenterSwitchDialog =
                        DataCenterSwitchDialog.newInstance(1);
                dataCenterSwitchDialog.show(getFragmentManager(), null);
            } else {
                AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);

                // After the redirect, the drawer is closed on phones; on tablets it stays as it
                // is.
                if (!ApplicationDelegate.isTablet()) {
                    slideLeft();
                }
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    private void logOut() {
        // refresh is handed to logout as the cleanup delegate, so the list and header can switch
        // to the signed-out rows.
        final CleanupLogoutTaskDelegate delegate = () -> refresh();
        AuthenticationHelper.logOut(getActivity(), delegate);
    }

    /**
     * On phones this only closes the drawer; on tablets the click has no effect here.
     */
    private void showMyEvents() {
        if (!ApplicationDelegate.isTablet()) {
            slideLeft();
        }
    }

    /*
     * Closes the drawer of the hosting EventDirectoryController. Callers skip this on tablets,
     * where the "My Account" list stays in place.
     */
    private void slideLeft() {
        if (getActivity() == null)
            return;
        // The drawer is closed only when the host is an EventDirectoryController; any other host
        // activity is left alone.
        if (getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    /**
     * header is shown only if the user is authed.
     */
    private void initHeader() {

        // refresh can run when the fragment has no view, and in that case the header update ends
        // here.
        if (getView() == null) {
            return;
        }

        View header = getView().findViewById(R.id.cc_myaccount_header);
        TextView lineOne = (TextView) getView().findViewById(R.id.cc_my_account_header_title);
        RoundedLoadableImageView imageView =
                (RoundedLoadableImageView) getView().findViewById(R.id.cc_my_account_icon_async);
        // The listener is set again on every refresh, but getTapDetector returns the same
        // detector, so taps keep counting across refreshes.
        imageView.setOnTouchListener((v, event) -> getTapDetector().onTouchEvent(event));

        final TextView dataCenterNotice = (TextView) getView().findViewById(R.id.my_account_data_center_notice);

        if (!AuthenticationHelper.isAuthenticated()) {
            header.setVisibility(View.GONE);
            dataCenterNotice.setVisibility(View.GONE);
            // Cleared so a signed-out header keeps no stale name.
            lineOne.setText(null);
        } else {
            header.setVisibility(View.VISIBLE);
            lineOne.setText(User.getInstance().displayName());
            lineOne.setVisibility(View.VISIBLE);

            // The round default avatar is set as the placeholder for the image load.
            ImageLoader.loadImage(imageView, User.getInstance().getUserIconUrl(), new ImageLoader.Options() {{
                placeHolderId = R.drawable.default_avatar_round;
            }});

            // The notice shows only when the data center switch is on and "eu" is the stored data
            // center; any other stored value hides it.
            if (ApplicationDelegate.isDataCenterSwitchEnabled() &&
                    "eu".equals(PreferencesHelper.getSelectedAppDataCenter())) {
                dataCenterNotice.setVisibility(View.VISIBLE);
            } else {
                dataCenterNotice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list is rebuilt first, then the header. Each step returns quietly when the fragment has
     * no activity or no view.
     */
    public void refresh() {
        setupDataSource(null);
        initHeader();
    }

    /*
     * Tapping the profile icon five times in quick succession shows the build version toast.
     */
    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            // The threshold of 5 means the fifth single-finger tap inside the window fires the
            // toast.
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(getActivity()).show();
                }
            };
        }
        return detector;
    }

    /**
     * Counts single-finger taps inside a time window that opens at the first tap's down time. It
     * calls onTapThresholdReached when the count hits the threshold inside that window.
     */
    abstract static class MultipleTapDetector {
        /**
         * The window is five double-tap timeouts; for example, a 300 ms double-tap timeout gives a
         * 1500 ms window.
         */
        private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() * 5;
        /**
         * Zero means no window is open, so the next down starts one.
         */
        private long firstDownTime = 0;
        private final int tapThreshold;
        private byte tapCount = 0;

        public MultipleTapDetector(final int tapThreshold) {
            this.tapThreshold = tapThreshold;
        }

        private void reset(final long firstDownTime) {
            this.firstDownTime = firstDownTime;
            this.tapCount = 0;
        }

        @SuppressWarnings("deprecation")
        public boolean onTouchEvent(final MotionEvent event) {
            // Only down and up events are handled; every other action returns false.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down opens a new window if none is open or the current one has run out;
                    // otherwise it joins the open window. Example with threshold 5 and a 1500 ms
                    // window: downs at 0, 200, 400, 600 and 800 ms fire on the fifth up. If the
                    // fifth up comes at 1600 ms, nothing fires, and the next down starts over.
                    if (firstDownTime == 0 || event.getEventTime() - firstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    // Returning true on down lets the listener go on getting the rest of the
                    // gesture, including its up.
                    return true;
                case MotionEvent.ACTION_UP:
                    // An up with more than one pointer closes the window instead of counting, so
                    // the next down resets the count to zero.
                    if (event.getPointerCount() == 1) {
                        tapCount++;
                    } else {
                        firstDownTime = 0;
                    }
                    // The test is equality, so a count that reaches the threshold after the window
                    // has run out never fires until a new window resets it.
                    if (tapCount == tapThreshold && (event.getEventTime() - firstDownTime < TIMEOUT)) {
                        onTapThresholdReached();
                        // Closing the window makes the next down reset the count, so a full new
                        // run of taps is needed to fire again.
                        firstDownTime = 0;
                        return true;
                    }
                    break;
            }
            return false;
        }

        public abstract void onTapThresholdReached();
    }

    /**
     * This is a model class for each item in myAccount module: a title with an optional image on
     * the left or on the right.
     *
     */
    public static class MyAccountItem {
        /**
         * -1 means no image, as hasLeftImage and hasRightImage test. Every constructor leaves at
         * least one side at -1.
         */
        int imageLeftId = -1;
        int imageRightId;
        String title;

        MyAccountItem(final String title) {
            this.title = title;
            imageRightId = -1;
        }

        MyAccountItem(final int imageId, final String title) {
            imageLeftId = imageId;
            this.title = title;
            imageRightId = -1;
        }

        /**
         * Sets only the right image; the left keeps its -1 default.
         */
        MyAccountItem(final String title, final int imageId) {
            this.imageRightId = imageId;
            this.title = title;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }

    }

    /**
     * Model class for My account item;the list item contains the item name.
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem> {

        /**
         * The rows are fixed when the model is built, so a change in sign-in state or in the flag
         * needs a new model, as setupDataSource makes.
         */
        public MyAccountModel() {
            setupItems();
        }

        private boolean showUpdatedLogin() {
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        // uses the application context since the model has none of its own
        @SuppressWarnings("deprecation")
        private String getString(final int resourceId) {
            return ApplicationDelegate.getContext().getResources().getString(resourceId);
        }

        /**
         * Example: a signed-in phone with the flag off gets four rows: events, edit profile,
         * profile photo, log out. A signed-in tablet with the flag on gets only log out. A
         * signed-out phone with the flag on gets all events with a right arrow, then planner login
         * with a left icon.
         */
        private void setupItems() {

            if (AuthenticationHelper.isAuthenticated()) {

                // the events item is only listed on phones
                if (!ApplicationDelegate.isTablet()) {
                    if (showUpdatedLogin()) {
                        // With the flag on, the events row uses the all-events title with a right
                        // arrow; with it off, it uses the plain events title and no image.
                        add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    } else {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                }

                // The profile editing rows appear only with the flag off, matching the flag checks
                // in onListItemClick.
                if (!showUpdatedLogin()) {
                    add(new MyAccountItem(getString(R.string.edit_profile_title)));
                    add(new MyAccountItem(getString(R.string.settings_menu_edit_profile_photo)));
                }

                // Log out is always the last row for a signed-in user.
                add(new MyAccountItem(getString(R.string.directory_side_nav_log_out)));
            } else {
                if (showUpdatedLogin()) {
                    // the events item is only listed on phones
                    if (!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    }
                    // Planner login is one of the two titles onListItemClick sends to logIn.
                    add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.directory_side_nav_planner_login)));
                } else {
                    // the events item is only listed on phones
                    if (!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                    add(new MyAccountItem(getString(R.string.login_title)));
                }
            }
        }

        @Override
        public MyAccountItem[] toArray() {
            // Returns a typed array so it can be passed to the MyAccountAdapter constructor.
            return toArray(new MyAccountItem[size()]);
        }

    }

    /**
     * Holder for each item in my account landing page.
     *
     */
    static class MyAccountItemViewHolder {
        TextView titleView;
        ImageView leftImageView;
        ImageView rightImageView;
    }

    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem> {

        public MyAccountAdapter(Context context, MyAccountModel myAccountModel) {
            super(context, R.layout.list_item_my_account, myAccountModel.toArray());
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row = convertView;
            MyAccountItemViewHolder holder;

            // A recycled row already carries its holder as its tag, so the findViewById lookups
            // run only for newly inflated rows.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_account, parent, false);
                holder = new MyAccountItemViewHolder();
                holder.leftImageView = (ImageView) row.findViewById(R.id.list_item_image_left);
                holder.titleView = (TextView) row.findViewById(R.id.list_item_title);
                holder.rightImageView = (ImageView) row.findViewById(R.id.list_item_image_right);
                row.setTag(holder);
            } else {
                holder = (MyAccountItemViewHolder) row.getTag();
            }

            MyAccountItem myAccountItem = getItem(position);

            // Each branch sets the visibility because a recycled row may still show the previous
            // item's image.
            if (myAccountItem.hasLeftImage()) {
                holder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(myAccountItem.imageLeftId));
                holder.leftImageView.setVisibility(View.VISIBLE);
            } else {
                holder.leftImageView.setVisibility(View.GONE);
            }

            holder.titleView.setText(myAccountItem.title);

            if (myAccountItem.hasRightImage()) {
                holder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(myAccountItem.imageRightId));
                holder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                holder.rightImageView.setVisibility(View.GONE);
            }

            // The content description repeats the title so accessibility services read the row's
            // text.
            row.setContentDescription(myAccountItem.title);

            return row;
        }
    }

    /**
     * Pairs with onActivityCreated: the activity is detached from ApplicationDelegate here and
     * attached there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate) getActivity().getApplication()).detach(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate) getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result under the camera request code is handled, and only while the
        // fragment's view still exists.
        if (11 == requestCode && resultCode == Activity.RESULT_OK &&
                getView() != null) {

            final Uri imageUri = CameraHandler.getImage(getActivity(), resultCode, data);
            // The object returned by uploadPhotoForResult is shown through the activity's support
            // fragment manager under the given tag.
            profilePhotoUploader.uploadPhotoForResult(imageUri, getActivity())
                    .show(getActivity().getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }
}
