/*
 * Runs ActMain's connection features end to end against a K8055Server. Before each test the server
 * starts on a free loopback port, with the host, port and login saved into the settings, and it is
 * closed after each test. The app's client thread and the server's threads run for real, so each
 * check after a command uses waitFor, which runs the main looper until the expected toast, button
 * state or server count appears. The server's outputs and its log of received lines confirm what
 * the app actually sent.
 */
package be.renneren.remoteK8055sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.K8055Server;

/** The jobs that talk to the board's server, against its stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTest
{
	private K8055Server server;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which getPort() then reports for the settings.
		server = new K8055Server(0, "admin", "secret");
		new Thread(server).start();
		settings.setString("HOST", "127.0.0.1");
		settings.setInt("PORT", server.getPort());
		settings.setString("USER", "admin");
		settings.setString("PASS", "secret");
	}

	@After
	public void stopServer() throws Exception
	{
		// Ends the app's connection before the server socket and its clients are closed.
		K8055communicator.getInstance().disconnect();
		server.close();
	}

	private static void menu(ActMain act, int id)
	{
		act.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static void waitForToast(final String text) throws Exception
	{
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private ActivityController<ActMain> connected() throws Exception
	{
		ActivityController<ActMain> main = start();
		menu(main.get(), R.id.menu_connect);
		waitForToast("Connected to server");
		return main;
	}

	private int received(String command)
	{
		// Iterating a synchronized list needs its lock, because Collections.frequency walks the
		// list while a server thread may be adding lines.
		synchronized (server.received) {
			return Collections.frequency(server.received, command);
		}
	}

	@Test
	public void connectShowsTheBoardAndDisconnectLocksTheButtons() throws Exception
	{
		// Output 3 is on before connecting, so the board state read at connect must show it.
		server.outputs[2] = true;
		final ActMain act = start().get();
		RoboMenu items = new RoboMenu(act);
		act.onCreateOptionsMenu(items);
		menu(act, R.id.menu_connect);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog is shown while connecting and is hidden once the connection is made.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		waitFor("OUT 3 on", () -> button(act, 3).isChecked());
		assertEquals("Connected to server", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		assertEquals(R.drawable.button_green, iconOf(items.findItem(R.id.menu_connect)));
		assertTrue(items.findItem(R.id.menu_setAll).isEnabled());
		assertTrue(button(act, 1).isEnabled());
		assertEquals("OUT 3 (ON)", button(act, 3).getText().toString());

		menu(act, R.id.menu_connect);
		waitForToast("Disconnected from server");
		assertEquals(R.drawable.button_red, iconOf(items.findItem(R.id.menu_connect)));
		assertFalse(items.findItem(R.id.menu_clearAll).isEnabled());
		assertFalse(button(act, 1).isEnabled());

		// the server going away while connected
		menu(act, R.id.menu_connect);
		// The server is closed only after the reconnect has completed. The click then fails to
		// send, and the app treats the connection as lost and disables the outputs.
		waitFor("the reconnect", () -> button(act, 1).isEnabled());
		server.close();
		button(act, 2).performClick();
		waitFor("the lost connection", () -> !button(act, 1).isEnabled());
	}

	@Test
	public void connectErrorsAreShown() throws Exception
	{
		settings.setString("PASS", "wrong");
		menu(start().get(), R.id.menu_connect);
		// The alert carries the app's own wording, not the server's "invalid user or password".
		waitFor("login error", () -> "Unable to login: Invalid login credentials".equals(alertMessage()));

		server.close();
		menu(start().get(), R.id.menu_connect);
		// With the port closed, the connection is refused and reported with the cause appended.
		waitFor("connect error", () -> alertMessage().startsWith("Unable to connect to the server: "));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(start().get(), R.id.menu_connect);
		// With no active network the app refuses at once, so the alert is there without waiting.
		assertEquals("You don't have any available network connections right now.", alertMessage());
	}

	@Test
	public void tappingAnOutputSwitchesIt() throws Exception
	{
		final ActMain act = connected().get();
		button(act, 1).performClick();
		waitFor("SetDigital 1", () -> server.outputs[0]);
		button(act, 1).performClick();
		waitFor("ClearDigital 1", () -> !server.outputs[0]);

		settings.setBoolean("SERVERTOGGLE", true);
		button(act, 2).performClick();
		// With SERVERTOGGLE set, the click leaves the button unchecked and sends ToggleDigital
		// once; the button turns on only from the server's reply.
		assertFalse(button(act, 2).isChecked());
		waitFor("the server's reply", () -> button(act, 2).isChecked());
		assertEquals(1, received("ToggleDigital 2"));
		assertTrue(server.outputs[1]);
	}

	@Test
	public void setAllAndClearAll() throws Exception
	{
		final ActMain act = connected().get();
		menu(act, R.id.menu_setAll);
		waitFor("all on", () -> button(act, 1).isChecked() && button(act, 8).isChecked());
		assertEquals("11111111", server.bits());
		// Holding the server's monitor blocks its synchronized execute, so the 60 requests pile up
		// unanswered.
		synchronized (server) {
			// more commands than the queue holds, while the server is busy
			for (int i = 0; i < 60; i++)
				menu(act, R.id.menu_setAll);
		}
		// 51 counts the first SetAllDigital plus 50 of the 60, so the test passes even if not all
		// of them get through.
		waitFor("the queued commands", () -> received("SetAllDigital") >= 51);
		menu(act, R.id.menu_clearAll);
		waitFor("all off", () -> !button(act, 1).isChecked() && !button(act, 8).isChecked());
		assertEquals("00000000", server.bits());
	}

	@Test
	public void refreshShowsTheBoardAndAutoRefreshRefreshesByItself() throws Exception
	{
		menu(start().get(), R.id.menu_refresh);
		// A refresh while disconnected gives an alert and sends nothing.
		assertEquals("You are currently not connected to the server", alertMessage());

		settings.setBoolean("AUTOREFRESH", true);
		final ActMain act = connected().get();
		// The connect reads the board once, so a count of 2 means the timer has refreshed on its
		// own.
		waitFor("the timer's refresh", () -> received("GetAllDigital") >= 2);

		// The outputs are changed under the server's lock, so they cannot interleave with execute.
		synchronized (server) {
			server.outputs[0] = true;
			server.outputs[7] = true;
		}
		menu(act, R.id.menu_refresh);
		waitFor("OUT 1 and OUT 8 on", () -> button(act, 1).isChecked() && button(act, 8).isChecked());
		// The screen follows the server, so OUT 2, which stayed off there, stays unchecked.
		assertFalse(button(act, 2).isChecked());
	}

	@Test
	public void autoConnectConnectsOnResume() throws Exception
	{
		settings.setBoolean("AUTOCONNECT", true);
		start();
		waitForToast("Connected to server");
		// AUTOCONNECT connects when the activity resumes, with no menu action.
		assertTrue(K8055communicator.getInstance().isConnected());
	}

	@Test
	public void debuggerConnectsAtStartAndSendsNoOutput() throws Exception
	{
		settings.setBoolean("DEBUGGER", true);
		final ActMain act = start().get();
		// With DEBUGGER set, the outputs are enabled before any connection is made.
		assertTrue(button(act, 1).isEnabled());
		waitForToast("Connected to server");
		button(act, 1).performClick();
		menu(act, R.id.menu_refresh);
		// Two reads, one at connect and one from the refresh, while the click sends no SetDigital
		// 1.
		waitFor("the refresh", () -> received("GetAllDigital") == 2);
		assertEquals(0, received("SetDigital 1"));
		assertFalse(server.outputs[0]);
	}

	@Test
	public void configurationChangeKeepsTheConnectionAndExitEndsIt() throws Exception
	{
		ActivityController<ActMain> main = connected();
		final K8055communicator link = K8055communicator.getInstance();
		Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.configurationChange(landscape);
		// The communicator outlives the activity being rebuilt for the new orientation, and stays
		// connected.
		assertSame(link, K8055communicator.getInstance());
		assertTrue(link.isConnected());
		assertTrue(button(main.get(), 1).isEnabled());

		link.sendDigitalData(new boolean[8]); // an event still posted at the exit
		main.pause().stop().destroy();
		waitFor("the disconnect", () -> !link.isConnected());
		// After destroy the connection ends and the singleton is replaced, so getInstance gives a
		// new object.
		assertNotSame(link, K8055communicator.getInstance());

		// an exit while still connecting
		start();
		final K8055communicator early = K8055communicator.getInstance();
		early.connect();
		early.disconnect();
		// PASS secret is counted twice, once from this test's first connect and once from this
		// one, so the login completes even when disconnect follows connect at once, and the
		// connection then ends.
		waitFor("the login", () -> received("PASS secret") == 2);
		waitFor("the disconnect while connecting", () -> !early.isConnected());
	}

	@Test
	public void savingOptionsWhileConnectedWarnsFirst() throws Exception
	{
		connected();
		ActOptions opt = Robolectric.buildActivity(ActOptions.class).setup().get();
		((CheckBox) opt.findViewById(R.id.chkTrueNames)).setChecked(true);
		opt.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		// Saving while connected warns first and finishes only after the warning is confirmed.
		assertEquals("You might need to reconnect to the server before some of the new settings will take effect",
				alertMessage());
		assertFalse(opt.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(opt.isFinishing());
	}

	@Test
	public void networkLossShowsTheScreenDisconnected() throws Exception
	{
		final ActMain act = connected().get();
		RoboMenu items = new RoboMenu(act);
		act.onCreateOptionsMenu(items);
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// A connectivity broadcast with the network still present leaves the connection and its
		// screen as they were.
		assertEquals("Connected to server", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_green, iconOf(items.findItem(R.id.menu_connect)));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Once there is no active network, the broadcast shows the screen as disconnected.
		assertEquals("Disconnected from server", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_red, iconOf(items.findItem(R.id.menu_connect)));
		assertFalse(button(act, 1).isEnabled());
	}

	@Test
	public void relaySoundFollowsTheSwitchedOutput() throws Exception
	{
		// Gives every data source empty media info, so the shadowed MediaPlayer accepts the raw
		// sound resources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ActMain act = connected().get();
		button(act, 1).performClick();
		// With RELAYSOUND off, a click creates no player.
		assertNull(act.buttonSound);

		settings.setBoolean("RELAYSOUND", true);
		button(act, 2).performClick();
		// The sound follows the new state: on when the output is switched on, off when it is
		// switched off.
		assertEquals(R.raw.on, shadowOf(act.buttonSound).getSourceResId());
		button(act, 2).performClick();
		assertEquals(R.raw.off, shadowOf(act.buttonSound).getSourceResId());
	}
}
