/*
 * Collects the result fields of a channel callback (payment, init, login) through chained setters
 * and turns them into a JSON object string when toString is called. ChannelManager passes that
 * string to the listener. Every key below therefore appears in each result, and a field that was
 * never set is written as an empty string.
 */
package com.tortanix.channel.framework;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class BuilderData {
    /**
     * JSON keys written by toString, one per field below.
     */
    public static final String CONST_TRANSACTION_ID = "transactionId";
    public static final String CONST_ORDER_ID = "orderId";
    public static final String CONST_PURCHASE_TOKEN = "purchaseToken";
	public static final String CONST_RECEIPT = "receipt";
	public static final String CONST_MSG = "msg";
	public static final String CONST_ERROR_CODE = "errorCode";
	public static final String CONST_PRICE_NUM = "priceNum";
	public static final String CONST_PRODUCT_ID = "productId";
	public static final String CONST_LOGIN_TOKEN = "loginToken";
	public static final String CONST_USER_ID = "channelUserId";
	public static final String CONST_USER_NAME = "channelUserName";
	public static final String CONST_PLAYER_ISADULT = "playerIsAdult";

    /**
     * All fields start null and stay null until their setter runs. toString treats null and empty
     * the same way, writing "".
     */
    private String m_TransactionId;
    private String m_OrderId;
    private String m_PurchaseToken;
    private String m_Receipt;
	private String m_Msg;
	private String m_ErrorCode;
	private String m_PriceNum;
	private String m_ProductId;
	private String m_PlayerIsAdult;

	private String m_LoginToken;
	private String m_UserId;
	private String m_UserName;

    /**
     * Each setter stores the value as given, with no check, and returns this so calls can chain,
     * e.g. new BuilderData().setMsg(...).setErrorCode(...).
     */
    public BuilderData setTransactionId(String transactionId) {
        m_TransactionId = transactionId;
        return this;
    }

    public BuilderData setOrderId(String orderId) {
        m_OrderId = orderId;
        return this;
    }

    public BuilderData setMsg(String msg) {
		m_Msg = msg;
        return this;
    }

	public BuilderData setErrorCode(String errorCode) {
		m_ErrorCode = errorCode;
		return this;
	}

	public BuilderData setPriceNum(String priceNum) {
		m_PriceNum = priceNum;
		return this;
	}
	
	public BuilderData setProductId(String productId) {
		m_ProductId = productId;
		return this;
	}
	
	public BuilderData setLoginToken(String loginToken) {
		m_LoginToken= loginToken;
		return this;
	}

	/**
	 * Fills m_UserId, which toString writes under CONST_USER_ID.
	 */
	public BuilderData setChannelUserId(String userId) {
		m_UserId= userId;
		return this;
	}

	public BuilderData setUserName(String userName) {
		m_UserName= userName;
		return this;
	}


	public BuilderData setReceipt(String receipt) {
	    m_Receipt = receipt;
	    return this;
    }

	public BuilderData setPurchaseToken(String purchaseToken) {
		m_PurchaseToken = purchaseToken;
		return this;
	}

	public BuilderData setPlayerIsAdult(String playerIsAdult) {
		m_PlayerIsAdult = playerIsAdult;
		return this;
	}

    /**
     * Builds a fresh HashMap on each call, so the JSON key order follows the map's iteration
     * order, not the order of the put calls. Example: with only setMsg("init fail") called, the
     * result holds msg set to "init fail" and the other eleven keys set to "". Utils.mapToJsonStr
     * does the serialization.
     */
    @Override
    public String toString() {
        Map<String, String> map = new HashMap<>();
        map.put(CONST_TRANSACTION_ID, getParam(m_TransactionId));
        map.put(CONST_ORDER_ID, getParam(m_OrderId));
        map.put(CONST_MSG, getParam(m_Msg));
		map.put(CONST_ERROR_CODE, getParam(m_ErrorCode));
		map.put(CONST_PRICE_NUM, getParam(m_PriceNum));
		map.put(CONST_PRODUCT_ID, getParam(m_ProductId));
		map.put(CONST_LOGIN_TOKEN, getParam(m_LoginToken));
		map.put(CONST_USER_ID, getParam(m_UserId));
		map.put(CONST_USER_NAME, getParam(m_UserName));
		map.put(CONST_RECEIPT, getParam(m_Receipt));
		map.put(CONST_PURCHASE_TOKEN, getParam(m_PurchaseToken));
		map.put(CONST_PLAYER_ISADULT, getParam(m_PlayerIsAdult));
        return Utils.mapToJsonStr(map);
    }

	/**
	 * Maps null or empty input to "", so no key carries a null value into the JSON.
	 */
	private String getParam(String value) {
		if (TextUtils.isEmpty(value))
			return "";
		return value;
	}
}
