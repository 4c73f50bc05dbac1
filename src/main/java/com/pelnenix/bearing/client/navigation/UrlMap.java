package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

public class UrlMap {
    private static final String TAG = "UrlMap";

    /**
     * Assigned by the static initializer; getInstance also creates it if it is null.
     */
    private static UrlMap instance;

    protected ArrayMap<String, Class<? extends Activity>> controllerMappings;
    /**
     * Left null by the constructor and created in setupFragmentMappings.
     */
    protected ArrayMap<String, Class<? extends Fragment>> fragmentMappings;

    static {
        initializeClass();
    }

    private UrlMap() {
        controllerMappings = new ArrayMap<>();
    }

    private static void initializeClass() {
        instance = new UrlMap();
    }

    /**
     * Setup runs again whenever a table is empty, so if every class name failed to resolve, the
     * next call repeats the whole setup.
     */
    public static UrlMap getInstance() {
        if (instance == null) {
            instance = new UrlMap();
        }
        if (instance.controllerMappings == null || instance.controllerMappings.size() == 0) {
            instance.setupControllerMappings();
        }

        if (instance.fragmentMappings == null || instance.fragmentMappings.size() == 0) {
            instance.setupFragmentMappings();
        }
        return instance;
    }

    /**
     * Several URLs may share one class, for example the three beacon hosts map to two classes.
     */
    protected void setupControllerMappings() {
        if (controllerMappings == null) {
            controllerMappings = new ArrayMap<>();
        }

        mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
        mapUrlToViewControllerClassName("nx://eventSplashScreen", "SplashController");
        mapUrlToViewControllerClassName("nx://eventSplashForScreenShots", "SplashController");
        mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
        mapUrlToViewControllerClassName("nx://click", "ClickGameController");
        mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
        mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
        mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
        mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");
        mapUrlToViewControllerClassName("nx://beacons", BeaconHistoryActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName());
        mapUrlToViewControllerClassName("nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName());
    }

    /**
     * Given the class name as a string, tries to figure out what the fully qualified class would be and map it to the passed in URL
     *
     * @param url       The URL that contains the link scheme
     * @param className The name of the class to instantiate
     */
    protected void mapUrlToViewControllerClassName(String url, String className) {
        // An unresolved class comes back as null, and no entry is added.
        this.mapUrlToViewController(url, this.viewControllerClassForName(className));
    }

    protected void mapUrlToViewController(String url, Class<? extends Activity> viewControllerClass) {
        String urlHost = this.hostNameFromUrl(url);
        // A null host or class is skipped, so the table never holds a null key or value.
        if (urlHost != null && viewControllerClass != null) {
            controllerMappings.put(urlHost, viewControllerClass);
        }
    }

    protected Class<? extends Activity> viewControllerClassForName(String className) {
        if (className == null) {
            return null;
        }

        Class<? extends Activity> viewControllerClass = null;
        try {
            String classFullName;
            // Names starting with "com.pelnenix" are taken as fully qualified; others, such as
            // "SplashController", are expanded by ClassUtility, which can return null.
            if (!className.startsWith("com.pelnenix")) {
                classFullName = ClassUtility.classFullNameWithRelativeString(className);
            } else {
                classFullName = className;
            }
            if (classFullName == null) {
                CCLogger.warn(TAG, "viewControllerClassForName",
                        "Unable to build full class name for " + className + ". Check that the package search path is configured in ClassUtility.");
                return null;
            }
            // A class that fails to load is logged and gives null, which only removes its URL from
            // the table.
            viewControllerClass = (Class<? extends Activity>) Class.forName(classFullName);
        } catch (ClassNotFoundException e) {
            CCLogger.error("Class was not found: " + e.getMessage());
        } catch (ClassCastException e) {
            CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
        }
        return viewControllerClass;
    }

    /**
     * Returns true if the provided URL is a controller
     *
     * @param url - the URL to be tested
     * @return true if the URL's host is mapped to a controller
     */
    public boolean isController(String url) {
        if (url == null) {
            return false;
        }

        String urlHost = this.hostNameFromUrl(url);
        // A URL without a host gives a null key, which is never stored, so the result is false.
        return controllerMappings.containsKey(urlHost);
    }

    protected void setupFragmentMappings() {
        if (fragmentMappings == null) {
            fragmentMappings = new ArrayMap<>();
        }

        // The "home" host maps to a different fragment on tablets; the choice is fixed once the
        // table is filled.
        if (ApplicationDelegate.isTablet()) {
            mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
        } else {
            mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
        }

        mapUrlToFragmentClassName("nx://gallery", "GalleryDispatchActivity");
        mapUrlToFragmentClassName("nx://galleryGrid", "GalleryGridFragment");
        mapUrlToFragmentClassName("nx://gallerySlideshow", "GalleryDetailFragment");
        mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
        // These three hosts share one fragment class; only the host is stored as the key.
        mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://notifications", "NotificationsFragment");
        mapUrlToFragmentClassName("nx://sessionDetail", "SessionDetailFragment");
        mapUrlToFragmentClassName("nx://personDetail", "PersonDetailFragment");
        mapUrlToFragmentClassName("nx://contactExport", "ContactListExportFragment");
        mapUrlToFragmentClassName("nx://duplicateContactExport", "DuplicateContactListExportFragment");
        mapUrlToFragmentClassName("nx://notes", "com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment");
        mapUrlToFragmentClassName("nx://notesDetail", "MyNoteDetailFragment");
        mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
        mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://map", "MapDispatchActivity");
        mapUrlToFragmentClassName("nx://fullTextSearch", "FullTextSearchFragment");
        mapUrlToFragmentClassName("nx://eventCompass", "ActivityFeedTabsFragment");
        mapUrlToFragmentClassName("nx://myBadge", "MyBadgeDialogFragment");
        mapUrlToFragmentClassName("nx://attendees", "com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListFragment");
        mapUrlToFragmentClassName("nx://sendMessage", "com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment");
        mapUrlToFragmentClassName("nx://inbox", "com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment");
        mapUrlToFragmentClassName("nx://itemsAtLocation", "ItemsAtLocationFragment");
        mapUrlToFragmentClassName("nx://detail", "DetailFragment");
        mapUrlToFragmentClassName("nx://debug", "DiagnosticFragment");
        mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
        mapUrlToFragmentClassName("nx://debugPushNotifications", "DebugPushNotificationsFragment");
        mapUrlToFragmentClassName("nx://debugFeatureFlags", "DebugFeatureFlagsFragment");
        mapUrlToFragmentClassName("nx://debugSmartNetworking", "DebugSmartNetworkingFragment");
        mapUrlToFragmentClassName("nx://imageCropperPrototype", "DebugImageCropperPrototype");
        mapUrlToFragmentClassName("nx://imageCropperResult", "DebugImageCropperResultFragment");
        mapUrlToFragmentClassName("nx://debugGame", "DebugGameFragment");
        mapUrlToFragmentClassName("nx://restrictedContent", "RestrictedContentFragment");
        // The nested variant needs both the application setting and the event feature; both are
        // read only when the table is filled.
        if (ApplicationSettings.isFeatureEnabled("attendee_appointments")
                && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
        } else {
            mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
        }
        // Without this setting "activities" is not mapped and isFragment returns false for it;
        // NavigatorUrl.interceptScheduleRelatedUrl rewrites to this host only when the same
        // setting is on.
        if (ApplicationSettings.isFeatureEnabled("updated_schedule_format")) {
            mapUrlToFragmentClassName("nx://activities", "ScheduleTabsFragment");
        }
        mapUrlToFragmentClassName("nx://contacts", "com.pelnenix.bearing.client.eventguide.contacts.view.fragment.MyContactsListFragment");
        mapUrlToFragmentClassName("nx://pendingContacts", "com.pelnenix.bearing.client.eventguide.contacts.view.fragment.PendingContactsListFragment");
        mapUrlToFragmentClassName("nx://game", "com.pelnenix.bearing.game.GameFragment");
    }

    /**
     * Returns true if the provided URL is a Fragment
     *
     * @param url - the URL to be tested
     * @return true if the URL's host is mapped to a fragment
     */
    public boolean isFragment(String url) {
        if (url == null) {
            return false;
        }

        String urlHost = this.hostNameFromUrl(url);
        return fragmentMappings.containsKey(urlHost);
    }

    /**
     * Given the class name as a string, tries to figure out what the fully qualified class would be and map it to the passed in URL
     *
     * @param url       The URL that contains the link scheme
     * @param className The name of the class to instantiate
     */
    protected void mapUrlToFragmentClassName(String url, String className) {
        this.mapUrlToFragment(url, this.fragmentClassForName(className));
    }

    protected void mapUrlToFragment(String url, Class<? extends Fragment> fragmentClass) {
        String urlHost = this.hostNameFromUrl(url);
        if (urlHost != null && fragmentClass != null) {
            fragmentMappings.put(urlHost, fragmentClass);
        }
    }

    /**
     * Same resolution rules as viewControllerClassForName, typed for Fragment classes.
     */
    protected Class<? extends Fragment> fragmentClassForName(String className) {
        if (className == null) {
            return null;
        }

        Class<? extends Fragment> fragmentClass = null;
        try {
            String classFullName;
            if (!className.startsWith("com.pelnenix")) {
                classFullName = ClassUtility.classFullNameWithRelativeString(className);
            } else {
                classFullName = className;
            }
            if (classFullName == null) {
                CCLogger.warn(TAG, "fragmentClassForName",
                        "Unable to build full class name for " + className + ". Check that the package search path is configured in ClassUtility.");
                return null;
            }
            fragmentClass = (Class<? extends Fragment>) Class.forName(classFullName);
        } catch (ClassNotFoundException e) {
            CCLogger.error("Class was not found: " + e.getMessage());
        } catch (ClassCastException e) {
            CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
        }
        return fragmentClass;
    }

    protected String hostNameFromUrl(String url) {
        if (url == null) {
            return null;
        }

        String urlHost;
        try {
            urlHost = Uri.parse(url).getHost();
        } catch (Exception e) {
            urlHost = url;
        }
        return urlHost;
    }
}
