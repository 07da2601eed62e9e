/*
 * Tests the console's reference update against a local HTTP server that serves a site folder. It
 * covers installing the pages, the version label, the hourly check, the progress bar and the
 * keyword files written on install. The static helpers are shared with ReferenceTest. startServer
 * binds to the port in the app's reference_server_url, and startConsole and pickUpdateReference
 * take a thread snapshot, trigger the update, then join the threads that appeared so the test sees
 * the finished result. setUp makes a check due and clears the latest version.
 */
package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import refserver.RefServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * This path is relative to the working directory, so the tests must run from the project root.
	 */
	static final File SITE = new File("stubs/refserver/site");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	File app;
	File ref;

	// The reference server stand-in on the port of the address the app is given.
	static HttpServer startServer(File site) throws IOException {
		String url = RuntimeEnvironment.getApplication().getString(R.string.reference_server_url);
		// Only the port is taken from the URL; the server listens on the loopback address.
		return RefServer.start(site, URI.create(url).getPort());
	}

	static Set<Thread> threads() {
		// Copying the key set keeps the snapshot fixed while threads start or end.
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	// Waits for the threads started since `before` (the update or download task).
	static void joinNew(Set<Thread> before) throws InterruptedException {
		for (Thread t : threads()) {
			// Each new non-daemon thread gets up to 20 seconds. join returns quietly on a timeout,
			// so a slow task shows up only as a later failed assertion.
			if (!before.contains(t) && !t.isDaemon()) {
				t.join(20000);
			}
		}
	}

	// Starts the console and waits for the update check that its start begins.
	static Console startConsole() throws InterruptedException {
		Set<Thread> before = threads();
		// setup runs the activity through onResume, and the update thread started there is what
		// joinNew waits for.
		Console console = Robolectric.buildActivity(Console.class).setup().get();
		joinNew(before);
		return console;
	}

	static void pickUpdateReference(Console console) throws InterruptedException {
		console.showConsoleMenu();
		// The menu dialog's view is a ListView laid out like Console.consoleMenuItems, so the item
		// is found by the index of its text.
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		Set<Thread> before = threads();
		menu.performItemClick(null, Arrays.asList(Console.consoleMenuItems).indexOf(console.getString(R.string.menu_update_reference)), 0);
		joinNew(before);
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() {
		Console.nextUpdateCheck = 0;
		Console.latestVersion = "";
		app = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
		ref = new File(app, "Reference");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void updateReferenceInstallsThePagesAgainOnlyForANewerList() throws Exception {
		File site = tmp.newFolder();
		// Copies the site into a temporary folder, with each folder created before its files as
		// Files.walk visits them, so the test can rewrite download.lst without touching the shared
		// site.
		try (Stream<Path> files = Files.walk(SITE.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Relativize and then resolve by string keeps each path the same under the copy.
				Path to = site.toPath().resolve(SITE.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		Console console = startConsole();
		// The server is not running yet, so the update started by the console fails and nothing is
		// installed.
		assertFalse(Console.referenceInstalled());
		server = startServer(site);
		pickUpdateReference(console);
		File index = new File(ref, "basic.html");
		assertTrue(read(index).contains("basic14600.html"));
		assertTrue(new File(ref, "basic14600.html").isFile());
		assertTrue(new File(ref, "graphics/logo.png").isFile());
		assertTrue(Console.referenceInstalled());
		// The downloaded zip is removed once it is unpacked.
		assertFalse(new File(app, "reference.zip").exists());

		// Overwriting the index shows whether the next update reinstalls; it stays old because the
		// list's stamp is not newer than the install.
		write(index, "old");
		pickUpdateReference(console);
		assertEquals("old", read(index));

		// published after the last install
		write(new File(site, "Reference/download.lst"), "299912310000\n");
		// With the newer stamp in download.lst, this update reinstalls and restores the real
		// index.
		pickUpdateReference(console);
		assertTrue(read(index).contains("basic14600.html"));
	}

	@Test
	public void versionLabelShowsTheUpgradeWhenTheServerHasANewerVersion() throws Exception {
		server = startServer(SITE);
		Console console = startConsole();
		// Four seconds of looper time lets the posted status tasks run and set the label.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		TextView label = (TextView) console.findViewById(R.id.tvVersion);
		// The label names the server's 1.0.1 because it is newer than the app's 1.0.0.
		assertEquals("Trial Version 1.0.0 - Upgrade available - 1.0.1", label.getText().toString());
	}

	@Test
	public void withTheServerStoppedAnUpdateKeepsTheInstalledPages() throws Exception {
		server = startServer(SITE);
		Console console = startConsole();
		String stamp = read(new File(ref, "update.dat"));
		// With the server stopped, the update's download fails, and the stamp and pages must stay
		// as they were.
		server.stop(0);
		server = null;
		pickUpdateReference(console);
		assertEquals(stamp, read(new File(ref, "update.dat")));
		assertTrue(new File(ref, "basic.html").isFile());
		assertTrue(Console.referenceInstalled());
	}

	@Test
	public void theStatusTaskRunsTheUpdateOncePerHour() throws Exception {
		// The console starts before the server, so its first check fails and nothing is installed.
		startConsole();
		server = startServer(SITE);
		Set<Thread> before = threads();
		// Five seconds of status ticks start no update, because the next check time has not been
		// reached.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		joinNew(before);
		assertFalse(Console.referenceInstalled());
		Console.nextUpdateCheck = System.currentTimeMillis(); // the hour is up
		// The next tick sees that the check time has passed and starts the update, which now
		// succeeds.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		joinNew(before);
		assertTrue(Console.referenceInstalled());
	}

	@Test
	public void progressBarShowsWhileAnUpdateRuns() throws Exception {
		Console console = startConsole();
		// updateRunning is set by hand, with no update thread, to see how the status task shows
		// it.
		Console.updateRunning = true;
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, console.progressBar.getVisibility());
		assertEquals(View.GONE, console.versionText.getVisibility());
		Console.updateRunning = false;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, console.progressBar.getVisibility());
		assertEquals(View.VISIBLE, console.versionText.getVisibility());
	}

	@Test
	public void anInstallWritesJotasKeywordAndColourFilesWhenJotaIsThere() throws Exception {
		// The install writes these files only when this keyword folder already exists on external
		// storage.
		File jota = new File(Environment.getExternalStorageDirectory(), ".jota/keyword/user");
		assertTrue(jota.mkdirs());
		server = startServer(SITE);
		startConsole();
		assertTrue(new File(jota, "colorsetting.conf").isFile());
		String conf = read(new File(jota, "bas.conf"));
		assertTrue(conf.contains(ReferenceHelper.getStatementRegex()));
		// The statement pattern is the text after statement= up to the CRLF in bas.conf; it must
		// match Left$ in a BASIC line, including the $.
		Matcher m = Pattern.compile(conf.split("statement=")[1].split("\r\n")[0]).matcher("a$ = Left$(b$, 1)");
		assertTrue(m.find());
		assertEquals("Left$", m.group());
	}
}
