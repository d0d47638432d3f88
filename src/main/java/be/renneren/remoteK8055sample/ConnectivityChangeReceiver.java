/*
 * On every broadcast it received, checks the active network through the context held by the
 * K8055communicator singleton. If no network is connected, it asks the communicator to post a
 * disconnect event to its listener.
 */
package be.renneren.remoteK8055sample;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.log("ConnectivityChangeReceiver:debugIntent","network changed !");
		if (!hasNetworkConnection()) {
			Tools.log("ConnectivityChangeReceiver:debugIntent", "Network change: disconnect");
			K8055communicator.getInstance().sendDisconnectedEvent();
		}

	}

	/**
	 * Reports no connection whenever the communicator has no context, for example after unbind.
	 * The resulting disconnect event is then dropped, because unbind also clears the listener.
	 */
	public boolean hasNetworkConnection() {
		boolean connected = false;			
		
		Context con = K8055communicator.getInstance().getContext();
		if(con != null)
		{
			ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				connected = true; }					

		}
			

				return connected;
	} 
}
