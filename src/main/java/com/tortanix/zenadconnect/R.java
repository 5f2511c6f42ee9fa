package com.tortanix.zenadconnect;

/**
 * Auto-generated resource wrapper.
 */
public final class R {

    // Declaration Constructor.
    private R() {
        // Unused.
    }

    public static final class string {
        public static int app_name = 0x7f120065;

        // Declaration Constructor.
        private string() {
            // Unused.
        }
    }
}
