/*
 * Draws the launcher activity into a bitmap, which needs Robolectric's native graphics mode so
 * that drawing makes real pixels. With no screen to size it, the decor view is measured and laid
 * out by hand at 480 by 800 and then drawn into a bitmap of that size.
 */
package com.velritix.basictrial;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Brings up the launcher activity as Android does and writes what it shows to
// target/screens/console.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

	@Test
	public void launcherShowsTheFileBrowser() throws Exception {
		Console console = Robolectric.buildActivity(Console.class).setup().visible().get();
		View root = console.getWindow().getDecorView();
		// EXACTLY forces the view tree to that size, whatever its layouts ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/console.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		// The check is only that PNG bytes were written; the picture itself is not compared.
		assertTrue(out.length() > 0);
	}
}
