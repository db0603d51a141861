/*
 * On each broadcast it receives, it passes the context to BetterHttp and then refreshes the proxy
 * settings, in that order.
 */
package com.norvorix.client.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BetterHttp.setContext(context);
        BetterHttp.updateProxySettings();
    }

}
