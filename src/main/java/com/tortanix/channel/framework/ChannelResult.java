package com.tortanix.channel.framework;

/**
 * Result codes sent to the listener as plain ints through getValue. forValue maps an int back to
 * its constant.
 */
public enum ChannelResult {
    PAY_VERIFY(0), //待验证
    PAY_FAIL(1), //失败
    PAY_CANCEL(2), //取消
    PAY_INIT_FAIL(1003), //客户端初始化失败
    PAY_WX_NOT_INSTALLED(1004), //未安装微信
    PAY_WX_NOT_SUPPORT_PAY(1005), //微信不支持该支付类型
    PAY_GET_PRODUCTS_SUCCESS(6), //获取商品列表成功
    PAY_GET_PRODUCTS_FAIL(7), //获取商品列表失败
    PAY_CONSUME_SUCCESS(8), //消费成功
    PAY_CONSUME_FAIL(9), //消费失败
    PAY_UNVERIFIED_RECEIPT_LIST(10), //获取未验证的收据
    PAY_PENDING_QUERY(1007), //等待验证
    PAY_PENDING_VERIFY(1008), //验证中
    PAY_UNKNOWN(1009), //未知错误
    //初始化返回结果
    INIT_SUCCESS(2000), //成功
    INIT_FAIL(2001), //失败

    //登录
    LOGIN_SUCCESS(3000),
    LOGIN_FAIL(3001),

    // cp 相关
    GAME_EXIT(5000),
    GET_USER_INFO(5001),
    GAME_EXIT_CANCEL(5002),
	GAME_PLAYER_ISADULT(5003); // 是否未成年

    private int m_value;

    ChannelResult(int value) {
        this.m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    /**
     * Linear search over all constants. Every code is distinct, so at most one constant matches.
     * forValue(2001) returns INIT_FAIL, while an unlisted code such as 4 returns null.
     */
    public static ChannelResult forValue(int value) {
        for (ChannelResult channelResult : ChannelResult.values()) {
            if (channelResult.getValue() == value) {
                return channelResult;
            }
        }
        return null;
    }
}
