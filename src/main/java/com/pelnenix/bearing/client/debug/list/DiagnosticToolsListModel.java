package com.pelnenix.bearing.client.debug.list;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.util.ArrayList;

/**
 * The model is itself the list, so a row's index is its display position.
 */
public class DiagnosticToolsListModel extends ArrayList<DiagnosticToolsListModel.DiagnosticToolsListItem> {

    public DiagnosticToolsListModel(Context context, boolean isLoggedInOrTest, String appEnvironment) {
        initializeData(context, isLoggedInOrTest, appEnvironment);
    }

    private void initializeData(Context context, boolean isLoggedInOrTest, String appEnvironment) {
        // If the string maps to none of the three environments, all flags below are false. Such a
        // build then shows the rows gated only on isLoggedInOrTest, but not the
        // QA/development-only groups.
        Environment environment = Environment.fromString(appEnvironment);
        boolean isDevelopment = environment == Environment.DEVELOPMENT;
        boolean isQA = environment == Environment.QA;
        boolean isProduction = environment == Environment.PRODUCTION;

        // Application Info //
        this.add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_app_info_section), null, null));
        // The version row shows the release version as its subtitle and has no link.
        this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_version), context.getString(R.string.cc_release_version), null));
        // On production, isDevelopment and !isProduction are both false, so event info never shows
        // there. On QA it shows only for logged-in or test users.
        if (isDevelopment || (isLoggedInOrTest && !isProduction)) {
            // Selected Event Information
            this.add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_event_info_section), null, null));
            // The content mode is read from the opened event when the list is built and is not
            // refreshed afterwards.
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_event_info_content_mode), new OpenedEvent().getContentMode(), null));
        }

        // Crash Report
        if (CrashReporter.getInstance().crashReportExists()) {
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_send_crash_report), null, null));
        } else {
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_no_available_crash_report), null, null));
        }

        // Features //
        if (isLoggedInOrTest || isDevelopment) {
            // Admin Tools
            this.add(new DiagnosticToolsListItem("divider", null, null, null));
            this.add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_admin_tools_section), null, null));
            // The big sync row has no link, and isEnabled turns it off while a big sync is
            // running.
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_big_sync), null, null));
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_query_database), null, "nx://debugDatabase"));
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_push_notifications), null, "nx://debugPushNotifications"));

            if (!isProduction) {
                // Don't even allow the option to add feature flags if we're production.
                this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_feature_flags), null, "nx://debugFeatureFlags"));
            }
        }

        // Example: QA while logged out gives false && true, so this whole group is hidden;
        // development shows it regardless of login.
        if (isDevelopment || (isQA && isLoggedInOrTest)) {
            // These debug options are available on development builds, and test logins for QA
            this.add(new DiagnosticToolsListItem("divider", null, null, null));
            this.add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_additions_section), null, null));
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_sync), null, "nx://debugSync"));
            // Rows with a null nxUrl have no link to open.
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_crash_app), null, null));
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_manage_game_settings), null, "nx://debugGame"));
            this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_additional_tools), context.getString(R.string.diagnostic_tools_debug_additions_additional_description), "nx://debugSmartNetworking"));
        }

        // Example: production while logged in gives false || (false && true), so this group is
        // hidden on production.
        if (isDevelopment || (!isProduction && isLoggedInOrTest)) {
            this.add(new DiagnosticToolsListItem("divider", null, null, null));
            this.add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_other_section), null, null));

            // The image cropper prototype is only offered on development and QA builds.
            if (isDevelopment || isQA) {
                this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_other_image_crop), null, "nx://imageCropperPrototype"));
            }
            // The label reflects the preference at build time, so the list must be rebuilt for a
            // toggle to show its new text.
            if (PreferencesHelper.getIsScreenshotEnabledOnSecureWindow()) {
                this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_other_disable_screenshots), null, null));
            } else {
                this.add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_other_enable_screenshots), null, null));
            }
        }
    }

    /**
     * Inner class for list items
     */
    public static class DiagnosticToolsListItem {
        /**
         * One of "section", "divider" or "item" as used by initializeData; isEnabled treats
         * anything else like an item.
         */
        private String type;
        private String title;
        private String subtitle;
        /**
         * Link opened for the row, or null when the row has none.
         */
        private String nxUrl;

        public DiagnosticToolsListItem(String type, String title, String subtitle, String nxUrl) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.nxUrl = nxUrl;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        /**
         * isEnabled matches rows by title text, so changing the title also changes which enable
         * rule applies.
         */
        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getNxUrl() {
            return nxUrl;
        }

        /**
         * Sections and dividers are never enabled. Items are matched against string resources by
         * title, so two rows sharing a title get the same rule.
         */
        public boolean isEnabled() {
            boolean enable = !"section".equals(type) && !"divider".equals(type);
            if (enable) {
                String sync = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_admin_tools_big_sync);
                String crash = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_app_info_no_available_crash_report);
                // Example: with the big sync title and isBigSyncing() true this gives false ||
                // false = false; any other title gives true whatever the sync state.
                enable = !sync.equals(title) || !SynchronizationClient.getInstance().isBigSyncing();
                // The "no available crash report" row is always disabled.
                enable &= !crash.equals(title);
            }
            return enable;
        }
    }
}
