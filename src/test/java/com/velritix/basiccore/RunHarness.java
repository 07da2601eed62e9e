package com.velritix.basiccore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velritix.basictrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts Run as Console does and drives it: the program runs on its own thread,
// the test idles the paused main looper until what it waits for is on screen.
abstract class RunHarness
{
	ActivityController<Run> controller;
	Run run;
	private int programs;

	@After
	public void stopRun()
	{
		if (controller != null)
			controller.pause().stop().destroy();
	}

	static File dir()
	{
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "programs");
		dir.mkdirs();
		return dir;
	}

	static String write(String name, String source) throws Exception
	{
		File file = new File(dir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(source.getBytes(StandardCharsets.UTF_8));
		out.close();
		return file.getPath();
	}

	Run start(String path, String compileTo)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Run.class);
		intent.putExtra(Run.EXTRA_FILE, path);
		if (compileTo != null)
			intent.putExtra(Run.EXTRA_COMPILE, compileTo);
		return start(intent);
	}

	Run start(Intent intent)
	{
		controller = Robolectric.buildActivity(Run.class, intent).setup();
		run = controller.get();
		return run;
	}

	String output()
	{
		return ((TextView)run.findViewById(R.id.tvRunOutput)).getText().toString();
	}

	void waitFor(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out; output:\n" + output());
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); }
			catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	void waitForText(String text)
	{
		waitFor(() -> output().contains(text));
	}

	// types an answer into the input line once the program asks
	void answer(String text)
	{
		EditText input = (EditText)run.findViewById(R.id.etRunInput);
		waitFor(() -> input.getVisibility() == View.VISIBLE);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	// Runs a program and gives its output once it printed its last line or an error.
	String runProgram(String source) throws Exception
	{
		start(write("test" + (++programs) + ".bas", source + "\nPrint \"<end>\"\n"), null);
		waitFor(() -> output().contains("<end>") || output().contains("Error: "));
		return output().replace("<end>\n", "");
	}
}
