/*
 * Static helpers for an Android app: logging the current thread id, checking integer strings and
 * showing modal warning or error dialogs. isNumberInRange builds on isInteger, parsing a second
 * time only once parsing is known to succeed.
 */
package be.renneren.remoteK8055sample;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.util.Log;

public class Tools
{
	@SuppressWarnings("unused")
	static void showThreadID(String msg)
	{
		// Process.myTid gives the id of the calling thread, so the log shows which thread ran the
		// caller.
		String tid = "" + Process.myTid();
		Log.d("TOOLS", msg + " (" + tid + ")");
	}
        

	public static boolean isInteger(String myString)
	{
		boolean result = false;

		try
		{
			// Any parse failure, such as null, empty text or "2147483648" beyond int range, leaves
			// result false.
			Integer.parseInt(myString);
			result = true;
		}
		catch (Exception err)
		{
		}

		return result;
	}
        
        public static void log(String TAG, String function, Object... params)
        {
        	// Logging is disabled
        }

	public static void showAlertBox(Context con, String msg)
	{
		DialogInterface.OnClickListener dialogClickListener =
		new DialogInterface.OnClickListener()
		{
			// Nothing to do here; the dialog dismisses itself when the button is pressed.
			public void onClick(DialogInterface dialog,int which)
			{
				// User clicked close button
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("Warning").setMessage(msg)
				.setPositiveButton(con.getString(R.string.CLOSE), dialogClickListener)
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public static void showErrorBox(Context con, String msg)
	{
		DialogInterface.OnClickListener dialogClickListener =
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				// User clicked close button
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("Error").setMessage(msg)
				.setPositiveButton(con.getString(R.string.CLOSE), dialogClickListener)
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}


	public static boolean isNumberInRange(String str, int min, int max)
	{
		boolean result = false;

		if (isInteger(str))
		{
			int tmp = Integer.parseInt(str);
			// Bounds are inclusive: with min 0 and max 255, "255" passes while "256" and "-1"
			// fail.
			result = (tmp >= min) && (tmp <= max);
		}

		return result;
	}
}
