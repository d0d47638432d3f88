/*
 * Robolectric tests of ActMain's screen with no server: the launch state of the eight outputs and
 * the connect menu, renaming a channel through its context menu, and hiding and showing buttons.
 * Each test reads and writes the app's settings through the SettingManager inherited from AppTest.
 * Values set before start() shape what the activity shows, and values the activity saves can be
 * checked afterwards.
 */
package be.renneren.remoteK8055sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest extends AppTest
{
	@Test
	public void startShowsEightDisabledOutputsAndRedIcon()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Proves that the package's launcher intent resolves to ActMain, so the test starts the
		// activity a user would start.
		assertEquals(ActMain.class.getName(), launch.getComponent().getClassName());
		ActMain act = Robolectric.buildActivity(ActMain.class, launch).setup().get();
		for (int n = 1; n <= 8; n++) {
			assertEquals("OUT " + n + " (OFF)", button(act, n).getText().toString());
			// Outputs stay disabled until a connection exists, so nothing can be switched offline.
			assertFalse(button(act, n).isEnabled());
		}
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		// The red icon marks the disconnected state, and set-all is refused until a connection
		// exists.
		assertEquals(R.drawable.button_red, iconOf(menu.findItem(R.id.menu_connect)));
		assertFalse(menu.findItem(R.id.menu_setAll).isEnabled());
	}

	@Test
	public void setNameIsSavedAndShownWithShowNames()
	{
		// Set before start(), because the activity reads SHOWNAMES when it builds its labels.
		settings.setBoolean("SHOWNAMES", true);
		ActMain act = start().get();
		assertEquals("IO2", button(act, 2).getText().toString());
		button(act, 2).showContextMenu();
		// The title pads the channel number to two digits, so channel 2 shows as 02.
		assertEquals("Channel 02 config:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		act.onContextItemSelected(new RoboMenuItem(R.id.menu_setName));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Garden pump and the long tail");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the dialog's button run on the main looper before the checks.
		idle();
		// The typed name has 29 characters, and only its first 20, "Garden pump and the ", are
		// saved and shown, so names are cut to 20 characters.
		assertEquals("Garden pump and the ", settings.getString("IO2"));
		assertEquals("Garden pump and the ", button(act, 2).getText().toString());

		settings.setBoolean("SHOWNAMES", false);
		// A fresh activity with SHOWNAMES off shows the OUT label again, although the name IO2 is
		// still saved.
		assertEquals("OUT 2 (OFF)", button(start().get(), 2).getText().toString());
	}

	@Test
	public void hiddenButtonsStayHiddenAndOneMustStayVisible()
	{
		ActMain act = start().get();
		button(act, 3).showContextMenu();
		act.onContextItemSelected(new RoboMenuItem(R.id.menu_hide));
		assertEquals(View.GONE, button(act, 3).getVisibility());
		// Visibility is saved per button under a zero-based index, so button 3 is stored as
		// ioButton.visible(2).
		assertFalse(settings.getBoolean("ioButton.visible(2)", true));

		act = start().get();
		assertEquals(View.GONE, button(act, 3).getVisibility());
		// Button 3 is already hidden, so hiding 1, 2 and 4 to 7 leaves only 8, and the request to
		// hide 8 is refused.
		for (int n : new int[] {1, 2, 4, 5, 6, 7, 8}) {
			button(act, n).showContextMenu();
			act.onContextItemSelected(new RoboMenuItem(R.id.menu_hide));
		}
		assertEquals("You need to have one visible button!", alertMessage());
		assertEquals(View.VISIBLE, button(act, 8).getVisibility());

		// Show-all makes every button visible and saves the flag as true again.
		act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_showAllButtons));
		for (int n = 1; n <= 8; n++)
			assertEquals(View.VISIBLE, button(act, n).getVisibility());
		assertTrue(settings.getBoolean("ioButton.visible(2)"));
	}
}
