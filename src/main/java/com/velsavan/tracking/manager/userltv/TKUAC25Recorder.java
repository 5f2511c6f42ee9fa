package com.velsavan.tracking.manager.userltv;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Sums the ad revenue of the current day for Google UAC 2.5 (value based) reporting. The sum
 * and its day are kept in preferences, so they survive a restart; a new day starts from zero.
 */
public class TKUAC25Recorder {
    private static final String PREFS_NAME = "TKUAC25Records";
    private static final String KEY_DATE = "date";
    private static final String KEY_REVENUE = "todayAdRevenue";

    private final SharedPreferences prefs;
    private String date;
    private double todayAdRevenue;

    public TKUAC25Recorder(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void initRecorder() {
        date = prefs.getString(KEY_DATE, null);
        todayAdRevenue = Double.longBitsToDouble(prefs.getLong(KEY_REVENUE, 0));
        startNewDayIfNeeded();
    }

    private void startNewDayIfNeeded() {
        String today = LocalDate.now().toString();
        if (!today.equals(date)) {
            date = today;
            todayAdRevenue = 0;
        }
    }

    /**
     * Adds the revenue to today's sum. True when the new sum was stored.
     */
    public synchronized boolean updateUserAdRevenue(double revenue) {
        startNewDayIfNeeded();
        todayAdRevenue += revenue;
        return prefs.edit()
                .putString(KEY_DATE, date)
                .putLong(KEY_REVENUE, Double.doubleToRawLongBits(todayAdRevenue))
                .commit();
    }

    public synchronized double getTodayAdRevenue() {
        startNewDayIfNeeded();
        return todayAdRevenue;
    }

    public synchronized List<ListItem> getDebugItems() {
        List<ListItem> items = new ArrayList<>();
        String revenue = String.valueOf(getTodayAdRevenue());
        items.add(new BasicInfoItem("Date", date));
        items.add(new BasicInfoItem("Today Ad Revenue", revenue));
        return items;
    }
}
