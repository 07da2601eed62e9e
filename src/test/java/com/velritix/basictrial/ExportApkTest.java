/*
 * Runs the export activity under Robolectric against files written to emulated external storage.
 * Opening an .iCode file fills the form from its .project file, Export writes a zip of a generated
 * app project, and Browse lists the .iCode files it finds. The export helper clicks Export, pumps
 * the main looper until the activity finishes, then returns the last toast, so each export test
 * reads its outcome only from that toast.
 */
package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportApkTest {

	@Test
	public void opensAnICodeFileWithItsSavedProjectValues() throws Exception {
		// mkdirs makes the folder when it is absent and does nothing when it already exists, so
		// the test can run either way.
		File iCode = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic/iCode");
		iCode.mkdirs();
		new File(iCode, "Game.iCode").createNewFile();
		FileWriter project = new FileWriter(new File(iCode, "Game.project"));
		// The asserted package org.myco.game matches these values lower-cased with the space
		// dropped, followed by the file name Game.
		project.write("Organization=Org\nCompany=My Co\nVersionNum=3\n");
		project.close();
		// The extra carries the full path, but the file field shows only the file name, as the
		// first assertion checks.
		Intent intent = new Intent().putExtra("com.velritix.basic.ExportApk.FILENAME",
				new File(iCode, "Game.iCode").getPath());
		ExportApk export = Robolectric.buildActivity(ExportApk.class, intent).setup().get();
		assertEquals("Game.iCode", ((EditText) export.findViewById(R.id.etIcodeFile)).getText().toString());
		assertEquals("3", ((EditText) export.findViewById(R.id.etVersionNum)).getText().toString());
		assertEquals("org.myco.game", ((TextView) export.findViewById(R.id.tvPackageName)).getText().toString());
	}

	// Presses Export and gives the toast that it ends with.
	static String export(Intent intent) throws Exception {
		ExportApk export = Robolectric.buildActivity(ExportApk.class, intent).setup().get();
		export.findViewById(R.id.bnExport).performClick();
		// Each pass sleeps and then runs the queued main-looper tasks so work posted back can take
		// effect. The loop stops when the activity finishes or after 20 seconds; on a timeout it
		// still returns whatever toast came last.
		long end = System.currentTimeMillis() + 20000;
		while (!export.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exportZipsTheProjectWithTheProgramAndTheDataFolder() throws Exception {
		File basic = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
		File iCode = new File(basic, "iCode");
		// Data/Levels holds one empty file and is the folder that DataDir=Levels names in the
		// project below.
		new File(basic, "Data/Levels").mkdirs();
		new FileWriter(new File(basic, "Data/Levels/one.txt")).close();
		iCode.mkdirs();
		FileWriter program = new FileWriter(new File(iCode, "Demo.iCode"));
		program.write("iCode bytes");
		program.close();
		FileWriter project = new FileWriter(new File(iCode, "Demo.project"));
		// AppName Demo App names the zip and its root folder, and together with Organization and
		// Company it gives the Java package org.myco.demoapp checked below.
		project.write("DataDir=Levels\nOrganization=Org\nCompany=My Co\nAppName=Demo App\nVersionNum=1\nVersionName=1.0\n");
		project.close();
		Intent intent = new Intent().putExtra("com.velritix.basic.ExportApk.FILENAME",
				new File(iCode, "Demo.iCode").getPath());
		assertEquals("Export complete.", export(intent));
		// The app-named working folder must be gone once its zip is written.
		assertFalse(new File(iCode, "Demo App").exists());
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(iCode, "Demo App.zip")));
		Set<String> names = new HashSet<String>();
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			names.add(entry.getName());
			// The zip stream is positioned at this entry's data, so reading a line reads only
			// program.icode.
			if (entry.getName().endsWith("/program.icode"))
				assertEquals("iCode bytes", new BufferedReader(new InputStreamReader(zip)).readLine());
			if (entry.getName().endsWith("/data.zip"))
				assertEquals("Levels/", new ZipInputStream(zip).getNextEntry().getName());
		}
		// Every entry sits under a root folder named after the app, Demo App/.
		for (String name : new String[] {"app/src/main/res/raw/program.icode", "app/src/main/res/raw/data.zip",
				"app/src/main/java/org/myco/demoapp/AutoRun.java", "app/src/main/res/values/strings.xml"}) {
			assertTrue(name, names.contains("Demo App/" + name));
		}

		// The file goes first because File.delete removes only empty folders; with the DataDir
		// gone, the same export must end in the failure toast.
		assertTrue(new File(basic, "Data/Levels/one.txt").delete() && new File(basic, "Data/Levels").delete());
		assertEquals("Export failed.", export(intent));
	}

	@Test
	public void browseListsTheICodeFilesThereAreAtEachOpening() throws Exception {
		File iCode = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic/iCode");
		iCode.mkdirs();
		new File(iCode, "B.iCode").createNewFile();
		// No intent extra is given, so the form starts with no file.
		ExportApk export = Robolectric.buildActivity(ExportApk.class).setup().get();
		export.findViewById(R.id.bnIcodeBrowse).performClick();
		// The first dialog is cancelled before A.iCode exists, so the count of two on the second
		// opening shows the list is read again at each opening.
		ShadowDialog.getLatestDialog().cancel();
		new File(iCode, "A.iCode").createNewFile();
		export.findViewById(R.id.bnIcodeBrowse).performClick();
		ListView list = EditTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking position 0 fills in A.iCode, so A comes before B in the list even though it was
		// created last.
		list.performItemClick(null, 0, 0);
		assertEquals("A.iCode", ((EditText) export.findViewById(R.id.etIcodeFile)).getText().toString());
	}
}
