/*
 * Runs the trial edition's main screen, a file browser over a fixed folder tree in external
 * storage that lists, runs, compiles, edits, copies, moves and deletes BASIC programs and other
 * files. onCreate derives every folder path from the storage root, then either sends an autorun
 * request through the demo gate and finishes, or builds the screen, creates the folder tree and
 * calls refreshList, checkForUpdates and startTrialTimer. Menus and confirmations are dialogs
 * whose buttons and item clicks go to separate listener classes that get this Console, alongside
 * static fields such as selectedPath, currentDir and the menu label arrays. A one-item clipboard
 * (clipboardPath plus clipboardIsCut) drives item colors, the Paste menu entry and copy-or-move on
 * paste. Reference updates compare a downloaded version line with a stored timestamp before
 * fetching and unpacking an archive.
 */
package com.velritix.basictrial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velritix.basiccore.Downloader;
import com.velritix.basiccore.Run;
import com.velritix.basiccore.Settings;
import com.velritix.basiccore.StringUtils;
import com.velritix.basiccore.TextFile;
import com.velritix.basiccore.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class Console extends Activity {

	/**
	 * Labels of the file menu last built by showFileMenu, in display order; the set and order
	 * depend on the selected item's type, so positions differ from one item to another.
	 */
	static String[] fileMenuItems;
	/**
	 * Path of the item whose file menu was opened last; showProperties and confirmDelete act on
	 * this value rather than taking a parameter.
	 */
	static String selectedPath;
	/**
	 * Rebuilt on each showConsoleMenu call because Paste appears only in some cases, which shifts
	 * the positions of the entries after it.
	 */
	static String[] consoleMenuItems;

	/**
	 * Absolute external storage path; goUp and the back key never move currentDir above it.
	 */
	private static String storageRoot;
	private static String appDir;
	static String iCodeDir;
	static String referenceDir;
	static String referenceGraphicsDir;
	private static String backupDir;
	private static String dataDir;
	private static String audioDir;
	private static String graphicsDir;
	private static String videoDir;
	private static String htmlDir;
	/**
	 * Static and set in onCreate only while null, so the folder being browsed carries over to a
	 * new Console instance in the same process.
	 */
	static String currentDir;
	private static String jotaKeywordDir;
	public static String appVersion = null;
	Context appContext;
	static Resources resources = null;
	ImageButton detailsButton;
	private ImageButton dirUpButton;
	TextView versionText;
	ProgressBar progressBar;
	Vibrator vibrator = null;
	/**
	 * When false, refreshList hides the working folder bar and lists files only, without folders.
	 */
	boolean showWorkingDir = false;
	private LinearLayout workingDirLayout;
	private TextView workingDirText;
	/**
	 * Null means the clipboard is empty; every clipboard check tests this first.
	 */
	String clipboardPath = null;
	boolean clipboardIsCut = false;
	/**
	 * List position to restore on the next refreshList, which uses it once and resets it to 0;
	 * navigateTo and goUp zero it so a new folder starts at the top.
	 */
	int scrollPosition = 0;
	/**
	 * Reset to false each time checkDemoAccess starts a countdown.
	 */
	boolean countdownFinished = false;
	/**
	 * Replaced by a new adapter on every refreshList that has entries; copyToClipboard and
	 * cutToClipboard recolor items through it.
	 */
	FileListAdapter fileAdapter;

	// Views and state of the demo countdown dialog
	private View countdownView;
	TextView countdownText;
	/**
	 * Starts at 15 and is shown in countdownText when the delay dialog opens.
	 */
	int countdownSeconds;
	/**
	 * Program path held back while the countdown dialog runs.
	 */
	String pendingFile;
	AlertDialog countdownDialog;

	/**
	 * Last menu dialog built by showConsoleMenu or showFileMenu.
	 */
	static AlertDialog currentDialog = null;

	/**
	 * While false, checkForUpdates may start its hourly check; when true it never does.
	 */
	static boolean purchased = false;

	/**
	 * Set to 500 in updateReference once the version list has arrived, and back to 0 by
	 * startTrialTimer.
	 */
	static int progressValue = 0;

	/**
	 * parseVersionCode gives 0 for this empty default, so updateVersionLabel shows no upgrade
	 * notice until it holds a valid version.
	 */
	static String latestVersion = "";
	/**
	 * Time in milliseconds before which checkForUpdates does nothing; the initial 0 lets the first
	 * check run at once.
	 */
	static long nextUpdateCheck = 0;

	/**
	 * Reset to false by startTrialTimer before the status runnable is scheduled.
	 */
	static boolean demoStarted = false;
	static boolean updateRunning = false;

	/**
	 * Does nothing unless jotaKeywordDir exists. The color file is copied only when absent, while
	 * bas.conf is rewritten on each call from the raw resource followed by three regex lines from
	 * ReferenceHelper, each ending in CRLF. An IOException is swallowed and leaves whatever part
	 * of the file was already written.
	 */
	private void writeConfigFiles() {
		if (TextFile.dirExists(jotaKeywordDir)) {

			String jotaCustomColorSetting = jotaKeywordDir+"/colorsetting.conf";
			if (TextFile.fileExists(jotaCustomColorSetting) == false) {
				BasicUtil.copyRawResource(appContext,R.raw.colorsetting,jotaCustomColorSetting,true);
			}

			// Update bas.conf and add lines for velritix
			File jotaBasCustomSetting = new File(jotaKeywordDir+"/bas.conf");
			try {
				InputStream srcAsset = getBaseContext().getResources().openRawResource(R.raw.bas);
				FileOutputStream dstStream = new FileOutputStream(jotaBasCustomSetting);
				// The buffer is sized from available() and the loop copies in chunks of that size
				// until read returns 0 or -1.
				byte[] buffer = new byte[srcAsset.available()];
				int bytesRead = srcAsset.read(buffer);
				while (bytesRead > 0) {
					dstStream.write(buffer, 0, bytesRead);
					bytesRead = srcAsset.read(buffer);
				}
				// Appended after the raw resource content, so each regex lands on its own line at
				// the end of the file.
				dstStream.write(ReferenceHelper.getStatementRegex().getBytes());
				dstStream.write("\r\n".getBytes());
				dstStream.write(ReferenceHelper.getExtendedStatementRegex().getBytes());
				dstStream.write("\r\n".getBytes());
				dstStream.write(ReferenceHelper.getPreprocessorRegex().getBytes());
				dstStream.write("\r\n".getBytes());
				dstStream.flush();
				// sync pushes the written data to the storage device before the stream is closed.
				dstStream.getFD().sync();
				dstStream.close();
				srcAsset.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Tests run in a fixed order: folder, then bas or iCode, then isEditable, then image, video,
	 * audio, apk and zip extensions, else the unknown icon. Because isEditable comes before the
	 * media checks, a file with an unlisted extension that TextFile.isTextFile accepts gets the
	 * text icon, and a bas file gets the run icon rather than the text icon.
	 */
	android.graphics.drawable.Drawable getFileIcon(String filePath, boolean skipLargeImages) {
		android.graphics.drawable.Drawable theIcon;
		String fileExtension = TextFile.getExtension(filePath);
		if (TextFile.dirExists(filePath)) {
			theIcon = resources.getDrawable(R.mipmap.folder);
		} else if (fileExtension.equalsIgnoreCase("bas") || fileExtension.equalsIgnoreCase("iCode")) {
			theIcon = resources.getDrawable(R.mipmap.playbutton);
		} else if (isEditable(filePath)) {
			theIcon = resources.getDrawable(R.mipmap.texticon);
		} else {
			boolean isImage = false;
			if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg") ||
					fileExtension.equalsIgnoreCase("bmp") || fileExtension.equalsIgnoreCase("gif") ||
					fileExtension.equalsIgnoreCase("png")) {
				isImage = true;
			}
			if (isImage == true) {
				// Large images are not decoded when the flag is set
				if (skipLargeImages == true && TextFile.getFileSize(filePath) > 500000) {
					// Threshold is 500000 bytes: in the list a 600000-byte jpg gets this generic
					// icon, while a 400000-byte one is decoded into a 64x64 thumbnail;
					// showProperties passes false and always decodes.
					theIcon = resources.getDrawable(R.mipmap.imageicon);
				} else {
					theIcon = loadThumbnail(filePath);
				}
			} else {
				boolean isVideo = false;
				if (fileExtension.equalsIgnoreCase("avi") || fileExtension.equalsIgnoreCase("mov") ||
						fileExtension.equalsIgnoreCase("wmv") || fileExtension.equalsIgnoreCase("mp4") ||
						fileExtension.equalsIgnoreCase("3gp") || fileExtension.equalsIgnoreCase("ogg") ||
						fileExtension.equalsIgnoreCase("mpeg") || fileExtension.equalsIgnoreCase("mpg")) {
					isVideo = true;
				}
				if (isVideo == true) {
					theIcon = resources.getDrawable(R.mipmap.videoicon);
				} else {
					boolean isAudio = false;
					if (fileExtension.equalsIgnoreCase("mp3") || fileExtension.equalsIgnoreCase("wav")) {
						isAudio = true;
					}
					if (isAudio == true) {
						theIcon = resources.getDrawable(R.mipmap.audioicon);
					} else if (fileExtension.equalsIgnoreCase("apk")) {
						// Android application
						android.graphics.drawable.Drawable drawable = null;
						PackageManager pm = this.getPackageManager();
						// getPackageArchiveInfo reads the archive itself; both source paths are
						// pointed at the archive so loadIcon can load the icon from it, and a null
						// info or icon falls back to the unknown icon.
						PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
						if (info != null) {
							info.applicationInfo.sourceDir = filePath;
							info.applicationInfo.publicSourceDir = filePath;
							drawable = info.applicationInfo.loadIcon(pm);
						}
						if (drawable == null) {
							theIcon = resources.getDrawable(R.mipmap.unknownicon);
						} else {
							theIcon = drawable;
						}
					} else if (fileExtension.equalsIgnoreCase("zip")) {
						theIcon = resources.getDrawable(R.mipmap.zipicon);
					} else {
						theIcon = resources.getDrawable(R.mipmap.unknownicon);
					}
				}
			}
		}
		return theIcon;
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which goes to
	 * StorageErrorOkListener.
	 */
	final void showStorageError(int resourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(resources.getString(R.string.storage_problem));
		builder.setMessage(resources.getString(resourceId));
		builder.setPositiveButton(resources.getString(R.string.ok),new StorageErrorOkListener(this));
		builder.create().show();
	}

	/**
	 * Downloads download.lst and takes its first line as the remote version, then reads the first
	 * line of update.dat, the stamp written by writeUpdateTimestamp. A remote version not newer
	 * than the stamp skips the rest and counts as success. Otherwise it rewrites the editor config
	 * files, deletes update.dat, downloads reference.zip into appDir, unzips it there and, on
	 * success, deletes the zip and currentversion.php and writes a fresh stamp. Returns false when
	 * a download fails, download.lst is missing or the unzip throws.
	 */
	boolean updateReference(String urlPath, String installDir) {
		boolean res = false;
		boolean downloaded = Downloader.downloadFile(this,urlPath+"/download.lst",installDir+"/download.lst",true);
		if (downloaded) {
			if (TextFile.fileExists(installDir+"/download.lst")) {
				progressValue = 500;
				TextFile lstFile = new TextFile();
				lstFile.open(installDir+"/download.lst","r");
				String downloadedVersion = lstFile.readLine();
				lstFile.close();

				// Compare the downloaded version with local version
				boolean downloadNeeded = true;
				TextFile updateDatFile = new TextFile();
				if (TextFile.fileExists(installDir+"/update.dat")) {
					updateDatFile.open(installDir+"/update.dat","r");
					String dateCode = updateDatFile.readLine();
					updateDatFile.close();
					// Plain string comparison, which follows numeric order when both lines have
					// the same number of digits; an equal version counts as current and sets res.
					if (downloadedVersion.compareTo(dateCode) <= 0) {
						downloadNeeded = false;
						res = true;
					}
				}

				if (downloadNeeded == true) {

					// Update the JOTA keyword and color files
					writeConfigFiles();

					// Remove the old timestamp before installing the new reference
					TextFile.deleteFile(installDir+"/update.dat");
					// update.dat was just removed, so if this download or the unzip fails
					// installDir has no stamp and the next call cannot skip the download.
					downloaded = Downloader.downloadFile(this,urlPath+"/reference.zip",appDir+"/reference.zip",true);
					if (downloaded) {
						// Download was ok and the reference.zip is in /Velritix.Basic.
						boolean unzipError = false;
						try {
							// Any exception counts as failure, which keeps reference.zip and
							// writes no new stamp.
							ZipUtil.unzip(appDir+"/reference.zip",appDir);
						}
						catch (Exception e) {
							unzipError = true;
						}

						if (unzipError == false) {
							// Unzip was ok. Delete the reference.zip
							TextFile.deleteFile(appDir+"/reference.zip");
							// Also delete currentversion.php
							TextFile.deleteFile(installDir+"/currentversion.php");
							// Remember latest update date.
							writeUpdateTimestamp(installDir);
							res = true;
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Case-insensitive path match against a clipboard that holds a copy; an empty clipboard never
	 * matches.
	 */
	boolean isCopied(String path) {
		return clipboardPath != null && !clipboardIsCut && path.equalsIgnoreCase(clipboardPath);
	}

	/**
	 * Same test as isCopied, but for a clipboard that holds a cut.
	 */
	boolean isCut(String path) {
		return clipboardPath != null && clipboardIsCut && path.equalsIgnoreCase(clipboardPath);
	}

	/**
	 * Publishes the built labels in consoleMenuItems and keeps the dialog in currentDialog;
	 * ConsoleMenuClickListener receives clicks on the list inside it.
	 */
	void showConsoleMenu() {
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.menu_new_file));
		menuItems.add(getString(R.string.menu_new_folder));
		// Paste is only offered outside the folder of the clipboard item
		if (clipboardPath != null && !currentDir.equalsIgnoreCase(TextFile.getDirectory(clipboardPath))) {
			menuItems.add(getString(R.string.menu_paste));
		}
		menuItems.add(getString(R.string.menu_forum));
		menuItems.add(getString(R.string.reference));
		menuItems.add(getString(R.string.settings));
		menuItems.add(getString(R.string.menu_update_reference));
		menuItems.add(getString(R.string.exit));
		consoleMenuItems = menuItems.toArray(new String[menuItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView menuList = new ListView(getApplicationContext());
		menuList.setAdapter(new MenuListAdapter(this, this, consoleMenuItems));
		builder.setView(menuList);
		menuList.setOnItemClickListener(new ConsoleMenuClickListener(this));
		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Fills the properties layout for selectedPath: the icon is decoded at full size (flag false),
	 * the name goes into an editable field, the modification time is shown as the device's long
	 * date plus its time format, and the size comes from TextFile. The name field is passed to
	 * PropertiesOkListener so the OK button can read the edited name.
	 */
	void showProperties() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View propertiesView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.properties, null);
		ImageView fileImage = (ImageView) propertiesView.findViewById(R.id.ivPropertiesImage);
		EditText fileNameEdit = (EditText) propertiesView.findViewById(R.id.etPropertiesFileName);
		TextView timeText = (TextView) propertiesView.findViewById(R.id.tvPropertiesTime);
		TextView sizeText = (TextView) propertiesView.findViewById(R.id.tvPropertiesSize);
		fileImage.setImageDrawable(getFileIcon(selectedPath, false));
		fileNameEdit.setText(TextFile.getFileName(selectedPath));
		// java.sql.Date is a java.util.Date subclass, so the platform date formatters accept it.
		Date fileDate = new Date(TextFile.lastModified(selectedPath));
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		timeText.setText(android.text.format.DateFormat.getLongDateFormat(getApplicationContext()).format(fileDate)
				+ "  " + timeFormat.format(fileDate));
		sizeText.setText(TextFile.getSizeText(selectedPath));
		builder.setView(propertiesView);
		builder.setPositiveButton(resources.getString(R.string.ok), new PropertiesOkListener(this, fileNameEdit));
		builder.show();
	}

	/**
	 * The page name travels as a string extra for the Reference activity.
	 */
	void openReference(String page) {
		Intent intent = new Intent(appContext, Reference.class);
		intent.putExtra("com.velritix.basic.PAGE", page);
		startActivity(intent);
	}

	final void navigateTo(String targetPath) {
		currentDir = targetPath;
		scrollPosition = 0;
		refreshList();
	}

	void editFile(String path) {
		String editor = Settings.getEditor(this);
		if (editor.equalsIgnoreCase("default")) {
			Intent intent = new Intent(this, Edit.class);
			intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
			startActivity(intent);
		} else if (editor.equalsIgnoreCase("jota")) {
			try {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setClassName("jp.sblo.pandora.jota", "jp.sblo.pandora.jota.Main");
				intent.setData(Uri.parse("file://" + path));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, resources.getString(R.string.jota_editor_not_installed), Toast.LENGTH_LONG)
						.show();
				Intent intent = new Intent(this, Edit.class);
				intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
				startActivity(intent);
			}
		} else if (editor.equalsIgnoreCase("jota+")) {
			try {
				Intent intent = new Intent("jp.sblo.pandora.jota.OPEN");
				intent.setClassName("jp.sblo.pandora.jota.plus", "jp.sblo.pandora.jotaplus.Main");
				intent.setData(Uri.parse("file://" + path));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, resources.getString(R.string.jota_plus_editor_not_installed),
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, Edit.class);
				intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
				startActivity(intent);
			}
		} else if (editor.equalsIgnoreCase("text warrior")) {
			try {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setClassName("com.myopicmobile.textwarrior.android",
						"com.myopicmobile.textwarrior.android.TextWarriorApplication");
				intent.setData(Uri.parse("file://" + path));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, resources.getString(R.string.text_warrior_not_installed), Toast.LENGTH_LONG)
						.show();
				Intent intent = new Intent(appContext, Edit.class);
				intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(appContext, Edit.class);
			intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
			startActivity(intent);
		}
	}

	/**
	 * Only programs whose base name matches one of the eight samples that prepareDirectories
	 * copies may run, compared case-insensitively; any other name gets a non-cancelable purchase
	 * dialog and nothing runs. An allowed program gets a non-cancelable 15-second countdown dialog
	 * with a purchase button, and the path waits in pendingFile.
	 */
	final void checkDemoAccess(String runpath) {
		boolean demoOkToRun = true;

		String filepath = TextFile.getBaseName(runpath);
		if (filepath.equalsIgnoreCase(TextFile.getBaseName("Battery Status.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Bitmap Array Demo.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Big Decimal Calc.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Multi-Touch Demo.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Contact Database.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Poly Array Demo.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Temperature Graph.bas")) ||
				filepath.equalsIgnoreCase(TextFile.getBaseName("Classic P9 Demo.bas"))) {
			// It is a demo, access granted. Continue.
		} else {
			// Not allowed. Show purchase dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.feature_not_available));
			builder.setMessage(getString(R.string.only_demo_programs));
			builder.setPositiveButton(getString(R.string.purchase_basic),new DemoPurchaseListener(this));
			builder.setNegativeButton(getString(R.string.cancel),new DemoCancelListener(this));
			builder.show();
			demoOkToRun = false;
		}

		if (demoOkToRun == true) {

			// The delay in demo mode
			final int COUNTDOWN_TIME = 15;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.title_annoying_delay));
			// Offer the purchase while the countdown runs
			builder.setPositiveButton(getString(R.string.purchase_basic),new DelayPurchaseListener(this));
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			countdownView = inflater.inflate(R.layout.annoyingdelay,null);
			countdownText = (TextView) countdownView.findViewById(R.id.tvAnnoyingCountdown);
			countdownSeconds = COUNTDOWN_TIME;
			countdownText.setText(""+countdownSeconds);
			builder.setView(countdownView);
			// show returns the dialog, kept in countdownDialog so it can be closed from outside
			// this method.
			countdownDialog = builder.show();
			pendingFile = runpath;
			countdownFinished = false;
			// Create a handler to update the countdown
			final Handler countdownHandler = new Handler();
			// First call, delay to leave dialog on screen
			countdownHandler.postDelayed(new CountdownRunnable(this, countdownHandler),2000);
		}
	}

	/**
	 * Hands the archive to the system installer through ACTION_VIEW with the package MIME type;
	 * NEW_TASK starts it in its own task.
	 */
	void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * mkdir creates one level only, so the parent must already exist; prepareDirectories therefore
	 * creates parents before children. On failure it shows the storage error dialog and returns
	 * false.
	 */
	private boolean createDirectory(String dirpath) {
		boolean exists = false;
		try {
			File dir = new File(dirpath);
			if (!dir.isDirectory()) {
				if (!dir.mkdir()) {
					showStorageError(R.string.error_create_directory);
				}
				else {
					exists = true;
				}
			} else {
				exists = true;
			}
		}
		catch (Exception e) {
			showStorageError(R.string.error_create_directory);
		}
		return exists;
	}

	// Turns "major.minor.patch" into major*10000 + minor*100 + patch, 0 if invalid
	static int parseVersionCode(String versionString) {
		int result = 0;
		if (versionString != null && versionString.length() > 0) {
			String field = StringUtils.getField(versionString, 0, '.');
			if (field.length() <= 0) field = "0";
			int code = 0;
			try {code = Integer.parseInt(field);} catch (Exception E) {return result;}
			code *= 100;
			field = StringUtils.getField(versionString, 1, '.');
			if (field.length() <= 0) field = "0";
			try {code += Integer.parseInt(field);} catch (Exception E) {return result;}
			code *= 100;
			field = StringUtils.getField(versionString, 2, '.');
			if (field.length() <= 0) field = "0";
			try {code += Integer.parseInt(field); result = code;} catch (Exception E) {}
		}
		return result;
	}

	/**
	 * Non-cancelable gate whose buttons go to the export purchase and cancel listeners.
	 */
	void showExportNotAvailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.feature_not_available));
		builder.setMessage(getString(R.string.export_not_available));
		builder.setPositiveButton(getString(R.string.purchase_basic), new ExportPurchaseListener(this));
		builder.setNegativeButton(getString(R.string.cancel), new ExportCancelListener(this));
		builder.show();
	}

	/**
	 * Stores the path in selectedPath and builds entries by type, in a fixed order. Example: for
	 * "Demo.bas" the menu is Run, Edit, Compile, Export, Create shortcut, Email, Copy, Cut,
	 * Delete, Rename, Properties. Folders get Open and Zip and no Email. FileMenuClickListener
	 * receives the clicks.
	 */
	void showFileMenu(String path) {
		selectedPath = path;
		String fileExtension = TextFile.getExtension(path);
		ArrayList<String> menuItems = new ArrayList<String>();
		if (TextFile.dirExists(path)) {
			menuItems.add(getString(R.string.open));
			menuItems.add(getString(R.string.menu_zip));
		}
		if (fileExtension.equalsIgnoreCase("html")) {
			menuItems.add(getString(R.string.view));
		}
		if (fileExtension.equalsIgnoreCase("bas") || fileExtension.equalsIgnoreCase("iCode")) {
			menuItems.add(getString(R.string.run));
		}
		if (isEditable(path)) {
			menuItems.add(getString(R.string.edit));
		}
		if (fileExtension.equalsIgnoreCase("bas")) {
			menuItems.add(getString(R.string.compile));
		}
		if (fileExtension.equalsIgnoreCase("bas") || fileExtension.equalsIgnoreCase("iCode")) {
			menuItems.add(getString(R.string.menu_export));
		}
		if (fileExtension.equalsIgnoreCase("bas")) {
			menuItems.add(getString(R.string.menu_create_shortcut));
		}
		if (fileExtension.equalsIgnoreCase("apk")) {
			menuItems.add(getString(R.string.menu_install_apk));
		}
		if (fileExtension.equalsIgnoreCase("zip")) {
			menuItems.add(getString(R.string.menu_unzip));
		}
		if (!TextFile.dirExists(path)) {
			menuItems.add(getString(R.string.email));
		}
		menuItems.add(getString(R.string.menu_copy));
		menuItems.add(getString(R.string.menu_cut));
		menuItems.add(getString(R.string.delete));
		menuItems.add(getString(R.string.menu_rename));
		menuItems.add(getString(R.string.menu_properties));
		fileMenuItems = menuItems.toArray(new String[menuItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView menuList = new ListView(getApplicationContext());
		menuList.setAdapter(new MenuListAdapter(this, this, fileMenuItems));
		builder.setView(menuList);
		menuList.setOnItemClickListener(new FileMenuClickListener(this));
		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Non-cancelable gate whose buttons go to the shortcut purchase and cancel listeners.
	 */
	void showShortcutsNotAvailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.feature_not_available));
		builder.setMessage(getString(R.string.shortcuts_not_available));
		builder.setPositiveButton(getString(R.string.purchase_basic), new ShortcutPurchaseListener(this));
		builder.setNegativeButton(getString(R.string.cancel), new ShortcutCancelListener(this));
		builder.show();
	}

	/**
	 * Only the text after the last dot is replaced, so "/x/my.prog.bas" becomes "/x/my.prog.icode"
	 * and a path with no dot just gets ".icode" added. The output sits beside the source, and both
	 * paths go to Run as extras.
	 */
	void compileFile(String path) {
		// Replace the last extension with ".icode"
		int fieldCount = StringUtils.countFields(path, '.');
		String basePath;
		if (fieldCount > 1) {
			fieldCount--;
			basePath = StringUtils.getLeadingFields(path, fieldCount, '.');
		} else {
			basePath = path;
		}
		String iCodePath = basePath + ".icode";
		Run.resetState();
		Intent intent = new Intent(this, Run.class);
		intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
		intent.putExtra("com.velritix.basic.COMPILE.mgfki23tdvj65443hsdazxc35769vjlpoutewqszfhj", iCodePath);
		startActivity(intent);
	}

	@SuppressLint("SimpleDateFormat")
	static void writeUpdateTimestamp(String installDir) {
		// Write update timestamp
		TextFile timestampDat = new TextFile();
		timestampDat.open(installDir+"/update.dat","w");
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmm");
		timestampDat.writeLine(dateformat.format(new Date(System.currentTimeMillis())));
		timestampDat.close();
	}

	/**
	 * Decodes the whole image and lets ThumbnailUtils scale and crop it to 64x64; a null decode
	 * result or any exception yields the generic image icon.
	 */
	private static android.graphics.drawable.Drawable loadThumbnail(String fileName) {
		android.graphics.drawable.Drawable result;
		try {
			Bitmap dstBmp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(fileName), 64, 64);
			if (dstBmp == null) {
				result = resources.getDrawable(R.mipmap.imageicon);
			} else {
				result = new BitmapDrawable(resources,dstBmp);
			}
		} catch (Exception e1) {
			result = resources.getDrawable(R.mipmap.imageicon);
		}
		return result;
	}

	/**
	 * Returns without a dialog when selectedPath is neither an existing folder nor an existing
	 * file. The message appends the item name in parentheses after a blank line.
	 */
	void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (TextFile.dirExists(selectedPath)) {
			builder.setTitle(resources.getString(R.string.delete_folder));
			builder.setMessage(resources.getString(R.string.confirm_delete_folder) + "\n\n("
					+ TextFile.getFileName(selectedPath) + ")");
		} else {
			if (!TextFile.fileExists(selectedPath)) {
				return;
			}
			builder.setTitle(resources.getString(R.string.delete_file));
			builder.setMessage(resources.getString(R.string.confirm_delete_file) + "\n\n("
					+ TextFile.getFileName(selectedPath) + ")");
		}
		builder.setPositiveButton(resources.getString(R.string.delete), new DeleteConfirmListener(this));
		builder.setNegativeButton(resources.getString(R.string.cancel), new DeleteCancelListener(this));
		builder.show();
	}

	void emailFile(String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT,
					resources.getString(R.string.email_sent_from_velritix));
			intent.putExtra(Intent.EXTRA_TEXT,
					resources.getString(R.string.email_see_attached));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
			intent.setType("plain/text");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(appContext, resources.getString(R.string.error_no_email_app), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The previous clipboard item is set back to white before the new one turns green;
	 * cutToClipboard uses yellow for the same purpose.
	 */
	void copyToClipboard(String path) {
		if (clipboardPath != null) {
			fileAdapter.setItemColor(clipboardPath, Color.WHITE);
		}
		clipboardPath = path;
		clipboardIsCut = false;
		fileAdapter.setItemColor(path, Color.GREEN);
	}

	/**
	 * iCode files are never editable. The listed text extensions are accepted without reading the
	 * file, and any other name is decided by TextFile.isTextFile.
	 */
	static boolean isEditable(String filename) {
		boolean result = false;
		String fileExtension = TextFile.getExtension(filename);
		if (fileExtension.equalsIgnoreCase("iCode")) {
			// This is an iCode file
		} else if (fileExtension.equalsIgnoreCase("txt") || 
				fileExtension.equalsIgnoreCase("bas") ||
				fileExtension.equalsIgnoreCase("log") ||
				fileExtension.equalsIgnoreCase("css") ||
				fileExtension.equalsIgnoreCase("html")) {
			// This is a text file
			result = true;
		} else {
			if (TextFile.isTextFile(filename)) {
				result = true;
			}
		}
		return result;
	}

	void cutToClipboard(String path) {
		if (clipboardPath != null) {
			fileAdapter.setItemColor(clipboardPath, Color.WHITE);
		}
		clipboardPath = path;
		clipboardIsCut = true;
		fileAdapter.setItemColor(path, Color.YELLOW);
	}

	/**
	 * For a bas file whose iCode in iCodeDir is missing or older than the source, it only shows a
	 * compiling toast; the source path is what goes to Run in every case.
	 */
	void runFile(String path) {
		if (TextFile.getExtension(path).equalsIgnoreCase("bas")) {
			String iCodePath = iCodeDir + "/" + TextFile.getBaseName(path) + ".iCode";
			// Announce compiling when there is no up-to-date iCode
			if (!TextFile.fileExists(iCodePath) || TextFile.lastModified(path) > TextFile.lastModified(iCodePath)) {
				Toast.makeText(this, getString(R.string.compiling), Toast.LENGTH_LONG).show();
			}
		}
		Run.resetState();
		Intent intent = new Intent(this, Run.class);
		intent.putExtra("com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6", path);
		startActivity(intent);
	}

	/**
	 * Both the reference folder and its graphics folder must hold update.dat.
	 */
	static boolean referenceInstalled() {
		return TextFile.fileExists(referenceDir + "/update.dat") && TextFile.fileExists(referenceGraphicsDir + "/update.dat");
	}

	/**
	 * Copies the clipboard item into currentDir under the same name. If the target already exists
	 * it asks through a dialog and returns early, keeping the clipboard set for the listeners.
	 * After a direct copy, clearClipboard deletes the source of a cut, which turns the paste into
	 * a move, and the list is redrawn.
	 */
	void pasteClipboard() {
		if (clipboardPath != null) {
			String target = currentDir + "/" + TextFile.getFileName(clipboardPath);
			if (TextFile.dirExists(clipboardPath)) {
				if (TextFile.dirExists(target)) {
					// Ask whether to replace or merge the existing folder
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(resources.getString(R.string.menu_copy));
					builder.setMessage(resources.getString(R.string.error_dir_exists));
					builder.setPositiveButton(resources.getString(R.string.replace), new FolderReplaceListener(this));
					builder.setNeutralButton(resources.getString(R.string.merge), new FolderMergeListener(this));
					builder.setNegativeButton(resources.getString(R.string.cancel), new FolderPasteCancelListener(this));
					builder.show();
					return;
				}
				TextFile.copy(clipboardPath, target);
			} else {
				if (TextFile.fileExists(target)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(resources.getString(R.string.menu_copy));
					builder.setMessage(resources.getString(R.string.error_file_exists));
					builder.setPositiveButton(resources.getString(R.string.replace), new FileReplaceListener(this));
					builder.setNegativeButton(resources.getString(R.string.cancel), new FilePasteCancelListener(this));
					builder.show();
					return;
				}
				TextFile.copy(clipboardPath, target);
			}
			clearClipboard();
			refreshList();
		}
	}

	/**
	 * Non-cancelable, so OK and SdCardErrorOkListener are the only way out.
	 */
	private void showSdCardError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(resources.getString(R.string.storage_problem));
		builder.setMessage(resources.getString(R.string.sdcard_unavailable));
		builder.setPositiveButton(resources.getString(R.string.ok), new SdCardErrorOkListener(this));
		builder.create().show();
	}

	/**
	 * The && chain stops at the first folder that cannot be created, and createDirectory has
	 * already shown its error by then. doCopy is taken before any creation, so the samples and
	 * calcbutton.png are copied only when appDir did not exist at the start of the call. onCreate,
	 * refreshList and onResume call this, so every redraw checks the tree again.
	 */
	private boolean prepareDirectories() {
		// Create Velritix directory if it does not exist.
		boolean success = true;
		boolean doCopy = TextFile.dirExists(appDir) ? false : true;
		if (createDirectory(appDir) && createDirectory(iCodeDir) && createDirectory(referenceDir) && createDirectory(referenceGraphicsDir) &&
				createDirectory(backupDir) && createDirectory(dataDir) && createDirectory(audioDir) && createDirectory(graphicsDir) &&
				createDirectory(videoDir) && createDirectory(htmlDir)) {

			// Copy sample files
			if (doCopy) {
				BasicUtil.copyRawResource(appContext,R.raw.batterystatus,appDir+"/Battery Status.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.bitmaparraydemo,appDir+"/Bitmap Array Demo.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.bigcalc,appDir+"/Big Decimal Calc.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.multitouchdemo,appDir+"/Multi-Touch Demo.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.contactdatabase,appDir+"/Contact Database.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.polyarraydemo,appDir+"/Poly Array Demo.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.temperature,appDir+"/Temperature Graph.bas",false);
				BasicUtil.copyRawResource(appContext,R.raw.p9,appDir+"/Classic P9 Demo.bas",false);
				// Copy calcbutton.png to graphics dir.
				BasicUtil.copyRawResource(appContext,R.raw.calcbutton,graphicsDir+"/calcbutton.png",false);
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Cuts currentDir at its last slash while it is longer than storageRoot and not equal to it,
	 * so "<root>/A/B" becomes "<root>/A". At the root the folder stays the same, but the scroll
	 * position is still reset and the list redrawn.
	 */
	final void goUp() {
		// Navigate up, but not above the storage root
		if (currentDir.equalsIgnoreCase(storageRoot) == false && 
				currentDir.length() > storageRoot.length()) {
			int slashloc = currentDir.lastIndexOf('/');

			if ((slashloc >= 0) && (slashloc < currentDir.length())) {
				currentDir = currentDir.substring(0,slashloc);
			}
		}
		scrollPosition = 0;
		refreshList();
	}

	/**
	 * Shows the storage error instead when the folder tree cannot be created. Otherwise it sorts
	 * the entries case-insensitively and, with showWorkingDir set, puts folders first (leaving out
	 * the reference and backup folders), then files; without it only files are listed. An empty
	 * result hides the list. A new adapter replaces the old one and scrollPosition is applied
	 * once.
	 */
	final void refreshList() {
		// This is main file list drawing sub.
		if (prepareDirectories() == false) {
			// We were unable to access SD card or Velritix dir structure
			showSdCardError();
		} else {

			// Working dir display
			if (showWorkingDir == false) {
				workingDirLayout.setVisibility(View.GONE);
			} else {
				workingDirLayout.setVisibility(View.VISIBLE);
				String dirtext = "";
				if (currentDir.equalsIgnoreCase(storageRoot)) {
					dirtext = getString(R.string.public_storage);
					dirUpButton.setImageResource(R.mipmap.blank);
				} else {
					// The label is "../" followed by the last path segment, so ".../Data/Audio"
					// shows as "../Audio".
					int fieldCount = StringUtils.countFields(currentDir, '/');
					dirtext = "../" + StringUtils.getField(currentDir, fieldCount-1,'/');
					dirUpButton.setImageResource(R.mipmap.folderup);
				}
				workingDirText.setText(dirtext);
			}

			ListView fileList = (ListView) findViewById(R.id.lvFileBrowserList);
			// Populate with folders and files
			String[] foldersAndFiles = TextFile.listFiles(currentDir);
			// Sort the array.
			Arrays.sort(foldersAndFiles,String.CASE_INSENSITIVE_ORDER);
			int totalItemCount = foldersAndFiles.length;
			if (totalItemCount <= 0) {
				fileList.setVisibility(View.GONE);
			} else {
				// Populate an array with names to display, without path.
				String fileName;
				ArrayList<String> entryList = new ArrayList<String>();
				if (showWorkingDir) {
					// Folders first, without the reference and backup dirs
					for (int iter = 0; iter < totalItemCount; iter++) {
						fileName = currentDir+"/"+foldersAndFiles[iter];
						if (TextFile.dirExists(fileName) == true &&
								!fileName.equalsIgnoreCase(referenceDir) &&
								!fileName.equalsIgnoreCase(backupDir)) {
							entryList.add(foldersAndFiles[iter]);
						}
					}
				}
				for (int iter = 0; iter < totalItemCount; iter++) {
					fileName = currentDir+"/"+foldersAndFiles[iter];
					if (TextFile.fileExists(fileName) == true) {
						entryList.add(foldersAndFiles[iter]);
					}
				}
				if (entryList.size() <= 0) {
					fileList.setVisibility(View.GONE);
				} else {
					// Show the file list
					fileList.setVisibility(View.VISIBLE);
					fileList.setDividerHeight(1);
					fileList.setFastScrollEnabled(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						fileList.setFastScrollAlwaysVisible(true);
					}
					fileAdapter = new FileListAdapter(this,getBaseContext(),entryList.toArray(new String[entryList.size()]));
					fileList.setAdapter(fileAdapter);
					if (scrollPosition > 0) {
						fileList.setSelectionFromTop(scrollPosition,0);
						scrollPosition = 0;
					}
				}
			}
		}
	}

	/**
	 * With a cut pending this deletes the source path, so a paste followed by this call moves the
	 * item; a copy is left alone.
	 */
	final void clearClipboard() {
		// A cut item is removed from its old place
		if (clipboardIsCut) {
			TextFile.deleteFile(clipboardPath);
		}
		clipboardPath = null;
		clipboardIsCut = false;    	
	}

	/**
	 * Swaps the progress bar for the version label and refreshes its text.
	 */
	void showVersionText() {
		versionText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		updateVersionLabel();
	}

	/**
	 * Resets progressValue along with the Downloader and ZipUtil state, then schedules
	 * StatusUpdateRunnable 4000 ms later on a new handler.
	 */
	final void startTrialTimer() {
		updateVersionLabel();
		progressBar.setVisibility(View.GONE);
		versionText.setVisibility(View.VISIBLE);
		progressValue = 0;
		Downloader.reset();
		ZipUtil.reset();
		demoStarted = false;
		Handler h = new Handler();
		h.postDelayed(new StatusUpdateRunnable(this, h), 4000);
	}

	/**
	 * The notice appears only when latestVersion parses to a nonzero code above appVersion's.
	 * Example: app "1.2.3" gives 10203 and latest "1.3.0" gives 10300, so the label gains the
	 * upgrade text and "1.3.0".
	 */
	final void updateVersionLabel() {
		boolean newVersionAvailable = false;
		String versionLabel = getString(R.string.trial_version);
		if (parseVersionCode(latestVersion) != 0 && 
				parseVersionCode(latestVersion) > parseVersionCode(appVersion)) {
			newVersionAvailable = true;
		}
		if (newVersionAvailable == false) {
			versionLabel += " " + appVersion;
			versionText.setText(versionLabel);
		}
		else {
			versionLabel += " " + appVersion + " - " + 
					resources.getString(R.string.upgrade_available) + " - " + 
					latestVersion;
			versionText.setText(versionLabel);
		}
	}

	/**
	 * Runs only when the reference folder exists and purchased is false. Because nextUpdateCheck
	 * is static, checks are limited to one per hour across Console instances in the process, and
	 * each check runs on its own background thread.
	 */
	final void checkForUpdates() {
		if (TextFile.dirExists(referenceDir)) {
			if (purchased == false) {
				long t = System.currentTimeMillis();
				// Check for updates once every 60 minutes.
				if (t >= nextUpdateCheck) {
					// 60 * 60000 is 3600000 ms. The next time is set before the thread starts, so
					// another call within the hour starts no second check, even when this one
					// fails.
					nextUpdateCheck = t + 60 * 60000;
					// Launch thread to carry out that check
					(new Thread(new UpdateCheckRunnable(this))).start();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = getBaseContext();
		resources = getResources();
		storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		appDir = storageRoot+"/Velritix.Basic";
		iCodeDir = appDir+"/iCode";
		referenceDir = appDir+"/Reference";
		referenceGraphicsDir = referenceDir+"/graphics";
		backupDir = appDir+"/Backup";
		dataDir = appDir+"/Data";
		audioDir = dataDir+"/Audio";
		graphicsDir = dataDir+"/Graphics";
		videoDir = dataDir+"/Video";
		htmlDir = dataDir+"/Html";

		// Only the first instance in a process starts at appDir; later instances keep the folder
		// the user left.
		if (currentDir == null) {
			currentDir = appDir;
		}

		// JOTA Text Editor keyword bank in user storage.
		jotaKeywordDir = storageRoot+"/.jota/keyword/user";

		// If the extra is set in the intent, someone has asked to run a program.
		String runpath = getIntent().getStringExtra("com.velritix.basic.AUTORUN");

		// In case of autorun, do not draw the console screen, just check run access
		// and exit.
		if (runpath != null) {
			// On the autorun path no layout is set and the activity finishes right after the demo
			// check.
			checkDemoAccess(runpath);
			finish();
		} else {
			// If autorun is null, show regular console
			setContentView(R.layout.console);

			// Attach event handler to "Show Details" button
			detailsButton = (ImageButton) findViewById(R.id.bnShowDetails);
			detailsButton.setOnClickListener(new DetailsButtonListener(this));

			workingDirLayout = (LinearLayout) findViewById(R.id.llWorkingDir);
			Button moreButton = (Button) findViewById(R.id.bnConsoleMore);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Make more button appear less obtrusive
				moreButton.setAlpha(0.3f);
			}
			moreButton.setOnClickListener(new ConsoleMoreListener(this));

			dirUpButton = (ImageButton) findViewById(R.id.bnDirUp);
			dirUpButton.setOnClickListener(new DirUpListener(this));

			workingDirText = (TextView) findViewById(R.id.tvWorkingDir);
			try {
				// On failure appVersion becomes empty, which parseVersionCode turns into 0.
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch (Exception E) {
				appVersion="";
			}
			versionText = (TextView) findViewById(R.id.tvVersion);
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			String versionLabel = getString(R.string.trial_version) + " " + appVersion;
			versionText.setText(versionLabel);
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			// Check if storage dir structure is available and is writable.
			// Check is done after attempt has been made to create structure.
			if (prepareDirectories() == false) {
				// We were unable to access SD card or Velritix dir structure
				showSdCardError();
			} else {
				// Load an ad, keep it hidden and show it after a delay
				AdView adView = (AdView) findViewById(R.id.adView);
				// The ad loads while hidden; ShowAdRunnable gets the view and runs 5000 ms later.
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setVisibility(View.GONE);
				Handler handler = new Handler();
				handler.postDelayed(new ShowAdRunnable(this, adView), 5000);

				// We have SD card, and Velritix dir structure was created, refresh file list
				refreshList();

				// Check for updates
				checkForUpdates();

				// Start trial timer
				startTrialTimer();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentDir.equalsIgnoreCase(appDir)) {
				finish();
			} else if (currentDir.equalsIgnoreCase(storageRoot)) {
				navigateTo (appDir);
			} else {
				goUp();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (prepareDirectories() == false) {
			// We were unable to access SD card or Velritix dir structure
			showSdCardError();
		} else {
			refreshList();
		}
	}

}
