/*
 * Connects the channel framework to the Xiaomi game SDK: login, pay and exit requests go through
 * MiCommplatform, and each SDK result is turned into a ChannelResult reported to ChannelManager.
 * pay parses order data from JSON, runs the shared onLogin path to make sure a login has
 * succeeded, then calls miUniPay. A -102 pay result clears the cached login and repeats the
 * login-then-pay sequence. The SDK calls use the inherited m_Activity, and init is where
 * onUserAgreed is sent to the SDK.
 */
package com.tortanix.channel.protocol;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.tortanix.channel.framework.BuilderData;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelProtocol;
import com.tortanix.channel.framework.ChannelResult;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.channel.framework.IActivityCallback;
import com.tortanix.channel.framework.PayType;

import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter over the Xiaomi game SDK. The inherited m_IsLogin caches a successful login so that pay can reuse it
 * instead of prompting again.
 */
public class XiaoMiProtocol extends ChannelProtocol
{
    String TAG = "XiaoMiProtocol";

    /**
     * A single success flag plus the raw SDK code lets login and pay share onLogin while each
     * decides how to report a failure.
     */
    private interface IXiaoMiLoginCallBack
    {
        void onLoginCallBack(boolean isSuccess, int code);
    }

    private PayType getPayType()
    {
        return PayType.XiaoMi;
    }

    @Override
    public void initApplication(Application application)
    {
        // Each application run starts without a cached login, so the first login or pay goes to
        // the SDK.
        m_IsLogin = false;
    }

    @Override
    public void init(Activity activity)
    {
        super.init(activity);
        m_Init = true;

        MiCommplatform.getInstance().onUserAgreed(m_Activity);
        // Each init call appends another callback to ChannelWrapper's list; every method of this
        // one is empty, so forwarded lifecycle events have no Xiaomi effect.
        ChannelWrapper.setActivityCallback(new IActivityCallback()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {

            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            {

            }

            @Override
            public void onPause()
            {

            }

            @Override
            public void onResume()
            {

            }

            @Override
            public void onNewIntent(Intent intent)
            {

            }

            @Override
            public void onStop()
            {

            }

            @Override
            public void onDestroy()
            {

            }

            @Override
            public void onRestart()
            {

            }
        });
    }

    @Override
    public void checkInit()
    {
        super.checkInit();
    }

    @Override
    public void pay(PayType iPayType, final Map<String, String> para)
    {
        try
        {
            // signData must be a JSON string with cpOrderId, extInfo and amount; for example
            // {"cpOrderId":"A1","extInfo":"x","amount":"600"} gives an amount of 600. Missing
            // keys, bad JSON or a non-numeric amount all land in the catch below.
            String signData = para.get("signData");
            JSONObject obj = new JSONObject(signData);
            final String cpOrderId = obj.getString("cpOrderId");
            String extInfo = obj.getString("extInfo");
            final Integer integer = Integer.parseInt(obj.getString("amount"));

            final MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setAmount(integer);
            miBuyInfo.setCpOrderId(cpOrderId);
            miBuyInfo.setCpUserInfo(extInfo);
            // Paying needs a logged-in account; a failed login is reported as PAY_CANCEL with the
            // login code and order id, not as PAY_FAIL.
            onLogin(new IXiaoMiLoginCallBack()
            {
                @Override
                public void onLoginCallBack(boolean isSuccess, int code)
                {
                    if (isSuccess)
                    {
                        onPay(cpOrderId, miBuyInfo);
                    }
                    else
                    {
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, new BuilderData().setErrorCode("" + code).setOrderId(cpOrderId));
                    }
                }
            });
        }
        catch (Exception e)
        {
            // The failure carries only the exception message and no order id, because parsing may
            // have failed before the order id was read.
            ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_FAIL, new BuilderData().setMsg(e.getMessage()));
        }
    }

    private void onPay(final String cpOrderId, final MiBuyInfo miBuyInfo)
    {
        MiCommplatform.getInstance().miUniPay(m_Activity, miBuyInfo, new OnPayProcessListener()
        {
            @Override
            public void finishPayProcess(int code)
            {
                Log.d(TAG, "iap >> onPay code:" + code);

                final BuilderData result = new BuilderData();
                result.setOrderId(cpOrderId);
                result.setErrorCode("" + code);
                // Codes 0 and -18006 are reported as PAY_VERIFY rather than as a final success,
                // -12 and -18004 as PAY_CANCEL, -102 triggers a new login and a retry, and any
                // other code as PAY_FAIL. Every report carries the order id and the pay code.
                switch (code)
                {
                    case 0:
                    case -18006:
                    {
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_VERIFY, result);
                    }
                    break;
                    case -12:
                    case -18004:
                    {
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, result);
                    }
                    break;
                    case -102:
                    {
                        // 登录失效，重新登录后再次支付
                        m_IsLogin = false;
                        onLogin(new IXiaoMiLoginCallBack()
                        {
                            @Override
                            public void onLoginCallBack(boolean isSuccess, int loginCode)
                            {
                                if (isSuccess)
                                {
                                    onPay(cpOrderId, miBuyInfo);
                                }
                                else
                                {
                                    // This cancel result still holds the -102 pay code, not the
                                    // login code.
                                    ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, result);
                                }
                            }
                        });
                    }
                    break;
                    default:
                    {
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_FAIL, result);
                    }
                }
            }
        });
    }

    public void login()
    {
        onLogin(new IXiaoMiLoginCallBack()
        {
            @Override
            public void onLoginCallBack(boolean isSuccess, int code)
            {
                BuilderData data = new BuilderData();
                if (isSuccess)
                {
                    // Account details come from the SDK singleton, not from the listener's info,
                    // which also covers the cached path where no listener ran. The session id
                    // becomes the login token and the uid the channel user id.
                    MiAccountInfo accountInfo = MiCommplatform.getInstance().getMiAccountInfo();

                    data.setLoginToken(accountInfo.getSessionId());
                    data.setChannelUserId(accountInfo.getUid());

                    ChannelManager.getInstance().onLoginFinished(ChannelResult.LOGIN_SUCCESS, data);
                }
                else
                {
                    data.setErrorCode("" + code);
                    ChannelManager.getInstance().onLoginFinished(ChannelResult.LOGIN_FAIL, data);
                }
            }
        });
    }

    private void onLogin(final IXiaoMiLoginCallBack callBack)
    {
        Log.d(TAG, "iap >> m_IsLogin:" + m_IsLogin);
        // With a cached login the callback runs synchronously with code 0, and no SDK call is
        // made.
        if (m_IsLogin)
        {
            callBack.onLoginCallBack(true, 0);
            return;
        }

        MiCommplatform.getInstance().miLogin(m_Activity, new OnLoginProcessListener()
        {
            @Override
            public void finishLoginProcess(int loginCode, MiAccountInfo info)
            {
                Log.d(TAG, "iap >> finishLoginProcess loginCode:" + loginCode);

                // Any nonzero code also clears an earlier cached login.
                m_IsLogin = (loginCode == 0);
                callBack.onLoginCallBack(m_IsLogin, loginCode);
            }
        });
    }

    public void exitGame()
    {
        MiCommplatform.getInstance().miAppExit(m_Activity, new OnExitListner()
        {
            @Override
            public void onExit(int code)
            {
                // Only code 10001 is passed on as GAME_EXIT; for any other code nothing is
                // reported to ChannelManager.
                if (code == 10001)
                {
                    ChannelManager.getInstance().onGameServiceCallBack(ChannelResult.GAME_EXIT, "");
                }
            }
        });
    }
}
