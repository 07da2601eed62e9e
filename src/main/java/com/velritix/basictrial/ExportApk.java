/*
 * Builds a zipped Android Studio project from an .iCode program. The user picks the program and an
 * optional data folder from external storage and fills in package, version, storage and permission
 * settings. Settings are read from and written to a key=value .project file next to the .iCode
 * file, and loadIcodeFile and the export thread use the same keys. The two Browse buttons fill the
 * shared dialogItems array and then open dialog 1 or 2, whose row clicks read that same array.
 * Export runs validateInputs on the UI thread, then a worker thread saves settings and calls
 * generateProject, and handler posts the outcome back through exportDoneTask.
 */
package com.velritix.basictrial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.basiccore.StringUtils;
import com.velritix.basiccore.TextFile;
import com.velritix.basiccore.ZipUtil;

import java.util.Arrays;

public class ExportApk extends Activity {

	/**
	 * Row texts of whichever browse dialog was opened last; list clicks index into it by position,
	 * so its order must match what MenuRowAdapter displays.
	 */
	String[] dialogItems;  // List that may be displayed by showDialog

	// Controls
	private EditText icodeFileInput;
	/**
	 * Holds a folder name relative to dataDir, not a full path; empty means the project gets no
	 * data, and "{None}" in the browse list clears it.
	 */
	EditText dataDirInput;
	private EditText organizationInput;
	private EditText companyInput;
	private EditText appNameInput;
	/**
	 * Besides showing the package name, this view is the source processTemplate reads for
	 * %PackageName%, so it must be refreshed by updatePackageName after any change to
	 * organization, company or app name.
	 */
	private TextView packageNameView;
	private EditText versionNumInput;
	private EditText versionNameInput;
	private CheckBox  internalStorageBox;
	private EditText externalFolderInput;
	private CheckBox  updateDataVersionBox;
	private CheckBox  bluetoothBox;
	private CheckBox  cameraBox;
	private CheckBox  gpsBox;
	private CheckBox  networkBox;
	private CheckBox  vibrateBox;
	private CheckBox  wakelockBox;
	private Button exportButton;

	/**
	 * Created with the activity, so it posts to the UI thread; the export thread uses it to run
	 * exportDoneTask where toasts and finish() may be called.
	 */
	private Handler handler = new Handler();
	/**
	 * Both are set in onCreate under external storage; icodeDir is replaced by the folder of an
	 * .iCode file passed in the intent.
	 */
	private String icodeDir, dataDir;
	/**
	 * Written by the export thread just before it posts exportDoneTask, which reads it afterwards
	 * on the UI thread.
	 */
	private boolean exportFailed;

	// 1 = Show a popup so user can browse to/select an .iCode file
	// 2 = Show a popup so user can browse to/select the data directory

	// Called when export is done.  Just informs the user, and then finishes this activity
	private Runnable exportDoneTask = new Runnable()
	{
		public final void run()
		{
			// After the toast the activity closes, so the export button disabled during export is
			// never re-enabled.
			showToast(exportFailed ? R.string.exportFailed : R.string.exportComplete);
			finish();
		}
	};

	/**
	 * Produces the "0"/"1" form that setBoxFromString reads back from the .project file.
	 */
	private static String boxToString(CheckBox box){
		String value = "0";
		if (box.isChecked()) value = "1";
		return value;
	}

	/**
	 * The external folder name only matters when internal storage is off: validateInputs requires
	 * it and processTemplate adds storage permissions only in that case.
	 */
	private void updateExternalFolderVisibility(){
		if (internalStorageBox.isChecked()){
			externalFolderInput.setVisibility(View.GONE);
		}
		else
			externalFolderInput.setVisibility(View.VISIBLE);
	}

	private void showToast(int resourceId){
		Toast.makeText(getApplicationContext(), getString(resourceId), Toast.LENGTH_LONG).show();
	}

