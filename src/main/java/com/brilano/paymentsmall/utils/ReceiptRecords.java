package com.brilano.paymentsmall.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A channel's receipt records, kept in a preferences file of their own per channel name.
 */
public class ReceiptRecords {
    private final SharedPreferences m_records;

    public ReceiptRecords(Context context, String channelName) {
        m_records = context.getSharedPreferences("zen_receipts_" + channelName, Context.MODE_PRIVATE);
    }
}
