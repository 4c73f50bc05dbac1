// Stand-in for com.cvent.pollingsdk.R, the maker's polling SDK R (never fetched). Its one caller looks up the
// progress_bar id through it (in the merged app one id value serves every R), so the field is the app's id.
package com.cvent.pollingsdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int progress_bar = com.pelnenix.bearing.R.id.progress_bar;

        private id() {
        }
    }
}
