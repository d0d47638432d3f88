/*
 * Gives each test the app's settings file and a fresh K8055communicator singleton. It also
 * provides helpers to start ActMain, find an output button by its number, read the resource a menu
 * icon was made from, read the latest alert, and run the main looper.
 */
package be.renneren.remoteK8055sample;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ToggleButton;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** What the tests of the app share: its settings, a started ActMain, its buttons and dialogs. */
public abstract class AppTest
{
	/**
	 * Tests and app read and write the same values only while this name matches the one the app
	 * uses.
	 */
	protected final SettingManager settings = new SettingManager("K8055remoteV1", RuntimeEnvironment.getApplication());

	@Before
	public void newCommunicator()
	{
		// Clears the singleton before each test, so one test's communicator is never reused by the
		// next.
		K8055communicator.clearInstance();
	}

	protected ActivityController<ActMain> start()
	{
		return Robolectric.buildActivity(ActMain.class).setup();
	}

	protected static ToggleButton button(ActMain act, int n)
	{
		int[] ids = {R.id.out1, R.id.out2, R.id.out3, R.id.out4, R.id.out5, R.id.out6, R.id.out7, R.id.out8};
		// n counts from 1, so button 1 is ids[0], and an n of 0 or above 8 throws
		// ArrayIndexOutOfBoundsException.
		return (ToggleButton) act.findViewById(ids[n - 1]);
	}

	protected static int iconOf(MenuItem item)
	{
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	protected static String alertMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog has been shown yet in this test.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the client thread's events arrive, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// The condition is checked after each idle, so events the client thread has posted are
		// handled first; the wait fails after 10 seconds and sleeps 20 ms between tries.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
