/*
 * Declares a broadcast receiver whose onReceive ignores every intent it gets.
 */
package be.renneren.remoteK8055sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(final Context context, final Intent intent) {
    
    }
    
   
}
