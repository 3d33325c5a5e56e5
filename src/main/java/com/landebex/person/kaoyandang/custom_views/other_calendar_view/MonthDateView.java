/*
 * Draws a month calendar by hand and lets the user pick a day by tapping. State is the displayed
 * year, the zero-based month and the selected day, plus today's date kept separately. onDraw lays
 * out a seven-column grid with a header row and six day rows, and getDayAt inverts the same
 * geometry to map a tap back to a day. Month navigation and taps change the state, refresh the
 * attached labels through setDateText and call invalidate to redraw. A tap on a day also fires the
 * DateClick callback.
 */
package com.landebex.person.kaoyandang.custom_views.other_calendar_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 自己绘制的月历：一行星期名加六行日期。点中某天后它成为选中日，并回调 DateClick。
 * 月份写入 setTextView 的第一个 TextView（"yyyy年M月"），选中日的星期写入第二个（"星期五"）。
 */
public class MonthDateView extends View {

    private static final String[] WEEK_HEADS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final String[] WEEK_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final int ROWS = 7; // 星期名一行 + 日期六行

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 当前显示的年月（月从0开始）和选中的日
    private int mSelYear, mSelMonth, mSelDay;
    /**
     * Today's date, captured by setTodayToView and used only to colour today's number.
     */
    private int mCurrYear, mCurrMonth, mCurrDay;

    /**
     * Optional labels, null until setTextView is called. setDateText skips whichever one is null.
     */
    private TextView tv_date, tv_week;
    private DateClick dateClick;

    public interface DateClick {
        void onClickOnDate();
    }

    public MonthDateView(Context context) {
        this(context, null);
    }

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Both constructors end here, so the view starts on today's month with today selected.
        setTodayToView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / (float) ROWS;
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(14 * density);
        // Half of descent plus ascent is negative for normal fonts. Subtracting it from a cell's
        // centre y places the text's visual middle on that centre.
        float textOffset = (mPaint.descent() + mPaint.ascent()) / 2;

        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_HEADS[i], cellWidth * i + cellWidth / 2, cellHeight / 2 - textOffset, mPaint);
        }

        // Each day sits at grid index firstColumn + day - 1: its column is index % 7 and its row
        // is index / 7, plus one for the header. Example: if the 1st is a Tuesday (column 2), day
        // 10 has index 11, so column 4 in grid row 2. The largest index, 6 + 31 - 1 = 36, falls in
        // day row 5, so six day rows always fit.
        int firstColumn = getFirstColumn(mSelYear, mSelMonth);
        int days = getMonthDays(mSelYear, mSelMonth);
        // The radius fits the smaller cell side with a 2dp margin.
        float radius = Math.min(cellWidth, cellHeight) / 2 - 2 * density;
        for (int day = 1; day <= days; day++) {
            int index = firstColumn + day - 1;
            float cx = cellWidth * (index % 7) + cellWidth / 2;
            float cy = cellHeight * (index / 7 + 1) + cellHeight / 2;
            boolean isToday = mSelYear == mCurrYear && mSelMonth == mCurrMonth && day == mCurrDay;
            // Selection takes precedence over today. A selected day gets a filled circle and white
            // text, today otherwise gets its own text colour, and other days are black.
            if (day == mSelDay) {
                mPaint.setColor(Color.parseColor("#3F82C5"));
                canvas.drawCircle(cx, cy, radius, mPaint);
                mPaint.setColor(Color.WHITE);
            } else if (isToday) {
                mPaint.setColor(Color.parseColor("#E53935"));
            } else {
                mPaint.setColor(Color.BLACK);
            }
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN is needed for the view to receive the matching ACTION_UP.
        // The day is chosen on release, from the release coordinates.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int day = getDayAt(event.getX(), event.getY());
                // Taps on the header row, on blank cells or with coordinates outside the view give
                // 0 and change nothing.
                if (day > 0) {
                    mSelDay = day;
                    setDateText();
                    invalidate();
                    if (dateClick != null) {
                        dateClick.onClickOnDate();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 坐标所在格子的日期，不在日期格内时为0。
     */
    private int getDayAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0 || x < 0 || y < 0) {
            return 0;
        }
        // Inverse of the drawing geometry. Example: with the 1st in column 2, a tap in row 2,
        // column 4 gives (2-1)*7 + 4 - 2 + 1 = 10.
        int column = (int) (x / (getWidth() / 7f));
        int row = (int) (y / (getHeight() / (float) ROWS));
        // Row 0 is the week-name header. column > 6 catches x at or beyond the width.
        if (row < 1 || row >= ROWS || column > 6) {
            return 0;
        }
        int day = (row - 1) * 7 + column - getFirstColumn(mSelYear, mSelMonth) + 1;
        if (day < 1 || day > getMonthDays(mSelYear, mSelMonth)) {
            return 0;
        }
        return day;
    }

    /**
     * 上个月
     */
    public void onLeftClick() {
        // Months are zero-based, so stepping back from January (0) wraps to December (11) of the
        // previous year.
        if (mSelMonth == 0) {
            setSelectYearMonth(mSelYear - 1, 11);
        } else {
            setSelectYearMonth(mSelYear, mSelMonth - 1);
        }
    }

    /**
     * 下个月
     */
    public void onRightClick() {
        // Stepping forward from December (11) wraps to January (0) of the next year.
        if (mSelMonth == 11) {
            setSelectYearMonth(mSelYear + 1, 0);
        } else {
            setSelectYearMonth(mSelYear, mSelMonth + 1);
        }
    }

    /**
     * 回到今天
     */
    public void setTodayToView() {
        Calendar calendar = Calendar.getInstance();
        mCurrYear = calendar.get(Calendar.YEAR);
        mCurrMonth = calendar.get(Calendar.MONTH);
        mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Re-reads the clock and moves both the displayed month and the selection to today, so the
        // today marker follows a change of date.
        mSelYear = mCurrYear;
        mSelMonth = mCurrMonth;
        mSelDay = mCurrDay;
        setDateText();
        invalidate();
    }

    /**
     * 换月时选中日保留，超出该月天数时取该月最后一天。
     */
    private void setSelectYearMonth(int year, int month) {
        mSelYear = year;
        mSelMonth = month;
        // Example: 31 January moved forward becomes 28 or 29 February, depending on the year.
        mSelDay = Math.min(mSelDay, getMonthDays(year, month));
        setDateText();
        invalidate();
    }

    public void setTextView(TextView tv_date, TextView tv_week) {
        this.tv_date = tv_date;
        this.tv_week = tv_week;
        // Fills the labels at once so they match the current state without waiting for a change.
        setDateText();
    }

    private void setDateText() {
        if (tv_date != null) {
            tv_date.setText(mSelYear + "年" + (mSelMonth + 1) + "月");
        }
        if (tv_week != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            // clear() removes the current time fields so only the set date counts. DAY_OF_WEEK
            // runs from 1 for Sunday to 7 for Saturday, so minus one indexes WEEK_NAMES directly.
            calendar.set(mSelYear, mSelMonth, Math.max(mSelDay, 1));
            tv_week.setText(WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        }
    }

    public void setDateClick(DateClick dateClick) {
        this.dateClick = dateClick;
    }

    /**
     * Only the selected day is exposed; the displayed year and month have no getter here.
     */
    public int getmSelDay() {
        return mSelDay;
    }

    private static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // getActualMaximum gives the real length of that month, including 29 for February in a
        // leap year.
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 该月1日所在的列，周日为0。
     */
    private static int getFirstColumn(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // Same 1-to-7 mapping as in setDateText, so Sunday lands in column 0 under WEEK_HEADS[0].
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
