/*
 * Hands out one SecurityBoxService for the whole process, so an init made through it is seen by
 * every caller.
 */
package com.alibaba.sdk.android.ams.common.securitybox;

public class SecurityBoxServiceFactory {
    private static final SecurityBoxService SERVICE = new SecurityBoxService();

    public static SecurityBoxService getSecurityBoxService() {
        return SERVICE;
    }
}
