/*
 * Delivers an intent to one of the calling app's services. It first tries to start the service; if
 * that is refused, it binds and passes the intent in a Message. The bound service has to return a
 * Messenger binder, because the connection wraps the IBinder it gets in one.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

public class IntentDispatch {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("IntentDispatch");

    /**
     * Starts the app's service className with the intent. Where the system refuses the start (a
     * background app on Android 8+), binds to it and hands the intent to its Messenger instead.
     */
    public static void dispatchIntent(Context context, final Intent intent, String className) {
        // The component is always placed in the caller's own package, which replaces any component
        // set earlier on the intent.
        intent.setClassName(context.getPackageName(), className);
        try {
            context.startService(intent);
            return;
        } catch (IllegalStateException | SecurityException e) {
            LOGGER.w("startService refused, binding " + className + ": " + e);
        }
        // The bind goes through the application context, so the connection does not depend on the
        // caller's lifetime.
        final Context app = context.getApplicationContext();
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putParcelable("intent", intent);
                msg.setData(data);
                try {
                    new Messenger(service).send(msg);
                } catch (Exception e) {
                    LOGGER.e("send to " + name + " failed", e);
                }
                // Unbinding right after the one send means every dispatch that falls back makes a
                // fresh bind.
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
