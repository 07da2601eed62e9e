/*
 * Drives whole programs through Run on Robolectric with native graphics, so drawn pixels can be
 * read back from GraphicsView.bitmap. Demo tests launch Run with the intent Console builds, answer
 * prompts and wait for marker text or pixels; the others write their own source through
 * RunHarness.
 */
package com.velritix.basiccore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.basictrial.ConsoleTest;
import com.velritix.basictrial.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The eight demo programs, compile-only and the error paths.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunTest extends RunHarness
{
	// Each demo runs as Console starts it, after the trial countdown.
	private Run demo(String name)
	{
		// ConsoleTest.runDemo supplies the intent, so the test follows the console's own launch
		// path.
		return start(ConsoleTest.runDemo(name));
	}

	private static boolean pixelIs(float x, float y, int color)
	{
		// False while no bitmap exists, so waitFor keeps polling; the float coordinates are
		// truncated to whole pixels.
		return GraphicsView.bitmap != null && GraphicsView.bitmap.getPixel((int)x, (int)y) == color;
	}

	// Pixels with each channel on the same side of 128 as color's, so antialiased lines count too.
	private static int count(int color)
	{
		// Example: OR with 0x7F7F7F keeps only the top bit of each colour channel plus the alpha
		// byte, so 0xFFF01010 and red both become 0xFFFF7F7F and match.
		int n = 0;
		for (int x=0; x<GraphicsView.bitmap.getWidth(); x++)
		{
			for (int y=0; y<GraphicsView.bitmap.getHeight(); y++)
				n += (GraphicsView.bitmap.getPixel(x, y) | 0x7F7F7F) == (color | 0x7F7F7F) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void batteryStatusPrintsTheStickyBatteryValues()
	{
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 301)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123);
		// Sticky, so the demo's later registration for battery changes is handed these values.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		demo("Battery Status.bas");
		waitForText("Voltage");
		String out = output();
		assertTrue(out, out.contains("Status:      2 (charging)"));
		assertTrue(out, out.contains("Level:       45\n"));
		assertTrue(out, out.contains("Scale:       50\n"));
		// 45 of 50 is 90%; temperature 301 in tenths of a degree is 30.1 C; 4123 mV is 4.123 V.
		assertTrue(out, out.contains("Charge:      90%"));
		assertTrue(out, out.contains("Temperature: 30.1 C"));
		assertTrue(out, out.contains("Voltage:     4.123 V"));
	}

	@Test
	public void bigCalcPrintsSumDifferenceProductAndQuotientOfTwoInputs()
	{
		demo("Big Decimal Calc.bas");
		// Each answer waits for the input line to show; 12345678901234567890 / 2 must give
		// 6172839450617283945 exactly, beyond double precision.
		answer("12345678901234567890");
		answer("2");
		waitForText("Quotient");
		String out = output();
		assertTrue(out, out.contains("Second number: 2\n"));
		assertTrue(out, out.contains("Sum:        12345678901234567892"));
		assertTrue(out, out.contains("Difference: 12345678901234567888"));
		assertTrue(out, out.contains("Product:    24691357802469135780"));
		assertTrue(out, out.contains("Quotient:   6172839450617283945"));
	}

	@Test
	public void multiTouchDemoMarksEachTouchOfTheGraphicsViewUntilBack()
	{
		demo("Multi-Touch Demo.bas");
		waitFor(() -> run.findViewById(R.id.flRunGraphics).isShown() && GraphicsView.bitmap != null);
		GraphicsView view = (GraphicsView)((ViewGroup)run.findViewById(R.id.flRunGraphics)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = 80;
		at[0].y = 100;
		at[1].x = 240;
		at[1].y = 300;
		// First finger down at (80, 100); pointer count 1 makes the event use only the first entry
		// of each array.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Second finger joins at (240, 300): index 1 is shifted into the pointer-index bits and
		// the count becomes 2.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		waitForText("Touch 1 at");
		// program units: SetScale 1000, 1000 over the view's size
		String first = "Touch 0 at " + (int)(80 / GraphicsView.getRelScaleX()) + "," + (int)(100 / GraphicsView.getRelScaleY());
		assertTrue(output(), output().contains(first));
		waitFor(() -> pixelIs(80, 100, Color.YELLOW) && pixelIs(240, 300, Color.CYAN));

		// Back while the program runs must finish the activity.
		run.onBackPressed();
		assertTrue(run.isFinishing());
	}

	@Test
	public void contactDatabaseAddsFindsAndListsContacts()
	{
		demo("Contact Database.bas");
		// Answers go in the order the demo asks; the expected listing shows Alice and Bob present
		// although only Carol is added.
		for (String a : new String[] { "1", "Carol", "555-0123", "2", "Bob", "2", "Dave", "3", "4" })
			answer(a);
		waitForText("Goodbye");
		String out = output();
		assertTrue(out, out.contains("Carol added"));
		assertTrue(out, out.contains("Bob: 555-0199"));
		assertTrue(out, out.contains("Dave not found"));
		assertTrue(out, out.contains("3 contacts\nAlice: 555-0100\nBob: 555-0199\nCarol: 555-0123\n"));
	}

	@Test
	public void bitmapArrayDemoDrawsBitmapsAndPlacesThem()
	{
		demo("Bitmap Array Demo.bas");
		waitFor(() -> GraphicsView.bitmap != null);
		float w = GraphicsView.bitmap.getWidth();
		waitFor(() ->
		{
			for (int i=0; i<4; i++)
			{
				// On a 500-pixel-wide bitmap the checks fall at 100.5, 200.5, 300.5 and 400.5,
				// truncated by pixelIs, with green 0, 64, 128 and 192.
				if (!pixelIs(w * (i + 1) / 5 + 0.5f, 150, Color.rgb(255, 64 * i, 0)))
					return false;
			}
			return true;
		});
	}

	@Test
	public void polyArrayDemoDrawsTheShapeAtFourAngles()
	{
		demo("Poly Array Demo.bas");
		waitFor(() ->
		{
			for (int a=0; a<4; a++)
			{
				// Angle a is checked at program x 200, 400, 600, 800 and y 500, converted to
				// pixels, red falling and green rising by 60 a step.
				if (!pixelIs((float)((200 + 200 * a) * GraphicsView.getRelScaleX()),
						(float)(500 * GraphicsView.getRelScaleY()), Color.rgb(255 - 60 * a, 60 * a, 200)))
					return false;
			}
			return true;
		});
	}

	@Test
	public void temperatureGraphDrawsAxesAndTheCurve()
	{
		demo("Temperature Graph.bas");
		waitForText("Warmest: 22 C at 16:00");
		assertTrue(count(Color.RED) > 100);
		assertTrue(count(Color.WHITE) > 100);
	}

	@Test
	public void p9PrintsTheNineTimesTable()
	{
		demo("Classic P9 Demo.bas");
		waitForText("End of table");
		StringBuilder table = new StringBuilder("The Nine Times Table\n\n");
		// Single-digit factors get a leading space: " 9 x 9 = 81" lines up with "10 x 9 = 90".
		for (int i=1; i<=12; i++)
			table.append(i < 10 ? " " : "").append(i).append(" x 9 = ").append(i * 9).append('\n');
		assertEquals(table + "\nEnd of table\n", output());
	}

	@Test
	public void drawingStatementsAndPixelFunctionsWorkOnTheGraphicsView() throws Exception
	{
		// GetPixel gives signed ARGB: -1 is 0xFFFFFFFF, the white point; -16711936 is 0xFF00FF00,
		// so Color 0, 100, 0 is full green; -16776961 is 0xFF0000FF. CLS fills with the current
		// colour, so the copied bitmap is green and lands on a blue screen.
		assertEquals("-1 -16711936 0 -16711936 -16776961\n", runProgram(String.join("\n",
				"Graphics On",
				"SetScale 100, 100",
				"StrokeWidth 2",
				"Point 10, 10",
				"Color 0, 100, 0",
				"Line 0, 50, 99, 50",
				"p$ = Str$(GetPixel(10, 10)) + \" \" + Str$(GetPixel(50, 50)) + \" \" + Str$(GetPixel(50, 52))",
				"CLS",
				"b = CopySurface(0, 0, 9, 9)",
				"Color 0, 0, 100",
				"CLS",
				"DrawBitmap b, 50, 50",
				"Graphics Off",
				"Print p$; \" \"; GetPixel(50, 50); \" \"; GetPixel(5, 5)")));
		// Graphics Off brings the text output back into view.
		assertTrue(run.findViewById(R.id.svRunOutput).isShown());
	}

	@Test
	public void graphicsOnAsTheFirstStatementGetsTheSizeOfTheShownView() throws Exception
	{
		String printed = runProgram("Graphics On\nPrint ScreenX(); \" \"; ScreenY()");
		View view = ((ViewGroup)run.findViewById(R.id.flRunGraphics)).getChildAt(0);
		// ScreenX and ScreenY give the shown view's pixel size even as the first statement.
		assertEquals(view.getWidth() + " " + view.getHeight() + "\n", printed);
	}

	@Test
	public void compileOnlyWritesTheICodeThatThenRunsWithoutTheSource() throws Exception
	{
		String source = write("hello.bas", "Print \"Hello \"; 6 * 7\n");
		String iCode = new File(dir(), "hello.icode").getPath();
		// A compileTo path makes Run write iCode, toast and finish instead of running.
		start(source, iCode);
		waitFor(() -> run.isFinishing());
		assertEquals("Compiled: hello.icode", ShadowToast.getTextOfLatestToast());
		assertFalse(new String(Files.readAllBytes(new File(iCode).toPath()), "UTF-8").contains("Print"));

		// The first Run is destroyed and the source deleted, so the second run can only use the
		// iCode.
		controller.pause().stop().destroy();
		new File(source).delete();
		start(iCode, null);
		waitForText("Hello 42\n");
	}

	@Test
	public void errorsNameTheirLineAndStopTheProgram() throws Exception
	{
		// runProgram stops waiting at the Error: prefix, so the end marker never prints once a
		// line fails.
		assertEquals("Error: Unsupported keyword: Circle at line 2\n", runProgram("Print 1\nCircle 5, 5, 2"));
		// Tears down the previous controller before runProgram starts another.
		stopRun();
		assertEquals("Error: Next without For at line 3\n", runProgram("For i = 1 To 2\nNext i\nNext j"));
		stopRun();
		assertEquals("1\nError: Type mismatch: x at line 3\n", runProgram("x = 1\nPrint x\nx = \"one\"\nPrint \"not here\""));
	}
}