	/**
	 * Values other than "0" or "1", such as "true" or an empty string, leave the box unchanged, so
	 * a malformed .project entry keeps the current setting.
	 */
	private static void setBoxFromString(CheckBox box, String value){
		if (value.equalsIgnoreCase("0"))
			box.setChecked(false);
		else  if (value.equalsIgnoreCase("1"))
			box.setChecked(true);
	}

	/**
	 * filename is a bare name resolved against icodeDir. Defaults are set first and values from
	 * the .project file override them; for example "My Game.iCode" yields the external folder
	 * "MyGame" unless the file says otherwise.
	 */
	private void loadIcodeFile(String filename){
		icodeFileInput.setText(filename);

		// Set defaults
		appNameInput.setText(TextFile.getBaseName(filename));
		externalFolderInput.setText(sanitizeName(TextFile.getBaseName(filename)));

		// Load project values
		String filepath = icodeDir + "/" + TextFile.getBaseName(icodeFileInput.getText().toString()) + ".project";
		if (TextFile.fileExists(filepath)){
			TextFile tf = new TextFile();
			tf.open(filepath, "r");
			while (!tf.eof()){
				String line = tf.readLine();
				// Only lines that split into exactly two fields on '=' are used; a value that
				// itself contains '=' gives more fields and is ignored.
				if (StringUtils.countFields(line, '=') == 2){
					String key = StringUtils.getField(line, 0, '=');
					String value = StringUtils.getField(line, 1, '=');

					// Keys match case-insensitively, unknown keys are ignored, and a key repeated
					// later in the file wins.
					if (key.equalsIgnoreCase("DataDir"))
						dataDirInput.setText(value);
					if (key.equalsIgnoreCase("Organization"))
						organizationInput.setText(value);
					if (key.equalsIgnoreCase("Company"))
						companyInput.setText(value);
					if (key.equalsIgnoreCase("AppName"))
						appNameInput.setText(value);
					if (key.equalsIgnoreCase("VersionNum"))
						versionNumInput.setText(value);
					if (key.equalsIgnoreCase("VersionName"))
						versionNameInput.setText(value);
					// Visibility is set here as well because setChecked from code does not fire
					// the click listener that normally updates it.
					if (key.equalsIgnoreCase("UseInternalStorage")){
						setBoxFromString(internalStorageBox, value);
						if (internalStorageBox.isChecked())
							externalFolderInput.setVisibility(View.GONE);
						else
							externalFolderInput.setVisibility(View.VISIBLE);

					}
					if (key.equalsIgnoreCase("ExternalDataFolder"))
						externalFolderInput.setText(value);
					if (key.equalsIgnoreCase("UpdateDataVersion"))
						setBoxFromString(updateDataVersionBox, value);
					if (key.equalsIgnoreCase("UseBluetooth"))
						setBoxFromString(bluetoothBox, value);
					if (key.equalsIgnoreCase("UseCamera"))
						setBoxFromString(cameraBox, value);
					if (key.equalsIgnoreCase("UseGPS"))
						setBoxFromString(gpsBox, value);
					if (key.equalsIgnoreCase("UseNetwork"))
						setBoxFromString(networkBox, value);
					if (key.equalsIgnoreCase("UseVibrate"))
						setBoxFromString(vibrateBox, value);
					if (key.equalsIgnoreCase("UseWakelock"))
						setBoxFromString(wakelockBox, value);
				}
			}
			tf.close();
		}

		// Called once more so the preview matches the loaded values even when none of the three
		// watched fields changed text.
		updatePackageName();
	}

	/**
	 * Keeps only ASCII digits, letters and periods, in their original order, so spaces,
	 * underscores, hyphens and accented letters are dropped. For example "Acme Co_1.x" becomes
	 * "AcmeCo1.x", and input with none of these characters becomes "".
	 */
	private static String sanitizeName(String name){
		StringBuilder sb = new StringBuilder();
		for (int z = 0; z < name.length(); z++){
			boolean ok = false;
			if (name.charAt(z) >= '0' && name.charAt(z) <= '9') ok = true;
			else if (name.charAt(z) >= 'a' &&  name.charAt(z) <= 'z') ok = true;
			else if (name.charAt(z) >= 'A' &&  name.charAt(z) <= 'Z') ok = true;
			else if (name.charAt(z) == '.') ok = true;
			if (ok){
				sb.append(name.charAt(z));
			}
		}
		return sb.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_apk);

