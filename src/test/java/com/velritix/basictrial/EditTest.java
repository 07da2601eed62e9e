/*
 * Exercises the Edit activity under Robolectric. Each test opens a file the way Console does,
 * drives the editor by typing, button clicks and menu picks, and checks the file on disk, the
 * numbered backups, dialogs, toasts and the next started intent. open() builds a Console, writes
 * the file and passes the intent from Console.editFile to start(), which builds Edit and drains
 * the main looper. The fields console, ctl, edit and file always refer to the most recent open, so
 * helpers such as text(), backup() and menu() act on that file. Virtual looper time drives the
 * trial countdown, the colouring delay and the touch timeout.
 */
package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velritix.basiccore.Run;
import com.velritix.basiccore.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
	/**
	 * Extra key under which Edit passes the file path to Run; it is the same key ConsoleTest uses.
	 */
	static final String KEY = "com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6";
	Console console;
	/**
	 * Kept so tests can drive lifecycle steps such as pause(), at which Edit saves unsaved
	 * changes.
	 */
	ActivityController<Edit> ctl;
	Edit edit;
	File file;

	// Starts Console, writes the file into its folder and opens Edit with the intent that
	// Console.editFile starts.
	Edit open(String name, String text) throws IOException {
		console = Robolectric.buildActivity(Console.class).setup().get();
		file = new File(dir(), name);
		// A null text opens the file as it already is, such as a copied demo or a file that an
		// earlier open wrote.
		if (text != null)
			write(file, text);
		// editFile only starts an intent; getNextStartedActivity takes it so start() can build
		// Edit from it as the system would.
		console.editFile(file.getPath());
		return start(shadowOf(console).getNextStartedActivity());
	}

	Edit start(Intent intent) {
		assertEquals(Edit.class.getName(), intent.getComponent().getClassName());
		ctl = Robolectric.buildActivity(Edit.class, intent).setup();
		// Runs work that Edit posted to the main looper while starting, before any test reads its
		// state.
		idle();
		return edit = ctl.get();
	}

	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
	}

	static void write(File f, String s) throws IOException {
		Files.write(f.toPath(), s.getBytes());
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	File backup(int n) {
		// Backups live in Backup as the file name plus a number; .1 is the newest, and higher
		// numbers are older, as the save tests show.
		return new File(dir(), "Backup/" + file.getName() + "." + n);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text() {
		return edit.editor.getText().toString();
	}

	void click(int id) {
		edit.findViewById(id).performClick();
		idle();
	}

	// Types s over the range [a, b) of the editor, as the keyboard does.
	void type(int a, int b, String s) {
		// Selecting and then replacing the Editable fires the editor's text watchers, so undo, the
		// save button and colouring see the change; idle() runs what they post.
		edit.editor.setSelection(a, b);
		edit.editor.getText().replace(a, b, s);
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first search of a view tree that returns the first view of the class, the root
		// itself included, or null.
		if (c.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	// Taps the row with this text in the list of the latest dialog.
	static void pick(String item) {
		// The list is found by walking the decor view, so this works for plain list dialogs and
		// for custom layouts alike. Rows are matched with equals on the adapter item.
		ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(lv.getAdapter().getItem(i))) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no " + item);
	}

	void menu(int item) {
		click(R.id.bnEditorMenu);
		// Menu rows hold shown text, so the string resource is resolved before matching.
		pick(edit.getString(item));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void consoleOpensFileEditPlayUndoRedoSaveAndLeaving() throws Exception {
		console = Robolectric.buildActivity(Console.class).setup().get();
		file = new File(dir(), "Hello.bas");
		// Written with CRLF line ends; the editor shows them as LF without the final line break,
		// and saving writes CRLF back.
		write(file, "PRINT 1\r\nPRINT 2\r\n");
		console.navigateTo(dir().getPath());
		ListView files = (ListView) console.findViewById(R.id.lvFileBrowserList);
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (files.getAdapter().getItem(i).equals("Hello.bas"))
				files.getAdapter().getView(i, null, files).performClick();
		pick(console.getString(R.string.edit));
		start(shadowOf(console).getNextStartedActivity());
		assertEquals("PRINT 1\nPRINT 2", text());
		assertEquals("Hello.bas", ((TextView) edit.findViewById(R.id.tvEditorFileName)).getText().toString());
		assertEquals(View.GONE, edit.saveButton.getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.bnEditorUndo).getVisibility());

		// Replaces the 1 at index 6 with 9, so PRINT 1 becomes PRINT 9 and Save and Undo appear.
		type(6, 7, "9");
		assertEquals(View.VISIBLE, edit.saveButton.getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.bnEditorUndo).getVisibility());
		click(R.id.bnEditorUndo);
		assertEquals("PRINT 1\nPRINT 2", text());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.bnEditorRedo).getVisibility());
		click(R.id.bnEditorRedo);
		assertEquals("PRINT 9\nPRINT 2", text());

		// Saving first moves the old file content into backup 1, then writes the buffer, and the
		// Save button hides.
		click(R.id.bnEditorSave);
		assertEquals("PRINT 9\r\nPRINT 2", read(file));
		assertEquals("PRINT 1\r\nPRINT 2\r\n", read(backup(1)));
		assertEquals(View.GONE, edit.saveButton.getVisibility());

		click(R.id.bnEditorMenu);
		ListView menu = find(dialog().getWindow().getDecorView(), ListView.class);
		// The editor menu has ten items, with Run first.
		assertEquals(10, menu.getAdapter().getCount());
		assertEquals(edit.getString(R.string.run), menu.getAdapter().getItem(0));
		dialog().dismiss();

		type(0, 0, "CLS\n");
		// Pausing with unsaved changes saves. Older backups move up one number, so backup 1 holds
		// the earlier save and backup 2 the original.
		ctl.pause();
		assertEquals("CLS\r\nPRINT 9\r\nPRINT 2", read(file));
		assertEquals("PRINT 9\r\nPRINT 2", read(backup(1)));
		assertEquals("PRINT 1\r\nPRINT 2\r\n", read(backup(2)));
	}

	@Test
	public void savesKeepNineBackupsNewestFirst() throws Exception {
		open("Rot.txt", "v0");
		// Eleven saves on top of v0: after save i the file holds vi and backup n holds v(i-n). At
		// i = 11, backup 1 is v10 and backup 9 is v2, while v1 and v0 fall past the ninth slot.
		for (int i = 1; i <= 11; i++) {
			type(0, text().length(), "v" + i);
			click(R.id.bnEditorSave);
		}
		assertEquals("v11", read(file));
		for (int n = 1; n <= 9; n++)
			assertEquals("v" + (11 - n), read(backup(n)));
		assertFalse(backup(10).exists());
		// an unchanged buffer is not saved again, so the backups stay
		ctl.pause();
		assertEquals("v10", read(backup(1)));
	}

	void saveAs(String name) {
		menu(R.string.save_as);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void menuSaveAndSaveAs() throws Exception {
		open("A.bas", "PRINT 1");
		write(new File(dir(), "B.bas"), "old B");
		type(6, 7, "2");
		menu(R.string.save);
		assertEquals("PRINT 2", read(file));

		// A name with a slash is refused with a toast and Edit keeps its path. An empty name is
		// refused too, which makes the second toast shown.
		saveAs("sub/C.bas");
		assertEquals(edit.getString(R.string.invalid_file_name), toast());
		assertEquals(file.getPath(), edit.filePath);
		saveAs("");
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(file.getPath(), edit.filePath);

		// A new name saves there, and the title shows it.
		saveAs("C.bas");
		assertEquals("PRINT 2", read(new File(dir(), "C.bas")));
		assertEquals("C.bas", ((TextView) edit.findViewById(R.id.tvEditorFileName)).getText().toString());

		// Saving as an existing file asks first. Negative keeps it; Positive overwrites it after
		// backing up its old content as B.bas.1.
		saveAs("B.bas");
		assertEquals("File Exists:", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("old B", read(new File(dir(), "B.bas")));
		saveAs("B.bas");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("PRINT 2", read(new File(dir(), "B.bas")));
		assertEquals("old B", read(new File(dir(), "Backup/B.bas.1")));
	}

	@Test
	public void revertRestoresNewestBackupOrSaysThereIsNone() throws Exception {
		open("R.bas", "v0");
		// With no backups, Revert only says so.
		menu(R.string.revert);
		assertEquals("No prior saves available", shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		type(0, 2, "v1");
		click(R.id.bnEditorSave);
		type(0, 2, "v2");
		click(R.id.bnEditorSave);
		// Revert loads backup 1 (v1) into the editor and the file, and each backup moves down one
		// number. v0 becomes backup 1 and backup 2 is gone; the buffer now matches the file, so
		// Save hides.
		menu(R.string.revert);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("v1", text());
		assertEquals("v1", read(file));
		assertEquals("v0", read(backup(1)));
		assertFalse(backup(2).exists());
		assertEquals(View.GONE, edit.saveButton.getVisibility());
	}

	@Test
	public void deleteAfterConfirmingAndAbandonLeaveWithoutSaving() throws Exception {
		open("D.bas", "PRINT 1");
		type(0, 0, "X");
		// Delete asks first. After Positive, Edit finishes, and the pause that follows does not
		// write the change back, so the file stays deleted.
		menu(R.string.delete);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		assertFalse(edit.isFinishing());
		menu(R.string.delete);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		ctl.pause();
		assertFalse(file.exists());

		open("D2.bas", "PRINT 1");
		type(0, 0, "X");
		// Abandon finishes without asking, and pausing leaves the file as it was on disk.
		menu(R.string.abandon_changes);
		assertTrue(edit.isFinishing());
		ctl.pause();
		assertEquals("PRINT 1", read(file));
	}

	@Test
	public void undoAndRedoStepThroughTypedChanges() throws Exception {
		open("U.bas", "A");
		type(1, 1, "B");
		type(0, 2, "XYZ");
		// Each typed change is one undo step. Undoing the XYZ replacement restores AB and puts the
		// cursor at its end, index 2.
		click(R.id.bnEditorUndo);
		assertEquals("AB", text());
		assertSelected(2, 2);
		click(R.id.bnEditorUndo);
		assertEquals("A", text());
		assertEquals(View.GONE, edit.findViewById(R.id.bnEditorUndo).getVisibility());
		click(R.id.bnEditorRedo);
		assertEquals("AB", text());
		// Typing after an undo clears the redo steps, so Redo hides and clicking it leaves ABC;
		// two undos then step back through C and B to A.
		type(2, 2, "C");
		assertEquals(View.GONE, edit.findViewById(R.id.bnEditorRedo).getVisibility());
		click(R.id.bnEditorRedo);
		assertEquals("ABC", text());
		click(R.id.bnEditorUndo);
		click(R.id.bnEditorUndo);
		assertEquals("A", text());
	}

	// Draws the editor and gives the line number that it drew for the cursor.
	int drawnLineNumber() throws Exception {
		// Drawing sets the private currentLineNumber field, read here by reflection; the bitmap
		// only gives the view a surface to draw on.
		edit.editor.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		Field f = EditTextEx.class.getDeclaredField("currentLineNumber");
		f.setAccessible(true);
		return f.getInt(edit.editor);
	}

	@Test
	public void theCursorsLineIsNumberedAlsoOnAnEmptyLastLine() throws Exception {
		open("N.bas", "PRINT 1");
		type(7, 7, "\n");
		assertEquals(2, drawnLineNumber());
		edit.editor.setSelection(3);
		assertEquals(1, drawnLineNumber());
	}

	void options(boolean matchCase, boolean wholeWords) {
		((CheckBox) edit.findViewById(R.id.cbEditorMatchCase)).setChecked(matchCase);
		((CheckBox) edit.findViewById(R.id.cbEditorWholeWords)).setChecked(wholeWords);
	}

	void assertSelected(int start, int end) {
		assertEquals(start, edit.editor.getSelectionStart());
		assertEquals(end, edit.editor.getSelectionEnd());
	}

	@Test
	public void searchNextPreviousWrapCaseWholeWordsAndMissing() throws Exception {
		// Match offsets: PRINT at 0, print at 8, PRINTS at 16 and PRINT at 25. The search field
		// opens prefilled with PRINT.
		open("S.bas", "PRINT a\nprint b\nPRINTS c\nPRINT d");
		menu(R.string.search);
		EditText field = (EditText) edit.findViewById(R.id.etSearchInput);
		assertEquals("PRINT", field.getText().toString());
		// With match case and whole words, only 0 and 25 match; Next wraps from 25 back to 0, and
		// Prev wraps the other way.
		options(true, true);
		click(R.id.bnEditorNext);
		assertSelected(0, 5);
		click(R.id.bnEditorNext);
		assertSelected(25, 30);
		click(R.id.bnEditorNext);
		assertSelected(0, 5);
		click(R.id.bnEditorPrev);
		assertSelected(25, 30);
		click(R.id.bnEditorPrev);
		assertSelected(0, 5);
		options(false, true);
		// Ignoring case finds print at 8; allowing parts of words then finds PRINTS at 16.
		click(R.id.bnEditorNext);
		assertSelected(8, 13);
		options(true, false);
		click(R.id.bnEditorNext);
		assertSelected(16, 21);
		field.setText("GOTO");
		click(R.id.bnEditorNext);
		assertEquals(edit.getString(R.string.no_occurrences), toast());
	}

	@Test
	public void previousWithWholeWordsSkipsPartsOfWordsAfterWrapping() throws Exception {
		open("W.bas", "x ABAB");
		menu(R.string.search);
		options(true, true);
		((EditText) edit.findViewById(R.id.etSearchInput)).setText("AB");
		// Searching backward from the start wraps to the end, where both AB are parts of ABAB.
		// With whole words neither counts, so a toast reports none and the selection stays at 0.
		click(R.id.bnEditorPrev);
		assertEquals(edit.getString(R.string.no_occurrences), toast());
		assertSelected(0, 0);
	}

	@Test
	public void replaceAndReplaceAll() throws Exception {
		open("P.bas", "cat dog cat");
		menu(R.string.replace);
		options(true, true);
		assertEquals("cat", ((EditText) edit.findViewById(R.id.etSearchInput)).getText().toString());
		((EditText) edit.findViewById(R.id.etReplaceInput)).setText("category");
		// After Next selects the first cat, Replace swaps it and selects the next match, at 13 in
		// the longer text; the last Replace finds nothing more and shows a toast.
		click(R.id.bnEditorNext);
		assertTrue(edit.replaceButton.isEnabled());
		click(R.id.bnEditorReplace);
		assertEquals("category dog cat", text());
		assertSelected(13, 16);
		click(R.id.bnEditorReplace);
		assertEquals("category dog category", text());
		assertEquals(edit.getString(R.string.no_occurrences), toast());

		// Without match case, whole-word matching replaces AB, ab and the last AB but not the ab
		// inside abc, so three in all, as the toast says.
		edit.editor.setText("AB ab abc AB");
		options(false, true);
		((EditText) edit.findViewById(R.id.etSearchInput)).setText("ab");
		((EditText) edit.findViewById(R.id.etReplaceInput)).setText("x");
		click(R.id.bnEditorReplaceAll);
		assertEquals("x x abc x", text());
		assertEquals("3 " + edit.getString(R.string.occurrences_replaced), toast());

		edit.editor.setText("PRINT TOTAL");
		((EditText) edit.findViewById(R.id.etSearchInput)).setText("TOTAL");
		((EditText) edit.findViewById(R.id.etReplaceInput)).setText("T");
		click(R.id.bnEditorNext);
		click(R.id.bnEditorReplace);
		assertEquals("PRINT T", text());
		// After a replace, touching the editor and letting 250 ms pass brings mode back to 0.
		edit.editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertEquals(0, edit.mode);
	}

	String helpBar(String field) throws Exception {
		// Reads a private String field of the help bar by reflection.
		Field f = TextViewFast.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String) f.get(edit.helpText);
	}

	@Test
	public void helpBarCompletesListsAndOpensReference() throws Exception {
		open("H.bas", "x = 1");
		// Typing p, r and i one key at a time gives the prefix Pri. The help bar shows it in text
		// and the rest of the suggestion in shadowText; tapping it inserts Print with its capital
		// and puts the cursor after it, at 9.
		type(4, 5, "p");
		type(5, 5, "r");
		type(6, 6, "i");
		assertEquals("Pri", helpBar("text"));
		assertEquals("nt x|x${,|;}", helpBar("shadowText"));
		click(R.id.tvHelpText);
		assertEquals("x = Print", text());
		assertSelected(9, 9);

		// For lo, the list button offers five entries, and picking one inserts only the name,
		// without its argument part; the search button then opens a page in the Reference folder.
		type(9, 9, " lo");
		click(R.id.pbList);
		ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
		assertEquals(5, lv.getAdapter().getCount());
		pick("Lower$(x$)");
		assertEquals("x = Print Lower$", text());
		click(R.id.pbSearch);
		Intent ref = shadowOf(edit).getNextStartedActivity();
		assertEquals(Reference.class.getName(), ref.getComponent().getClassName());
		assertEquals(dir() + "/Reference/basic14300.html", ref.getStringExtra("com.velritix.basic.PAGE"));
	}

	int colorAt(int pos) {
		ForegroundColorSpan[] spans = edit.editor.getText().getSpans(pos, pos + 1, ForegroundColorSpan.class);
		return spans.length == 0 ? 0 : spans[0].getForegroundColor();
	}

	@Test
	public void basFilesAreColouredASecondAfterAChange() throws Exception {
		// Offsets: PRINT at 0, inside the string at 7, the ' comment at 13, the REM line at 23,
		// foo at 28 and TO at 30.
		String src = "PRINT \"hi\" ' note\nREM all\nfoo TO 1";
		open("K.bas", src);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ColorSettings c = edit.colorScheme;
		assertEquals(c.getColor("Primary Command"), colorAt(0));
		assertEquals(c.getColor("Quoted String"), colorAt(7));
		assertEquals(c.getColor("Comment Color"), colorAt(13));
		assertEquals(c.getColor("Comment Color"), colorAt(23));
		assertEquals(c.getColor("User Defined"), colorAt(28));
		assertEquals(c.getColor("Core Command"), colorAt(30));
		// Colouring runs one second after a change: at 999 ms the new CLS at 35 has no colour, and
		// at 1000 ms it does.
		edit.editor.getText().insert(34, "\nCLS");
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertEquals(0, colorAt(35));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(c.getColor("Primary Command"), colorAt(35));

		// A .txt file gets no colour spans, even two seconds after a change.
		open("K.txt", src);
		type(0, 0, " ");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, edit.editor.getText().getSpans(0, src.length(), ForegroundColorSpan.class).length);
		boolean[] scrolled = {false};
		edit.editor.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolled[0] = true);
		edit.editor.scrollTo(0, 5);
		assertTrue(scrolled[0]);
	}

	int background() {
		return ((ColorDrawable) edit.editor.getBackground()).getColor();
	}

	String cfg() throws IOException {
		// The scheme is stored in app-private storage as name=#RRGGBB lines.
		return read(new File(edit.getFilesDir(), "ColorSettings.cfg"));
	}

	@Test
	public void colorSettingsPresetsChooserSavedAndReadBack() throws Exception {
		open("Z.bas", "PRINT 1");
		menu(R.string.color_settings);
		ListView lv = (ListView) dialog().findViewById(R.id.lvColorSettingsList);
		// Eleven colour entries, with Comment at index 5; row 1 shows white before any preset is
		// chosen.
		assertEquals(11, lv.getAdapter().getCount());
		assertEquals("Comment", lv.getAdapter().getItem(5));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(0xffffffff, ((ColorDrawable) row.findViewById(R.id.bnPickColor).getBackground()).getColor());
		// The Light and Dark presets apply at once and rewrite the cfg file.
		dialog().findViewById(R.id.bnColorSettingsLight).performClick();
		idle();
		assertEquals(0xffffffff, background());
		assertTrue(cfg().startsWith("Background=#FFFFFF\nNormal Text=#000000\n"));
		dialog().findViewById(R.id.bnColorSettingsDark).performClick();
		idle();
		assertEquals(0xff000000, background());
		assertTrue(cfg().contains("Line Number=#00FF00\n"));

		pick("Line Number");
		assertEquals("Line Number", shadowOf(dialog()).getTitle().toString());
		// The picker shows RGB in decimal; Line Number is green 255 under the dark preset, and red
		// 10, green 255, blue 30 is saved as #0AFF1E.
		EditText red = (EditText) dialog().findViewById(R.id.etColormapRed);
		assertEquals("255", ((EditText) dialog().findViewById(R.id.etColormapGreen)).getText().toString());
		red.setText("10");
		((EditText) dialog().findViewById(R.id.etColormapBlue)).setText("30");
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(cfg().contains("Line Number=#0AFF1E\n"));

		pick("Background");
		ImageView map = (ImageView) dialog().findViewById(R.id.colormap);
		Bitmap bm = ((BitmapDrawable) map.getDrawable()).getBitmap();
		// Touching the middle of the colour map copies that pixel's colour into the fields;
		// Positive makes it the background, and reopening the file reads it back.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		int picked = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
		assertEquals(Integer.toString(Color.red(picked)),
				((EditText) dialog().findViewById(R.id.etColormapRed)).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(picked, background());

		open("Z.bas", null);
		assertEquals(picked, background());

		// Lines without a valid colour are skipped: the empty line and green-ish are ignored, so
		// Normal Text falls back to white. #102030 is read with full alpha as 0xff102030.
		write(new File(edit.getFilesDir(), "ColorSettings.cfg"), "Background=#102030\n\nNormal Text=green-ish\n");
		open("Z.bas", null);
		assertEquals(0xff102030, background());
		assertEquals(Color.WHITE, edit.colorScheme.getColor("Normal Text"));
	}

	@Test
	public void settingsFromTheMenuRestyleTheEditorOnReturn() throws Exception {
		open("T.bas", "PRINT 1");
		// By default the editor scrolls sideways and uses a monospace face.
		assertTrue(edit.editor.getHorizontallyScrolling());
		assertEquals(Typeface.MONOSPACE, edit.editor.getTypeface());
		menu(R.string.settings);
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
		// Settings is started for result with request code 1. The test writes the preferences
		// directly, and RESULT_OK makes Edit re-read them: word wrap stops the sideways scrolling,
		// the face becomes the default one, and size 24 is scaled by scaledDensity.
		assertEquals(1, started.requestCode);
		Robolectric.buildActivity(Settings.class, started.intent).setup();
		PreferenceManager.getDefaultSharedPreferences(edit).edit().putBoolean("wordwrap", true)
				.putBoolean("monospace", false).putString("fontsize", "24").commit();
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		assertFalse(edit.editor.getHorizontallyScrolling());
		assertEquals(Typeface.DEFAULT, edit.editor.getTypeface());
		assertEquals(24 * edit.getResources().getDisplayMetrics().scaledDensity, edit.editor.getTextSize(), 0.01);
	}

	@Test
	public void demoRunsAfterTheCountdownAndPurchaseStopsIt() throws Exception {
		open("Classic P9 Demo.bas", null);
		type(0, 0, "REM x\n");
		// Play first saves the change with CRLF line ends. For a demo the countdown here starts at
		// 5 and shows 1 after 5.5 s; Run starts and Edit finishes after 6.5 s.
		click(R.id.bnEditorPlay);
		assertTrue(read(file).startsWith("REM x\r\n"));
		TextView count = (TextView) dialog().findViewById(R.id.tvAnnoyingCountdown);
		assertEquals("5", count.getText().toString());
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("1", count.getText().toString());
		assertNull(shadowOf(edit).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent run = shadowOf(edit).getNextStartedActivity();
		assertEquals(Run.class.getName(), run.getComponent().getClassName());
		assertEquals(file.getPath(), run.getStringExtra(KEY));
		assertTrue(edit.isFinishing());

		open("Classic P9 Demo.bas", null);
		menu(R.string.run);
		// Positive in the countdown dialog opens the store page and cancels the pending run.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.velritix.basic", shadowOf(edit).getNextStartedActivity().getDataString());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void otherFilesGetThePurchaseDialogAndNeverRun() throws Exception {
		open("Mine.bas", "PRINT 1");
		// For a file that is not a demo, Run shows Feature Not Available, and nothing starts even
		// after ten seconds. Negative keeps Edit open; Positive from Play opens the store page and
		// finishes Edit.
		menu(R.string.run);
		assertEquals(edit.getString(R.string.feature_not_available), shadowOf(dialog()).getTitle().toString());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertFalse(edit.isFinishing());
		click(R.id.bnEditorPlay);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.velritix.basic", shadowOf(edit).getNextStartedActivity().getDataString());
		assertTrue(edit.isFinishing());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(shadowOf(edit).getNextStartedActivity());
	}
}
