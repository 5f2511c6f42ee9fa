package com.tortanix.channel.protocol;

public final class R {
    private R() {
    }
}
