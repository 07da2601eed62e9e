package com.velritix.basictrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

	@Test
	public void firstStartMakesFoldersCopiesDemosAndListsThem() {
		Console console = Robolectric.buildActivity(Console.class).setup().get();
		File app = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
		for (String dir : new String[] {"iCode", "Reference", "Reference/graphics", "Backup", "Data/Audio",
				"Data/Graphics", "Data/Video", "Data/Html"}) {
			assertTrue(dir, new File(app, dir).isDirectory());
		}
		assertTrue(new File(app, "Classic P9 Demo.bas").isFile());
		assertTrue(new File(app, "Data/Graphics/calcbutton.png").isFile());
		ListView list = (ListView) console.findViewById(R.id.lvFileBrowserList);
		assertEquals(8, list.getAdapter().getCount());
		assertTrue(((TextView) console.findViewById(R.id.tvVersion)).getText().toString().startsWith("Trial Version 1.0.0"));
		View ad = console.findViewById(R.id.adView);
		assertEquals(View.GONE, ad.getVisibility());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}
