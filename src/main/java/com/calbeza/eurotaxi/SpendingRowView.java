/*
 * Base row for the spending table: four text views for time, comment, sum and profit, filled
 * either from a Spending entry or as a header. SpendingEntryView assigns the views and the two
 * colours before either setter is called. isHeader decides whether setEntry keeps the layout's own
 * colours and sizes.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxiLimon.R;

public class SpendingRowView extends LinearLayout {

    TextView timeView;
    TextView commentView;
    TextView sumView;
    TextView profitView;

    Context context;
    boolean isHeader;

    int primaryColor;
    int accentColor;

    public SpendingRowView(Context context, boolean isHeader) {
        super(context);
        this.context = context;
        this.isHeader = isHeader;
    }

    /**
     * Texts and font are always applied; the styling depends on isHeader. The text views must
     * already be bound, or the first setText throws NullPointerException.
     */
    public void setEntry(Spending spending) {
        timeView.setText(spending.time);
        commentView.setText(spending.comment);
        sumView.setText(spending.sum);
        profitView.setText(spending.gain);

        Typeface tf = FontLoader.load("fonts/Scada-Regular.ttf", context);

        timeView.setTypeface(tf);
        commentView.setTypeface(tf);
        sumView.setTypeface(tf);
        profitView.setTypeface(tf);

        if (!isHeader) {
            // do not override default color if header layout is set
            timeView.setTextColor(primaryColor);
            commentView.setTextColor(primaryColor);
            // Only the sum uses accentColor, which sets it apart from the other columns.
            sumView.setTextColor(accentColor);
            profitView.setTextColor(primaryColor);

            // getDimension returns pixels, hence COMPLEX_UNIT_PX below. The comment column uses
            // its own dimension, while the other three share one.
            float statisticsEntrySize = getResources().getDimension(R.dimen.statistics_entry_size);
            float statisticDailyCommentSize = getResources().getDimension(R.dimen.statistic_daily_expance_comment);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticDailyCommentSize);
            sumView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            profitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
        }
    }

    /**
     * Uses the header size on all four columns and primaryColor everywhere, whatever isHeader
     * holds. The font is left as the layout sets it.
     */
    public void setHeader(String time, String comment, String sum, String profit) {
        timeView.setText(time);
        commentView.setText(comment);
        sumView.setText(sum);
        profitView.setText(profit);

        float statisticsHeaderSize = getResources().getDimension(R.dimen.statistics_header_size);
        float statisticDailyCommentSize = getResources().getDimension(R.dimen.statistic_daily_expance_comment);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        sumView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        profitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);

        timeView.setTextColor(primaryColor);
        commentView.setTextColor(primaryColor);
        sumView.setTextColor(primaryColor);
        profitView.setTextColor(primaryColor);
    }
}
