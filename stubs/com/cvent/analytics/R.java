// Stand-in for com.cvent.analytics.R, the maker's analytics library R (never fetched). Its callers look up
// appcompat's search view ids and overflow string through it (in the merged app they share appcompat's values),
// so each field is appcompat's.
package com.cvent.analytics;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int search_src_text = android.support.v7.appcompat.R.id.search_src_text;
        public static final int search_close_btn = android.support.v7.appcompat.R.id.search_close_btn;

        private id() {
        }
    }

    public static final class string {
        public static final int abc_action_menu_overflow_description =
                android.support.v7.appcompat.R.string.abc_action_menu_overflow_description;

        private string() {
        }
    }
}
