package com.brilano.paymentsmall;

/**
 * One channel for ZenPaymentChannelManager: the class to load and whether it is the selected or the
 * default channel.
 */
public class ZenPaymentChannelConfig {
    public String channel_class_name;
    public boolean selected = false;
    public boolean is_default = false;
    public String device_id;
}
