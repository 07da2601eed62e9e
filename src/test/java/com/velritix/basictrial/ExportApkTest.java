package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportApkTest {

	@Test
	public void opensAnICodeFileWithItsSavedProjectValues() throws Exception {
		File iCode = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic/iCode");
		iCode.mkdirs();
		new File(iCode, "Game.iCode").createNewFile();
		FileWriter project = new FileWriter(new File(iCode, "Game.project"));
		project.write("Organization=Org\nCompany=My Co\nVersionNum=3\n");
		project.close();
		Intent intent = new Intent().putExtra("com.velritix.basic.ExportApk.FILENAME",
				new File(iCode, "Game.iCode").getPath());
		ExportApk export = Robolectric.buildActivity(ExportApk.class, intent).setup().get();
		assertEquals("Game.iCode", ((EditText) export.findViewById(R.id.etIcodeFile)).getText().toString());
		assertEquals("3", ((EditText) export.findViewById(R.id.etVersionNum)).getText().toString());
		assertEquals("org.myco.game", ((TextView) export.findViewById(R.id.tvPackageName)).getText().toString());
	}

	@Test
	public void projectTemplateHoldsTheFilesThatGenerateProjectProcesses() throws Exception {
		ZipInputStream zip = new ZipInputStream(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.projecttemplate));
		Set<String> names = new HashSet<String>();
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			names.add(entry.getName());
		}
		for (String name : new String[] {".idea/.name", "app/build.gradle", "app/src/main/AndroidManifest.xml",
				"app/src/main/java/com/company/appname/AutoRun.java", "app/src/main/res/values/strings.xml"}) {
			assertTrue(name, names.contains("projecttemplate/" + name));
		}
	}
}
