package com.velritix.basictrial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.basiccore.Run;
import com.velritix.basiccore.Settings;
import com.velritix.basiccore.StringUtils;
import com.velritix.basiccore.TextFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main code editor activity of the Basic trial.
 *
 * This activity handles:
 *  - Loading and saving of BASIC source files (with backup rotation).
 *  - Syntax highlighting and the colour scheme menu.
 *  - Command completion (inserting BASIC commands from the reference index).
 *  - Demo-program gating (only a few curated demo files may be run).
 *  - Launching the Run activity to execute the program.
 */
public class Edit extends Activity implements View.OnClickListener
{
	// ---------------------------------------------------------------
	// Saved state (preserved across activity pause/resume)
	// ---------------------------------------------------------------
	private static String lastFile;                          // Path of the most recently saved file
	/**
	 * These are static so they outlive the activity. Reopening the last saved file restores its
	 * scroll and selection.
	 */
	static int scrollX, scrollY;                             // Editor scroll position to restore
	static int selectionStart, selectionEnd;                 // Editor selection range to restore

	// ---------------------------------------------------------------
	// Find-and-Replace state
	// ---------------------------------------------------------------
	static boolean matchCase = true;                         // Case-sensitive search?
	static boolean wholeWords = true;                        // Whole-word-only search?
	/**
	 * This holds the editor's own Editable, not a copy. wordAt returns "" while it is null.
	 */
	static Editable editable = null;                         // Reference to editor's text for search/replace
	static AlertDialog listDialog = null;                    // Completion suggestion list dialog
	static String[] referenceMatches;                        // Commands shown in the completion list

	// ---------------------------------------------------------------
	// File management state
	// ---------------------------------------------------------------
	private static String[] menuItems;                       // Items displayed in the overflow menu
	private static AlertDialog menuDialog = null;            // Reference to the overflow menu dialog
	/**
	 * Set only while the overwrite confirmation is showing, and cleared by both of its buttons.
	 */
	static String pendingFileName = null;                    // Filename typed during a "Save As" operation

	// ---------------------------------------------------------------
	// Colour / theme settings
	// ---------------------------------------------------------------
	static String[] colorKeys;                               // Internal configuration keys of the color scheme
	static String[] colorLabels;                             // Display names of the color scheme items
	static AlertDialog colorDialog = null;                   // Colour settings list dialog
	ColorSettings colorScheme;                               // Current colour scheme (loaded from settings)

	// ---------------------------------------------------------------
	// UI components
	// ---------------------------------------------------------------
	EditTextEx editor;                                       // Main code editor with line numbers and highlighting
	private EditUndo undoManager;                            // Manages undo/redo history for the editor
	private RelativeLayout helpTool;                         // Bottom helper bar (help text, list, search)
	TextViewFast helpText;                                   // Shows the current command keyword / suggestion
	private ImageButton listButton;                          // Opens the word-completion list dialog
	private ImageButton searchButton;                        // Opens context-sensitive help for the current word
	private LinearLayout searchPanel;                        // Search/replace input panel
	private EditText searchField;                            // Text input for the search term
	private EditText replaceField;                           // Text input for the replacement text
	private LinearLayout replaceControls;                    // Previous / Next / Replace / Replace All buttons
	private Button prevButton;                               // Find previous occurrence
	private Button nextButton;                               // Find next occurrence
	Button replaceButton;                                    // Replace current selection with replace field content
	private Button replaceAllButton;                         // Replace all occurrences in the document
	private CheckBox matchCaseBox;                           // "Match Case" checkbox for search
	private CheckBox wholeWordsBox;                          // "Whole Words" checkbox for search

	// ---------------------------------------------------------------
	// Editor UI mode: 0 = normal editing, 1 = search panel, 2 = replace mode
	// ---------------------------------------------------------------
	int mode;

	// ---------------------------------------------------------------
	// User-preference backed fields
	// ---------------------------------------------------------------
	Vibrator vibrator;                                       // Device vibration service for haptic feedback
	boolean vibrateEnabled;                                  // Whether vibration feedback is enabled by user

	// ---------------------------------------------------------------
	// Layout / context references
	// ---------------------------------------------------------------
	Context context;                                         // Cached context reference for inner classes
	private GestureDetector gestureDetector;                 // Detects swipe / fling gestures for scrolling

	// ---------------------------------------------------------------
	// Demo-run countdown timer
	// ---------------------------------------------------------------
	private View delayView;                                  // Inflated view of the annoying-delay countdown dialog
	TextView countdownView;                                  // TextView showing the countdown digit
	int countdown;                                           // Remaining ticks before the program is run
	String pendingRunFile;                                   // Filename to run after the countdown completes
	AlertDialog delayDialog;                                 // Dialog displaying the countdown

	private int flingX = 0;                                  // Horizontal fling velocity for momentum scrolling
	private int flingY = 0;                                  // Vertical fling velocity for momentum scrolling
	String filePath = null;                                  // Full path of the file currently open in the editor

	// ---------------------------------------------------------------
	// Keyboard detection
	// ---------------------------------------------------------------
	View rootView;                                           // Root content view for detecting keyboard visibility
	boolean keyboardVisible = false;                         // True when the soft keyboard is on screen

	// ---------------------------------------------------------------
	// Top toolbar UI
	// ---------------------------------------------------------------
	private RelativeLayout toolbar;                          // Top toolbar container (play, undo, save, file name)
	private ImageButton playButton;                          // Run the current BASIC program
	private ImageButton undoButton;                          // Undo last editor change
	private TextView fileNameView;                           // Displays the current file name in the toolbar
	private ImageButton redoButton;                          // Redo last undone change
	ImageButton saveButton;                                  // Save the file (visible when dirty)
	boolean dirty;                                           // True when the editor content has unsaved changes
	private ImageButton menuButton;                          // Open the overflow menu
	int baseY = 0, lastY = 0;                                // Screen Y of root view (for keyboard detection)
	boolean atBasePosition = false;                          // True while the root view is at its base screen position

	// ---------------------------------------------------------------
	// Word-completion helper
	// ---------------------------------------------------------------
	String helpString = "";                                  // The full keyword found by ReferenceHelper
	String wordPrefix = "";                                  // The portion of the word already typed by the user
	String wordSuffix = "";                                  // The remaining portion of the keyword to complete

	// ---------------------------------------------------------------
	// Fling scrolling animation handler
	// ---------------------------------------------------------------
	private Handler uiHandler = new Handler();               // Drives the momentum-scroll animation loop
	private Runnable scrollRunnable = null;                  // The repeating scroll runnable

	// ---------------------------------------------------------------
	// Misc flags
	// ---------------------------------------------------------------
	boolean exitRequested = false;                           // Set when finishing without saving (delete / abandon)
	boolean purchaseFlag = false;                            // Temporarily set true when the user taps "Purchase" in demo dialog

	// ---------------------------------------------------------------
	// Colour-chooser dialog state
	// ---------------------------------------------------------------
	View colorPanel;                                         // Inflated colour-chooser panel (containing colour map and RGB inputs)
	ImageView colorMap;                                      // Colour-picker image
	EditText redInput;                                       // Red channel input field
	EditText greenInput;                                     // Green channel input field
	EditText blueInput;                                      // Blue channel input field
	boolean updatingColor;                                   // Guard to prevent recursive colour updates
	int color;                                               // The colour currently being edited
	String colorKey;                                         // Internal key of the colour being changed

	// ---------------------------------------------------------------
	// Touch listener for the editor
	// ---------------------------------------------------------------
	View.OnTouchListener touchListener;                      // On touch: dismiss search panel or pass to gesture detector

	// ---------------------------------------------------------------
	// Directory paths (reference files, backups, iCode)
	// ---------------------------------------------------------------
	private String referenceDir;                             // Absolute path to the Reference sub-directory
	private String backupDir;                                // Absolute path to the Backup sub-directory
	String iCodeDir;                                         // Absolute path to the iCode sub-directory

	// ===============================================================
	//  UI MODE HELPERS
	// ===============================================================

	/**
	 * Displays the default file-editing controls (help tool + toolbar).
	 * Hides the search and replace panels. Updates button icons.
	 */
	private void showFileControls()
	{
		// mode is set to 0 before updateToolbar, because updateUndoRedo only acts in mode 0 with
		// the toolbar visible.
		mode = 0;                                     // 0 = normal editing mode
		searchPanel.setVisibility(View.GONE);          // Hide the search/replace input panel
		replaceControls.setVisibility(View.GONE);      // Hide replace action buttons
		updateToolbar();                               // Rebuild toolbar appearance based on file type
		applyEditorStyle();                            // Apply current colour scheme to editor
		helpTool.setVisibility(View.VISIBLE);          // Show the bottom help tool bar
		listButton.setImageResource(R.mipmap.list);    // Set the list/dropdown icon
		searchButton.setImageResource(R.mipmap.searchicon); // Set the search/help icon
	}

	/**
	 * Switches the editor into "search" mode (just the search field + prev/next).
	 * Hides the main toolbar and help tool.
	 */
	private void showSearchControls()
	{
		mode = 1;                                          // 1 = search mode
		hideToolbar();                                      // Hide the top toolbar
		hideHelpTool();                                     // Hide the bottom help tool
		searchPanel.setVisibility(View.VISIBLE);            // Show the search/replace panel
		searchField.setVisibility(View.VISIBLE);            // Show the search text field
		searchField.requestFocus();                         // Focus the search field
		replaceField.setVisibility(View.GONE);              // Hide the replace text field (search-only mode)
		replaceControls.setVisibility(View.VISIBLE);        // Show prev / next buttons
		prevButton.setVisibility(View.VISIBLE);             // Show "previous" button
		nextButton.setVisibility(View.VISIBLE);             // Show "next" button
		replaceButton.setVisibility(View.GONE);             // Hide "replace" button (search-only mode)
		replaceAllButton.setVisibility(View.GONE);          // Hide "replace all" button (search-only mode)
		matchCaseBox.setChecked(matchCase);                 // Restore previous "match case" checkbox state
		wholeWordsBox.setChecked(wholeWords);               // Restore previous "whole words" checkbox state
		applyEditorStyle();                                 // Apply colour scheme to editor
	}

	/**
	 * Restore the UI to whichever mode is stored in the 'mode' field.
	 * Called after an activity result, a "Save As" and the busy indicator.
	 */
	final void refreshMode()
	{
		switch (mode)
		{
			case 0:  showFileControls(); break;   // Refresh file-editing controls
			case 1:  showSearchControls(); break; // Refresh search-only controls
			// Replace mode (2) is left as it is, so its panel survives a refresh.
			default: break;                       // Other modes — do nothing
		}
	}

	// ===============================================================
	//  SEARCH
	// ===============================================================

