/*
 * Drives the Console file browser under Robolectric the way a user does, then checks the files it
 * writes and the intents it starts. Before each test, start() clears the static current folder and
 * builds a fresh activity. The helpers tap a file row, pick an item from the menu dialog held in
 * Console.currentDialog, press buttons of the latest alert dialog, and drain the main looper so
 * posted work runs before the asserts. started() pops the next started intent, so most tests call
 * it once at the beginning to drop intents left over from set-up. runDemo lets other test classes
 * reach Run by the same path.
 */
package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.basiccore.Run;
import com.velritix.basiccore.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/**
	 * Intent extra key under which Console passes the chosen file path to Run and to Edit.
	 */
	static final String FILENAME = "com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6";
	/**
	 * Folder on external storage that Console fills on start; write() puts test files here.
	 */
	File app;
	Console console;

	@Before
	public void start() {
		// currentDir is static and would otherwise carry one test's folder into the next, so it is
		// cleared before the activity is built.
		Console.currentDir = null;
		app = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
		// setup() runs create, start and resume; the folders and demo files checked below exist
		// after this call.
		console = Robolectric.buildActivity(Console.class).setup().get();
	}

	// Taps the file-list row of a name, which opens its file menu.
	void tapFile(String name) {
		ListView list = (ListView) console.findViewById(R.id.lvFileBrowserList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(name)) {
				// getView builds the row as the list would, and performClick runs its listener; a
				// name with no row fails the test.
				adapter.getView(i, null, list).performClick();
				return;
			}
		}
		fail("no row " + name);
	}

	// Picks an item of the menu dialog that is showing.
	static void pick(String item) {
		// The current dialog's view is a ListView; its row is clicked by position, and the looper
		// is drained so the item's posted work finishes before the caller looks.
		ListView menu = (ListView) shadowOf(Console.currentDialog).getView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).equals(item)) {
				menu.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu item " + item);
	}

	/**
	 * The menu that tapFile opens must be the current dialog when pick reads it, so these two
	 * steps always go in this order.
	 */
	void fileMenu(String name, String item) {
		tapFile(name);
		pick(item);
	}

	static void press(int button) {
		// Acts only on the most recent alert dialog, so a test must press a button before another
		// dialog opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(String text) {
		// The dialog's view is treated as a single EditText; the text is entered and then
		// confirmed with the positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	int rows() {
		return ((ListView) console.findViewById(R.id.lvFileBrowserList)).getAdapter().getCount();
	}

	Intent started() {
		// Each call removes and returns the next intent the activity started, or null if there is
		// none. An early call clears set-up intents, so a later null means this step started
		// nothing.
		return shadowOf(console).getNextStartedActivity();
	}

	File write(String name, String text) throws Exception {
		File f = new File(app, name);
		FileOutputStream out = new FileOutputStream(f);
		// Writes in the default charset; read() decodes the same way, so text round-trips.
		out.write(text.getBytes());
		out.close();
		return f;
	}

	@Test
	public void firstStartMakesFoldersCopiesDemosAndListsThem() {
		for (String dir : new String[] {"iCode", "Reference", "Reference/graphics", "Backup", "Data/Audio",
				"Data/Graphics", "Data/Video", "Data/Html"}) {
			// The folder name is the assertion message, so a failure names the missing folder.
			assertTrue(dir, new File(app, dir).isDirectory());
		}
		assertTrue(new File(app, "Classic P9 Demo.bas").isFile());
		assertTrue(new File(app, "Data/Graphics/calcbutton.png").isFile());
		// Eight rows of demo files; folders are not listed until details are shown, as the next
		// test checks.
		assertEquals(8, rows());
		ListView list = (ListView) console.findViewById(R.id.lvFileBrowserList);
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Battery Status.bas", row.getText().toString());
		// Index 0 of the compound drawables is the left one, so each row shows an icon before its
		// name.
		assertTrue(row.getCompoundDrawables()[0] != null);
		assertEquals("Trial Version 1.0.0", ((TextView) console.findViewById(R.id.tvVersion)).getText().toString());
		View ad = console.findViewById(R.id.adView);
		// The adView stays GONE at start and becomes VISIBLE only after five seconds of delayed
		// looper work.
		assertEquals(View.GONE, ad.getVisibility());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void detailsDirUpAndBackBrowseFoldersButNotAboveStorage() {
		View bar = console.findViewById(R.id.llWorkingDir);
		TextView dirText = (TextView) console.findViewById(R.id.tvWorkingDir);
		assertEquals(View.GONE, bar.getVisibility());
		console.findViewById(R.id.bnShowDetails).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// With details shown, the bar names the folder relative to its parent.
		assertEquals("../Velritix.Basic", dirText.getText().toString());
		// Data and iCode are listed; Reference and Backup are not
		assertEquals(10, rows());
		fileMenu("Data", "Open");
		assertEquals(new File(app, "Data").getPath(), Console.currentDir);
		// Back returns to the folder shown before, like a history.
		console.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getPath(), Console.currentDir);
		View up = console.findViewById(R.id.bnDirUp);
		up.performClick();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(root, Console.currentDir);
		assertEquals("Public Storage", dirText.getText().toString());
		// Up at the storage root does nothing, so the folder stays at root.
		up.performClick();
		assertEquals(root, Console.currentDir);
		// The first back undoes the up move to root; with no history left, the second back
		// finishes the activity.
		console.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getPath(), Console.currentDir);
		console.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(console.isFinishing());
	}

	@Test
	public void runningADemoCountsDownFifteenSecondsThenStartsRun() {
		started();
		fileMenu("Classic P9 Demo.bas", "Run");
		// The countdown starts at 15 and ticks on virtual looper time. After ten seconds it is
		// below 10 and Run has not started; after ten more, Run starts with the file path under
		// FILENAME.
		TextView count = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvAnnoyingCountdown);
		assertEquals("15", count.getText().toString());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(Integer.parseInt(count.getText().toString()) < 10);
		assertNull(started());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Intent run = started();
		assertEquals(Run.class.getName(), run.getComponent().getClassName());
		assertEquals(new File(app, "Classic P9 Demo.bas").getPath(), run.getStringExtra(FILENAME));
	}

	@Test
	public void purchaseDuringTheCountdownStopsTheRun() {
		started();
		fileMenu("Battery Status.bas", "Run");
		// The positive button of the countdown dialog opens the store page, and the pending run
		// never starts, even after twenty seconds.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.velritix.basic", started().getData().toString());
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertNull(started());
	}

	@Test
	public void aProgramThatIsNotADemoOffersThePurchaseAndRunsNothing() throws Exception {
		write("Mine.bas", "Print 1");
		console.refreshList();
		started();
		fileMenu("Mine.bas", "Run");
		// A program of the user's own gets a dialog titled Feature Not Available; after Negative
		// and twenty seconds, nothing has started.
		assertEquals("Feature Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertNull(started());
	}

	@Test
	public void editOpensTheEditorThatSettingsNames() {
		started();
		fileMenu("Classic P9 Demo.bas", "Edit");
		Intent edit = started();
		assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(app, "Classic P9 Demo.bas").getPath(), edit.getStringExtra(FILENAME));
		// The editor preference chooses which app Edit opens; commit() writes it at once, so the
		// next tap reads the new value.
		PreferenceManager.getDefaultSharedPreferences(console).edit().putString("editor", "jota").commit();
		fileMenu("Classic P9 Demo.bas", "Edit");
		assertEquals("jp.sblo.pandora.jota", started().getComponent().getPackageName());
		PreferenceManager.getDefaultSharedPreferences(console).edit().putString("editor", "text warrior").commit();
		// checkActivities(true) makes Robolectric reject intents that no installed activity
		// resolves, so the chosen editor counts as missing. Console then shows a toast and falls
		// back to its own Edit activity with the same path.
		shadowOf(console.getApplication()).checkActivities(true);
		fileMenu("Classic P9 Demo.bas", "Edit");
		assertEquals("The TextWarrior editor is not installed.", ShadowToast.getTextOfLatestToast());
		edit = started();
		assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(app, "Classic P9 Demo.bas").getPath(), edit.getStringExtra(FILENAME));
	}

	@Test
	public void compileStartsRunWithTheCompileExtraBesideTheSource() {
		started();
		// Compile starts Run with the path of an .icode file beside the source, with the same base
		// name, under its own extra key.
		fileMenu("Classic P9 Demo.bas", "Compile");
		Intent compile = started();
		assertEquals(Run.class.getName(), compile.getComponent().getClassName());
		assertEquals(new File(app, "Classic P9 Demo.icode").getPath(),
				compile.getStringExtra("com.velritix.basic.COMPILE.mgfki23tdvj65443hsdazxc35769vjlpoutewqszfhj"));
	}

	@Test
	public void exportAndShortcutsStayBehindTheTrialDialog() {
		started();
		// Export and Create Shortcut only show a trial dialog; after Negative on each, no intent
		// has been started.
		fileMenu("Classic P9 Demo.bas", "Export");
		assertEquals("Export is not available in the trial version.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		fileMenu("Classic P9 Demo.bas", "Create Shortcut");
		assertEquals("Shortcuts are not available in the trial version.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(started());
	}

	@Test
	public void installApkEmailAndViewSendTheirIntents() throws Exception {
		write("game.apk", "x");
		write("page.html", "<p>hi</p>");
		console.refreshList();
		started();
		// The file type decides the action. An .apk installs with the package-archive MIME type,
		// Email sends the file as STREAM, and View opens the Reference activity on the file's
		// path.
		fileMenu("game.apk", "Install APK");
		assertEquals("application/vnd.android.package-archive", started().getType());
		fileMenu("page.html", "Email");
		Intent mail = started();
		assertEquals("android.intent.action.SEND", mail.getAction());
		assertTrue(mail.getParcelableExtra("android.intent.extra.STREAM").toString().endsWith("page.html"));
		fileMenu("page.html", "View");
		Intent view = started();
		assertEquals(Reference.class.getName(), view.getComponent().getClassName());
		assertEquals(new File(app, "page.html").getPath(), view.getStringExtra("com.velritix.basic.PAGE"));
	}

	@Test
	public void copyCutAndPasteWithReplaceMergeAndCancel() throws Exception {
		File data = new File(app, "Data");
		write("a.txt", "new");
		console.refreshList();
		fileMenu("a.txt", "Copy");
		// navigateTo changes folder directly; the clipboard survives the move.
		console.navigateTo(data.getPath());
		// Paste from the console menu copies into the current folder, and a copy leaves its source
		// in place.
		pickConsole("Paste");
		assertEquals("new", read(new File(data, "a.txt")));
		assertTrue(new File(app, "a.txt").isFile());
		// pasting over an existing file asks; Cancel keeps it, Replace overwrites it
		write("a.txt", "newer");
		console.navigateTo(app.getPath());
		fileMenu("a.txt", "Cut");
		console.navigateTo(data.getPath());
		pickConsole("Paste");
		// Pasting onto an existing name asks first; Negative cancels and keeps the old content.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("new", read(new File(data, "a.txt")));
		pickConsole("Paste");
		// Positive replaces the file, and because the clipboard came from Cut, the source is gone
		// afterwards.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("newer", read(new File(data, "a.txt")));
		assertFalse(new File(app, "a.txt").exists());
		// a folder pasted over a folder: Merge keeps the target's own files, Replace does not
		new File(app, "Sub").mkdir();
		write("Sub/s.txt", "s");
		new File(data, "Sub").mkdir();
		new File(data, "Sub/own.txt").createNewFile();
		console.navigateTo(app.getPath());
		// copyToClipboard puts a path on the clipboard without the file menu.
		console.copyToClipboard(new File(app, "Sub").getPath());
		console.navigateTo(data.getPath());
		pickConsole("Paste");
		// Neutral is the merge choice; Positive below is the replace choice.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(new File(data, "Sub/own.txt").exists());
		assertTrue(new File(data, "Sub/s.txt").exists());
		console.copyToClipboard(new File(app, "Sub").getPath());
		pickConsole("Paste");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(data, "Sub/own.txt").exists());
		assertTrue(new File(data, "Sub/s.txt").exists());
	}

	@Test
	public void zipAndUnzipAFolder() throws Exception {
		new File(app, "Box").mkdir();
		write("Box/in.txt", "inside");
		// Folders are listed only with details on, so Box has no row before this click.
		console.findViewById(R.id.bnShowDetails).performClick();
		// Zip writes Box.zip beside the folder; once the folder is removed, Unzip rebuilds it and
		// its file from the archive.
		fileMenu("Box", "Zip");
		assertTrue(new File(app, "Box.zip").isFile());
		new File(app, "Box/in.txt").delete();
		new File(app, "Box").delete();
		fileMenu("Box.zip", "Unzip");
		assertEquals("inside", read(new File(app, "Box/in.txt")));
	}

	@Test
	public void deleteAsksFirstAndRenameAndPropertiesRename() throws Exception {
		write("old.txt", "12345");
		console.refreshList();
		// Delete asks first, and Negative keeps the file.
		fileMenu("old.txt", "Delete");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(app, "old.txt").exists());
		fileMenu("old.txt", "Properties");
		View properties = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Properties shows the size in bytes, five for "12345", and a non-empty time; Positive
		// renames the file to the text in its name field.
		assertEquals("5 bytes", ((TextView) properties.findViewById(R.id.tvPropertiesSize)).getText().toString());
		assertTrue(((TextView) properties.findViewById(R.id.tvPropertiesTime)).getText().length() > 0);
		((EditText) properties.findViewById(R.id.etPropertiesFileName)).setText("new.txt");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(app, "new.txt").exists());
		fileMenu("new.txt", "Rename");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(R.id.etPropertiesFileName)).setText("a/b.txt");
		// A name with a slash is refused with a toast, and the file keeps its old name.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid file name.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(app, "new.txt").exists());
		fileMenu("new.txt", "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(app, "new.txt").exists());
	}

	void pickConsole(String item) {
		// The More button opens the console's own menu, which pick then reads through
		// currentDialog.
		console.findViewById(R.id.bnConsoleMore).performClick();
		pick(item);
	}

	@Test
	public void consoleMenuMakesFilesAndFoldersAndOpensTheOtherScreens() {
		started();
		pickConsole("New File");
		// A slash in the name is refused. A plain name creates the file and opens it for editing,
		// with its path under FILENAME.
		answer("x/y.bas");
		assertEquals("Invalid file name.", ShadowToast.getTextOfLatestToast());
		pickConsole("New File");
		answer("Hello.bas");
		assertTrue(new File(app, "Hello.bas").isFile());
		assertEquals(new File(app, "Hello.bas").getPath(), started().getStringExtra(FILENAME));
		pickConsole("New Folder");
		answer("Work");
		assertTrue(new File(app, "Work").isDirectory());
		pickConsole("Forum");
		// Forum passes the word FORUM rather than a path as the page extra; Reference passes the
		// main reference page in the Reference folder.
		assertEquals("FORUM", started().getStringExtra("com.velritix.basic.PAGE"));
		pickConsole("Reference");
		assertEquals(new File(app, "Reference/basic.html").getPath(), started().getStringExtra("com.velritix.basic.PAGE"));
		pickConsole("Settings");
		assertEquals(Settings.class.getName(), started().getComponent().getClassName());
		pickConsole("Exit");
		assertTrue(console.isFinishing());
	}

	// Runs a demo as a user does: its row, Run in its menu, the trial countdown. Gives the intent
	// that starts Run.
	public static Intent runDemo(String name) {
		// The instance is built by hand, so start() is called here as @Before would. Twenty
		// virtual seconds cover the fifteen-second countdown; for a file that is not a demo
		// nothing starts, and the result is null.
		ConsoleTest test = new ConsoleTest();
		test.start();
		test.fileMenu(name, "Run");
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		return test.started();
	}

	static String read(File f) throws Exception {
		// Decodes in the default charset, matching write().
		return new String(java.nio.file.Files.readAllBytes(f.toPath()));
	}
}
