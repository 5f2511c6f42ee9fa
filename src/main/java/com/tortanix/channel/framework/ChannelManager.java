/*
 * Single shared entry point that the game calls into. It creates the channel's ChannelProtocol by
 * reflection from the protocol class name in ChannelWrapper's ChannelInfo, forwards pay, product,
 * receipt and named-function calls to it, and relays protocol results back to the
 * IChannelListener. Either loadProtocolsApplication or init must run first to create the protocol;
 * before that, most calls do nothing or return a fixed default. Each result callback runs on its
 * own new thread, and results are dropped while no listener is set.
 */
package com.tortanix.channel.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class ChannelManager {

    private ChannelProtocol m_Protocol = null;
    private IChannelListener m_ChannelListener;
    private static ChannelManager m_Instance;

    /**
     * Created on the first call and then reused for every later call.
     */
    public static ChannelManager getInstance() {
        if (m_Instance == null) {
            m_Instance = new ChannelManager();
        }
        return m_Instance;
    }

    /**
     * Creates the protocol only if init has not already done so, so the two entry points may run
     * in either order and share one protocol instance.
     */
    public void loadProtocolsApplication(Application application) {
        if (null == m_Protocol) {
            m_Protocol = createProtocol();
        }
        m_Protocol.initApplication(application);
    }

    public void init(Activity activity) {
        if (null == m_Protocol) {
            m_Protocol = createProtocol();
        }
        m_Protocol.init(activity);
    }

    /**
     * Parses jsonData into a string map with Utils.jsonStrToMap before handing it on. With no
     * protocol, the caller still gets a PAY_FAIL result with msg "unknown store" through the
     * listener.
     */
    public void pay(PayType payType, String jsonData) {
        if (m_Protocol != null) {
            m_Protocol.pay(payType, Utils.jsonStrToMap(jsonData));
            return;
        }
        onPayFinish(payType, ChannelResult.PAY_FAIL, new BuilderData().setMsg("unknown store"));
    }

	public void consume(String jsonData) {
		if (m_Protocol != null) {
			m_Protocol.consume(jsonData);
		}
	}

	public void getUnverifiedReceiptList() {
		if (m_Protocol != null) {
			m_Protocol.getUnverifiedReceiptList();
		}
	}

	public void requestProducts(String[] productIds) {
		if (m_Protocol != null) {
			m_Protocol.requestProducts(productIds);
		}
	}

	/**
	 * Each on* method below wraps the listener call in a new Thread. The listener therefore never
	 * runs on the caller's thread, and two results posted back to back may arrive in either order.
	 * ChannelResult is sent as its int code.
	 */
	public void onConsume(ChannelResult channelResult, String msg) {
	    if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onConsume(channelResult.getValue(), msg);
				}
			}).start();
        }
    }

	public void onReceiveProducts(ChannelResult channelResult, String data, String msg) {
		if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onReceiveProducts(channelResult.getValue(), data, msg);
				}
			}).start();
		}
	}

    /**
     * The BuilderData is turned into JSON by toString inside the new thread, and the PayType is
     * sent as its name.
     */
    public void onPayFinish(PayType payType, ChannelResult channelResult, BuilderData builderData) {
        if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onPayFinished(payType.getName(), channelResult.getValue(), builderData.toString());
				}
			}).start();
        }
    }

    public void onInitFinish(ChannelResult channelResult, BuilderData builderData) {
        if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onInitFinished(channelResult.getValue(), builderData.toString());
				}
			}).start();
        }
    }

    public void onLoginFinished(ChannelResult channelResult, BuilderData builderData) {
        if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onLoginFinished(channelResult.getValue(), builderData.toString());
				}
			}).start();
		}
    }

	public void onGameServiceCallBack(ChannelResult channelResult, String msg) {
		if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onGameServiceCallBack(channelResult.getValue(), msg);
				}
			}).start();
		}
	}

	public void onUnverifiedReceiptProducts(PayType payType, ChannelResult channelResult, String receiptListJson) {
		if (null != m_ChannelListener) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_ChannelListener.onUnverifiedReceiptProducts(payType.getName(), channelResult.getValue(), receiptListJson);
				}
			}).start();
		}
	}

    /**
     * Loads the class named by ChannelInfo's protocol field and calls its no-argument constructor.
     * Returns null when any reflection step throws (the stack trace is printed) or when the new
     * object is not a ChannelProtocol.
     */
    private ChannelProtocol createProtocol() {
	    ChannelProtocol protocol = null;
        try {
            Class channelClass = Class.forName(ChannelWrapper.getChannelInfo().getProtocolName());
            Object object = channelClass.getDeclaredConstructor().newInstance();
            if (object instanceof ChannelProtocol) {
                protocol = (ChannelProtocol) object;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return protocol;
    }

    /**
     * String form of pay for callers that only have the pay type name; PayType.forName resolves it
     * before delegating.
     */
    public void pay(String payTypeName, String jsonData) {
        PayType payType = PayType.forName(payTypeName);
        pay(payType, jsonData);
    }

    public boolean isSupportFunction(String funcName) {
	    if (m_Protocol != null) {
	        return m_Protocol.isSupportFunction(funcName);
        }
        return false;
    }

    public void callFunction(String funcName) {
        if (m_Protocol != null) {
            m_Protocol.callFunction(funcName);
        }
    }

	/**
	 * Casts whatever the named method returned. Without a protocol, the three callFunctionReturn
	 * variants fall back to false, "" and -1.
	 */
	public boolean callFunctionReturnBoolean(String funcName) {
		if (m_Protocol != null) {
            return (boolean)m_Protocol.callFunctionReturn(funcName);
		}
		return false;
	}
    
    public String callFunctionReturnString(String funcName) {
    	if (m_Protocol != null) {
            return (String)m_Protocol.callFunctionReturn(funcName);
		}
		return "";
    }
    
    public int callFunctionReturnInt(String funcName) {
    	if (m_Protocol != null) {
    		return (int)m_Protocol.callFunctionReturn(funcName);
		}
		return -1;
    }

    public void callFunctionMap(String funcName, String jsonParams) {
        if (m_Protocol != null) {
            m_Protocol.callFunctionMap(funcName, jsonParams);
        }
    }

    public void checkInit() {
        if (m_Protocol != null) {
            m_Protocol.checkInit();
        }
    }

    public void enterMain() {
        if (m_Protocol != null) {
            m_Protocol.enterMain();
        }
    }

    /**
     * Returns the installed app's package name from the Context, not the packageId read from the
     * channel config.
     */
    public String getPackageId() {
        return ChannelWrapper.getContext().getPackageName();
    }

    /**
     * The alpha or beta codes are chosen only when the base packageCodes and the matching override
     * are both non-empty. Example: base "p", env Beta and betaPackageCodes "b" gives "b". The same
     * case with betaPackageCodes missing gives "p". An empty base is returned as is, even when an
     * override exists.
     */
    public String getPackageCodes() {
		String alphaPackageCodes = ChannelWrapper.getChannelInfo().getParam("alphaPackageCodes");
		String betaPackageCodes = ChannelWrapper.getChannelInfo().getParam("betaPackageCodes");
		String packageCode = ChannelWrapper.getChannelInfo().getPackageCodes();

		if (!TextUtils.isEmpty(packageCode)) {
			if (ChannelWrapper.getEnvType() == EnvType.Alpha && !TextUtils.isEmpty(alphaPackageCodes)) {
				return alphaPackageCodes;
			} else if (ChannelWrapper.getEnvType() == EnvType.Beta & !TextUtils.isEmpty(betaPackageCodes)) {
				return betaPackageCodes;
			}
		}
        return packageCode;
    }

    /**
     * Falls back to "" until the protocol exists.
     */
    public String ChannelName() {
        if (m_Protocol != null) {
            return m_Protocol.getChannelName();
        }
        return "";
    }

    /**
     * Serializes the whole parameter map, including the alpha, beta and sub-channel entries merged
     * in by ChannelInfo.parseData.
     */
    public String getChannelParams() {
        Map<String, String> params = ChannelWrapper.getChannelInfo().getParams();
        if (params != null) {
            return Utils.mapToJsonStr(params);
        }
        return "";
    }

    public ChannelProtocol getProtocol() {
        return m_Protocol;
    }

    public void setChannelListener(IChannelListener listener) {
        m_ChannelListener = listener;
    }

	/**
	 * Runs the protocol's update on a new thread that gets its own Looper, so code there can
	 * create Handlers. Looper.loop blocks, keeping the thread alive until that looper is quit.
	 * Without a protocol, nothing runs.
	 */
	public void tryUpdate(String url) {
		if (m_Protocol != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					m_Protocol.tryUpdate(url);
					Looper.loop();
				}
			}).start();
		}
	}
}
