/*
 * Capacitor host activity that registers the order-updates plugin before super.onCreate, which
 * builds the bridge that loads plugins.
 */
package com.alreza.customer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(OrderUpdatesPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