	/**
	 * Find the next occurrence of the search term in the editor, starting
	 * from the current cursor position. Wraps around to the beginning if
	 * no more matches are found. Shows a toast if nothing was found.
	 */
	private void findNext()
	{
		String searchTerm = searchField.getText().toString();  // Get the search text
		if (searchTerm.length() > 0)
		{
			String inText;
			if (matchCase)                                      // Match-case: use raw text
				inText = editor.getText().toString();
			else                                                // Case-insensitive: lower-case both sides
			{
				searchTerm = searchTerm.toLowerCase(Locale.US);
				inText = editor.getText().toString().toLowerCase(Locale.US);
			}

			// Search from the selection end, or from the selection start
			// when the editor doesn't have focus.
			int start = editor.getSelectionEnd();
			// Starting at the selection end skips the match that is already selected. Without
			// focus the selection start is used, so a match right at the cursor can still be
			// found.
			if (!editor.hasFocus())
				start = editor.getSelectionStart();

			// Try to find from the current position forward.
			// If not found, wrap around and search from the beginning.
			if (!findForward(inText, searchTerm, start))
			{
				// Wrap-around search from the top. When the only match is the current one, it is
				// found and selected again.
				if (!findForward(inText, searchTerm, 0))
					Toast.makeText(context, getResources().getString(R.string.no_occurrences), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Replace ALL occurrences of the search term with the replacement text
	 * throughout the entire editor buffer. Operates on the raw text string
	 * and then sets it back into the EditText. Shows a toast with the count
	 * of replacements made.
	 *
	 * When "whole words" is enabled, each match is checked with isWholeWord()
	 * and skipped if it is not a complete word.
	 */
	private void replaceAll()
	{
		int count = 0;                                         // Counts how many replacements were made
		String searchTerm = searchField.getText().toString();  // The text to find
		if (searchTerm.length() > 0)
		{
			String origText = editor.getText().toString();     // Grab the full buffer as a String
			String replaceWith = replaceField.getText().toString(); // The replacement text

			// Walk through the buffer, replacing each match
			for (int start = indexOfMatch(origText,
			                              searchTerm, 0);
			     start >= 0; )
			{
				// When wholeWords is on, verify the match is a complete word
				if (wholeWords && !isWholeWord(origText, start, searchTerm.length()))
				{
					// A rejected partial-word match advances past its whole length.
					start = indexOfMatch(origText, searchTerm,
					                     start + searchTerm.length());
					continue;
				}
				// Replace the matched region with the replacement text
				origText = replaceRange(origText, start,
				                        start + searchTerm.length(), replaceWith);
				// The next search starts after the inserted text, so replacement text is never
				// scanned again. Replacing "A" with "AA" in "A A" gives "AA A", then "AA AA", and
				// then stops, because indexOfMatch returns -1 once pos reaches the end.
				count += 1;
				// Search for the next match starting after the replacement text
				start = indexOfMatch(origText, searchTerm,
				                start + replaceWith.length());
			}
			// Notify the user of how many replacements were made
			Toast.makeText(context, count + " " + getString(R.string.occurrences_replaced), Toast.LENGTH_LONG).show();
			// The count is shown even when it is 0. The buffer is reset only when something
			// changed, so a search that replaces nothing does not mark the file dirty.
			if (count > 0)
				editor.setText(origText);                      // Set the modified text back into the editor
		}
	}

	// ===============================================================
	//  OVERFLOW MENU
	// ===============================================================

	/**
	 * Displays the overflow menu as a simple alert-dialog list.
	 * The available items depend on the file type (e.g. "Run" only
	 * shows for .bas files) and the current dirty state ("Save" only
	 * appears when there are unsaved changes).
	 */
	private void showMenu()
	{
		String ext = TextFile.getExtension(filePath);    // Get the file extension (e.g. "bas")

		ArrayList<String> mItems = new ArrayList<String>();

		// Menu items are matched by their text in the click handler, not by position, so items can
		// be added or reordered here freely.
		if (ext.equalsIgnoreCase("bas"))
			mItems.add(getString(R.string.run));                              // Only BASIC files can be run
		mItems.add(getString(R.string.search));                               // "Search" always available
		mItems.add(getString(R.string.replace));                              // "Replace" always available
		if (dirty)
			mItems.add(getString(R.string.save));                             // "Save" only when there are changes
		mItems.add(getString(R.string.save_as));                              // "Save As" save under new name
		mItems.add(getString(R.string.revert));                               // "Revert" restore from backup
		mItems.add(getString(R.string.delete));                               // "Delete" permanently remove the file
		mItems.add(getString(R.string.abandon_changes));                      // "Abandon Changes" exit without saving
		mItems.add(getString(R.string.reference_index));                      // "Reference Index" open the help index
		mItems.add(getString(R.string.color_settings));                       // "Color Settings" theme customisation
		mItems.add(getString(R.string.settings));

		// Convert ArrayList to String[] so the adapter can consume it
		menuItems = mItems.toArray(new String[mItems.size()]);

		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		ListView lv = new ListView(getApplicationContext());
		lv.setAdapter(new MenuAdapter(Edit.this, menuItems));
		bld.setView(lv);

		// Handle clicks on each menu item
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View view,
			                              int pos, long id)
			{
				// Dismiss the menu dialog
				if (menuDialog != null)
				{
					menuDialog.dismiss();
					menuDialog = null;
				}
				// Provide haptic feedback if enabled
				if ((vibrator != null) && (vibrateEnabled))
					vibrator.vibrate(15);

				// Guard: if menu items were already consumed, do nothing
				if (menuItems == null) return;

				// Match the clicked position to the menu item text
				String phrase = menuItems[pos];
				// Nulling the array makes a second tap on the same list do nothing.
				menuItems = null;

				// --- Run: save the file first, then execute it ---
				if (phrase.equalsIgnoreCase(getString(R.string.run)))
				{
					// The save comes first because the program is run from the file on disk, not
					// from the buffer.
					saveFile(false);                   // Save if there are changes
					checkDemoAndRun(filePath);         // Check demo gate and possibly run
				}
				// --- Search: open the search panel ---
				else if (phrase.equalsIgnoreCase(getString(R.string.search)))
				{
					showSearchControls();
					// wordAt reads the static editable, so it must be set before the call.
					editable = editor.getText();       // Get reference to the editor's text
					String word = wordAt(editor.getSelectionStart(),
					                     editor.getSelectionEnd());  // Extract word under cursor
					searchField.setText(word);          // Pre-fill search field with the word
					// Give focus to the search field
					searchField.clearFocus();
					searchField.requestFocus();
					// Select pre-filled text so user can type to replace it
					searchField.setSelection(0, word.length());
				}
				// --- Replace: open the replace panel ---
				else if (phrase.equalsIgnoreCase(getString(R.string.replace)))
				{
					mode = 2;                          // 2 = replace mode
					hideToolbar();
					hideHelpTool();
					searchPanel.setVisibility(View.VISIBLE);  // Show search panel
					searchField.setVisibility(View.VISIBLE);  // Show search field
					searchField.requestFocus();
					replaceField.setVisibility(View.VISIBLE); // Show replace field
					replaceControls.setVisibility(View.VISIBLE); // Show replace buttons
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					replaceButton.setVisibility(View.VISIBLE);   // Show "replace" button
					replaceAllButton.setVisibility(View.VISIBLE); // Show "replace all" button
					matchCaseBox.setChecked(matchCase);
					wholeWordsBox.setChecked(wholeWords);
					applyEditorStyle();                // Apply colour scheme
					editable = editor.getText();       // Get editor text reference
					// Pre-fill the search field with the word under cursor
					String word = wordAt(editor.getSelectionStart(),
					                     editor.getSelectionEnd());
					searchField.setText(word);
					// Give focus to the search field
					searchField.clearFocus();
					searchField.requestFocus();
					// Select all pre-filled text so user can type to replace
					searchField.setSelection(0, word.length());
					// With a search term already filled in, typing goes straight into the replace
					// field.
					if (searchField.getText().length() > 0)
					{
						// Move focus to replace field if search field has text
						replaceField.clearFocus();
						replaceField.requestFocus();
					}
				}
				// --- Save: save changes to disk ---
				else if (phrase.equalsIgnoreCase(getString(R.string.save)))
				{
					saveFile(false);                   // Save if there are changes
				}
				// --- Save As: prompt for a new file name ---
				else if (phrase.equalsIgnoreCase(getString(R.string.save_as)))
				{
					final EditText filename = new EditText(Edit.this);
					AlertDialog.Builder alert = new AlertDialog.Builder(Edit.this);
					alert.setTitle("Save As:");
					alert.setMessage("Enter new file name.");
					filename.setSingleLine();
					filename.setText(TextFile.getFileName(filePath));  // Pre-fill with current filename
					alert.setView(filename);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public final void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();

									// Names containing "/" or "\" are rejected, so the new file
									// always stays in the current file's directory.
									String newName = filename.getText().toString();

									// Reject names containing path separators
									if (newName.trim().length() == 0 || newName.contains("\\") || newName.contains("/"))
									{
										Toast.makeText(Edit.this, getString(R.string.invalid_file_name), Toast.LENGTH_SHORT).show();
									}
									else if (TextFile.fileExists(TextFile.getDirectory(filePath) + "/" + newName)) // Check if target file already exists
									{                    // Ask for overwrite confirmation
										dialog.dismiss();
										// The name is parked in a static field for the nested
										// confirmation dialog. Both of its buttons clear it.
										pendingFileName = newName;

										final Edit edit = Edit.this;
										AlertDialog.Builder alert = new AlertDialog.Builder(edit);
										alert.setTitle("File Exists:");
										alert.setMessage(newName + "\nOverwrite this file?");
										alert.setPositiveButton("Overwrite", new DialogInterface.OnClickListener()
												{
													public final void onClick(DialogInterface dialog, int whichButton)
													{
														dialog.dismiss();
														edit.filePath = TextFile.getDirectory(edit.filePath) + "/" + Edit.pendingFileName;
														Edit.pendingFileName = null;
														// Forced, because the target file has no copy of the
														// buffer yet even when nothing is dirty.
														edit.saveFile(true); // true = save even if unchanged
														edit.refreshMode();
													}
												});
										alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
												{
													public final void onClick(DialogInterface dialog, int whichButton)
													{
														dialog.dismiss();
														Edit.pendingFileName = null;
													}
												});
										alert.show();
									}
									else // Save the current buffer under the new name
									{
										filePath = TextFile.getDirectory(filePath) + "/" + newName;
										// Forced for the same reason: the new path must get the
										// buffer even without unsaved changes.
										saveFile(true);

										refreshMode();
									}
								}
							});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{
								public final void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							});
					alert.show();
				}
				// --- Delete: permanently remove the file ---
				else if (phrase.equalsIgnoreCase(getString(R.string.delete)))
				{
					final Edit edit = Edit.this;
					AlertDialog.Builder adb = new AlertDialog.Builder(edit);
					adb.setTitle("Delete File: " + TextFile.getFileName(edit.filePath));
					adb.setMessage("Are you sure you want to delete this Basic source code file?" + "\nThis can not be undone.");

					adb.setPositiveButton("Delete", new DialogInterface.OnClickListener()
							{
								public final void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									// Without this flag the onPause save would write a dirty
									// buffer back to the path just deleted.
									edit.exitRequested = true; // Prevent onPause from saving
									TextFile.deleteFile(edit.filePath); // Delete the file from disk
									edit.finish();          // Close the editor
								}
							});
					adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{
								public final void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});

					adb.show();
				}
				// --- Abandon: exit the editor without saving ---
				else if (phrase.equalsIgnoreCase(getString(R.string.abandon_changes)))
				{
					// Finishing triggers onPause, and this flag makes its save a no-op.
					exitRequested = true;              // Prevent onPause from saving
					finish();                          // Close the editor
				}
				// --- Revert: restore from a backup ---
				else if (phrase.equalsIgnoreCase(getString(R.string.revert)))
				{
					revertFile();                      // Show revert confirmation dialog
				}
				// --- Reference Index: open the help system ---
				else if (phrase.equalsIgnoreCase(getString(R.string.reference_index)))
				{
					// Open the Reference activity to show the help index
					Intent intent = new Intent(context, Reference.class);

					// Look for a default page to show
					String href = ReferenceHelper.getDefaultHelpPage();
					// Without a default page, Reference opens with no page extra.
					if (href.length() > 0)
						intent.putExtra("com.velritix.basic.PAGE", referenceDir + "/" + href);

					startActivity(intent);
				}
				// --- Color Settings: open the theme editor ---
				else if (phrase.equalsIgnoreCase(getString(R.string.color_settings)))
				{
					showColorSettings();
				}
				// --- User Settings: open the preferences screen ---
				else if (phrase.equalsIgnoreCase(getString(R.string.settings)))
				{
					// Request code 1 is the only one onActivityResult handles.
					startActivityForResult(new Intent(context, Settings.class), 1);
				}
			}
		});

		menuDialog = bld.create();          // Build the AlertDialog
		menuDialog.show();                  // Show the menu
	}

	// ===============================================================
	//  FILE LOADING
	// ===============================================================

	/**
	 * Loads the file specified by 'filePath' into the editor.
	 *
	 * If a line number is passed through the Intent extra, the cursor is
	 * placed at that line. Otherwise, if the same file was saved last,
	 * scroll/selection are restored from the static fields.
	 *
	 * If a read error occurs, displays an error dialog that closes the
	 * activity.
	 *
	 * @return true if the file was loaded successfully, false on read error
	 */
	private boolean loadFile()
	{
		try
		{
			File file = new File(filePath);
			// When the path is not a regular file nothing is read. The editor keeps its text and
			// the method still returns true.
			if (file.isFile())
			{
				String separator = System.getProperty("line.separator");

				StringBuilder text = new StringBuilder();
				String line;
				// Use a 8 KB buffered reader for efficient text file reading
				final BufferedReader br = new BufferedReader(new FileReader(file), 8192);

				// Read the entire file line by line into a StringBuilder
				while ((line = br.readLine()) != null)
				{
					text.append(line);
					text.append(separator);
				}
				br.close();
				// setText fires the editor's TextWatcher, which marks the buffer dirty. The
				// clearDirty call below the try block undoes that, so a fresh load does not count
				// as a change.
				editor.setText(text.toString().trim()); // Trim surrounding whitespace
			}
		}
		catch (IOException e)
		{
			// File could not be read -- show an error dialog and close
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(false);
			adb.setTitle("Storage Problem");
			adb.setMessage(getResources().getString(R.string.error_reading_program));
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							finish();               // Close the editor activity
						}
					});
			adb.create().show();
			return false;
		}

		// File loaded successfully -- reset dirty state and undo history
		clearDirty();

		// Check if a specific line number was passed via the Intent
		int ln = getIntent().getIntExtra("com.velritix.Basic.Edit.LINENUMBER", -1);
		// -1 means no line number was passed. Otherwise the cursor goes to the start of line ln,
		// as found by StringUtils.lineOffset, with the scroll reset to the top.
		if (ln >= 0)
		{
			// Position the cursor at the requested line
			scrollX = scrollY = 0;
			selectionStart = selectionEnd = StringUtils.lineOffset(editor.getText().toString(), ln);
		}
		// No stored file reference -- start at top-left
		else if (lastFile == null)
			scrollX = scrollY = selectionStart = selectionEnd = 0;
		else
		{
			// Scroll and selection from the last save are kept only when it was this same file.
			if (!filePath.equals(lastFile))
			{
				// Another file was saved last -- reset scroll/selection
				scrollX = scrollY = selectionStart = selectionEnd = 0;
			}
		}
		// Schedule a delayed scroll/selection restore via a Handler.
		uiHandler = new Handler();
		// The restore runs later because scrollTo and setSelection need the new text laid out.
		// setSelection throws IndexOutOfBoundsException for a range past the end of a shorter
		// file, which the empty catch absorbs.
		scrollRunnable = new Runnable()
		{
			public final void run()
			{
				try
				{
					editor.scrollTo(scrollX, scrollY);            // Scroll to saved position
					editor.setSelection(selectionStart, selectionEnd); // Restore selection
				}
				catch (Exception ec) { }
			}
		};
		uiHandler.removeCallbacks(scrollRunnable);
		// scrollRunnable is the same field the fling animation uses, so a later fling cancels this
		// restore if it is still pending.
		uiHandler.postDelayed(scrollRunnable, 50); // Run after 50ms delay
		return true;
	}

	// ===============================================================
	//  STATIC HELPERS (string manipulation)
	// ===============================================================

	/**
	 * Replace the range [start, end) in text with the given replacement string.
	 *
	 * @param text   the original string
	 * @param start  inclusive start index of the range to replace
	 * @param end    exclusive end index of the range to replace
	 * @param insert the replacement string
	 * @return a new string with the range replaced
	 */
	private static String replaceRange(String text, int start, int end, String insert)
	{
		// [start, end) is replaced. For example, ("PRINT X", 6, 7, "Y") gives "PRINT Y". This
		// expects 0 <= start <= end <= text length.
		String s1 = start > 0 ? text.substring(0, start) : "";  // Text before the range
		String s2 = end < text.length() ? text.substring(end) : ""; // Text after the range
		return s1 + insert + s2;
	}

	// ===============================================================
	//  COLOUR CHOOSER HELPERS
	// ===============================================================

	/**
	 * Set the current colour and update all colour-chooser UI elements:
	 * the colour preview panel, and the R/G/B text inputs.
	 * Sets 'updatingColor' guard so the TextWatchers don't fire
	 * recursively.
	 *
	 * @param c the new colour value
	 */
	private void setColor(int c)
	{
		// The guard is needed because setText on each field fires that field's TextWatcher.
		// Without it, going from (10,20,30) to (200,100,50), the red update would rebuild color as
		// (200,20,30) from the old green and blue fields and overwrite the new value.
		updatingColor = true;           // Prevent TextWatcher loops
		color = c;
		colorPanel.setBackgroundColor(color);           // Update the preview swatch
		redInput.setText("" + Color.red(color));    // Update the red channel
		greenInput.setText("" + Color.green(color)); // Update the green channel
		blueInput.setText("" + Color.blue(color));  // Update the blue channel
		updatingColor = false;
	}

	// ===============================================================
	//  EDITOR SELECTION HELPER
	// ===============================================================

	/**
	 * Select a range of text in the editor and give it focus.
	 * Clears focus first, then requests focus and sets the selection.
	 *
	 * @param s start of selection
	 * @param e end of selection
	 */
	private void selectRange(int s, int e)
	{
		selectionStart = s;
		selectionEnd = e;
		editor.clearFocus();
		editor.requestFocus();
		editor.setSelection(s, e);
	}

	// ===============================================================
	//  UI UTILITY
	// ===============================================================

	/**
	 * Show an hourglass on the clicked button, then after a 500ms
	 * delay refresh the editor mode to restore the normal button
	 * appearance.
	 *
	 * @param v the button that was clicked
	 */
	private void showBusyThenRefresh(View v)
	{
		((ImageButton) v).setImageResource(R.mipmap.hourglass);
		// The delay lets the hourglass appear before showFileControls puts the normal icons back.
		new Handler().postDelayed(new Runnable()
				{
					@Override
					public final void run()
					{
						refreshMode();
					}
				}, 500);
	}

	// ===============================================================
	//  COMMAND COMPLETION
	// ===============================================================

	/**
	 * Replace the typed word prefix near the cursor with the given keyword.
	 *
	 * Scans backwards from the cursor for the text matching 'wordPrefix'
	 * (case-insensitive) and replaces it with the keyword.
	 *
	 * @param keyword The full keyword to insert
	 */
	private void insertCompletion(String keyword)
	{
		// Keep only the leading letters, digits and '$' of the keyword
		int tmpPos = 0;
		// Only the leading run of letters, digits and '$' is inserted. For example, "MID$(s, i,
		// n)" becomes "MID$".
		for (int i = 0; i < keyword.length(); ++i)
		{
			char c = keyword.charAt(i);
			// Stop at the first character that is not a letter, digit, or '$'.
			if (!(BasicUtil.isLetter(c) || BasicUtil.isDigit(c) || c == '$'))
				break;
			tmpPos += 1;
		}
		keyword = keyword.substring(0, tmpPos);   // Keyword truncated to base form

		int start = editor.getSelectionStart();    // Current cursor position in the editor
		// The search walks back from the cursor one character at a time until the text at start
		// matches wordPrefix, ignoring case. For "x = mi" with the cursor at 6 and prefix "MI", it
		// tries "" at 6, then "i" at 5, and matches "mi" at 4.
		int end = Math.min(wordPrefix.length() + start, editable.length());
		String prefix = wordPrefix.toLowerCase(Locale.US);

		// Move back from the cursor until the text at 'start' matches the prefix
		while ((start > 0) &&
		       !editable.subSequence(start, end).toString().toLowerCase(Locale.US).equals(prefix))
		{
			start--;
			end = Math.min(wordPrefix.length() + start, editable.length());
		}

		// Replacement happens only on a real match. In the example "x = mi" becomes "x = MID$"
		// with the cursor at 8. An empty prefix matches at the cursor, so the keyword is simply
		// inserted there. This relies on editable having been set by a text change or by opening
		// search.
		if (editable.subSequence(start, end).toString().toLowerCase(Locale.US).equals(prefix))
		{
			String s = editable.subSequence(0, start).toString();  // Text before the word
			String e = end < editable.length() ? editable.subSequence(end, editable.length()).toString() : ""; // Text after the word
			// Reconstruct the text with the prefix replaced by the full keyword
			editor.setText(s + keyword + e);
			// Place cursor after the inserted keyword
			int iPos = keyword.length() + start;
			editor.setSelection(iPos, iPos);
		}
	}

	// ===============================================================
	//  SEARCH UTILITIES
	// ===============================================================

	/**
	 * Tests whether the substring at 'pos' of length 'sLen' is a "whole word"
	 * in the text -- i.e., the characters immediately before and after are not
	 * word characters.
	 *
	 * @param text the full editor text
	 * @param pos  the starting index of the search match
	 * @param sLen the length of the search term
	 * @return true if the match is at a word boundary on both sides
	 */
	private static boolean isWholeWord(String text, int pos, int sLen)
	{
		// If pos is not at the very start of the document, the previous character
		// must not be a word character
		if ((pos != 0) && BasicUtil.isWordChar(text.charAt(pos - 1)))
			return false;
		// If the match does not end at the very end of the document, the next
		// character must not be a word character
		int tpos;
		// A match at either end of the text counts as bounded on that side.
		if (((tpos = pos + sLen) < text.length()) &&
		    BasicUtil.isWordChar(text.charAt(tpos)))
			return false;
		return true;
	}

	/**
	 * Perform a forward search for the given string from position start to the end
	 * of the text. If found, select the match and return true.
	 *
	 * @param text     the full editor text
	 * @param sString  the string to search for
	 * @param start    starting index for the forward search
	 * @return true if a match was found and selected
	 */
	private boolean findForward(String text, String sString, int start)
	{
		int pos;
		// Repeatedly call indexOf() starting after each previous match
		// until we find an acceptable match or exhaust the text.
		while ((pos = text.indexOf(sString, start)) >= 0)
		{
			// If "whole words" is not enabled, accept any match
			if (!wholeWords)
			{
				selectRange(pos, pos + sString.length());  // Select the matched text
				return true;
			}
			// If "whole words" is enabled, reject partial matches
			if (isWholeWord(text, pos, sString.length()))
			{
				selectRange(pos, pos + sString.length());  // Select the match
				return true;
			}
			// Restarting one character past a rejected match lets overlapping candidates be tried.
			start = pos + 1;           // Continue searching after this position
		}
		return false;
	}

	// ===============================================================
	//  WORD EXTRACTION
	// ===============================================================

	/**
	 * Get the selected text, or, when the selection is empty, the word
	 * around the cursor (letters, digits and '$').
	 *
	 * @param i1 one end of the selection
	 * @param i2 other end of the selection
	 * @return the word string, or empty string if no word is found
	 */
	static String wordAt(int i1, int i2)
	{
		String sw = "";                       // Default to empty string
		// The method is static and reads the static editable, so it returns "" until the editor
		// has reported a change or search has been opened.
		if (editable == null)
			return sw;
		int s, e;
		// Ensure s <= e for consistent scanning
		if (i1 > i2)
		{
			e = i1;
			s = i2;
		}
		else
		{
			e = i2;
			s = i1;
		}
		// Ignore selections longer than 50 characters
		if ((e - s) > 50)
			return sw;
		// Selections wider than 50 characters yield "" before this point. Index errors from a
		// stale position are swallowed and also yield "".
		try
		{
			int len = editable.length();
			if (len > 0)
			{
				// With an empty selection the word grows both ways over letters, digits and '$'.
				// In "X=LEN(A$)" with the cursor at 4 this gives "LEN". A non-empty selection is
				// returned as selected, trimmed.
				if (s == e)   // Only one position selected (cursor, not a selection)
				{
					// Scan left from the cursor position to find the start of the word
					while ((s > 0) && (BasicUtil.isLetter(editable.charAt(s - 1)) ||
					                   BasicUtil.isDigit(editable.charAt(s - 1)) ||
					                   (editable.charAt(s - 1) == '$')))
						--s;
					// Scan right from the cursor position to find the end of the word
					while ((e < len) && (BasicUtil.isLetter(editable.charAt(e)) ||
					                     BasicUtil.isDigit(editable.charAt(e)) ||
					                     (editable.charAt(e) == '$')))
						++e;
				}
				// Extract and trim the word buffer
				sw = editable.subSequence(s, e).toString().trim();
			}
		}
		catch (Exception ec) { }
		return sw;
	}

	// ===============================================================
	//  DEMO GATE & RUN
	// ===============================================================

	/**
	 * Check if 'filePath' refers to an allowed demo program, and if so, show a countdown dialog before
	 * running it.
	 *
	 * The countdown:
	 *  - Starts at 5; the first tick comes after 2 seconds, then one every second.
	 *  - If the user taps "Purchase" during the countdown, sets a flag
	 *    that cancels the run and closes the editor.
	 *
	 * @param filePath path to the .bas file to run
	 */
	private void checkDemoAndRun(final String filePath)
	{
		boolean goodToRun = false;

		// 1. Demo gate allowed file checks
		String demoName = TextFile.getBaseName(filePath);

		// Both sides go through TextFile.getBaseName and are compared ignoring case, so the
		// directory part never affects the match.
		if (demoName.equalsIgnoreCase(TextFile.getBaseName("Battery Status.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Bitmap Array Demo.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Big Decimal Calc.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Multi-Touch Demo.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Contact Database.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Poly Array Demo.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Temperature Graph.bas"))
		    || demoName.equalsIgnoreCase(TextFile.getBaseName("Classic P9 Demo.bas")))
		{
			goodToRun = true; // One of the demo programs
		}
		else
		{
			// Attempt to run a non-demo file
			AlertDialog.Builder builder = new AlertDialog.Builder(Edit.this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.feature_not_available));
			builder.setMessage(getString(R.string.only_demo_programs));

			builder.setPositiveButton(getString(R.string.purchase_basic),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							try
							{
								Intent intent = new Intent(Intent.ACTION_VIEW,
								                           Uri.parse("market://details?id=com.velritix.basic"));
								startActivity(intent);
							}
							catch (Exception ex)
							{
								Toast toast = Toast.makeText(context, Edit.this.getString(R.string.play_not_found), Toast.LENGTH_LONG);
								if (toast != null)
									toast.show();
							}
							// Both buttons' paths through Purchase close the editor, and onPause
							// then saves any changes.
							finish();
						}
					});

			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});

			builder.show();
		}

		// Only the eight names listed above reach the countdown. Any other file gets the
		// unavailable dialog and is never run.
		if (goodToRun)
		{
			// 2. Annoying-delay countdown before running
			AlertDialog.Builder builder = new AlertDialog.Builder(Edit.this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.title_annoying_delay));
			builder.setPositiveButton(getString(R.string.purchase_basic),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							// The flag is raised before finish(), so the next pending tick sees it
							// and stops instead of running the file.
							purchaseFlag = true;
							try
							{
								Intent intent = new Intent(Intent.ACTION_VIEW,
								                           Uri.parse("market://details?id=com.velritix.basic"));
								startActivity(intent);
							}
							catch (Exception ex)
							{
								Toast toast = Toast.makeText(context, Edit.this.getString(R.string.play_not_found), Toast.LENGTH_LONG);
								if (toast != null)
									toast.show();
							}
							finish();
						}
					});

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			delayView        = inflater.inflate(R.layout.annoyingdelay, null);
			countdownView    = (TextView) delayView.findViewById(R.id.tvAnnoyingCountdown);
			// The countdown state and the pending file live in fields because the delayed runnable
			// reads them after this method has returned.
			countdown        = 5;
			countdownView.setText("" + countdown);
			builder.setView(delayView);
			// setCancelable(false) leaves Purchase or the end of the countdown as the only ways
			// out of this dialog.
			delayDialog      = builder.show();
			pendingRunFile   = filePath;
			// The flag is cleared before the first tick, so a Purchase left over from an earlier
			// countdown cannot stop this one.
			purchaseFlag     = false;

			final Handler delayHandler = new Handler();
			// The countdown starts at 5. The first tick comes after 2000 ms and the following ones
			// every 1000 ms. The digits shown are 4, 3, 2, 1 at 2, 3, 4 and 5 seconds, and the
			// fifth tick, at 6 seconds, reaches 0 and runs the program.
			delayHandler.postDelayed(new Runnable()
				{
					@Override
					public final void run()
					{
						// After Purchase the tick does not repost itself, so the chain stops and
						// nothing is run. The activity has already been finished by the button
						// handler.
						if (purchaseFlag)
						{
							purchaseFlag = false;
						}
						else
						{
							// Each tick reposts itself with "this" only while countdown is still
							// positive, so exactly one runnable is pending at any time.
							countdown--;
							if (countdown > 0)
							{
								countdownView.setText("" + countdown);
								delayHandler.postDelayed(this, 1000);
							}
							else
							{
								// The dialog cannot be cancelled, so it closes only here or
								// through the Purchase button.
								delayDialog.dismiss();
								// Run the pending file
								String fileName = pendingRunFile;
								if (TextFile.getExtension(fileName).equalsIgnoreCase("bas"))
								{
									// Check if recompile is needed
									String iCodeFile = iCodeDir + "/" + TextFile.getBaseName(fileName) + ".iCode";
									// The iCode copy is treated as stale when it is missing or
									// older than the source. This method only shows a notice and
									// compiles nothing itself.
									if ((!TextFile.fileExists(iCodeFile)) ||
									    (TextFile.lastModified(fileName) > TextFile.lastModified(iCodeFile)))
									{
										Toast.makeText(Edit.this, getString(R.string.compiling), Toast.LENGTH_LONG).show();
									}
								}
								// Launch the Run activity to execute the
								// program
								Run.resetState();
								Intent intent = new Intent(Edit.this, Run.class);
								// This extra key must be the same literal that onCreate reads here
								// and that Run reads. Changing it in one place breaks the handoff
								// of the file name.
								intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", fileName);
								startActivity(intent);
								// The editor closes once Run starts, and onPause saves on the way
								// out.
								finish();     // Close the editor (user is running the program)
							}
						}
					}
				}, 2000);
		}
	}

	// ===============================================================
	//  SEARCH (BACKWARD)
	// ===============================================================

	/**
	 * Perform a backward (reverse) search for the given string, starting
	 * from position start. Similar to findForward but scans the text
	 * in reverse order, finding the last match before 'start'.
	 *
	 * @param text     the full editor text
	 * @param sString  the string to search for
	 * @param start    starting index for the backward search
	 * @return true if a match was found and selected
	 */
	private boolean findBackward(String text, String sString, int start)
	{
		int pos;
		// Use a substring up to 'start' and find the last occurrence of sString in it
		String text1 = text.substring(0, start);
		// Only matches that end at or before start are seen in this pass, so the current selection
		// is skipped.
		while ((pos = text1.lastIndexOf(sString)) >= 0)
		{
			if (!wholeWords)
			{
				selectRange(pos, pos + sString.length());
				return true;
			}
			if (isWholeWord(text, pos, sString.length()))
			{
				selectRange(pos, pos + sString.length());
				return true;
			}
			text1 = text1.substring(0, pos);       // Truncate text and search again
		}
		// No matches before 'start'. Wrap around to the end of the doc.
		text1 = text;
		// Second pass over the whole text from the end. After a rejected whole-word match, the
		// loop stops once the match lies before start.
		while ((pos = text1.lastIndexOf(sString)) >= 0)
		{
			if (!wholeWords)
			{
				selectRange(pos, pos + sString.length());
				return true;
			}
			if (isWholeWord(text, pos, sString.length()))
			{
				selectRange(pos, pos+ sString.length());
				return true;
			}
			if (pos < start) break;                // Stop once the match is before the start position
			text1 = text1.substring(0, pos);
		}
		return false;
	}

	// ===============================================================
	//  MATCH HELPERS
	// ===============================================================

	/**
	 * Find the index of the first occurrence of sString in text starting from pos.
	 * If matchCase is false, performs a case-insensitive search by converting
	 * both the text and sString to lower case.
	 *
	 * Returns -1 if 'pos' is beyond the text length.
	 *
	 * @param text    the string to search in
	 * @param sString the string to search for
	 * @param pos     the starting index
	 * @return index of first match, or -1 if not found
	 */
	private static int indexOfMatch(String text, String sString, int pos)
	{
		// A pos at or beyond the end returns -1, which is what ends the replaceAll loop after a
		// replacement at the very end of the text.
		if (pos >= text.length())
			return -1;                             // Cannot search past the end
		if (matchCase)
			return text.indexOf(sString, pos);     // Case-sensitive search
		// Locale.US keeps the lower-casing independent of the device locale. The whole text is
		// lowered on every call.
		String text1 = text.toLowerCase(Locale.US);        // Convert both to lower case
		String sString1 = sString.toLowerCase(Locale.US);
		return text1.indexOf(sString1, pos);
	}

	// ===============================================================
	//  FILE SAVE
	// ===============================================================

	/**
	 * Saves the current editor buffer to disk.
	 *
	 * Steps performed:
	 *  1. Record current scroll/selection (so it can be restored on reload).
	 *  2. Rotate backup files: .9 is deleted, .8->.9, .7->.8, ..., .1->.2, and the
	 *     current file is copied to .1. This gives up to 9 revisions.
	 *  3. Write the text to disk.
	 *  4. Show an error dialog on write failure (e.g. storage full).
	 *
	 * Without 'force', nothing is written when the file is unchanged
	 * or an exit without saving was requested.
	 *
	 * @param force if true, the file is saved unconditionally
	 * @return true if the save succeeded (or was skipped)
	 */
	final boolean saveFile(boolean force)
	{
		// lastFile and the scroll and selection fields are recorded even when the write is skipped
		// below. loadFile uses them to put the cursor back when the same file is opened again.
		lastFile = filePath;                           // Remember which file was saved
		if (editor != null)                            // Capture current editor state
		{
			scrollX = editor.getScrollX();
			scrollY = editor.getScrollY();
			selectionStart = editor.getSelectionStart();
			selectionEnd = editor.getSelectionEnd();
		}

		// Skip saving if the user asked to exit without saving
		if ((!force) && (exitRequested))
			return true;

		// Only save if forced or the content has actually changed
		if (force || (dirty))
		{
			// ROTATE .1 -> .2, .2 -> .3, ..., .8 -> .9, and current -> .1
			String newfile = backupDir + "/" + TextFile.getFileName(filePath) + ".9";
			// The oldest slot is cleared first so the x=8 step can rename .8 into .9.
			if (TextFile.fileExists(newfile))
				TextFile.deleteFile(newfile);                   // Delete the oldest backup (.9)
			// Rotation runs from the highest slot down so each rename lands on a slot that was
			// just emptied. With .1, .2 and .3 present, x=3 moves .3 to .4, x=2 moves .2 to .3,
			// x=1 moves .1 to .2, and the loop ends with newfile naming the free .1 slot. Counting
			// upward would rename .1 onto an existing .2.
			for (int x = 8; x > 0; --x)                    // For .8 down to .1
			{
				String oldfile = newfile;
				newfile = backupDir + "/" + TextFile.getFileName(filePath) + "." + Integer.toString(x);
				if (TextFile.fileExists(newfile))
					TextFile.rename(newfile, oldfile);         // Move file to next slot
			}
			// The copy is taken from the file still on disk, before the new text is written, so .1
			// holds the previous save. After a Save As onto an existing name, the target's old
			// content becomes that name's .1.
			TextFile.copy(filePath, newfile);             // Copy the current file to .1

			// Convert the editor buffer to a String
			EditText et = (EditText) findViewById(R.id.etEditor);
			// Leading and trailing whitespace is dropped, so the file never ends with a line
			// break. loadFile trims the same way, so a save followed by a load gives back the same
			// text.
			String text = et.getText().toString().trim();
			// Normalise line endings to CRLF
			String separator = System.getProperty("line.separator");
			// On Android the line separator is "\n", so "A\nB" is written as "A\r\nB". loadFile
			// reads with readLine, which drops "\r\n", "\r" or "\n" alike, so a saved file loads
			// back without stray carriage returns.
			text = text.replace(separator, "\r\n");

			// Write the text to the file
			FileOutputStream fos = null;
			try
			{
				File file = new File(filePath);
				fos = new FileOutputStream(file);  // Open output stream
				// getBytes and the FileReader in loadFile both use the platform default charset,
				// so text written here reads back the same way.
				fos.write(text.getBytes());            // Write the bytes
				fos.flush();
				// sync pushes the data to the storage device before the stream closes, so a save
				// that returned true has been handed to storage.
				fos.getFD().sync();                    // Force OS to flush to disk
				fos.close();
			}
			catch (Exception e)
			{
				if (fos != null) try { fos.close(); } catch (IOException x) { }
				// Storage error -- notify the user
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setCancelable(false);
				adb.setTitle("Storage Problem");
				adb.setMessage(getResources().getString(R.string.error_writing_program));
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						});
				adb.create().show();
				// dirty stays set on failure, so the Save button stays visible and the next save
				// or pause tries again.
				return false;
			}

			// This also wipes the undo history when the buffer was dirty, so undo can never step
			// back past a save.
			clearDirty();                              // Reset the dirty flag and hide Save button
		}
		return true;
	}

	// ===============================================================
	//  COLOR / THEME SETTINGS
	// ===============================================================

	/**
	 * Display the "Color Settings" dialog. Shows a list of editable
	 * colour items with "Light" and "Dark" preset buttons.
	 *
	 * When the user taps a colour item, a colour picker dialog opens
	 * with RGB text inputs and a colour map for visual selection.
	 * The new colour is saved to ColorSettings and the editor style
	 * is re-applied immediately.
	 */
	private void showColorSettings()
	{
		// Load the colour keys and their display names
		colorKeys = colorScheme.getNames();
		colorLabels = colorScheme.getLocalizedNames();

		AlertDialog.Builder tBld = new AlertDialog.Builder(context);
		tBld.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View clmn = inflater.inflate(R.layout.color_settings_list, null);
		ListView lv = (ListView) clmn.findViewById(R.id.lvColorSettingsList);

		// Bind the colour labels to the list
		lv.setAdapter(new ColorSettingsAdapter(context, colorLabels, colorKeys));

		final Button lightButton = (Button) clmn.findViewById(R.id.bnColorSettingsLight);

		// "Light" preset: restore the light colour scheme
		lightButton.setOnClickListener(new View.OnClickListener()
				{
					public final void onClick(View v)
					{
						if (colorDialog != null)
						{
							colorDialog.dismiss();
							colorDialog = null;
						}
						// Set each colour to the light-theme value
						ColorSettings palette = colorScheme;
						// These key strings must match the names ColorSettings uses and the ones
						// applyEditorStyle reads.
						palette.setColor("Background", Color.WHITE);
						palette.setColor("Normal Text", Color.BLACK);
						palette.setColor("Line Number", Color.rgb(0, 0, 180));
						palette.setColor("Line Highlight", Color.LTGRAY);
						palette.setColor("Selected Text", Color.GREEN);
						palette.setColor("Comment Color", Color.rgb(0, 128, 128));
						palette.setColor("Quoted String", Color.rgb(100, 100, 0));
						palette.setColor("Core Command", Color.rgb(160, 0, 20));
						palette.setColor("Primary Command", Color.rgb(0, 70, 20));
						palette.setColor("Secondary Command", Color.rgb(150, 90, 0));
						palette.setColor("User Defined", Color.rgb(20, 20, 255));

						colorScheme.save();
						applyEditorStyle();
						showColorSettings();            // Re-show the dialog with updated colours
					}
				});

		final Button darkButton = (Button) clmn.findViewById(R.id.bnColorSettingsDark);

		// "Dark" preset button click listener
		darkButton.setOnClickListener(new View.OnClickListener()
				{
					public final void onClick(View v)
					{
						if (colorDialog != null)
						{
							colorDialog.dismiss();
							colorDialog = null;
						}
						// Load default colours from ColorSettings, save, and refresh
						colorScheme.loadDefaults();
						colorScheme.save();
						applyEditorStyle();
						showColorSettings();            // Re-show the dialog with updated colours
					}
				});

		tBld.setView(clmn);

		// Each list item opens the colour picker for that colour element
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public final void onItemClick(AdapterView<?> parent, View view,
					                              int pos, long id)
					{
						// Dismiss the colour list dialog
						if (colorDialog != null)
						{
							colorDialog.dismiss();
							colorDialog = null;
						}
						if ((vibrator != null) && (vibrateEnabled)) // Vibrate on selection
							vibrator.vibrate(15);

						// The list is ignored when no keys are loaded. colorLabels and colorKeys
						// are parallel arrays indexed by the list position.
						if (colorKeys == null) return;

						// Look up the label and key for the selected item
						String phrase = colorLabels[pos];
						colorKey = colorKeys[pos];
						color = colorScheme.getColor(colorKey);
						// The key and colour are read before the arrays are reloaded, so pos still
						// indexes the arrays the list was built from.
						colorKeys = colorScheme.getNames();
						colorLabels = colorScheme.getLocalizedNames();
						// Reset here so the watchers added below are not left muted by an earlier
						// picker.
						updatingColor = false;

						// Build the colour picker dialog with save/cancel buttons
						AlertDialog.Builder cBld = new AlertDialog.Builder(context);
						cBld.setTitle(phrase);

						cBld.setPositiveButton(getString(R.string.save),
								new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										colorScheme.setColor(colorKey, color); // Save the chosen colour
										colorScheme.save();
										applyEditorStyle(); // Apply the updated colour scheme
										showColorSettings(); // Return to the colour list dialog
									}
								});

						cBld.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										showColorSettings(); // Return to the colour list without changes
									}
								});
						// Inflate the colour-chooser panel (contains RGB inputs + colour map)
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						colorPanel  = inflater.inflate(R.layout.colorchooser, null);
						colorMap    = (ImageView) colorPanel.findViewById(R.id.colormap);
						redInput    = (EditText) colorPanel.findViewById(R.id.etColormapRed);
						greenInput  = (EditText) colorPanel.findViewById(R.id.etColormapGreen);
						blueInput   = (EditText) colorPanel.findViewById(R.id.etColormapBlue);

						// Set initial colour values on all UI elements
						setColor(color);
						colorPanel.setBackgroundColor(color);
						// Allow the user to tap on the colour map image
						// to pick a colour by querying the pixel colour.
						colorMap.setOnTouchListener(new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View v, MotionEvent event)
									{
										// Access the bitmap behind the colour map image view
										Bitmap bm = ((BitmapDrawable) colorMap.getDrawable()).getBitmap();
										// Map touch coordinates back to bitmap pixel coordinates
										int x = (int) (((event.getX() - 15) * bm.getWidth())  / (colorMap.getWidth()  - 30));
										int y = (int) (((event.getY() - 15) * bm.getHeight()) / (colorMap.getHeight() - 30));
										// Clamp to bitmap boundaries
										if (x >= bm.getWidth())  x = bm.getWidth()  - 1;
										if (x < 0)               x = 0;
										if (y >= bm.getHeight()) y = bm.getHeight() - 1;
										if (y < 0)               y = 0;
										setColor(bm.getPixel(x, y)); // Query pixel colour and apply it
										return true;
									}
								});

						// Update the colour preview when the user types red digits
						redInput.addTextChangedListener(new TextWatcher()
								{
									public void afterTextChanged(Editable s)
									{
										if (updatingColor) return; // Guard against recursive calls
										try
										{
											// Any of the three fields can be empty or hold a
											// non-number while typing. The parse then throws, and
											// the last good colour is kept.
											color = Color.rgb(Integer.parseInt(redInput.getText().toString()),
											                  Integer.parseInt(greenInput.getText().toString()),
											                  Integer.parseInt(blueInput.getText().toString()));
											colorPanel.setBackgroundColor(color);  // Update the preview
										}
										catch (Exception e) { }
									}

									public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
									public void onTextChanged(CharSequence s, int start, int before, int count) { }
								});

						// Update the colour preview when the user types green digits
						greenInput.addTextChangedListener(new TextWatcher()
								{
									public void afterTextChanged(Editable s)
									{
										if (updatingColor) return;
										try
										{
											color = Color.rgb(Integer.parseInt(redInput.getText().toString()),
											                  Integer.parseInt(greenInput.getText().toString()),
											                  Integer.parseInt(blueInput.getText().toString()));
											colorPanel.setBackgroundColor(color);
										}
										catch (Exception e) { }
									}

									public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
									public void onTextChanged(CharSequence s, int start, int before, int count) { }
								});

						// Update the colour preview when the user types blue digits
						blueInput.addTextChangedListener(new TextWatcher()
								{
									public void afterTextChanged(Editable s)
									{
										if (updatingColor) return;
										try
										{
											color = Color.rgb(Integer.parseInt(redInput.getText().toString()),
											                  Integer.parseInt(greenInput.getText().toString()),
											                  Integer.parseInt(blueInput.getText().toString()));
											colorPanel.setBackgroundColor(color);
										}
										catch (Exception e) { }
									}

									public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
									public void onTextChanged(CharSequence s, int start, int before, int count) { }
								});

						cBld.setView(colorPanel);

						cBld.show();                     // Show the colour picker dialog
					}
				});
		// Create the colour settings list dialog
		colorDialog = tBld.create();
		colorDialog.show();                 // Show the colour settings dialog
	}

	// ===============================================================
	//  REVERT (restore from backup)
	// ===============================================================

	/**
	 * Show a confirmation dialog offering to restore the last saved version
	 * of the file from a backup. Reverting restores the most recent backup
	 * and shifts the remaining backups down by one slot.
	 * If no backups exist, an informational dialog is shown instead.
	 */
	public final void revertFile()
	{
		String filename = TextFile.getFileName(filePath);     // Strip path, get short filename
		// Count how many backups exist (up to .9)
		int count = 0;
		// Slots .1 to .9 are counted separately, so a gap in the numbering still counts the
		// others.
		for (int x = 1; x <= 9; ++x)
		{
			if (TextFile.fileExists(backupDir + "/" + filename + "." + Integer.toString(x)))
				++count;
		}
		if (count <= 0)                    // No backup files found
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("No prior saves available");
			adb.setMessage("There are no prior versions of this file to restore.");
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
			adb.show();
		}
		else                                // At least one backup exists
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("revert: " + TextFile.getFileName(filePath));
			adb.setMessage("Are you sure you want to restore the last save of" + " this Basic source code file?\nThis can not be undone.\n\nPrior saves remaining: " + Integer.toString(count));

			adb.setPositiveButton("revert", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							// Replace the current file with the newest backup (.1)
							String name = TextFile.getFileName(filePath);
							String inFile = backupDir + "/" + name + ".1";
							String outFile = filePath;
							// The newest backup replaces the current file and then leaves its
							// slot.
							if (TextFile.fileExists(inFile))
							{
								TextFile.deleteFile(outFile);        // Delete current file
								TextFile.copy(inFile, outFile); // Copy backup to current
								TextFile.deleteFile(inFile);          // Delete the backup copy
							}

							// Shift remaining backups down one slot (.2 -> .1, .3 -> .2, ..., .9 -> .8)
							for (int x = 2; x < 10; ++x)
							{
								// The shift goes upward so each rename lands on the slot just
								// emptied. With .1, .2 and .3 present, the old .2 becomes .1 and
								// the old .3 becomes .2.
								String older = backupDir + "/" + name + "." + Integer.toString(x);
								if (TextFile.fileExists(older))
									TextFile.rename(older, inFile);
								inFile = older;
							}

							// Reloading also clears the dirty flag, so the restored content is not
							// saved again straight away.
							loadFile();                      // Reload the now-restored file
						}
					});
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			adb.show();
		}
	}

	// ===============================================================
	//  ACTIVITY RESULT
	// ===============================================================

	/**
	 * Called when a sub-activity returns a result. The only request code
	 * used is 1 (Settings). After Settings changes, refresh the current
	 * mode's UI to reflect the new settings.
	 *
	 * @param requestCode the code that was used to start the activity
	 * @param resultCode  the result code returned by the child activity
	 * @param data        any data returned by the child activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
				// Settings can change the colours and fonts shown by the current mode's controls.
				refreshMode();
				break;
		}
	}

	// ===============================================================
	//  CLICK HANDLER (all buttons in the editor UI)
	// ===============================================================

	/**
	 * Handles all click events for toolbar buttons, help tool buttons,
	 * and search/replace panel buttons.
	 *
	 * Also provides haptic feedback (vibration) if enabled by the user.
	 *
	 * @param v the view that was clicked
	 */
	@Override
	public void onClick(View v)
	{
		// Provide short vibration feedback if user has enabled it
		if ((vibrator != null) && (vibrateEnabled))
			vibrator.vibrate(15);
		switch (v.getId())
		{
			// --- Play button: save and run the file ---
			case R.id.bnEditorPlay:
				// The hourglass is set before the save and the demo check. refreshMode restores
				// the icon 500 ms later.
				showBusyThenRefresh(v);
				saveFile(false);                   // Save if there are changes
				checkDemoAndRun(filePath);         // Check demo gate and possibly run
				break;
			// --- Undo button: undo last change ---
			case R.id.bnEditorUndo:
			{
				EditUndo undo = undoManager;
				EditUndo.EditHistory history = undo.history;
				EditUndo.EditItem item;
				if (history.size == 0)
					item = null;
				else
				{
					// history.size counts the changes currently applied. Undo steps it back first
					// and then reads the change at the new index.
					history.size--;
					item = history.changes.get(history.size);
				}
				if (item != null)
				{
					Editable text = undo.editText.getText();
					int start = item.start;
					// The change replaced "before" with "after", so the span to put back is start
					// plus the length of after. For start 10, before "AB" and after "XYZ", the
					// range [10,13) becomes "AB" again and the cursor lands at 12.
					int end = start + (item.after != null ? item.after.length() : 0);
					// Cursor goes after the restored text unless the change was large
					int cursor;
					// A change wider than 20 characters leaves the cursor where the selection
					// already starts, instead of jumping it.
					if (end - start > 20)
						cursor = undo.editText.getSelectionStart();
					else if (item.before == null)
						cursor = start;
					else
						cursor = item.before.length() + start;
					// The flag is true only for the duration of the replace, which marks that edit
					// as an undo or redo step.
					undo.isUndoOrRedo = true;
					text.replace(start, end, item.before);
					undo.isUndoOrRedo = false;
					// All UnderlineSpans in the buffer are removed after the change.
					UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
					for (UnderlineSpan span : spans)
						text.removeSpan(span);
					undo.editText.setSelection(cursor, cursor);
				}
			}
			break;
			// --- Save button: save file immediately ---
			case R.id.bnEditorSave:
				showBusyThenRefresh(v);
				saveFile(false);                   // Save if there are changes
				break;
			// --- Redo button: redo last undone change ---
			case R.id.bnEditorRedo:
			{
				EditUndo undo = undoManager;
				EditUndo.EditHistory history = undo.history;
				EditUndo.EditItem item;
				if (history.size == history.changes.size())
					item = null;
				else
				{
					// Redo reads the change at the current index before stepping forward, the
					// mirror of undo.
					item = history.changes.get(history.size);
					history.size++;
				}
				if (item != null)
				{
					Editable text = undo.editText.getText();
					int start = item.start;
					// For the same change (start 10, before "AB", after "XYZ"), the range [10,12)
					// becomes "XYZ" and the cursor lands at 13.
					int end = start + (item.before != null ? item.before.length() : 0);
					// Cursor goes after the re-applied text unless the change was large
					int cursor;
					if (end - start > 20)
						cursor = undo.editText.getSelectionStart();
					else if (item.after == null)
						cursor = start;
					else
						cursor = item.after.length() + start;
					undo.isUndoOrRedo = true;
					text.replace(start, end, item.after);
					undo.isUndoOrRedo = false;
					UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
					for (UnderlineSpan span : spans)
						text.removeSpan(span);
					undo.editText.setSelection(cursor, cursor);
				}
			}
			break;
			// --- Menu button: open overflow menu ---
			case R.id.bnEditorMenu:
				showMenu();
				break;
			// --- Search (?) button: context-sensitive help ---
			case R.id.pbSearch:
				// Show a busy icon, then open the Reference activity
				// with the help page for the command under the cursor
				showBusyThenRefresh(v);
				Intent intent = new Intent(context, Reference.class);
				String href = ReferenceHelper.getHelpPage(wordPrefix + wordSuffix);
				// An empty page name starts Reference without a page extra.
				if (href.length() > 0)
					intent.putExtra("com.velritix.basic.PAGE", referenceDir + "/" + href);
				startActivity(intent);
				break;
			// --- List button: show word-completion list ---
			case R.id.pbList:
				// Show a busy icon, then find all commands matching the word prefix
				showBusyThenRefresh(v);
				// Both the matches and the dialog are static, so the click listener reads the
				// array this call stored.
				referenceMatches = ReferenceHelper.findCommandsByPrefix(wordPrefix);
				if (referenceMatches != null)
				{
					// Build a dialog with the matching commands list
					AlertDialog.Builder tBld = new AlertDialog.Builder(this);
					ListView lv = new ListView(getApplicationContext());
					lv.setAdapter(new ReferenceListAdapter(Edit.this, referenceMatches));
					tBld.setView(lv);

					// Clicking a command name inserts it into the editor at the cursor
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public final void onItemClick(AdapterView<?> parent, View view,
						                              int pos, long id)
						{
							if (listDialog != null)
								listDialog.dismiss();
							insertCompletion(referenceMatches[pos]);
						}
					});

					listDialog = tBld.create();       // Completion suggestion dialog
					listDialog.show();                // Show the list of possible completions
				}
				break;
			case R.id.tvHelpText:
				// helpString is "" when the cursor word matches no command, in which case nothing
				// new is inserted.
				insertCompletion(helpString);
				break;
			case R.id.bnEditorPrev:
			{
				// Toggle the soft keyboard
				toggleKeyboard();
				// Perform a backward search
				String searchTerm = searchField.getText().toString().trim();
				if (searchTerm.length() > 0)
				{
					String inText;
					if (matchCase)
						inText = editor.getText().toString();
					else
					{
						searchTerm = searchTerm.toLowerCase(Locale.US);
						inText = editor.getText().toString().toLowerCase(Locale.US);
					}

					// Start the backward search from the current selection start
					int start = editor.getSelectionStart();
					// The backward search starts at the selection start so the selected match is
					// skipped. Without focus the end is used, mirroring findNext.
					if (!editor.hasFocus())
						start = editor.getSelectionEnd();

					if (!findBackward(inText, searchTerm, start))
						Toast.makeText(context, getResources().getString(R.string.no_occurrences), Toast.LENGTH_LONG).show();
				}
			}
			break;
			// --- Next: find the next match ---
			case R.id.bnEditorNext:
				toggleKeyboard();
				findNext();
				break;
			// --- Replace: replace current selection and jump to next ---
			case R.id.bnEditorReplace:
			{
				toggleKeyboard();
				int start = editor.getSelectionStart();  // Current selection start
				int end = editor.getSelectionEnd();      // Current selection end
				// Only a non-empty selection is replaced. The replacement is then selected, so the
				// findNext below searches from after it. Replacing "cat" with "category" does not
				// match inside the new word.
				if (end > start)                          // If something is selected
				{
					String insert = replaceField.getText().toString();  // Get replacement
					String text = editor.getText().toString();
					text = replaceRange(text, start, end, insert);  // Replace the selected text
					editor.setText(text);
					editor.setSelection(start, start + insert.length());  // Select the replacement
				}
				findNext();                              // Then find the next occurrence
			}
			break;
			// --- Replace All: replace every occurrence ---
			case R.id.bnEditorReplaceAll:
				toggleKeyboard();
				replaceAll();
				break;
		}
	}

	// ===============================================================
	//  ACTIVITY LIFECYCLE
	// ===============================================================

	/**
	 * Initialise the editor activity on creation.
	 *
	 * Sets up:
	 *  - Directory paths for reference, backup, iCode files.
	 *  - Vibrator and vibration preference.
	 *  - Gesture detector for fling scrolling.
	 *  - Colour scheme and editor styling.
	 *  - All toolbar buttons (play, undo, save, redo, menu).
	 *  - The main code editor (EditTextEx) with text-change listeners.
	 *  - The bottom help tool (help text, list button, search button).
	 *  - Search / replace panel views.
	 *  - Keyboard visibility detection via global layout listener.
	 *  - Loads the file specified in the launching Intent.
	 *
	 * @param savedInstanceState saved instance state (unused — file path comes from Intent)
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		// Cache context for inner classes
		context = this;

		// Build directory paths for reference files, backups, and iCode files
		String basicHome = Settings.getStoragePath(context) + "/Velritix.Basic";
		referenceDir = basicHome + "/Reference";
		backupDir = basicHome + "/Backup";
		iCodeDir = basicHome + "/iCode";

		// Set up vibrator and user preference for vibration feedback
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrateEnabled = Settings.isVibrateEnabled(context);

		// Initialise the gesture detector for swipe/fling scrolling
		gestureDetector = new GestureDetector(context, new FlingListener());

		// Set up the touch listener for the editor
		touchListener = new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean handled;
						// In search or replace mode the touch is consumed and only closes the
						// panel, so the first tap never moves the cursor.
						if (mode != 0)      // If not in normal edit mode (e.g. search panel open)
						{
							// Any tap exits the search mode and returns to normal editing
							showFileControls();
							// selectRange stores the last search match in the static fields, so
							// closing the panel reselects that match after 250 ms, once the layout
							// has settled.
							if ((selectionStart > 0) || (selectionEnd > 0))
							{
								// Restore the previous selection position (delayed)
								new Handler().postDelayed(new Runnable()
								{
									public final void run()
									{
										if ((selectionStart >= 0) && (selectionEnd >= 0))
										{
											editor.clearFocus();
											editor.requestFocus();
											// A range past the end of text shortened since the
											// search throws, and is then not restored.
											try { editor.setSelection(selectionStart, selectionEnd); }
											catch (IndexOutOfBoundsException e) { }
											// Cleared after use, so a later tap does not restore
											// the same range again.
											selectionStart = selectionEnd = 0;
										}
									}
								}, 250);
							}
							handled = true;
						}
						else
						{
							// Zeroing the velocities on any touch makes a running fling stop on
							// its next frame, because it then scrolls by 0 and does not repost.
							flingY = flingX = 0;          // Reset fling momentum
							handled = gestureDetector.onTouchEvent(event);  // Pass to gesture detector
						}
						return handled;
					}
				};

		// Initialise the colour scheme (loads saved colours or defaults)
		colorScheme = new ColorSettings(context);

		// ---- Toolbar setup ----
		toolbar = (RelativeLayout) findViewById(R.id.editorDefaultControls);
		playButton = (ImageButton) findViewById(R.id.bnEditorPlay);
		undoButton = (ImageButton) findViewById(R.id.bnEditorUndo);
		fileNameView = (TextView) findViewById(R.id.tvEditorFileName);
		redoButton = (ImageButton) findViewById(R.id.bnEditorRedo);
		saveButton = (ImageButton) findViewById(R.id.bnEditorSave);
		menuButton = (ImageButton) findViewById(R.id.bnEditorMenu);
		// Attach click listeners to all toolbar buttons
		playButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

		// ---- Code editor setup ----
		editor = (EditTextEx) findViewById(R.id.etEditor);
		// Set input type: multi-line text with the visible-password variation
		editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
		                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Listen for text changes: mark dirty, refresh highlighting,
		// and update the word-completion helper.
		editor.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						// no-op
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// The static editable is refreshed on every change, since wordAt and
						// insertCompletion read it rather than the view.
						editable = editor.getText();    // Get reference to editable text

						String sWrd = wordAt(start, start);  // Find the word at the edit position
						if (sWrd.length() <= 0)
						{
							// No word under the edit position -- clear the completion state
							helpString = "";
							wordPrefix = "";
							wordSuffix = "";
							helpText.setCompletion(wordPrefix, wordSuffix);  // Update the help text display
						}
						else
						{
							// Look for a matching Basic command keyword
							helpString = ReferenceHelper.findCommandName(sWrd);
							if (helpString.length() <= 0)
							{
								// No matching command keyword found
								wordPrefix = "";
								wordSuffix = "";
								helpText.setCompletion(wordPrefix, wordSuffix);
							}
							else
							{
								// Found a matching command keyword for the word.
								// Split the keyword into prefix (what user typed) and
								// suffix (what remains to be typed) for display.
								if (sWrd.length() >= helpString.length())
								{
									// The user has typed the entire keyword
									wordPrefix = helpString;
									wordSuffix = "";
									helpText.setCompletion(wordPrefix, wordSuffix);
								}
								else
								{
									// The user has partially typed the keyword
									wordPrefix = helpString.substring(0, sWrd.length());
									// The prefix and suffix come from the keyword, not from the
									// typed text. Typing "pri" against "PRINT" gives "PRI" and
									// "NT".
									wordSuffix = helpString.substring(sWrd.length());
									helpText.setCompletion(wordPrefix, wordSuffix);
								}
							}
						}
						// Mark the file as dirty and show the Save button
						if (!dirty)
						{
							// dirty goes true once per clean period. clearDirty is the only place
							// that resets it.
							dirty = true;
							saveButton.setVisibility(View.VISIBLE);   // show saveIcon icon
							saveButton.setImageResource(R.mipmap.saveicon);
						}
					}

					@Override
					public void afterTextChanged(Editable s)
					{
						// Refresh syntax highlighting and update undo/redo buttons
						editor.scheduleSyntaxHighlight();
						// The undo and redo buttons follow the history after every change.
						updateUndoRedo();
					}
				});
		// Attach touch listener to the editor
		editor.setOnTouchListener(touchListener);
		// Listen for selection changes: update the help text based on the current cursor word
		editor.setOnSelectionChangedListener(new EditTextEx.OnSelectionChangedListener()
				{
					@Override
					public void onSelectionChanged(int selStart, int selEnd)
					{
						// When in replace mode (mode 2), enable "Replace" only when text is selected
						if (mode == 2)
						{
							// The Replace button is enabled only while the editor has focus and a
							// non-empty selection. The focus listener below applies the same rule.
							if ((editor.hasFocus()) && (editor.getSelectionEnd() > editor.getSelectionStart()))
								replaceButton.setEnabled(true);
							else
								replaceButton.setEnabled(false);
						}
						// Update the help-text display based on the word at the new selection.
						// Same logic as the TextWatcher but triggered by cursor movement.
						String sWrd = wordAt(selStart, selEnd);
						if (sWrd.length() <= 0)
						{
							helpString = "";
							wordPrefix = "";
							wordSuffix = "";
							helpText.setCompletion(wordPrefix, wordSuffix);
						}
						else
						{
							helpString = ReferenceHelper.findCommandName(sWrd);
							if (helpString.length() <= 0)
							{
								wordPrefix = "";
								wordSuffix = "";
								helpText.setCompletion(wordPrefix, wordSuffix);
							}
							else
							{
								if (sWrd.length() >= helpString.length())
								{
									wordPrefix = helpString;
									wordSuffix = "";
									helpText.setCompletion(wordPrefix, wordSuffix);
								}
								else
								{
									wordPrefix = helpString.substring(0, sWrd.length());
									wordSuffix = helpString.substring(sWrd.length());
									helpText.setCompletion(wordPrefix, wordSuffix);
								}
							}
						}
					}
				});
		// Listen for focus changes: enable/disable the Replace button in replace mode
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (mode == 2)       // Replace mode
						{
							// Enable "Replace" only when the editor has text selected
							if ((editor.hasFocus()) && (editor.getSelectionEnd() > editor.getSelectionStart()))
								replaceButton.setEnabled(true);
							else
								replaceButton.setEnabled(false);
						}
					}
				});
		applyEditorStyle();                         // Apply colour scheme and settings to the editor

		// ---- Bottom help tool setup ----
		helpTool = (RelativeLayout) findViewById(R.id.editorHelpTool);
		helpText = (TextViewFast) findViewById(R.id.tvHelpText);
		listButton = (ImageButton) findViewById(R.id.pbList);
		searchButton = (ImageButton) findViewById(R.id.pbSearch);
		helpText.setOnClickListener(this);
		listButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		// ---- Search / replace panel setup ----
		searchPanel = (LinearLayout) findViewById(R.id.editorSearchReplaceInput);
		searchField = (EditText) findViewById(R.id.etSearchInput);
		// The visible-password variation keeps most keyboards from offering suggestions or
		// auto-correcting, here and in the editor.
		searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		replaceField = (EditText) findViewById(R.id.etReplaceInput);
		replaceField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		replaceControls = (LinearLayout) findViewById(R.id.editorSearchReplaceControls);
		prevButton = (Button) findViewById(R.id.bnEditorPrev);
		prevButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.bnEditorNext);
		nextButton.setOnClickListener(this);
		replaceButton = (Button) findViewById(R.id.bnEditorReplace);
		replaceButton.setOnClickListener(this);
		replaceAllButton = (Button) findViewById(R.id.bnEditorReplaceAll);
		replaceAllButton.setOnClickListener(this);
		matchCaseBox = (CheckBox) findViewById(R.id.cbEditorMatchCase);
		// Checkbox listeners update the static matchCase and wholeWords flags
		matchCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The search flags are static, so they survive closing and reopening the
						// editor within the process.
						matchCase = isChecked;
					}
				});
		wholeWordsBox = (CheckBox) findViewById(R.id.cbEditorWholeWords);
		wholeWordsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						wholeWords = isChecked;
					}
				});

		// ---- Keyboard detection setup ----
		// Use the root layout's ViewTreeObserver to follow its screen position
		// and its height relative to the display.
		rootView = findViewById(R.id.activityRoot);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// Track the top Y of the root view
						int[] location = new int[2];
						rootView.getLocationOnScreen(location);
						int newY = location[1];
						// baseY takes the first positive screen Y and afterwards only ever moves
						// down to a smaller Y. It serves as the resting position of the root view.
						if ((baseY == 0) && (newY > 0))
							baseY = newY;
						else if (baseY > newY)
							baseY = newY;
						else if (newY != lastY)
						{
							lastY = newY;
							// Within 4 px of baseY counts as back at rest. With baseY 50, a Y of
							// 52 counts as rest and a Y of 300 counts as moved. The toolbar is
							// shown or hidden only in normal mode.
							if (Math.abs(newY - baseY) < 4)
							{
								// Root view is back at its base position
								if (!atBasePosition)
								{
									atBasePosition = true;
									if (mode == 0)
										updateToolbar();   // Show the toolbar
								}
							}
							else
							{
								// Root view has moved away from its base position
								if (atBasePosition)
								{
									atBasePosition = false;
									if (mode == 0)
										hideToolbar();     // Hide the toolbar
								}
							}
						}
						// The keyboard is considered hidden while the root view
						// takes more than 80 % of the display height.
						float heightRatio = (float) (rootView.getHeight()) / getWindowManager().getDefaultDisplay().getHeight();
						// The display height is the reference. A root 1500 px tall on a 1920 px
						// display gives 0.78, so the keyboard counts as visible. At 1800 px the
						// ratio is 0.94, so it counts as hidden. Each change reschedules
						// highlighting.
						if (heightRatio > 0.8)
						{
							if (keyboardVisible)  // Keyboard was just hidden
							{
								keyboardVisible = false;
								editor.scheduleSyntaxHighlight();
							}
						}
						else
						{
							if (!keyboardVisible) // Keyboard just appeared
							{
								keyboardVisible = true;
								editor.scheduleSyntaxHighlight();
							}
						}
					}
				});

		// Reset keyboard-tracking state
		baseY = lastY = 0;
		atBasePosition = false;
		// The keyboard-tracking fields are reset before the extra check, so a reused process does
		// not carry old values into this instance.
		exitRequested = false;

		// Get the file path from the Intent extra. If missing, close immediately.
		filePath = getIntent().getStringExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6");
		// Without this extra there is no file to edit, so the activity closes right after setting
		// up its views.
		if (filePath == null)
		{
			finish();           // No file specified -- close the editor
			return;
		}
		// Don't allow editing compiled (.iCode) files
		if (TextFile.getExtension(filePath).equalsIgnoreCase("iCode"))
		{
			// Compiled .iCode files are never opened as text.
			finish();           // Cannot edit compiled files
			return;
		}
		// mode must be 0 and the toolbar visible before loading, because updateUndoRedo checks
		// both.
		showFileControls();                         // Show default editing controls
		loadFile();                                 // Load the file into the editor
		// The undo manager is created after the load. clearDirty during the load sees a null
		// undoManager and only hides the Save button.
		undoManager = new EditUndo(editor);         // Initialise the undo/redo manager
	}

	// ===============================================================
	//  OPTIONS MENU
	// ===============================================================

	/**
	 * Called when the options menu is to be created.
	 * Instead of using Android's built-in options menu, we show
	 * our custom overflow menu dialog instead.
	 *
	 * @param menu the options menu to be created
	 * @return false so the system options menu is not shown
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		showMenu();                         // Show our custom overflow menu dialog
		// Returning false keeps the system menu hidden. The menu key opens the dialog instead.
		return false;                       // Don't show the system options menu
	}

	// ===============================================================
	//  KEY DOWN
	// ===============================================================

	/**
	 * Intercepts key presses. While the keyboard is visible the Back key
	 * is left to the system. Otherwise, in search or replace mode, Back
	 * closes the search panel and normal editing resumes.
	 *
	 * @param keyCode the key code of the pressed key
	 * @param event   the key event
	 * @return true if the event was handled, false otherwise
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (keyboardVisible)   // Keyboard is open: default handling
			{
				return super.onKeyDown(keyCode, event);
			}
			if (mode != 0)        // If in search/replace mode, return to normal editing
			{
				showFileControls();
				return true;
			}
		}
		// In normal mode Back falls through to the default handling, which leaves the editor, and
		// onPause then saves.
		return super.onKeyDown(keyCode, event);
	}

	// ===============================================================
	//  LIFECYCLE (pause / resume)
	// ===============================================================

	/**
	 * Called when the activity is paused.
	 * Saves the file automatically, unless the user requested exit via delete/abandon.
	 * Resets exitRequested afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Every pause saves a dirty buffer unless Delete or Abandon set exitRequested.
		saveFile(false);                   // Auto-save on pause
		// Reset, so an editor that is not finishing resumes with autosave enabled again.
		exitRequested = false;             // Reset for next resume
	}

	/**
	 * Called when the activity resumes.
	 * Re-applies the current editor style in case settings changed
	 * while the editor was in the background.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		applyEditorStyle();                // Re-apply colour scheme and settings
	}

	// ===============================================================
	//  EDITOR STYLING (colour scheme + font settings)
	// ===============================================================

	/**
	 * Apply the current colour scheme to the editor.
	 *
	 * Applies ColorSettings for background, text, line numbers, selection,
	 * line highlight, and enables syntax highlighting for *.bas files.
	 *
	 * Also applies user preferences from Settings:
	 *  - Word wrap (horizontal scrolling vs. wrap)
	 *  - Font (monospace vs. default)
	 *  - Font size
	 */
	final void applyEditorStyle()
	{
		// Nothing is applied until the editor view has been bound.
		if (editor != null)
		{
			// Apply colour scheme values to the editor view
			editor.setBackgroundColor(colorScheme.getColor("Background"));
			editor.setTextColor(colorScheme.getColor("Normal Text"));
			editor.setLineNumberColor(colorScheme.getColor("Line Number"));
			editor.setHighlightColor(colorScheme.getColor("Selected Text"));
			editor.setLineHighlightColor(colorScheme.getColor("Line Highlight"));

			// Word wrap setting: true = wrap lines, false = horizontal scroll
			if (Settings.isWordWrap(getBaseContext()))
				editor.setHorizontallyScrolling(false);  // Wrap long lines
			else
				editor.setHorizontallyScrolling(true);   // Allow horizontal scrolling

			// Font family setting: MONOSPACE for fixed-width, DEFAULT for proportional
			if (Settings.isMonospace(getBaseContext()))
				editor.setTypeface(Typeface.MONOSPACE);
			else
				editor.setTypeface(Typeface.DEFAULT);

			// Apply the font size from settings
			editor.setTextSize(Settings.getFontSize(getBaseContext()));

			// Hand the colour scheme to the keyword reference helper
			ReferenceHelper.loadColors(colorScheme);

			// Enable syntax highlighting only for .bas files
			editor.setSyntaxHighlight(TextFile.getExtension(filePath).equalsIgnoreCase("bas"));
			// Highlighting is rerun because the colours or the font may have changed.
			editor.scheduleSyntaxHighlight();  // Re-run syntax highlighting
		}
	}

	// ===============================================================
	//  TOOLBAR VISIBILITY & STATE
	// ===============================================================

	/**
	 * Show the toolbar and update it to reflect the current file state.
	 *
	 * For .bas files: show the play button (enabled).
	 * For all files:  show the file name, save icon, menu icon,
	 *                 and update undo/redo button visibility.
	 */
	final void updateToolbar()
	{
		toolbar.setVisibility(View.VISIBLE);          // Make toolbar visible

		// Only enable the play button for BASIC source files (.bas)
		if (TextFile.getExtension(filePath).equalsIgnoreCase("bas"))
		{
			playButton.setImageResource(R.mipmap.playbutton);
			playButton.setEnabled(true);
		}
		else
		{
			// For non-BASIC files, show the app icon on a disabled button
			playButton.setImageResource(R.mipmap.icon);
			playButton.setEnabled(false);
		}

		fileNameView.setText(TextFile.getFileName(filePath)); // Display just the filename (no path)

		// Save button: show the save icon
		saveButton.setImageResource(R.mipmap.saveicon);

		// Menu button: show the overflow/more icon
		menuButton.setImageResource(R.mipmap.more);

		// Show/hide undo and redo buttons based on edit history
		updateUndoRedo();

		// Set semi-transparent appearance on API 11+ (Honeycomb+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// View.setAlpha exists only from API 11 on.
			undoButton.setAlpha(0.5f);
			saveButton.setAlpha(0.5f);
			redoButton.setAlpha(0.5f);
			menuButton.setAlpha(0.5f);
		}
	}

	/**
	 * Hide the top toolbar.
	 */
	final void hideToolbar()
	{
		toolbar.setVisibility(View.GONE);
	}

	/**
	 * Show or hide the undo and redo buttons based on
	 * whether there are undo/redo operations in the history.
	 * Only applies when in normal editing mode and toolbar is visible.
	 */
	final void updateUndoRedo()
	{
		// Only update if we have an undo manager, are in normal mode, and the toolbar is visible
		if ((undoManager != null) && (mode == 0) && (toolbar.getVisibility() == View.VISIBLE))
		{
			// Show undo button only if there are undoable operations
			if (undoManager.history.size > 0)
				undoButton.setVisibility(View.VISIBLE);
			else
				undoButton.setVisibility(View.GONE);
			// Show redo button only if there are redoable operations
			if (undoManager.history.size < undoManager.history.changes.size())
				redoButton.setVisibility(View.VISIBLE);
			else
				redoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Clear the dirty flag indicating the file has unsaved changes.
	 * Hides the Save button and resets the undo/redo history.
	 */
	private void clearDirty()
	{
		// The undo history is cleared only when there were unsaved changes. A save or load of a
		// clean buffer keeps it.
		if (dirty)
		{
			dirty = false;
			saveButton.setVisibility(View.GONE);        // Hide the Save button (no unsaved changes)
			if (undoManager != null)
			{
				undoManager.history.init();             // Clear the undo history stack
				updateUndoRedo();
			}
		}
	}

	// ===============================================================
	//  KEYBOARD TOGGLE
	// ===============================================================

	/**
	 * Toggle the soft keyboard.
	 * Only acts if the keyboard is currently visible.
	 */
	private void toggleKeyboard()
	{
		if (keyboardVisible)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// This runs only while the keyboard is visible, so the toggle always hides it and
			// never opens it.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	// ===============================================================
	//  HELP TOOL (bottom bar)
	// ===============================================================

	/**
	 * Hide the bottom help tool bar (called when search panel is opened).
	 */
	private void hideHelpTool()
	{
		helpTool.setVisibility(View.GONE);
	}

	// ===============================================================
	//  INNER CLASS: FlingListener
	// ===============================================================

	/**
	 * Gesture listener that implements momentum scrolling (fling).
	 *
	 * When the user flings on the editor, this listener calculates the
	 * initial velocity and then continues to scroll the editor with
	 * decreasing velocity.
	 *
	 * The scrolling runs on a repeating Handler timer until the velocity
	 * drops to 10 or below.
	 */
	private final class FlingListener
		extends GestureDetector.SimpleOnGestureListener
	{

		/**
		 * Called when a fling gesture is detected.
		 *
		 * Converts the finger velocity into an initial scroll velocity
		 * and starts the momentum animation.
		 *
		 * @param e1        first touch event
		 * @param e2        second touch event (end of fling)
		 * @param velocityX horizontal velocity (pixels/second)
		 * @param velocityY vertical velocity (pixels/second)
		 * @return true if the fling was handled
		 */
		@Override
		public final boolean onFling(MotionEvent e1,
		                             MotionEvent e2, float velocityX, float velocityY)
		{
			// Calculate horizontal fling velocity (scaled by editor width)
			flingX = 0;
			// Swipes slower than 800 px/s do not fling. A width of 1000 and a velocityX of -2000
			// give 1000*-2000*-5e-05 = 100 px per frame. The sign is flipped so the content
			// follows the finger.
			if (Math.abs(velocityX) > 800)
				flingX = (int) (editor.getWidth() * velocityX * -5e-05);
			// Calculate vertical fling velocity (scaled by editor height)
			flingY = 0;
			// Vertical momentum starts only when the lines are taller than the view. A height of
			// 1500 and a velocityY of 3000 give -1125 px per frame.
			if ((Math.abs(velocityY) > 800) && ((editor.getLineCount() * editor.getLineHeight()) > editor.getHeight()))
				flingY = (int) (editor.getHeight() * velocityY * -0.00025);
			// If no scrolling is needed, don't start the animation
			if ((flingX == 0) && (flingY == 0))
				return false;

			// Stop any existing scroll animation
			if ((uiHandler != null) && (scrollRunnable != null))
				uiHandler.removeCallbacks(scrollRunnable);
			// Start a new repeating momentum scroll. Each iteration scrolls by
			// (flingX, flingY), then decays the velocity by 10 % (X) and 20 % (Y).
			uiHandler = new Handler();
			scrollRunnable = new Runnable()
			{
				public final void run()
				{
					// Calculate the maximum scroll position
					int rangeY = (editor.getLineCount() * editor.getLineHeight()) - editor.getHeight();
					// Only one edge branch applies per frame. rangeY is the largest scrollY at
					// which the last line still fills the bottom.
					if ((flingY != 0) && (editor.getScrollY() + flingY < 0))
					{
						// Reached the top of the document
						flingY = 0;
						editor.scrollTo(editor.getScrollX(), 0);
					}
					else if ((flingY != 0) && (editor.getScrollY() + flingY > rangeY))
					{
						// Reached the bottom of the document
						flingY = 0;
						editor.scrollTo(editor.getScrollX(), rangeY);
					}
					else if ((flingX != 0) && (editor.getScrollX() + flingX < 0))
					{
						// Reached the left edge
						flingX = 0;
						editor.scrollTo(0, editor.getScrollY());
					}
					else
					{
						// Scroll by the current velocity
						editor.scrollBy(flingX, flingY);
					}

					// Decay velocity for the next frame
					flingX = (int) (flingX * 0.9);   // 10% reduction per frame
					// Y decays faster than X. Starting from -1125, Y goes -900, -720, -576 and so
					// on, one step every 50 ms, until both axes are at 10 px or less.
					flingY = (int) (flingY * 0.8);   // 20% reduction per frame

					// Continue animating if velocity is still significant
					if ((Math.abs(flingX) > 10) || (Math.abs(flingY) > 10))
						uiHandler.postDelayed(this, 50); // 50ms delay between frames
				}
			};
			uiHandler.postDelayed(scrollRunnable, 50); // Start the animation
			return true;
		}
	}

	// ===============================================================
	//  INNER CLASS: MenuAdapter (centered text)
	// ===============================================================

	/**
	 * Adapter for displaying the overflow menu items.
	 * Each item is displayed as a centered, 20sp green text view.
	 */
	private final class MenuAdapter
		extends ArrayAdapter<String>
	{

		private String[] items;

		/**
		 * Constructor: initialises with the context, items array, and
		 * row/TextView IDs for the list item layout.
		 *
		 * @param ctx    context for inflating views
		 * @param values array of menu item strings
		 */
		public MenuAdapter(Context ctx, String[] values)
		{
			// The base adapter gets the same row layout and text view id that getView fills in.
			super(ctx, R.layout.menulistrow, R.id.tvMenuRowText, values);
			items = values;
		}

		/**
		 * Inflate a new view for the list row, or recycle an old one.
		 * Applies 20sp size, center gravity, and green colour.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.menulistrow, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvMenuRowText);
			tv.setText(items[position]);
			tv.setTextSize(20);                  // Large text for touch-friendly menu
			tv.setGravity(Gravity.CENTER);       // Center-aligned text
			tv.setTextColor(Color.GREEN);
			return convertView;
		}
	}

	// ===============================================================
	//  INNER CLASS: ColorSettingsAdapter
	// ===============================================================

	/**
	 * Adapter for the Color Settings list.
	 *
	 * Each row shows:
	 *  - A colour swatch with the current colour as background
	 *  - The colour item name
	 */
	private final class ColorSettingsAdapter
		extends ArrayAdapter<String>
	{

		private String[] labels;          // Display names for each colour item
		private String[] keys;            // Internal keys for looking up the current colour

		/**
		 * Constructor.
		 *
		 * @param ctx        context
		 * @param colorLabels parallel array of display labels
		 * @param colorKeys   parallel array of internal configuration keys
		 */
		public ColorSettingsAdapter(Context ctx, String[] colorLabels,
		                            String[] colorKeys)
		{
			super(ctx, R.layout.color_settings_row, R.id.tvColorName, colorLabels);
			labels = colorLabels;
			keys = colorKeys;
		}

		/**
		 * Inflate a new view for the colour row, or reuse an old one.
		 * Sets the colour swatch background and the label text.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.color_settings_row, null);
			}
			// Set the colour swatch background colour
			ImageView iv = (ImageView) convertView.findViewById(R.id.bnPickColor);
			// keys and labels are parallel arrays. The swatch shows the colour stored under
			// keys[position].
			iv.setBackgroundColor(colorScheme.getColor(keys[position]));
			// Set the colour item label
			TextView tv = (TextView) convertView.findViewById(R.id.tvColorName);
			tv.setText(labels[position]);
			tv.setTextColor(Color.GREEN);
			return convertView;
		}
	}

	// ===============================================================
	//  INNER CLASS: ReferenceListAdapter
	// ===============================================================

	/**
	 * Adapter for the word-completion suggestion list.
	 *
	 * Each row shows a matching BASIC command keyword.
	 * The list is shown when the user taps the "List" button
	 * in the help tool.
	 */
	private final class ReferenceListAdapter
		extends ArrayAdapter<String>
	{

		private String[] items;

		/**
		 * Constructor.
		 *
		 * @param ctx    context
		 * @param values array of matching command keywords
		 */
		public ReferenceListAdapter(Context ctx, String[] values)
		{
			super(ctx, R.layout.menulistrow, R.id.tvMenuRowText, values);
			items = values;
		}

		/**
		 * Inflate a new view for the list row, or reuse an old one.
		 * Applies 18sp size, left gravity and green colour.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.menulistrow, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tvMenuRowText);
			tv.setText(items[position]);
			tv.setTextSize(18);                  // Medium text size for completion list
			tv.setGravity(Gravity.LEFT);         // Left-aligned text
			tv.setTextColor(Color.GREEN);
			return convertView;
		}
	}
}
