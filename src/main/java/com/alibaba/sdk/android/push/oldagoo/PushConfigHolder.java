/*
 * Finds which of the app's own services handles the RECEIVE action by querying the package manager
 * with an intent limited to the app's package.
 */
package com.alibaba.sdk.android.push.oldagoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import runtime.PushRuntime;

public final class PushConfigHolder {
    /** The app's service declared for com.alibaba.sdk.android.push.RECEIVE, or null (then AgooInnerService broadcasts). */
    static Class<? extends Service> getCustomMessageIntentService() throws ClassNotFoundException {
        Context context = PushRuntime.appContext;
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(AgooInnerService.AGOO_RECEIVE_ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        // When several services match, the first one resolved is used. A name that cannot be
        // loaded throws ClassNotFoundException, and a class that is not a Service fails in
        // asSubclass.
        return Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
    }
}
