/*
 * Abstract base for payment channels that defines integer channel ids, store channels from 10000
 * and carrier channels 1 to 5, and keeps a private channel id that subclasses set through
 * SetPaymentChannel.
 */
package com.brilano.paymentsmall;

public abstract class ZenPaymentChannelBase implements ZenPaymentChannel{
    public static final int ZenPaymentChannelGooglePlay = 10000;
    public static final int ZenPaymentChannelAmazon = 10001;
    public static final int ZenPaymentChannelNaver = 10002;
    public static final int ZenPaymentChannelOfficial = 10003;

    /**
     * An alias rather than a new id, so ZenPaymentChannelCn and ZenPaymentChannelOfficial both
     * equal 10003.
     */
    public static final int ZenPaymentChannelCn =ZenPaymentChannelOfficial;
    public static final int ZenPaymentChannelChinaMobileMM = 1;
    public static final int ZenPaymentChannelChinaMobileHeGame = 2;
    public static final int ZenPaymentChannelChinaTele = 3;
    public static final int ZenPaymentChannelChinaUni = 4;
    public static final int ZenPaymentChannelChinaUniSingle = 5;

    /**
     * Starts at 0, which matches none of the constants above until a subclass calls
     * SetPaymentChannel.
     */
    private int m_iPaymentChannel = 0;
    protected void SetPaymentChannel(int paymentChannel){ m_iPaymentChannel = paymentChannel; }
}
