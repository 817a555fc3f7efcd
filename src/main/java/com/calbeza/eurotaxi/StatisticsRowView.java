/*
 * Base row for the daily statistics table, with date, orders, income, spending and profit columns,
 * filled from a StatisticsEntry or as a header. StatisticsEntryView assigns the five views and the
 * colours before either setter runs. For ordinary rows, setEntry colours income green, spending
 * red and the rest white; a header row keeps its layout's styling.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxiLimon.R;

public class StatisticsRowView extends LinearLayout {
     TextView dateView;
     TextView ordersView;
    TextView incomeView;
    TextView spendingView;
    TextView profitView;

    Context context;
    boolean isHeader;

    int colorRed;
    int colorYellow;
    int colorWhite;
    int colorGreen;

    public StatisticsRowView(Context context, boolean isHeader) {
        super(context);
        this.context = context;
        this.isHeader = isHeader;
    }

    public void setEntry(StatisticsEntry entry) {
        // The date is shown in its short display form; every other column takes the entry's field
        // as it is.
        dateView.setText(entry.date.getShortDateForDisplay());
        ordersView.setText(entry.orders);
        incomeView.setText(entry.income);
        spendingView.setText(entry.outcome);
        profitView.setText(entry.gain);

        // Each call loads the font through FontLoader and applies it to all five columns, header
        // rows included.
        Typeface typeface = FontLoader.load("fonts/Scada-Regular.ttf", context);

        dateView.setTypeface(typeface);
        ordersView.setTypeface(typeface);
        incomeView.setTypeface(typeface);
        spendingView.setTypeface(typeface);
        profitView.setTypeface(typeface);

        if (!isHeader) {
            // do not override default color if header layout is set
            dateView.setTextColor(colorWhite);
            ordersView.setTextColor(colorWhite);
            incomeView.setTextColor(colorGreen);
            spendingView.setTextColor(colorRed);
            profitView.setTextColor(colorWhite);

            // getDimension returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            float statisticsEntrySize = getResources().getDimension(R.dimen.statistics_entry_size);

            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            ordersView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            incomeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            spendingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
            profitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsEntrySize);
        }
    }

    /**
     * Sets the header labels with the header size and white on all five columns, regardless of
     * isHeader; unlike setEntry, it leaves the typeface alone. Example: setHeader("Date",
     * "Orders", "Income", "Costs", "Profit") fills the columns in that order.
     */
    public void setHeader(String date, String orders, String income, String costs, String profit) {
        dateView.setText(date);
        ordersView.setText(orders);
        incomeView.setText(income);
        spendingView.setText(costs);
        profitView.setText(profit);

        float statisticsHeaderSize = getResources().getDimension(R.dimen.statistics_header_size);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        ordersView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        incomeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        spendingView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);
        profitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, statisticsHeaderSize);

        dateView.setTextColor(colorWhite);
        ordersView.setTextColor(colorWhite);
        incomeView.setTextColor(colorWhite);
        spendingView.setTextColor(colorWhite);
        profitView.setTextColor(colorWhite);
    }
}
