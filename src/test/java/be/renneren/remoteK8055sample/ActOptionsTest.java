/*
 * Walks ActOptions from being opened by ActMain's options menu through showing defaults, refusing
 * invalid input, saving, and ActMain taking up the saved values when it comes back to the front. A
 * final case shows that back with no change finishes at once.
 */
package be.renneren.remoteK8055sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActOptionsTest extends AppTest
{
	private static EditText field(ActOptions opt, int id)
	{
		return (EditText) opt.findViewById(id);
	}

	@Test
	public void optionsAreLoadedValidatedSavedAndAppliedOnReturn()
	{
		ActivityController<ActMain> main = start();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ActOptions.class.getName(), intent.getComponent().getClassName());
		// Pauses and stops ActMain as it would be behind the options screen, so that
		// restart().resume() later runs the path it takes on return.
		main.pause().stop();
		ActOptions opt = Robolectric.buildActivity(ActOptions.class, intent).setup().get();

		// With nothing saved, the fields show the built-in defaults.
		assertEquals("255.255.255.255", field(opt, R.id.inpHost).getText().toString());
		assertEquals("12345", field(opt, R.id.inpPort).getText().toString());
		assertEquals("admin", field(opt, R.id.inpUser).getText().toString());
		assertEquals("", field(opt, R.id.inpPassword).getText().toString());
		assertFalse(((CheckBox) opt.findViewById(R.id.chkTrueNames)).isChecked());

		field(opt, R.id.inpHost).setText("127.0.0.1");
		opt.onBackPressed();
		// An unsaved change makes back ask for confirmation instead of finishing.
		assertEquals("Really Exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(opt.isFinishing());

		field(opt, R.id.inpPort).setText("0");
		field(opt, R.id.inpUser).setText("ab");
		opt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		// Every invalid field is listed in one alert: port 0 is outside 1 to 65535, "ab" is
		// refused as a username, and the empty password is refused too.
		assertEquals("Some settings are invalid. Please correct them first: \n"
				+ "\n- Invalid port (1-65535)\n- Invalid username\n- Invalid password", alertMessage());
		assertFalse(opt.isFinishing());
		// Nothing is saved while any field is invalid, so HOST still reads as the empty default.
		assertEquals("", settings.getString("HOST"));

		field(opt, R.id.inpPort).setText("4000");
		field(opt, R.id.inpUser).setText("admin");
		field(opt, R.id.inpPassword).setText("secret");
		((CheckBox) opt.findViewById(R.id.chkTrueNames)).setChecked(true);
		opt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		assertTrue(opt.isFinishing());
		assertEquals(4000, settings.getInt("PORT"));
		assertEquals("secret", settings.getString("PASS"));
		assertTrue(settings.getBoolean("SHOWNAMES"));

		// The resumed ActMain passes the saved host and port to the communicator and, with
		// SHOWNAMES now on, labels button 1 with its name.
		main.restart().resume();
		assertEquals("127.0.0.1", K8055communicator.getInstance().getHost());
		assertEquals(4000, K8055communicator.getInstance().getPort());
		assertEquals("IO1", button(main.get(), 1).getText().toString());

		opt = Robolectric.buildActivity(ActOptions.class).setup().get();
		opt.onBackPressed();
		// No change was made, so back finishes without asking.
		assertTrue(opt.isFinishing());
	}
}
