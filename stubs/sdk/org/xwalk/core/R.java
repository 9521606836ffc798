// Stand-in for the resource ids of the Crosswalk AAR (org.xwalk.core.R): the date/time pickers of
// the app's own dialog layout, so the ids are the app's.
package org.xwalk.core;

public final class R {

    public static final class id {
        public static final int date_picker = com.melmeza.echat.R.id.date_picker;
        public static final int time_picker = com.melmeza.echat.R.id.time_picker;
    }
}
