package com.tortanix.channel.framework;

import android.text.TextUtils;

public enum EnvType
{
    Production("Production"),
    Alpha("Alpha"),
    Beta("Beta");

    private String m_name;

    EnvType(String name)
    {
        m_name = name;
    }

    /**
     * The match is exact and case-sensitive. A null or unknown name gives null; the caller picks
     * the fallback.
     */
    public static EnvType forName(String name)
    {
        for (EnvType type : EnvType.values())
        {
            if (TextUtils.equals(type.m_name, name))
                return type;
        }
        return null;
    }
}