		// Set Basic folders
		String basicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Velritix.Basic";
		// These two folders are where the Browse buttons look; validation and generateProject
		// resolve all relative names against them.
		icodeDir = basicDir + "/iCode";
		dataDir = basicDir + "/Data";

		// Set up Controls
		icodeFileInput = (EditText)this.findViewById(R.id.etIcodeFile);
		Button btnIcodeBrowse = (Button)this.findViewById(R.id.bnIcodeBrowse);
		btnIcodeBrowse.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Names are counted first so dialogItems can be sized exactly, then filled in a
				// second pass; the extension test ignores case, so "game.ICODE" is listed too.
				String[] names = TextFile.listFiles(icodeDir);
				int count = 0;
				for (int z = 0; z < names.length; z++){
					if (TextFile.getExtension(names[z]).equalsIgnoreCase("iCode")) count++;
				}
				if (count <= 0)
					showToast(R.string.noIcodeFilesFound);
				else {
					dialogItems = new String[count];
					int index = 0;
					for (int z = 0; z < names.length; z++){
						if (TextFile.getExtension(names[z]).equalsIgnoreCase("iCode")){
							dialogItems[index] = names[z]; index++;
						}
					}
					// Sorted after filtering and before the dialog is built, so list position p is
					// dialogItems[p].
					Arrays.sort(dialogItems, String.CASE_INSENSITIVE_ORDER);
					// Removed before each showing and after each pick (removeDialog), so every
					// showDialog(1) rebuilds the dialog from the current dialogItems. A dialog kept
					// from before would still show the old list.
					removeDialog(1);
					showDialog(1);
				}
			}
		});
		dataDirInput = (EditText)this.findViewById(R.id.etDataDir);
		Button btnDataBrowse = (Button)this.findViewById(R.id.bnDataBrowse);
		btnDataBrowse.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String[] names = TextFile.listFiles(dataDir);
				int count = 0;
				for (int z = 0; z < names.length; z++){
					if (TextFile.dirExists(dataDir + "/" + names[z])) count++;
				}
				if (count <= 0)
					showToast(R.string.noDataDirsFound);
				else {
					// Here the full listing is sorted before filtering, so the folders come out in
					// order after the fixed "{None}" entry at index 0.
					Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
					// One extra slot for "{None}", which lets the user clear a data folder chosen
					// earlier.
					dialogItems = new String[count + 1];
					dialogItems[0] = "{None}";
					int index = 1;
					for (int z = 0; z < names.length; z++){
						if (TextFile.dirExists(dataDir + "/" + names[z])){
							dialogItems[index] = names[z]; index++;
						}
					}
					removeDialog(2);
					showDialog(2);
				}
			}
		});
		organizationInput = (EditText)this.findViewById(R.id.etOrganization);
		//Set text listener
		organizationInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updatePackageName();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		companyInput = (EditText)this.findViewById(R.id.etCompanyName);
		//Set text listener
		companyInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updatePackageName();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		appNameInput = (EditText)this.findViewById(R.id.etAppName);
		//Set text listener
		appNameInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updatePackageName();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		packageNameView = (TextView)this.findViewById(R.id.tvPackageName);
		versionNumInput = (EditText)this.findViewById(R.id.etVersionNum);
		versionNameInput = (EditText)this.findViewById(R.id.etVersionName);
		internalStorageBox = (CheckBox)this.findViewById(R.id.cbInternalStorage);
		externalFolderInput = (EditText)this.findViewById(R.id.etExternalDataFolder);
		// Internal storage is the default, and the folder field is hidden before any project
		// values are loaded.
		internalStorageBox.setChecked(true);
		updateExternalFolderVisibility();
		internalStorageBox.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				updateExternalFolderVisibility();
			}
		});

		updateDataVersionBox = (CheckBox)this.findViewById(R.id.cbUpdateDataVersion);
		bluetoothBox = (CheckBox)this.findViewById(R.id.cbBluetooth);
		cameraBox = (CheckBox)this.findViewById(R.id.cbCamera);
		gpsBox = (CheckBox)this.findViewById(R.id.cbGPS);
		networkBox = (CheckBox)this.findViewById(R.id.cbNetwork);
		vibrateBox = (CheckBox)this.findViewById(R.id.cbVibrate);
		wakelockBox = (CheckBox)this.findViewById(R.id.cbWakelock);

		exportButton = (Button)this.findViewById(R.id.bnExport);
		exportButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (validateInputs()){
					// Disabled so a second tap cannot start another thread that writes the same
					// .project, template and zip files.
					exportButton.setEnabled(false);
					showToast(R.string.exportingProject);
					new Thread(new Runnable() {
						public final void run() {

							// Save the project file so it is remembered next time
							String filepath = icodeDir + "/" + TextFile.getBaseName(icodeFileInput.getText().toString()) + ".project";
							TextFile tf = new TextFile();
							tf.open(filepath, "w");
							tf.writeLine("DataDir=" + dataDirInput.getText().toString());
							tf.writeLine("Organization=" + organizationInput.getText().toString());
							tf.writeLine("Company=" + companyInput.getText().toString());
							tf.writeLine("AppName=" + appNameInput.getText().toString());
							tf.writeLine("VersionNum=" + versionNumInput.getText().toString());
							tf.writeLine("VersionName=" + versionNameInput.getText().toString());
							tf.writeLine("UseInternalStorage=" + boxToString(internalStorageBox));
							tf.writeLine("ExternalDataFolder=" + externalFolderInput.getText().toString());
							tf.writeLine("UpdateDataVersion=" + boxToString(updateDataVersionBox));
							tf.writeLine("UseBluetooth=" + boxToString(bluetoothBox));
							tf.writeLine("UseCamera=" + boxToString(cameraBox));
							tf.writeLine("UseGPS=" + boxToString(gpsBox));
							tf.writeLine("UseNetwork=" + boxToString(networkBox));
							tf.writeLine("UseVibrate=" + boxToString(vibrateBox));
							tf.writeLine("UseWakelock=" + boxToString(wakelockBox));
							tf.close();

							// generateProject returns true on success, so its negation is the
							// failure flag exportDoneTask reports.
							exportFailed = !generateProject();
							// Clearing any pending copy first means only one completion task is
							// queued.
							handler.removeCallbacks(exportDoneTask);
							handler.post(exportDoneTask);
						}
					}).start();
				}
			}
		});

		exportButton.setEnabled(true);


		// If passed icode filename, load the project
		String fileToLoad = getIntent().getStringExtra("com.velritix.basic.ExportApk.FILENAME");
		if (TextFile.fileExists(fileToLoad)){
			if (TextFile.getExtension(fileToLoad).equalsIgnoreCase("iCode")){
				// Taking the file's folder as icodeDir makes browsing, the .project file and the
				// generated zip all use that folder.
				icodeDir = TextFile.getDirectory(fileToLoad);
				loadIcodeFile(TextFile.getFileName(fileToLoad));
			}
			else {
				loadIcodeFile(TextFile.getBaseName(fileToLoad) + ".iCode");
			}
		}

	} //onCreate

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for ids other than 1 and 2.
		Dialog dialog = null;
		// Android builds a list left open again after a rotation, before any Browse has filled
		// dialogItems: it is then left out.
		if (dialogItems == null) return dialog;
		switch(id) {

		// File browser
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ListView listView = new ListView(getApplicationContext());
			// The adapter is given the current dialogItems, the same array the click handler below
			// indexes.
			MenuRowAdapter ad = new MenuRowAdapter(this, dialogItems);
			listView.setFastScrollEnabled(true);
			listView.setAdapter(ad);
			builder.setView(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> a, View view, int position, long id) {
					// dialogItems still holds the array this dialog was built from, because it is
					// only replaced right before the next showDialog, which rebuilds the dialog.
					loadIcodeFile(dialogItems[position]);
					// Dropping the dialog after a pick makes the next showDialog(1) build a fresh
					// one from the new dialogItems.
					removeDialog(1);
				}
			});
			dialog = builder.create();
			break;

			// Data Dir browser
		case 2:
			builder = new AlertDialog.Builder(this);
			listView = new ListView(getApplicationContext());
			ad = new MenuRowAdapter(this, dialogItems);
			listView.setFastScrollEnabled(true);
			listView.setAdapter(ad);
			builder.setView(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> a, View view, int position, long id) {
					String s = dialogItems[position];
					// "{None}" is matched by its text, so a data folder named exactly "{None}"
					// would also clear the field.
					if (s.equalsIgnoreCase("{None}")) dataDirInput.setText("");
					else dataDirInput.setText(s);
					removeDialog(2);
				}
			});
			dialog = builder.create();
			break;
		}

		return dialog;
	} // onCreateDialog


	/* ***************************************************************************************
	 * Internal Adapter Class that shows the rows of the browse dialogs
	 **************************************************************************************** */
	@SuppressLint("InflateParams")
	private final class MenuRowAdapter extends ArrayAdapter<String> {
		/**
		 * Kept so getView can look up row text by position.
		 */
		private String[] items;

		public MenuRowAdapter(Context context, String[] items) {
			super(context, R.layout.menulistrow, R.id.tvMenuRowText, items);
			this.items = items;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			// Only a new row view is inflated; the styling below runs on every call so a reused
			// row looks the same as a new one.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)ExportApk.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, which is what the InflateParams suppression above the
				// class covers.
				convertView = vi.inflate(R.layout.menulistrow, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.tvMenuRowText);
			tv.setText(items[position]);
			tv.setTextSize(24);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.GREEN);
			tv.setBackgroundColor(Color.BLACK);
			return convertView;
		}
	}

	/*******************************************************************************************
	 * FUNCTION updatePackageName
	 *  Updates the PackageName display.  It should display the value that will be used
	 *  when exporting the project.
	 ********************************************************************************************/
	private void updatePackageName(){
		/*
 		%Organization%.%Company%.%AppName%

 		sanitize: Remove all values except alphanumeric and periods
		 */
		String organization = organizationInput.getText().toString().trim();
		// Empty fields fall back to string resources so the preview always has three parts, even
		// before validation would accept them.
		if (organization.length() <= 0) organization = getString(R.string.organization);

		String company = companyInput.getText().toString().trim();
		if (company.length() <= 0) company = getString(R.string.company);

		String appName = appNameInput.getText().toString().trim();
		if (appName.length() <= 0) appName = getString(R.string.appName);

		// Example: "Acme Inc", "Dev-Team" and "My Game" join to "Acme Inc.Dev-Team.My Game", which
		// sanitizing and lower-casing turn into "acmeinc.devteam.mygame". Periods typed inside a
		// field pass through and add segments.
		String packageName = organization + "." + company + "." + appName;
		packageName = sanitizeName(packageName);
		packageName = packageName.toLowerCase();
		packageNameView.setText(packageName);
	}

	/*******************************************************************************************
	 * FUNCTION validateInputs
	 * For exporting an APK, validate all input values.  If a value is invalid, display a toast
	 * so user knows how to fix it.
	 ********************************************************************************************/
	private boolean validateInputs(){
		// Checks run in a fixed order and stop at the first failure, which shows one toast and
		// focuses that field; result becomes true only when all checks pass.
		boolean result = false;

		// Must have an .iCode file starting with a letter
		String filename = icodeFileInput.getText().toString();
		// An empty name becomes ' ', which fails the letter test just like a name starting with a
		// digit.
		char firstChar = filename.length() > 0 ? filename.charAt(0) : ' ';
		if (!(firstChar >= 'a' && firstChar <= 'z' || firstChar >= 'A' && firstChar <= 'Z'))
			showToast(R.string.noIcodeMustBeAlpha);
		else {
			// The name is resolved against icodeDir, so a file that was deleted after it was
			// picked is caught here.
			if (!TextFile.fileExists(icodeDir + "/" + filename)){
				showToast(R.string.noIcodeFilesFound);
			}
			else {
				// Must have organization at least 1 letter, digit or period long
				if (sanitizeName(organizationInput.getText().toString()).length() <= 0){
					showToast(R.string.noOrganization);
					organizationInput.requestFocus();
				}
				else {
					// Must have Company at least 1 letter, digit or period long
					if (sanitizeName(companyInput.getText().toString()).length() <= 0){
						showToast(R.string.noCompany);
						companyInput.requestFocus();
					}
					else {
						// Must have app name at least 1 letter, digit or period long
						if (sanitizeName(appNameInput.getText().toString()).length() <= 0){
							showToast(R.string.noAppName);
							appNameInput.requestFocus();
						}
						else {
							// Must have version a positive number
							boolean ok = false;
							try {
								// "0" and "-3" parse but fail the n > 0 test; "", "1.5" and values
								// beyond int range throw and are rejected by the empty catch.
								int n = Integer.parseInt(versionNumInput.getText().toString());
								if (n > 0) ok = true;
							} catch (Exception e) { }
							if (!ok){
								showToast(R.string.badVersion);
								versionNumInput.requestFocus();
							}
							else {
								// Must have a version name
								if (versionNameInput.getText().toString().trim().length() <= 0){
									showToast(R.string.noVersionName);
									versionNameInput.requestFocus();
								}
								else {
									// If using external folder, the name must be at least 1 char
									result = true;
									// result is set to true just above and is reset only when
									// external storage is chosen without a folder name.
									if (!internalStorageBox.isChecked() && externalFolderInput.getText().toString().trim().length() <= 0){
										showToast(R.string.noExternalFolder);
										externalFolderInput.requestFocus();
										result = false;
									} // external folder
								} // version name
							} // version number
						} // appName
					} // company
				} //organization
			} // ok to have icode file
		}

		return result;
	} //validateInputs


	/*******************************************************************************************
	 * FUNCTION processTemplate(String filepath)
	 * Takes the template in the given file, and replaces the various '%xxxxx%' values
	 * with their value.
	 ********************************************************************************************/
	private boolean processTemplate(String filepath){
		// Returns false only when the file is missing, and otherwise true. Output goes to a
		// sibling file whose extension is replaced by ".tmp", for example AndroidManifest.xml to
		// AndroidManifest.tmp, which then replaces the original.
		boolean result = false;
		if (TextFile.fileExists(filepath)){
			result = true;
			String appName = appNameInput.getText().toString();
			String packageName = packageNameView.getText().toString();
			String versionNum = versionNumInput.getText().toString();
			String versionName = versionNameInput.getText().toString();
			String externalFolder = externalFolderInput.getText().toString();
			String outputFile = filepath.replace("." + TextFile.getExtension(filepath), "." + "tmp");
			TextFile tfIn = new TextFile();
			TextFile tfOut = new TextFile();
			tfIn.open(filepath, "r");
			tfOut.open(outputFile, "w");
			while (!tfIn.eof()){
				String line = tfIn.readLine();
				// Every placeholder is replaced wherever it appears in the line; the app name goes
				// in as typed, while the package name comes from packageNameView, already
				// sanitized.
				line = line.replace("%PackageName%", packageName);
				line = line.replace("%AppName%", appName);
				line = line.replace("%VersionNum%", versionNum);
				line = line.replace("%VersionName%", versionName);
				line = line.replace("%UseInternalStorage%", internalStorageBox.isChecked()?"true":"false");
				line = line.replace("%UpdateDataVersion%", updateDataVersionBox.isChecked()?"true":"false");
				// An empty folder becomes a bare null, and any other value is wrapped in double
				// quotes, so MyGame is written as "MyGame".
				if (externalFolder.length() <= 0)
					line = line.replace("%ExternalDataFolder%", "null");
				else
					line = line.replace("%ExternalDataFolder%", "\"" + externalFolder + "\"");

				// Process permissions
				if (line.contains("%Permissions%")){
					// Storage permissions are emitted only when data lives in the external folder.
					if (!internalStorageBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.READ_EXTERNAL_STORAGE\" />");
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" />");
						tfOut.writeLine("");
					}
					if (bluetoothBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.BLUETOOTH_ADMIN\" />");
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.BLUETOOTH\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("        android:name=\"android.hardware.bluetooth\"");
						tfOut.writeLine("        android:required=\"false\" />");
						tfOut.writeLine("");
					}
					if (cameraBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.CAMERA\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("        android:name=\"android.hardware.camera\"");
						tfOut.writeLine("        android:required=\"false\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("        android:name=\"android.hardware.camera.front\"");
						tfOut.writeLine("        android:required=\"false\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("        android:name=\"android.hardware.camera.autofocus\"");
						tfOut.writeLine("        android:required=\"false\" />");
						tfOut.writeLine("");
					}
					if (gpsBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\" />");
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("    android:name=\"android.hardware.location\"");
						tfOut.writeLine("    android:required=\"false\" />");
						tfOut.writeLine("    <uses-feature");
						tfOut.writeLine("    android:name=\"android.hardware.location.gps\"");
						tfOut.writeLine("    android:required=\"false\" />");
						tfOut.writeLine("");
					}
					if (networkBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.INTERNET\" />");
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />");
						tfOut.writeLine("");
					}
					if (vibrateBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.VIBRATE\" />");
						tfOut.writeLine("");
					}
					if (wakelockBox.isChecked()){
						tfOut.writeLine("    <uses-permission android:name=\"android.permission.WAKE_LOCK\" />");
						tfOut.writeLine("");
					}
				} // %Permissions%
				else {
					// Write the line being processed
					tfOut.writeLine(line);
				}
			}
			tfIn.close();
			tfOut.close();
			// The original is deleted first so the rename can take its name.
			TextFile.deleteFile(filepath);
			TextFile.rename(outputFile, filepath);
		} //ok
		return result;
	} //processTemplate


	/*******************************************************************************************
	 * FUNCTION generateProject
	 * Generate the project.
	 * 1) Copy the raw project template to /iCode/projecttemplate.zip and extract it
	 *    to /iCode/projecttemplate
	 * 2) Rename the template folder to /iCode/%AppName%
	 * 3) Rename the java sub folders to
	 *    /app/src/main/java/%Organization%/%Company%/%AppName%
	 * 4) Process the following files, translating items such as %AppName%, %Permissions%, etc
	 *    - /.idea/.name
	 *    - /app/build.gradle
	 *    - /app/src/main/AndroidManifest.xml
	 *    - /app/src/main/java/%Organization%/%Company%/%AppName%/AutoRun.java
	 *    - /app/src/main/res/values/strings.xml
	 * 5) Copy the specified .icode file to:
	 *    /app/src/main/res/raw/program.icode (change name)
	 * 6) Zip the specified data directory (or an empty file if not specified) to:
	 *    /app/src/main/res/raw/data.zip
	 * 7) Zip the project folder as /iCode/%AppName%.zip
	 * 8) Delete the /iCode/%AppName% folder
	 ********************************************************************************************/
	private boolean generateProject(){
		// Starting at true makes the method return false when the bundled template cannot be
		// copied, since the whole body is then skipped.
		boolean fail = true;

		// Set all needed paths
		String templateZipFile = icodeDir + "/" + "projecttemplate.zip";
		String templateZipFolder = icodeDir + "/" + "projecttemplate";

		// Place the project template zip in the iCode dir
		if (BasicUtil.copyRawResource(this.getBaseContext(), R.raw.projecttemplate, templateZipFile, true)){

			// Delete any existing projecttemplate folder
			if (TextFile.dirExists(templateZipFolder))
				TextFile.deleteDir(templateZipFolder);

			// Decompress the Android Studio Template
			try {
				// The renames below expect the archive to unpack into icodeDir/projecttemplate.
				ZipUtil.unzip(templateZipFile, icodeDir);
			} catch (Exception e) {
				return false;
			}


			// Delete the zip file
			if (TextFile.deleteFile(templateZipFile) != 0)
				return false;

			// Rename to target project name
			String appName = appNameInput.getText().toString();
			// The project folder uses the app name as typed, spaces included; only the Java
			// package folders below use the sanitized, lower-case form.
			String appFolder = icodeDir + "/" + appName;

			// Delete any existing project folder of the same name
			if (TextFile.dirExists(appFolder))
				TextFile.deleteDir(appFolder);

			TextFile.rename(templateZipFolder, appFolder);

			// Rename com sub folders to organization, company, appname
			String root = appFolder + "/app/src/main/java";
			String comDir, parentDir, newDir;
			// The template's com/company/appname tree is renamed one level at a time, and each
			// later step builds its path from the level already renamed. For example "Acme", "Dev"
			// and "My Game" give java/acme/dev/mygame.
			comDir = root + "/com";
			String organization = sanitizeName(organizationInput.getText().toString()).toLowerCase();
			newDir = root + "/" + organization;
			TextFile.rename(comDir, newDir);

			parentDir = root + "/" + organization;
			String company = sanitizeName(companyInput.getText().toString()).toLowerCase();
			newDir = parentDir + "/" + company;
			TextFile.rename(parentDir + "/company", newDir);

			parentDir = root + "/" + organization + "/" + company;
			newDir = parentDir + "/" + sanitizeName(appName).toLowerCase();
			TextFile.rename(parentDir + "/appname", newDir);

			// Set the AutoRun.java file path
			String filepath = parentDir + "/" + sanitizeName(appName).toLowerCase() + "/AutoRun.java";

			// Process special template files
			fail = true;
			// Nested so the first missing template file stops the rest and leaves fail true.
			if (processTemplate(appFolder + "/.idea/.name")){
				if (processTemplate(appFolder + "/app/build.gradle")){
					if (processTemplate(appFolder + "/app/src/main/AndroidManifest.xml")){
						if (processTemplate(filepath)){
							if (processTemplate(appFolder + "/app/src/main/res/values/strings.xml")){
								fail = false;
							}
						}
					}
				}
			}
			if (fail) return false;


			// Put the icode file into the project
			String icodeFilepath = icodeDir + "/" + icodeFileInput.getText().toString();
			// The program is always stored under the fixed name program.icode, whatever the source
			// file is called.
			if (TextFile.copy(icodeFilepath, appFolder + "/app/src/main/res/raw/program.icode") != 0)
				return false;

			// Create the data zip in the target
			String targetDataZip = appFolder + "/app/src/main/res/raw/data.zip";

			// A trimmed, non-empty name means the chosen data folder is zipped from under dataDir.
			if (dataDirInput.getText().toString().trim().length() > 0){

				// Create a zip from the data directory
				try {
					// Any data.zip already present in the template is removed before the new
					// archive is written.
					TextFile.deleteFile(targetDataZip);
					String dataDirPath = dataDirInput.getText().toString().trim();
					String[] subFolders = {dataDirPath};
					ZipUtil.zip(targetDataZip, dataDir, subFolders);
				} catch (Exception e) {
					return false;
				}
			}
			else {
				// No data directory: create data.zip in the target as a plain file
				TextFile.createFile(targetDataZip);
			}

			// Zip the whole project
			String projectZipFilepath = appFolder + ".zip";
			TextFile.deleteFile(projectZipFilepath);
			try {
				String[] folders = {appName};
				// Zipping the folder named appName from icodeDir puts that folder at the top level
				// of the archive.
				ZipUtil.zip(projectZipFilepath, icodeDir, folders);
			} catch (Exception e) {
				return false;
			}

			// Delete the project folder
			TextFile.deleteDir(appFolder);

		}

		// Every failure after the copy returns early, so reaching here with fail false means
		// success.
		return !fail;
	}




} //ExportApk
