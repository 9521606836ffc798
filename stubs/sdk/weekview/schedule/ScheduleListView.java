// Stand-in for the week/month schedule view library (weekview.schedule.ScheduleListView): the list of the selected
// day's items under the calendar.
package weekview.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScheduleListView extends ListView {

    public ScheduleListView(Context context) {
        super(context);
    }

    public ScheduleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
