/*
 * STAND-IN for com.meituan.android.walle.WalleChannelReader (Walle channel reader), which no
 * package registry serves. Written from this app's caller only; it is not the vendor's code.
 *
 * The channel is written into a released APK by a packaging step this build does not have, so
 * there is never a channel to read and getChannel answers null.
 */
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {

    private WalleChannelReader() {
    }

    /** The APK's channel name, or null when none was written (always, in this build). */
    public static String getChannel(Context context) {
        return null;
    }
}
