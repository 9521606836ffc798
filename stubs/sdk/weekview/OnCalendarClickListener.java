// Stand-in for the week/month schedule view library (weekview.OnCalendarClickListener): told when a day is tapped
// and when the calendar turns a page (month is 0-based).
package weekview;

public interface OnCalendarClickListener {
    void onClickDate(int year, int month, int day);

    void onPageChange(int year, int month, int day);
}
