/*
 * A mutable holder that callers fill field by field before passing it on for channel creation.
 */
package com.brilano.paymentsmall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * What ZenPaymentChannelManager.createChannelsFromConfig builds its channels from.
 */
public class ZenPaymentChannelManagerConfig {
    public boolean enable = false;
    public Activity context;
    public List<ZenPaymentChannelConfig> channel_configs = new ArrayList<>();

    /**
     * Appends in call order and keeps duplicates; the list starts empty rather than null.
     */
    public void AddChannelConfig(ZenPaymentChannelConfig config) {
        channel_configs.add(config);
    }
}
