/*
 * Drives the app as the web side would. launch builds MainActivity and takes the bridge's
 * JavaScript message handler, post writes plugin calls into it, and pump collects the bridge's
 * fromNative scripts as JSON replies. reply and silent wait on those replies by callback id, so
 * call answers and listener firings share one queue. initPush and resetPush set and undo the push
 * state that BiaojuApplication would set.
 */
package com.alreza.customer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Launches MainActivity and talks to OrderUpdates the way the web side does, through the bridge. */
class BridgeHarness {
  static final String SECRET = "order-secret";
  /**
   * Prefix of the scripts the bridge runs to answer the web side; pump strips it to get the reply
   * JSON.
   */
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  MainActivity activity;
  Bridge bridge;
  private MessageHandler handler;
  /**
   * Replies collected by pump but not yet claimed by reply.
   */
  private final List<JSONObject> replies = new ArrayList<>();
  private String lastScript;
  /**
   * Callback ids start at 1 and grow per post, so calls and listeners never share an id within one
   * harness.
   */
  private int nextId = 1;

  BridgeHarness launch() {
    // The bridge refuses WebViews older than its minimum; Robolectric reports none.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
    // Messages go straight into the bridge's androidBridge interface, without running any page
    // script.
    handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    return this;
  }

  /** Starts as BiaojuApplication does when the build has a push key and secret. */
  static void initPush() {
    PushServiceFactory.init(new PushInitConfig.Builder()
      .application(RuntimeEnvironment.getApplication())
      .appKey("24681")
      .appSecret(SECRET)
      .build());
    BiaojuApplication.pushReady = true;
  }

  static void resetPush() {
    BiaojuApplication.pushReady = false;
    AgooChannel.getInstance().reset();
  }

  String post(String method, String options) {
    String id = String.valueOf(nextId++);
    // options is pasted in as raw JSON, so callers must pass a valid object such as "{}".
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"OrderUpdates\",\"methodName\":\""
      + method + "\",\"options\":" + options + "}");
    return id;
  }

  JSONObject call(String method, String options) throws Exception {
    return reply(post(method, options));
  }

  /** Subscribes to an event; its firings are replies to the returned id. */
  String listen(String event) {
    return post("addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** The bridge's next message to the web side for this callback id, waiting up to 10 s. */
  JSONObject reply(String id) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      for (Iterator<JSONObject> it = replies.iterator(); it.hasNext(); ) {
        JSONObject r = it.next();
        if (id.equals(r.optString("callbackId"))) {
          // Removed once claimed, so the next firing of a listener under the same id is returned
          // by the next reply.
          it.remove();
          return r;
        }
      }
      pump();
    }
    throw new AssertionError("no reply to callback " + id);
  }

  /** True if nothing for this id arrives within a second. */
  boolean silent(String id) throws Exception {
    // Pumps for the whole second even when nothing arrives, then checks.
    long end = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) pump();
    for (JSONObject r : replies) if (id.equals(r.optString("callbackId"))) return false;
    return true;
  }

  /** Lets the plugin thread finish, then runs the main looper one task at a time, keeping each reply. */
  void pump() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // Queued on the bridge's executor behind earlier plugin work.
    bridge.execute(done::countDown);
    done.await(5, SECONDS);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
      // Kept only when the last evaluated script changed after this task; for example
      // "window.Capacitor.fromNative({...})" becomes "{...}" by dropping the prefix and the
      // closing parenthesis.
      if (js != null && js != lastScript && js.startsWith(FROM_NATIVE)) {
        replies.add(new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1)));
      }
      lastScript = js;
    }
    Thread.sleep(20);
  }
}
