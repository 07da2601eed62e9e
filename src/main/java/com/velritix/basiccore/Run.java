/*
 * Turns a BASIC source into a line-based iCode file and interprets that iCode on a worker thread
 * of an Android activity. work chooses the path: with a compile target it only compiles and then
 * closes. Otherwise a .bas file is recompiled when its iCode is missing or older, load rebuilds
 * the table, names, instructions and positions, and runProgram steps through the instructions.
 * Compiler is a recursive-descent parser that emits int arrays and binds Goto, Gosub and Sub calls
 * only after the last line. The interpreter shares the cursor fields at, ip, cur and pos across
 * its helpers and posts every view change to the UI thread.
 */
package com.velritix.basiccore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritix.basictrial.R;
import com.velritix.basictrial.ReferenceHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// ----------------------------------------------------------------------------
// Compiles a BASIC program to its iCode file and runs the iCode.
//
// iCode file (UTF-8, CRLF lines):
//   "VBASIC ICODE 1"
//   <variable count> <number of table lines>, then the table (saveVariables)
//   <number of names>, then "<index> <name>" lines
//   <number of instructions>, then "<line> <column> <int> <int> ..." lines
// An instruction is its opcode and operands; expressions are in prefix form,
// where an int of 1000 or more is a variable or constant of the table.
// ----------------------------------------------------------------------------

public class Run extends Activity
{
	/**
	 * Intent extras: EXTRA_FILE names the source or iCode to run. When EXTRA_COMPILE is also
	 * present, work only compiles EXTRA_FILE into that path and closes the activity. HEADER must
	 * be the first line of every iCode file, or load rejects it.
	 */
	static final String EXTRA_FILE = "com.velritix.basic.FILENAME.dot657jkrf3ukjfu9643fgji974jlk9tfge5yjri6";
	static final String EXTRA_COMPILE = "com.velritix.basic.COMPILE.mgfki23tdvj65443hsdazxc35769vjlpoutewqszfhj";
	private static final String HEADER = "VBASIC ICODE 1";

	// written by BatteryReceiver
	public static int batteryStatus = -1;
	/**
	 * Each stays -1 until the first battery broadcast. The GetBattery functions return them as
	 * numbers, dividing the temperature by 10 and the voltage by 1000.
	 */
	public static int batteryLevel = -1;
	public static int batteryScale = -1;
	public static int batteryTemperature = -1;
	public static int batteryVoltage = -1;

	/**
	 * Set in onCreate. getMessage and message read resource texts through it, so no error text can
	 * be built before an activity of this class has been created.
	 */
	private static Context appContext;

	// statements: {op, argc, args..., targets...} unless noted
	private static final int S_LET = 1, S_PRINT = 2, S_INPUT = 3, S_CLS = 4, S_WAIT = 5,
		S_JMP = 6, S_JMPF = 7, S_JMPT = 8,             // {op, target {, condition}}
		S_FOR = 9,                                     // {op, var, exit, 3, from, to, step}
		S_NEXT = 10, S_EXITFOR = 11,                   // {op, ip of For}
		S_GOSUB = 12, S_RETURN = 13,
		S_CALL = 14,                                   // {op, ip of Sub, argc, args...}
		S_SUB = 15,                                    // {op, after End Sub, count, params...}
		S_ENDSUB = 16, S_END = 17,
		S_DIM = 18,                                    // {op, array, initial list, argc, sizes...}
		S_GRAPHICS = 19, S_SETSCALE = 20, S_COLOR = 21, S_COLORRGBA = 22, S_STROKEWIDTH = 23,
		S_POINT = 24, S_LINE = 25, S_DRAWTEXT = 26, S_POLY = 27, S_AXISX = 28, S_AXISY = 29,
		S_GRAPHXY = 30, S_SURFACE = 31, S_DRAWBITMAP = 32, S_PUT = 33, S_GET = 34, S_REMOVE = 35,
		S_TOUCHEVENT = 36, S_TOUCH = 37;

	// expressions (prefix form)
	private static final int E_NEG = 1, E_NOT = 2, E_ADD = 3, E_SUB = 4, E_MUL = 5, E_DIV = 6,
		E_POW = 7, E_EQ = 8, E_NE = 9, E_LT = 10, E_GT = 11, E_LE = 12, E_GE = 13, E_AND = 14,
		E_OR = 15,
		E_ELEM = 16,                                   // {array, count, indexes...}
		E_ARR = 17,                                    // {array}
		E_FN = 18;                                     // {function, argc, args...}

	// Print separators
	private static final int P_SEMI = 900, P_COMMA = 901;

	// statements with plain arguments: name, opcode, fewest and most arguments
	private static final Object[][] STATEMENTS =
	{
		{"cls", S_CLS, 0, 0}, {"wait", S_WAIT, 1, 1}, {"setscale", S_SETSCALE, 2, 2},
		{"color", S_COLOR, 3, 4}, {"colorrgba", S_COLORRGBA, 3, 4}, {"strokewidth", S_STROKEWIDTH, 1, 1},
		{"point", S_POINT, 2, 2}, {"line", S_LINE, 4, 4}, {"drawtext", S_DRAWTEXT, 4, 5},
		{"poly", S_POLY, 4, 10}, {"axisx", S_AXISX, 2, 3}, {"axisy", S_AXISY, 2, 3},
		{"graphxy", S_GRAPHXY, 2, 2}, {"drawbitmap", S_DRAWBITMAP, 3, 6}, {"put", S_PUT, 2, 3}
	};

	// functions: name, fewest and most arguments
	private static final String[] FUNCTIONS =
	{
		"abs 1 1", "int 1 1", "sqrt 1 1", "sin 1 1", "cos 1 1", "tan 1 1", "atan 1 1", "exp 1 1",
		"ln 1 1", "log 1 1", "rnd 1 1", "round 1 1", "min 2 2", "max 2 2", "pow 2 2",
		"len 1 1", "left$ 2 2", "right$ 2 2", "mid$ 2 3", "str$ 1 1", "val 1 1", "chr$ 1 1",
		"ascii 1 1", "upper$ 1 1", "lower$ 1 1", "trim$ 1 1", "instr 2 3", "time 0 0",
		"getpixel 2 2", "gettextwidth 1 1", "gettextheight 1 1", "screenx 0 0", "screeny 0 0",
		"createbitmap 2 2", "copysurface 0 4", "getbatterystatus 0 0", "getbatterylevel 0 0",
		"getbatteryscale 0 0", "getbatterytemp 0 0", "getbatteryvolts 0 0",
		"createarraylist 0 1", "createhashtable 0 1", "createqueue 0 1", "createsparsearray 0 1",
		"createstack 0 1", "getsize 1 1", "bigadd$ 2 2", "bigsub$ 2 2", "bigmult$ 2 2", "bigdiv$ 2 3"
	};

	/**
	 * Filled from FUNCTIONS by the static block. An E_FN operand is a position in FUNCTIONS, and
	 * function() switches on FN_NAME at that position. Reordering FUNCTIONS therefore changes what
	 * existing iCode files call, and the S_ and E_ numbers are stored in iCode in the same way.
	 */
	private static final String[] FN_NAME = new String[FUNCTIONS.length];
	private static final int[] FN_MIN = new int[FUNCTIONS.length];
	private static final int[] FN_MAX = new int[FUNCTIONS.length];
	private static final HashMap<String, Integer> FN_INDEX = new HashMap<String, Integer>();
	private static final HashMap<String, int[]> STATEMENT_INDEX = new HashMap<String, int[]>();

	// every word of the keyword table that this runtime knows
	private static final HashSet<String> KNOWN = new HashSet<String>(Arrays.asList("rem", "dim", "end",
		"print", "input", "if", "then", "else", "elseif", "endif", "for", "next", "do", "loop",
		"while", "until", "exit", "goto", "gosub", "return", "sub", "global", "graphics",
		"setdrawingsurface", "get", "remove", "touchevent", "touch"));

	/**
	 * Splits each FUNCTIONS entry on spaces: "mid$ 2 3" gives the name mid$, at least 2 and at
	 * most 3 arguments. Function and statement names join KNOWN, so checkName reports them as
	 * syntax errors, not as unsupported words, when they are used as variables.
	 */
	static
	{
		for (int i=0; i<FUNCTIONS.length; i++)
		{
			String[] f = FUNCTIONS[i].split(" ");
			FN_NAME[i] = f[0];
			FN_MIN[i] = Integer.parseInt(f[1]);
			FN_MAX[i] = Integer.parseInt(f[2]);
			FN_INDEX.put(f[0], i);
			KNOWN.add(f[0]);
		}
		for (Object[] s : STATEMENTS)
		{
			STATEMENT_INDEX.put((String)s[0], new int[] { (Integer)s[1], (Integer)s[2], (Integer)s[3] });
			KNOWN.add((String)s[0]);
		}
	}

	// all words of the keyword table, lower case
	private static HashSet<String> keywords;

	/**
	 * One boxed zero serves as the default of every number variable and array slot.
	 */
	private static final Double ZERO = 0d;

	// screen
	private Handler ui;
	private ScrollView scroll;
	private TextView output;
	private EditText inputLine;
	private FrameLayout graphicsFrame;
	/**
	 * Both are set by showGraphics on the UI thread and read by the worker, hence volatile.
	 */
	private volatile GraphicsView graphicsView;
	private volatile boolean graphicsOn;
	private BatteryReceiver battery;
	/**
	 * The editor's listener offers each entered line, and ask takes it on the worker. touches gets
	 * one {action, pointer id, x, y} array per touch event, for touch() to take. Only the worker
	 * ever blocks on these queues.
	 */
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<float[]> touches = new LinkedBlockingQueue<float[]>();

	// program
	private Thread worker;
	/**
	 * Cleared by stop, by End and when work ends. runProgram checks it before each instruction, so
	 * a stop takes effect between instructions. Waits in ask, touch, Wait and onUi end through the
	 * interrupt instead.
	 */
	private volatile boolean running;
	private VariableStore store;
	private int[][] code;
	private TextPosition positions;
	/**
	 * isString[idx - 1000] is true when the variable or array with table index idx holds strings.
	 * load fills it from the names and sizes it by the variable count.
	 */
	private boolean[] isString;

	// instruction being run (at), next one (ip), read position in it (pos)
	private int at;
	/**
	 * While an instruction runs, ip already points past it. Jumps overwrite ip, and Gosub and Sub
	 * calls save it as the return point. pos starts at 1, just after the opcode, and each reader
	 * of operands advances it.
	 */
	private int ip;
	private int[] cur;
	private int pos;

	// target of an assignment, see target()
	private ObjectValue targetArray;
	/**
	 * Set by target(): targetIndex is the variable's table index, and for an element targetArray
	 * and targetOffset locate the slot. put uses them, so target() must run just before the put it
	 * serves, with no other target() in between.
	 */
	private int targetIndex;
	private int targetOffset;

	// ------------------------------------------------------------------------
	// Errors
	// ------------------------------------------------------------------------

	// A compile or run error; located once its message names the line.
	static final class BasicError extends RuntimeException
	{
		/**
		 * True when the message already ends with its line. runProgram appends the line of the
		 * running instruction only when this is false, so a message never names its line twice.
		 */
		final boolean located;

		BasicError(String message, boolean located)
		{
			super(message);
			this.located = located;
		}
	}

	// Unwinds the program when it is stopped.
	private static final class Stop extends RuntimeException
	{
	}

	public static String getMessage(int messageId)
	{
		return appContext.getString(messageId);
	}

	private static String message(int messageId, Object... args)
	{
		return appContext.getString(messageId, args);
	}

	/**
	 * Stops the compile or the program with the message; the runner prints it with its line.
	 */
	public static void reportError(int messageId)
	{
		throw new BasicError(getMessage(messageId), false);
	}

	private static BasicError error(int messageId)
	{
		return new BasicError(getMessage(messageId), false);
	}

	private static String atLine(int line)
	{
		// Builds a space, the text of ERR_VARIABLEATLINE, a space and the line number, to be
		// appended to a message.
		return " " + getMessage(Messages.Errors.ERR_VARIABLEATLINE) + " " + line;
	}

	// ------------------------------------------------------------------------
	// Activity
	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run);
		appContext = getApplicationContext();
		resetState();

		// Runnables posted through ui run on the main thread in the order they were posted, which
		// keeps printed text in program order.
		ui = new Handler(Looper.getMainLooper());
		scroll = (ScrollView)findViewById(R.id.svRunOutput);
		output = (TextView)findViewById(R.id.tvRunOutput);
		graphicsFrame = (FrameLayout)findViewById(R.id.flRunGraphics);
		inputLine = (EditText)findViewById(R.id.etRunInput);
		inputLine.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// An editor action gives a null event, while the Enter key gives a down and then
				// an up event. Only the null and down cases queue the line, so one press yields
				// one answer. The field is then hidden until ask shows it again.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				{
					answers.offer(inputLine.getText().toString());
					inputLine.setText("");
					inputLine.setVisibility(View.GONE);
				}
				return true;
			}
		});

		// The sticky broadcast gives the current state at once.
		battery = new BatteryReceiver(this);
		Intent sticky = registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (sticky != null)
			battery.onReceive(this, sticky);

		final String file = getIntent().getStringExtra(EXTRA_FILE);
		final String compileTo = getIntent().getStringExtra(EXTRA_COMPILE);
		running = true;
		worker = new Thread(new Runnable()
		{
			public void run()
			{
				work(file, compileTo);
			}
		});
		// Started once the screen is laid out, so Graphics On gets the size of the view it draws on.
		findViewById(R.id.llRunRoot).post(new Runnable()
		{
			public void run()
			{
				worker.start();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		stop();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		stop();
		unregisterReceiver(battery);
		super.onDestroy();
	}

	private void stop()
	{
		// Clearing running ends the instruction loop. The interrupt wakes a worker blocked in ask,
		// touch, Wait or onUi, and each of these turns the InterruptedException into Stop.
		running = false;
		worker.interrupt();
	}

	// --------------------------------------------------
	// Clear what a previous run left.
	// --------------------------------------------------

	public static void resetState()
	{
		// Only the drawing state of GraphicsView is cleared here; load makes a new variable store
		// for each run.
		GraphicsView.resetState();
	}

	// --------------------------------------------------
	// Compile and/or run, off the UI thread.
	// --------------------------------------------------

	private void work(final String file, final String compileTo)
	{
		try
		{
			// A compile target means compile only: the result is shown by a toast and the activity
			// closes without running anything.
			if (compileTo != null)
			{
				compile(file, compileTo);
				ui.post(new Runnable()
				{
					public void run()
					{
						done(message(R.string.run_compiled, TextFile.getFileName(compileTo)));
					}
				});
				return;
			}
			String iCode = file;
			if (TextFile.getExtension(file).equalsIgnoreCase("bas"))
			{
				// A .bas source runs from an iCode file under Velritix.Basic/iCode in the storage
				// path, named after its base name, so demo.bas runs demo.iCode. That file is
				// rebuilt only when it is missing or older than the source. A file with any other
				// extension is taken to be iCode already.
				File dir = new File(Settings.getStoragePath(this), "Velritix.Basic/iCode");
				dir.mkdirs();
				iCode = new File(dir, TextFile.getBaseName(file) + ".iCode").getPath();
				if (!TextFile.fileExists(iCode) || TextFile.lastModified(file) > TextFile.lastModified(iCode))
					compile(file, iCode);
			}
			load(iCode);
			runProgram();
		}
		catch (final BasicError e)
		{
			// Compile-only errors become a toast and the activity closes. Run errors are printed
			// with the Error prefix, and the output stays on screen.
			if (compileTo != null)
				ui.post(new Runnable()
				{
					public void run()
					{
						done(e.getMessage());
					}
				});
			else
				showError(e.getMessage());
		}
		catch (Stop e)
		{
			// stopped by Back
		}
		finally
		{
			// Reached on every exit, including Stop, so running is false once the worker has
			// finished.
			running = false;
		}
	}

	private void done(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		finish();
	}

	// --------------------------------------------------
	// Screen helpers; the worker posts, the UI thread changes views.
	// --------------------------------------------------

	private void print(final String text)
	{
		// Each call posts one append, then posts the scroll from within that runnable, so the
		// scroll runs after the append rather than before it.
		ui.post(new Runnable()
		{
			public void run()
			{
				output.append(text);
				scroll.post(new Runnable()
				{
					public void run()
					{
						scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});
	}

	private void showError(String text)
	{
		final String line = getMessage(Messages.Errors.ERR_ERROR) + ": " + text + "\n";
		ui.post(new Runnable()
		{
			public void run()
			{
				// An error always returns to the text output: graphics and the input field are
				// hidden. A newline is added first when the last output did not end with one.
				graphicsOn = false;
				graphicsFrame.setVisibility(View.GONE);
				inputLine.setVisibility(View.GONE);
				scroll.setVisibility(View.VISIBLE);
				CharSequence old = output.getText();
				if (old.length() > 0 && old.charAt(old.length() - 1) != '\n')
					output.append("\n");
				output.append(line);
			}
		});
	}

	// Runs r on the UI thread and waits for it.
	private void onUi(final Runnable r)
	{
		// Posts r and waits until it has run. The latch is released in finally, so an r that
		// throws never leaves the worker waiting. An interrupt during the wait becomes Stop.
		final CountDownLatch latch = new CountDownLatch(1);
		ui.post(new Runnable()
		{
			public void run()
			{
				try { r.run(); }
				finally { latch.countDown(); }
			}
		});
		try { latch.await(); }
		catch (InterruptedException e) { throw new Stop(); }
	}

	private String ask()
	{
		// Shows the input field, then blocks the worker until the editor's listener queues a line.
		ui.post(new Runnable()
		{
			public void run()
			{
				inputLine.setVisibility(View.VISIBLE);
				inputLine.requestFocus();
			}
		});
		try { return answers.take(); }
		catch (InterruptedException e) { throw new Stop(); }
	}

	private void showGraphics(boolean on)
	{
		if (on && graphicsView == null)
		{
			View root = findViewById(R.id.llRunRoot);
			int w = root.getWidth();
			int h = root.getHeight();
			// Before the first layout the root reports zero size, so the display's full size is
			// used instead.
			if (w <= 0 || h <= 0)
			{
				DisplayMetrics dm = getResources().getDisplayMetrics();
				w = dm.widthPixels;
				h = dm.heightPixels;
			}
			GraphicsView view = new GraphicsView(this, w, h);
			// Queues {action, pointer id, x, y} in program units for Touch and TouchEvent.
			view.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent e)
				{
					// Only the pointer that changed is queued. Its coordinates are divided by the
					// relative scale, so Touch gives positions in the units that drawing
					// statements use: a scale of 2 turns pixel x 300 into 150.
					int i = e.getActionIndex();
					touches.offer(new float[] { e.getActionMasked(), e.getPointerId(i),
							(float)(e.getX(i) / GraphicsView.getRelScaleX()), (float)(e.getY(i) / GraphicsView.getRelScaleY()) });
					if (e.getActionMasked() == MotionEvent.ACTION_UP)
						v.performClick();
					return true;
				}
			});
			graphicsFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			graphicsView = view;
		}
		graphicsOn = on;
		graphicsFrame.setVisibility(on ? View.VISIBLE : View.GONE);
		scroll.setVisibility(on ? View.GONE : View.VISIBLE);
	}

	// ------------------------------------------------------------------------
	// Compiler
	// ------------------------------------------------------------------------

	// Reads a whole file as UTF-8 text.
	private static String readAll(String path) throws IOException
	{
		// The buffer is sized from the file length, and readFully fills it exactly, throwing if
		// the file turns out shorter. The bytes are then decoded as UTF-8.
		byte[] data = new byte[(int)new File(path).length()];
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		return new String(data, "UTF-8");
	}

	private static void compile(String file, String iCodePath)
	{
		String text;
		try
		{
			text = readAll(file);
		}
		catch (IOException e)
		{
			// Marked located because this error has no program line to name.
			throw new BasicError(getMessage(Messages.Errors.ERR_READPROGRAM), true);
		}
		Compiler c = new Compiler();
		c.compile(text);
		try
		{
			c.save(iCodePath);
		}
		catch (IOException e)
		{
			throw new BasicError(getMessage(Messages.Errors.ERR_WRITEPROGRAM), true);
		}
	}

	private static HashSet<String> keywords()
	{
		// The keyword table is built once, on first use, from ReferenceHelper's command list.
		// KNOWN serves as the lock, so two compiles cannot build the table at the same time.
		synchronized (KNOWN)
		{
			if (keywords == null)
			{
				keywords = new HashSet<String>();
				for (String syntax : ReferenceHelper.findCommandsByPrefix(""))
					keywords.add(ReferenceHelper.normalizeKeyword(syntax));
			}
			return keywords;
		}
	}

	// Split a line into tokens: names (with a $), numbers, "string (no closing quote) and symbols.
	static ArrayList<String> lex(String s)
	{
		ArrayList<String> t = new ArrayList<String>();
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			int j = i + 1;
			if (c == ' ' || c == '\t')
			{
				i++;
				continue;
			}
			// An apostrophe outside a string ends the line's tokens; the rest of the line is a
			// comment.
			if (c == '\'')
				break;
			if (c == '"')
			{
				// A string token keeps its opening quote but drops the closing one. A backslash
				// skips the next character, so the source "a\"b" gives the five-character token:
				// quote, a, backslash, quote, b. Escapes are expanded later, and an unclosed
				// string runs to the end of the line.
				while (j < n && s.charAt(j) != '"')
					j += s.charAt(j) == '\\' ? 2 : 1;
				t.add(s.substring(i, Math.min(j, n)));
				i = j + 1;
				continue;
			}
			if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(s.charAt(j))))
			{
				// Digits and dots run together, so 1.2.3 is one token, which number() later
				// rejects. A leading dot starts a number only before a digit, as in .5.
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
			}
			else if (Character.isLetter(c) || c == '_')
			{
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'))
					j++;
				// A $ directly after a name belongs to it, so a$ and a are different names.
				if (j < n && s.charAt(j) == '$')
					j++;
			}
			else if ((c == '<' || c == '>') && j < n && (s.charAt(j) == '=' || (c == '<' && s.charAt(j) == '>')))
				j++;
			t.add(s.substring(i, j));
			i = j;
		}
		return t;
	}

	private static boolean isName(String t)
	{
		return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
	}

	private static String lower(String t)
	{
		return t.toLowerCase(Locale.US);
	}

	// Flatten ints, int arrays and lists or arrays of them (nulls are left out).
	private static int[] cat(Object... parts)
	{
		// For example, cat(5, new int[]{1, 2}, null, a list holding {3}) gives {5, 1, 2, 3}. A
		// null part matches no case and adds nothing, which lets optional operands be passed as
		// null.
		ArrayList<Integer> out = new ArrayList<Integer>();
		flatten(parts, out);
		int[] r = new int[out.size()];
		for (int i=0; i<r.length; i++)
			r[i] = out.get(i);
		return r;
	}

	private static void flatten(Object part, ArrayList<Integer> out)
	{
		if (part instanceof Integer)
			out.add((Integer)part);
		else if (part instanceof int[])
		{
			for (int v : (int[])part)
				out.add(v);
		}
		else if (part instanceof Object[])
		{
			for (Object p : (Object[])part)
				flatten(p, out);
		}
		else if (part instanceof List)
		{
			for (Object p : (List<?>)part)
				flatten(p, out);
		}
	}

	// An open For, Do, If or Sub while compiling.
	private static final class Block
	{
		static final int FOR = 0, DO = 1, IF = 2, SUB = 3;
		static final String[] OPENER = { "For", "Do", "If", "Sub" };
		static final String[] CLOSER = { "Next", "Loop", "Endif", "End Sub" };

		final int kind;
		/**
		 * ip is the opener's instruction, which is the loop top for Do. var is the For variable's
		 * index. exits gathers the jumps to patch to just after the block. pending is the If or
		 * ElseIf conditional jump still waiting for its false target, or -1 when there is none.
		 */
		final int ip;
		final int var;
		final int line;
		final ArrayList<Integer> exits = new ArrayList<Integer>();
		int pending = -1;
		boolean hadElse;

		Block(int kind, int ip, int var, int line)
		{
			this.kind = kind;
			this.ip = ip;
			this.var = var;
			this.line = line;
		}
	}

	private static final class Compiler
	{
		final VariableStore store = new VariableStore();
		final ArrayList<int[]> code = new ArrayList<int[]>();
		final TextPosition positions = new TextPosition();
		/**
		 * Tail of the position list. positions is a head node, and each emitted instruction
		 * appends one node, so the k-th node after the head belongs to instruction k.
		 */
		TextPosition last = positions;
		final HashMap<String, Integer> labels = new HashMap<String, Integer>();
		/**
		 * Sub names in lower case, mapped to their S_SUB instruction. The pre-scan in compile puts
		 * -1 first, so calls written before their Sub are already recognised as calls.
		 */
		final HashMap<String, Integer> subs = new HashMap<String, Integer>();
		// {instruction, name, line, is a Sub call}
		final ArrayList<Object[]> fixups = new ArrayList<Object[]>();
		final Stack<Block> blocks = new Stack<Block>();
		/**
		 * tk holds the current line's tokens, tp is the next one to read and end is the limit. A
		 * one-line If lowers end to its Else, so the Then part stops there.
		 */
		String[] tk;
		int tp;
		int end;
		int line;
		int column;

		// --------------------------------------------------
		// Compile the whole source.
		// --------------------------------------------------

		final void compile(String text)
		{
			// Splitting with -1 keeps trailing empty lines, so every line keeps its number. The
			// first pass only collects names that follow a leading Sub; code is emitted in the
			// second pass.
			String[] lines = text.split("\r\n|\n|\r", -1);
			for (String l : lines)
			{
				ArrayList<String> t = lex(l);
				if (t.size() > 1 && t.get(0).equalsIgnoreCase("sub") && isName(t.get(1)))
					subs.put(lower(t.get(1)), -1);
			}
			for (line=1; line<=lines.length; line++)
			{
				String l = lines[line - 1];
				tk = lex(l).toArray(new String[0]);
				tp = 0;
				end = tk.length;
				// The 1-based column of the first non-blank character: three leading spaces give
				// 4.
				column = l.length() - l.replaceAll("^\\s+", "").length() + 1;
				// "name:" at the start of a line labels the next instruction to be emitted, so a
				// label may stand alone on its line.
				if (end >= 2 && isName(tk[0]) && tk[1].equals(":"))
				{
					if (labels.put(lower(tk[0]), code.size()) != null)
						throw fail(Messages.Errors.ERR_DUPLICATE, tk[0]);
					tp = 2;
				}
				if (tp < end)
					statement();
				if (tp < end)
					throw syntax();
			}
			// An unclosed block is reported at the innermost opener's line, naming the word that
			// should have closed it.
			if (!blocks.empty())
			{
				Block b = blocks.peek();
				line = b.line;
				throw without(Block.OPENER[b.kind], Block.CLOSER[b.kind]);
			}
			// Goto, Gosub and Sub calls were emitted with target 0, and each now gets its label's
			// or Sub's instruction index. For a call, the argument count in slot 2 must equal the
			// Sub's parameter count, which is also slot 2 of S_SUB.
			for (Object[] f : fixups)
			{
				line = (Integer)f[2];
				boolean isSub = (Boolean)f[3];
				int[] ins = code.get((Integer)f[0]);
				Integer target = (isSub ? subs : labels).get((String)f[1]);
				if (target == null)
					throw fail(Messages.Errors.ERR_NOLABEL, (String)f[1]);
				if (isSub && ins[2] != code.get(target)[2])
					throw fail(Messages.Errors.ERR_ARGCOUNT, (String)f[1]);
				ins[1] = target;
			}
		}

		// --------------------------------------------------
		// Write the iCode file (see the class comment).
		// --------------------------------------------------

		final void save(String path) throws IOException
		{
			FileOutputStream fs = new FileOutputStream(path);
			try
			{
				write(fs, HEADER);
				// load reads exactly the second number of table lines through loadVariable, and it
				// sets the variable count from the first number.
				write(fs, store.variableCount + " " + store.values.size());
				if (!store.saveVariables(fs))
					throw new IOException(path);
				write(fs, Integer.toString(store.nameIndex.size()));
				for (Object o : store.nameIndex.entrySet())
				{
					Map.Entry e = (Map.Entry)o;
					write(fs, e.getValue() + " " + e.getKey());
				}
				write(fs, Integer.toString(code.size()));
				// The head node carries no position, so the walk starts at the node after it. Each
				// line holds the source line, the column, then the instruction's ints.
				TextPosition p = positions.next;
				for (int[] ins : code)
				{
					StringBuilder sb = new StringBuilder().append(p.line).append(' ').append(p.column);
					for (int v : ins)
						sb.append(' ').append(v);
					write(fs, sb.toString());
					p = p.next;
				}
			}
			finally
			{
				fs.close();
			}
		}

		private static void write(FileOutputStream fs, String s) throws IOException
		{
			fs.write((s + "\r\n").getBytes("UTF-8"));
		}

		// --------------------------------------------------
		// Errors, naming the line.
		// --------------------------------------------------

		private BasicError fail(int messageId, String word)
		{
			// The message is the resource text, then a colon and the word when one is given, then
			// the line; the error is marked located.
			return new BasicError(getMessage(messageId) + (word == null ? "" : ": " + word) + atLine(line), true);
		}

		private BasicError syntax()
		{
			// Names the offending token, or no word when the line ended early.
			return fail(Messages.Errors.ERR_SYNTAX, tp < end ? tk[tp] : null);
		}

		private BasicError without(String word, String opener)
		{
			return new BasicError(message(Messages.Errors.ERR_WITHOUT, word, opener) + atLine(line), true);
		}

		// A name that the keyword table holds is a statement or function word, never a variable.
		private void checkName(String name)
		{
			String lw = lower(name);
			// Any name in the keyword table is rejected: a word this runtime implements gives a
			// syntax error, and any other gives unsupported.
			if (keywords().contains(lw))
				throw fail(KNOWN.contains(lw) ? Messages.Errors.ERR_SYNTAX : Messages.Errors.ERR_UNSUPPORTED, name);
		}

		// --------------------------------------------------
		// Tokens
		// --------------------------------------------------

		private String next()
		{
			if (tp >= end)
				throw syntax();
			return tk[tp++];
		}

		private boolean sym(String s)
		{
			if (tp < end && tk[tp].equals(s))
			{
				tp++;
				return true;
			}
			return false;
		}

		/**
		 * A word matches regardless of case, while sym needs the exact text; both consume the
		 * token only on a match.
		 */
		private boolean word(String w)
		{
			if (tp < end && tk[tp].equalsIgnoreCase(w))
			{
				tp++;
				return true;
			}
			return false;
		}

		private void expect(String s)
		{
			if (!sym(s))
				throw syntax();
		}

		private void expectWord(String w)
		{
			if (!word(w))
				throw syntax();
		}

		private double number(String t)
		{
			try
			{
				return Double.parseDouble(t);
			}
			catch (NumberFormatException e)
			{
				throw fail(Messages.Errors.ERR_SYNTAX, t);
			}
		}

		private int emit(int[] ins)
		{
			code.add(ins);
			// Every instruction gets exactly one position node, holding the current line and
			// column. This keeps positions aligned with code for save and lineOf.
			last = last.append();
			last.setPosition(column, line);
			return code.size() - 1;
		}

		private void patch(int ins, int offset, int target)
		{
			code.get(ins)[offset] = target;
		}

		// --------------------------------------------------
		// Statements
		// --------------------------------------------------

		private void statement()
		{
			String w = tk[tp];
			String lw = lower(w);
			// Dispatch order: fixed keywords first, then statements with plain arguments, then a
			// Sub call. Anything else is an assignment, for which tp steps back so target()
			// rereads the name.
			if (!isName(w))
				throw syntax();
			tp++;
			switch (lw)
			{
				case "rem": tp = end; return;
				case "dim": dim(); return;
				case "global": global(); return;
				case "print": print(); return;
				case "input": input(); return;
				case "if": ifThen(); return;
				case "elseif": elseIf(); return;
				case "else": orElse(); return;
				case "endif": endIf(); return;
				case "for": forLoop(); return;
				case "next": endFor(); return;
				case "do": doLoop(); return;
				case "loop": loop(); return;
				case "exit": exit(); return;
				case "goto": jump(S_JMP); return;
				case "gosub": jump(S_GOSUB); return;
				case "return": emit(cat(S_RETURN)); return;
				case "sub": sub(); return;
				case "graphics": graphics(); return;
				case "setdrawingsurface": surface(); return;
				case "get": take(S_GET); return;
				case "remove": take(S_REMOVE); return;
				case "touchevent": touch(S_TOUCHEVENT, 4); return;
				case "touch": touch(S_TOUCH, 2); return;
				case "end":
					if (word("if"))
						endIf();
					else if (word("sub"))
						endSub();
					else
						emit(cat(S_END));
					return;
				default:
					break;
			}
			int[] st = STATEMENT_INDEX.get(lw);
			if (st != null)
			{
				ArrayList<int[]> args = list(null);
				if (args.size() < st[1] || args.size() > st[2])
					throw fail(Messages.Errors.ERR_ARGCOUNT, w);
				emit(cat(st[0], args.size(), args));
				return;
			}
			if (subs.containsKey(lw))
			{
				// A Sub call takes its arguments with or without parentheses; its target stays 0
				// until the fixups.
				ArrayList<int[]> args = sym("(") ? list(")") : list(null);
				fixups.add(new Object[] { emit(cat(S_CALL, 0, args.size(), args)), lw, line, true });
				return;
			}
			tp--;
			int[] target = target();
			expect("=");
			emit(cat(S_LET, 1, expr(), target));
		}

		private void dim()
		{
			int lastDim;
			do
			{
				String name = next();
				if (!isName(name))
					throw syntax();
				checkName(name);
				expect("(");
				ArrayList<int[]> sizes = list(")");
				if (sizes.isEmpty())
					throw syntax();
				// An array is stored under its name plus "()", a table index separate from a plain
				// variable of the same name. Slot 2 stays 0, meaning no initial list, unless it is
				// patched below.
				lastDim = emit(cat(S_DIM, store.internString(lower(name) + "()"), 0, sizes.size(), sizes));
			}
			while (sym(","));
			if (sym("="))
			{
				ArrayList<Object> items = new ArrayList<Object>();
				do
				{
					// Only constants may follow the =: a string token without its quote, a number,
					// or a minus followed by a number.
					String t = next();
					if (t.startsWith("\""))
						items.add(t.substring(1));
					else if (t.equals("-"))
						items.add(-number(next()));
					else
						items.add(number(t));
				}
				while (sym(","));
				// a constant of the table that only this Dim uses
				int idx = 1000 + store.variableCount++;
				store.putValue(idx, new ObjectValue(null, items.toArray()));
				// The list goes only to the last array of the statement: in Dim a(2), b(3) = 1, 2
				// only b is filled.
				patch(lastDim, 2, idx);
			}
		}

		// Global names get an entry in the table, so they live in the slots that all scopes share.
		private void global()
		{
			do
			{
				String name = next();
				if (!isName(name))
					throw syntax();
				checkName(name);
				String lw = lower(name);
				if (sym("("))
				{
					expect(")");
					lw += "()";
				}
				int idx = store.internString(lw);
				// A repeated Global keeps whatever the table already holds for the name.
				if (!store.hasValue(idx))
					store.putValue(idx, new FlagValue(false, false));
			}
			while (sym(","));
		}

		private void print()
		{
			ArrayList<Object> items = new ArrayList<Object>();
			while (tp < end)
			{
				// Separators are stored inline as 900 and 901. No expression can start with these,
				// since operator codes stay below 19 and table indexes start at 1000.
				if (sym(";"))
					items.add(P_SEMI);
				else if (sym(","))
					items.add(P_COMMA);
				else
					items.add(expr());
			}
			emit(cat(S_PRINT, items.size(), items));
		}

		private void input()
		{
			int[] first = expr();
			// With a separator after the first expression, that expression is the prompt and the
			// target follows: {S_INPUT, 1, prompt, target}. Otherwise the expression must itself
			// be a variable or an element, and there is no prompt: {S_INPUT, 0, target}.
			if (sym(",") || sym(";"))
			{
				emit(cat(S_INPUT, 1, first, target()));
				return;
			}
			// A single int that has a name is a variable; constants of the table have no name.
			boolean variable = first.length == 1 && store.indexNames.get(first[0]) != null;
			if (!variable && first[0] != E_ELEM)
				throw syntax();
			emit(cat(S_INPUT, 0, first));
		}

		private void ifThen()
		{
			int[] cond = expr();
			expectWord("then");
			int jump = emit(cat(S_JMPF, 0, cond));
			// Then at the end of the line opens a block If, whose false jump waits in pending.
			// Otherwise the rest of the line is a one-line If.
			if (tp == end)
			{
				Block b = new Block(Block.IF, jump, 0, line);
				b.pending = jump;
				blocks.push(b);
				return;
			}
			int elseAt = -1;
			// A one-line If splits at its first Else: If a Then b = 1 Else b = 2 compiles to b =
			// 1, a jump over the Else part, then b = 2.
			for (int i=tp; i<end && elseAt<0; i++)
			{
				if (tk[i].equalsIgnoreCase("else"))
					elseAt = i;
			}
			int outer = end;
			if (elseAt >= 0)
				end = elseAt;
			inner();
			end = outer;
			if (elseAt < 0)
			{
				patch(jump, 1, code.size());
				return;
			}
			int skip = emit(cat(S_JMP, 0));
			patch(jump, 1, code.size());
			tp = elseAt + 1;
			inner();
			patch(skip, 1, code.size());
		}

		// the statement of a one-line If: it may not open or close a block
		private void inner()
		{
			if (tp >= end || tk[tp].equalsIgnoreCase("elseif") || tk[tp].equalsIgnoreCase("endif"))
				throw syntax();
			// The statement must leave the block stack as it found it, so If x Then For i = 1 To 3
			// is a syntax error.
			int depth = blocks.size();
			Block top = depth > 0 ? blocks.peek() : null;
			statement();
			if (tp < end || blocks.size() != depth || (depth > 0 && blocks.peek() != top))
				throw syntax();
		}

		private Block openIf(String word)
		{
			// ElseIf and Else need an open If that has no Else yet. The branch before them ends
			// with a jump to the end, and the pending false jump is pointed at the code that
			// follows.
			if (blocks.empty() || blocks.peek().kind != Block.IF || blocks.peek().hadElse)
				throw without(word, "If");
			Block b = blocks.peek();
			b.exits.add(emit(cat(S_JMP, 0)));
			patch(b.pending, 1, code.size());
			b.pending = -1;
			return b;
		}

		private void elseIf()
		{
			Block b = openIf("ElseIf");
			int[] cond = expr();
			expectWord("then");
			b.pending = emit(cat(S_JMPF, 0, cond));
		}

		private void orElse()
		{
			openIf("Else").hadElse = true;
		}

		private void endIf()
		{
			if (blocks.empty() || blocks.peek().kind != Block.IF)
				throw without("Endif", "If");
			Block b = blocks.pop();
			// With no Else, the last false condition lands after the block, as do all the
			// branch-end jumps.
			if (b.pending >= 0)
				patch(b.pending, 1, code.size());
			for (int k : b.exits)
				patch(k, 1, code.size());
		}

		private void forLoop()
		{
			int[] v = target();
			// The For variable must be a plain number variable; an element or a $ name is a syntax
			// error.
			if (v.length != 1 || isString(store.indexNames.get(v[0])))
				throw syntax();
			expect("=");
			int[] from = expr();
			expectWord("to");
			int[] to = expr();
			int[] step = word("step") ? expr() : new int[] { store.internNumber(1) };
			// Slot 2 is the exit, which Next patches to the instruction after itself.
			int ins = emit(cat(S_FOR, v[0], 0, 3, from, to, step));
			blocks.push(new Block(Block.FOR, ins, v[0], line));
		}

		private void endFor()
		{
			Block b = blocks.empty() ? null : blocks.peek();
			// A name after Next must be the loop's own variable, so Next j inside For i fails.
			if (b == null || b.kind != Block.FOR || (tp < end && store.internString(lower(tk[tp++])) != b.var))
				throw without("Next", "For");
			blocks.pop();
			emit(cat(S_NEXT, b.ip));
			patch(b.ip, 2, code.size());
		}

		private void doLoop()
		{
			// ip here is the loop top that Loop jumps back to. A While or Until at the top adds an
			// exit jump, which Loop patches.
			Block b = new Block(Block.DO, code.size(), 0, line);
			if (word("while"))
				b.exits.add(emit(cat(S_JMPF, 0, expr())));
			else if (word("until"))
				b.exits.add(emit(cat(S_JMPT, 0, expr())));
			blocks.push(b);
		}

		private void loop()
		{
			if (blocks.empty() || blocks.peek().kind != Block.DO)
				throw without("Loop", "Do");
			Block b = blocks.pop();
			// Loop While jumps back when its condition is true, Loop Until when it is false, and a
			// bare Loop always jumps back.
			if (word("while"))
				emit(cat(S_JMPT, b.ip, expr()));
			else if (word("until"))
				emit(cat(S_JMPF, b.ip, expr()));
			else
				emit(cat(S_JMP, b.ip));
			for (int k : b.exits)
				patch(k, 1, code.size());
		}

		private void exit()
		{
			boolean isFor = word("for");
			if (!isFor && !word("do"))
				throw fail(Messages.Errors.ERR_UNSUPPORTED, "Exit");
			// Searches blocks from the innermost outwards, never past a Sub. Exit For emits
			// S_EXITFOR with the For's instruction, while Exit Do adds a jump that Loop patches.
			for (int i=blocks.size()-1; i>=0 && blocks.get(i).kind != Block.SUB; i--)
			{
				Block b = blocks.get(i);
				if (isFor && b.kind == Block.FOR)
				{
					emit(cat(S_EXITFOR, b.ip));
					return;
				}
				if (!isFor && b.kind == Block.DO)
				{
					b.exits.add(emit(cat(S_JMP, 0)));
					return;
				}
			}
			throw without(isFor ? "Exit For" : "Exit Do", isFor ? "For" : "Do");
		}

		private void jump(int op)
		{
			String name = next();
			if (!isName(name))
				throw syntax();
			// Target 0 is replaced by the label's instruction after the last line has been
			// compiled.
			fixups.add(new Object[] { emit(cat(op, 0)), lower(name), line, false });
		}

		private void sub()
		{
			String name = next();
			// A Sub may only be declared outside every block.
			if (!isName(name) || !blocks.empty())
				throw syntax();
			checkName(name);
			ArrayList<Integer> params = new ArrayList<Integer>();
			if (sym("(") && !sym(")"))
			{
				do
				{
					String p = next();
					if (!isName(p))
						throw syntax();
					checkName(p);
					params.add(store.internString(lower(p)));
				}
				while (sym(","));
				expect(")");
			}
			int ins = emit(cat(S_SUB, 0, params.size(), params));
			// The pre-scan registered the name with -1, so any other previous value means a second
			// Sub with the same name.
			if (subs.put(lower(name), ins) != -1)
				throw fail(Messages.Errors.ERR_DUPLICATE, name);
			blocks.push(new Block(Block.SUB, ins, 0, line));
		}

		private void endSub()
		{
			if (blocks.empty() || blocks.peek().kind != Block.SUB)
				throw without("End Sub", "Sub");
			Block b = blocks.pop();
			emit(cat(S_ENDSUB));
			// Slot 1 of S_SUB now points just after End Sub, so a run that reaches the Sub in
			// sequence skips its body.
			patch(b.ip, 1, code.size());
		}

		private void graphics()
		{
			boolean on = word("on");
			if (!on && !word("off"))
				throw syntax();
			emit(cat(S_GRAPHICS, 1, store.internNumber(on ? 1 : 0)));
		}

		private void surface()
		{
			if (word("off"))
				emit(cat(S_SURFACE, 0));
			else
				emit(cat(S_SURFACE, 1, expr()));
		}

		// Get and Remove: struct, var {, index | key$}
		private void take(int op)
		{
			int[] struct = expr();
			expect(",");
			int[] target = target();
			int[] key = sym(",") ? expr() : null;
			// argc counts the collection and the optional key; the target follows them and is read
			// by the interpreter's target().
			emit(cat(op, key == null ? 1 : 2, struct, key, target));
		}

		// Touch and TouchEvent: targets {, delay}
		private void touch(int op, int count)
		{
			ArrayList<int[]> targets = new ArrayList<int[]>();
			targets.add(target());
			for (int i=1; i<count; i++)
			{
				expect(",");
				targets.add(target());
			}
			int[] delay = sym(",") ? expr() : null;
			// Touch gets two targets, for x and y; TouchEvent gets four, for action, pointer id, x
			// and y. The optional delay comes before the targets in the iCode.
			emit(cat(op, delay == null ? 0 : 1, delay, targets));
		}

		// --------------------------------------------------
		// Expressions, in prefix form
		// --------------------------------------------------

		// a variable or an array element that a statement assigns to
		private int[] target()
		{
			String name = next();
			if (!isName(name))
				throw syntax();
			checkName(name);
			String lw = lower(name);
			// Pi and E are constants and cannot be assigned.
			if (lw.equals("pi") || lw.equals("e"))
				throw fail(Messages.Errors.ERR_SYNTAX, name);
			if (!sym("("))
				return new int[] { store.internString(lw) };
			ArrayList<int[]> idx = list(")");
			if (idx.isEmpty())
				throw syntax();
			// An element target is {E_ELEM, array, count, indexes...}; a plain target is just the
			// variable's index.
			return cat(E_ELEM, store.internString(lw + "()"), idx.size(), idx);
		}

		// expressions separated by commas, up to close (or to the end of the statement)
		private ArrayList<int[]> list(String close)
		{
			ArrayList<int[]> l = new ArrayList<int[]>();
			if (close != null ? sym(close) : tp >= end)
				return l;
			do
				l.add(expr());
			while (sym(","));
			if (close != null)
				expect(close);
			return l;
		}

		private int[] expr()
		{
			// Precedence from loosest to tightest: Or, And, Not, comparisons, + and -, * and /,
			// then unary signs and ^. ^ groups to the right and binds tighter than a leading
			// minus, so -2^2 is -4 and 2^3^2 is 512.
			int[] a = and();
			while (word("or"))
				a = cat(E_OR, a, and());
			return a;
		}

		private int[] and()
		{
			int[] a = not();
			while (word("and"))
				a = cat(E_AND, a, not());
			return a;
		}

		private int[] not()
		{
			return word("not") ? cat(E_NOT, not()) : compare();
		}

		private int[] compare()
		{
			int[] a = sum();
			while (true)
			{
				// Comparisons chain left to right: a = b = c compares the Boolean of a = b, as 1
				// or 0, with c.
				int op = sym("=") ? E_EQ : sym("<>") ? E_NE : sym("<=") ? E_LE : sym(">=") ? E_GE
						: sym("<") ? E_LT : sym(">") ? E_GT : 0;
				if (op == 0)
					return a;
				a = cat(op, a, sum());
			}
		}

		private int[] sum()
		{
			int[] a = product();
			while (true)
			{
				if (sym("+"))
					a = cat(E_ADD, a, product());
				else if (sym("-"))
					a = cat(E_SUB, a, product());
				else
					return a;
			}
		}

		private int[] product()
		{
			int[] a = unary();
			while (true)
			{
				if (sym("*"))
					a = cat(E_MUL, a, unary());
				else if (sym("/"))
					a = cat(E_DIV, a, unary());
				else
					return a;
			}
		}

		private int[] unary()
		{
			if (sym("-"))
				return cat(E_NEG, unary());
			if (sym("+"))
				return unary();
			int[] a = primary();
			return sym("^") ? cat(E_POW, a, unary()) : a;
		}

		private int[] primary()
		{
			String t = next();
			char c = t.charAt(0);
			// A string constant is interned without its opening quote. Numbers, Pi and E become
			// number constants of the table.
			if (c == '"')
				return new int[] { store.internStringVar(t.substring(1)) };
			if (Character.isDigit(c) || c == '.')
				return new int[] { store.internNumber(number(t)) };
			if (t.equals("("))
			{
				int[] e = expr();
				expect(")");
				return e;
			}
			if (!isName(t))
				throw fail(Messages.Errors.ERR_SYNTAX, t);
			String lw = lower(t);
			Integer fn = FN_INDEX.get(lw);
			if (fn != null)
			{
				expect("(");
				ArrayList<int[]> args = list(")");
				// A function's argument count is checked here, so the interpreter can index its
				// arguments without further checks.
				if (args.size() < FN_MIN[fn] || args.size() > FN_MAX[fn])
					throw fail(Messages.Errors.ERR_ARGCOUNT, t);
				return cat(E_FN, fn, args.size(), args);
			}
			if (lw.equals("pi"))
				return new int[] { store.internNumber(Math.PI) };
			if (lw.equals("e"))
				return new int[] { store.internNumber(Math.E) };
			checkName(t);
			if (!sym("("))
				return new int[] { store.internString(lw) };
			int array = store.internString(lw + "()");
			// a() names the whole array, as GraphXY and Poly take it, while a(i, j) reads one
			// element.
			if (sym(")"))
				return new int[] { E_ARR, array };
			ArrayList<int[]> idx = list(")");
			return cat(E_ELEM, array, idx.size(), idx);
		}
	}

	// names ending in $ (or $() for arrays) hold strings
	private static boolean isString(Object name)
	{
		return name != null && (((String)name).endsWith("$") || ((String)name).endsWith("$()"));
	}

	// ------------------------------------------------------------------------
	// Loading the iCode
	// ------------------------------------------------------------------------

	private void load(String path)
	{
		try
		{
			// Sections are read in the order save wrote them, with k as the line cursor. Any parse
			// failure or a short file ends in the read-program error.
			String[] l = readAll(path).split("\r\n", -1);
			int k = 0;
			if (!l[k++].equals(HEADER))
				throw new IOException(path);
			String[] counts = l[k++].split(" ");
			store = new VariableStore();
			int n = Integer.parseInt(counts[1]);
			for (int i=0; i<n; i++)
			{
				if (!store.loadVariable(l[k++]))
					throw new IOException(path);
			}
			store.variableCount = Integer.parseInt(counts[0]);
			isString = new boolean[store.variableCount];
			n = Integer.parseInt(l[k++]);
			for (int i=0; i<n; i++)
			{
				String s = l[k++];
				int space = s.indexOf(' ');
				int idx = Integer.parseInt(s.substring(0, space));
				String name = s.substring(space + 1);
				store.nameIndex.put(name, idx);
				store.indexNames.put(idx, name);
				isString[idx - 1000] = isString(name);
			}
			code = new int[Integer.parseInt(l[k++])][];
			positions = new TextPosition();
			TextPosition p = positions;
			for (int i=0; i<code.length; i++)
			{
				String[] f = l[k++].split(" ");
				// Here the first node of positions is instruction 0 itself, so lineOf walks ins
				// steps from it.
				if (i > 0)
					p = p.append();
				p.setPosition(Integer.parseInt(f[1]), Integer.parseInt(f[0]));
				code[i] = new int[f.length - 2];
				for (int j=0; j<code[i].length; j++)
					code[i][j] = Integer.parseInt(f[j + 2]);
			}
			store.resolveSlots();
		}
		catch (IOException | RuntimeException e)
		{
			// A BasicError passes through unchanged; any other I/O or parse failure becomes the
			// located read-program error.
			if (e instanceof BasicError)
				throw (BasicError)e;
			throw new BasicError(getMessage(Messages.Errors.ERR_READPROGRAM), true);
		}
	}

	private int lineOf(int ins)
	{
		// Walks the list from the start; this runs only to name a line in an error.
		TextPosition p = positions;
		for (int i=0; i<ins; i++)
			p = p.next;
		return p.line;
	}

	// ------------------------------------------------------------------------
	// Interpreter
	// ------------------------------------------------------------------------

	private void runProgram()
	{
		ip = 0;
		while (running && ip < code.length)
		{
			at = ip++;
			cur = code[at];
			pos = 1;
			try
			{
				execute(cur[0]);
			}
			catch (BasicError e)
			{
				// Errors without a line get the running instruction's line. Stop is rethrown
				// before the RuntimeException case so it never becomes an error message. Any other
				// runtime failure, such as a failed cast of a value, is reported with its
				// toString.
				throw e.located ? e : new BasicError(e.getMessage() + atLine(lineOf(at)), true);
			}
			catch (Stop e)
			{
				throw e;
			}
			catch (RuntimeException e)
			{
				throw new BasicError(e.toString() + atLine(lineOf(at)), true);
			}
		}
	}

	private void execute(int op)
	{
		// The first switch covers instructions that read their own operands. The rest share the
		// {op, argc, args...} layout, and their arguments are evaluated before the second switch.
		switch (op)
		{
			case S_JMP: ip = cur[1]; return;
			// pos 2 skips the jump target in slot 1 and lands on the condition.
			case S_JMPF: pos = 2; if (!truth(eval())) ip = cur[1]; return;
			case S_JMPT: pos = 2; if (truth(eval())) ip = cur[1]; return;
			case S_FOR: forLoop(); return;
			case S_NEXT: next(cur[1]); return;
			// Records of loops entered after this For are dropped first. ip then goes to the For's
			// exit, and the For's own record is popped.
			case S_EXITFOR: findLoop(cur[1], "Exit For"); ip = store.peekEntryEnd(); store.popEntry(); return;
			// The frame saves ip, the instruction after the Gosub, for Return to come back to.
			case S_GOSUB: store.pushFrame(ip); ip = cur[1]; return;
			case S_RETURN: ret("Return", "Gosub"); return;
			case S_ENDSUB: ret("End Sub", "Sub"); return;
			case S_CALL: call(); return;
			// Reached only by running into a Sub in sequence; slot 1 points after its End Sub.
			case S_SUB: ip = cur[1]; return;
			case S_END: running = false; return;
			case S_DIM: dim(); return;
			case S_PRINT: print(); return;
			default: break;
		}
		Object[] a = arguments();
		switch (op)
		{
			// The value precedes the target in the iCode, so it is evaluated first, and the
			// target's indexes only afterwards.
			case S_LET: target(); put(a[0]); return;
			case S_INPUT: input(a.length > 0 ? text(a[0]) : "? "); return;
			case S_CLS:
				ui.post(new Runnable()
				{
					public void run()
					{
						output.setText("");
					}
				});
				if (graphicsOn)
					GraphicsView.fillCanvas();
				break;
			case S_WAIT:
				try { Thread.sleep((long)num(a[0])); }
				catch (InterruptedException e) { throw new Stop(); }
				return;
			case S_GRAPHICS:
				final boolean on = num(a[0]) != 0;
				onUi(new Runnable()
				{
					public void run()
					{
						showGraphics(on);
					}
				});
				return;
			case S_PUT:
				putIn(collection(a[0]), toValue(a[1]), a.length > 2 ? a[2] : null);
				return;
			case S_GET:
			case S_REMOVE:
			{
				Value v = takeFrom(collection(a[0]), a.length > 1 ? a[1] : null, op == S_REMOVE);
				target();
				// When nothing is there, the target gets its default, "" or 0.
				put(v == null ? defaultOf(targetIndex) : plain(v));
				return;
			}
			case S_TOUCH:
			case S_TOUCHEVENT:
			{
				float[] t = touch(a.length > 0 ? (long)num(a[0]) : -1, op == S_TOUCH);
				// Touch fills only x and y, from t[2] and t[3]; TouchEvent fills all four targets.
				for (int i=op == S_TOUCH ? 2 : 0; i<4; i++)
				{
					target();
					put((double)t[i]);
				}
				return;
			}
			default:
				draw(op, a);
				break;
		}
		// Reached by Cls and by every drawing statement, so the view is redrawn after each of
		// them.
		if (graphicsView != null)
			graphicsView.postInvalidate();
	}

	private Object[] arguments()
	{
		// Reads the count at pos and evaluates that many expressions, leaving pos just after the
		// last one.
		Object[] a = new Object[cur[pos++]];
		for (int i=0; i<a.length; i++)
			a[i] = eval();
		return a;
	}

	private void print()
	{
		int n = cur[pos++];
		StringBuilder sb = new StringBuilder();
		boolean newline = true;
		// newline ends up true only when the last item is an expression, so a trailing ; or ,
		// keeps the next Print on the same line, and a comma adds a tab. Print "x", 5 gives x, a
		// tab, 5 and a newline; a bare Print gives just a newline.
		for (int i=0; i<n; i++)
		{
			int c = cur[pos];
			newline = c != P_SEMI && c != P_COMMA;
			if (c == P_COMMA)
				sb.append('\t');
			if (newline)
				sb.append(text(eval()));
			else
				pos++;
		}
		if (newline)
			sb.append('\n');
		print(sb.toString());
	}

	private void input(String prompt)
	{
		target();
		// The target's name decides the type. A number target asks again until the answer parses,
		// and only an accepted answer is echoed.
		boolean s = isString[targetIndex - 1000];
		print(prompt);
		while (true)
		{
			String answer = ask();
			try
			{
				Object v = s ? answer : (Object)Double.parseDouble(answer.trim());
				print(answer + "\n");
				put(v);
				return;
			}
			catch (NumberFormatException e)
			{
				// ask again
			}
		}
	}

	// --------------------------------------------------
	// For/Next: loop records live in the current scope's entries.
	// --------------------------------------------------

	private void forLoop()
	{
		int var = cur[1];
		// pos 3 skips the variable and exit slots. from is assigned first, so For i = 5 To 1
		// leaves i at 5 when it jumps straight to the exit.
		pos = 3;
		Object[] a = arguments();
		double from = num(a[0]);
		double limit = num(a[1]);
		double step = num(a[2]);
		assign(var, from);
		// a loop entered again drops its old record and the ones above it
		Stack<ScopeFrame.Entry> entries = store.scope.entries;
		// Entering the same For again, for example by Goto, drops its old record and every record
		// above it.
		for (int i=entries.size()-1; i>=0; i--)
		{
			if (entries.get(i).start == at)
			{
				entries.setSize(i);
				break;
			}
		}
		// The record keeps the For's instruction, its exit, and the limit and step evaluated once
		// on entry; changing the limit or step expressions inside the loop has no effect.
		if (step >= 0 ? from > limit : from < limit)
			ip = cur[2];
		else
			entries.push(new ScopeFrame.Entry(at, cur[2], limit, step));
	}

	// Drop records of loops left by Goto, down to the one of the For at forIp.
	private void findLoop(int forIp, String word)
	{
		while (!store.atEnd() && store.peekEntryStart() != forIp)
			store.popEntry();
		if (store.atEnd())
			throw new BasicError(message(Messages.Errors.ERR_WITHOUT, word, "For"), false);
	}

	private void next(int forIp)
	{
		findLoop(forIp, "Next");
		ScopeFrame.Entry e = store.scope.entries.peek();
		int var = code[forIp][1];
		// For i = 1 To 3: the third Next raises i to 4, past the limit, so the record is popped
		// and i stays 4 after the loop. While the limit is not passed, ip returns to the first
		// body instruction.
		double v = num(value(var)) + e.step;
		assign(var, v);
		if (e.step >= 0 ? v <= e.limit : v >= e.limit)
			ip = forIp + 1;
		else
			store.popEntry();
	}

	private void ret(String word, String opener)
	{
		int r = store.popFrame();
		// popFrame's -4 is taken to mean that no Gosub or Sub is open, which is reported as Return
		// without Gosub or End Sub without Sub.
		if (r == -4)
			throw new BasicError(message(Messages.Errors.ERR_WITHOUT, word, opener), false);
		ip = r;
	}

	// Arguments are read in the caller's scope, then bound as locals of a new one.
	private void call()
	{
		int target = cur[1];
		pos = 2;
		Object[] a = arguments();
		// Arguments are evaluated in the caller's scope before the new scope is pushed, and ip is
		// passed as the return point that End Sub gets back from popFrame. Parameters are slot 3
		// onwards of S_SUB and are assigned in order, and the body starts after S_SUB.
		store.pushScope(store.newScope(), ip, store.callStack.size());
		for (int i=0; i<a.length; i++)
			assign(code[target][3 + i], a[i]);
		ip = target + 1;
	}

	private void dim()
	{
		int array = cur[1];
		int initial = cur[2];
		pos = 3;
		Object[] a = arguments();
		int[] dims = new int[a.length];
		int total = 1;
		for (int i=0; i<a.length; i++)
		{
			// Each size is the highest index, so a dimension holds size + 1 slots: Dim a(2, 3)
			// makes dims {3, 4} and 12 items. A size of -1 or less fails.
			dims[i] = (int)num(a[i]) + 1;
			if (dims[i] < 1)
				throw error(Messages.Errors.ERR_INDEX);
			total *= dims[i];
		}
		boolean s = isString[array - 1000];
		Object[] items = new Object[total];
		// Every slot starts at "" or 0. The initial list, if any, fills the leading slots in row
		// order; extra values are ignored, and each value must match the array's type.
		Arrays.fill(items, s ? "" : ZERO);
		if (initial != 0)
		{
			Object[] list = ((ObjectValue)store.getValue(initial)).items;
			for (int i=0; i<list.length && i<total; i++)
			{
				if ((list[i] instanceof String) != s)
					throw typeError(array);
				items[i] = list[i];
			}
		}
		// A later Dim of the same array replaces it, with all its contents.
		store.setValue(array, new ObjectValue(dims, items));
	}

	// --------------------------------------------------
	// Variables
	// --------------------------------------------------

	// A variable's value: Double, String or the Value itself (collections, arrays, booleans).
	private Object value(int idx)
	{
		Value v = store.getValue(idx);
		// An unset name and a Global marker both read as the default of their type.
		if (v == null || v instanceof FlagValue)
			return defaultOf(idx);
		if (v instanceof NumberValue)
			return ((NumberValue)v).value;
		if (v instanceof StringValue)
			return ((StringValue)v).value;
		return v;
	}

	private Object defaultOf(int idx)
	{
		return isString[idx - 1000] ? "" : ZERO;
	}

	private static Object plain(Value v)
	{
		if (v instanceof NumberValue)
			return ((NumberValue)v).value;
		if (v instanceof StringValue)
			return ((StringValue)v).value;
		return v;
	}

	// The form stored in variables and containers: a copy, so stores never share.
	private static Value toValue(Object v)
	{
		if (v instanceof String)
			return new StringValue(false, (String)v);
		if (v instanceof Double)
			return new NumberValue(false, (Double)v);
		return ((Value)v).copy();
	}

	private BasicError typeError(int idx)
	{
		return new BasicError(getMessage(Messages.Errors.ERR_TYPEMISMATCH) + ": "
				+ store.getErrorLocation(idx, lineOf(at)), true);
	}

	// Strings go only into $ names, and arrays into no variable.
	private void check(int idx, Object v)
	{
		// Booleans pass the check as numbers, so x = a < b stores a BooleanValue that later counts
		// as 1 or 0.
		if ((v instanceof String) != isString[idx - 1000] || v instanceof ObjectValue)
			throw typeError(idx);
	}

	private void assign(int idx, Object v)
	{
		check(idx, v);
		store.setValue(idx, toValue(v));
	}

	// Read an assignment target at pos: a variable, or an array element.
	private void target()
	{
		// The op is either E_ELEM or the variable's own index.
		int op = cur[pos++];
		targetArray = null;
		targetIndex = op;
		if (op == E_ELEM)
		{
			targetIndex = cur[pos++];
			targetArray = array(targetIndex);
			targetOffset = offset(targetArray);
		}
	}

	private void put(Object v)
	{
		if (targetArray == null)
		{
			assign(targetIndex, v);
			return;
		}
		check(targetIndex, v);
		// Doubles and Strings go in as they are; any Value goes in as its copy().
		targetArray.items[targetOffset] = v instanceof Value ? ((Value)v).copy() : v;
	}

	private ObjectValue array(int idx)
	{
		Value v = store.getValue(idx);
		// Constant lists have null dims, so they fail here just like a name that was never
		// dimensioned.
		if (!(v instanceof ObjectValue) || ((ObjectValue)v).dims == null)
			throw new BasicError(getMessage(Messages.Errors.ERR_NOTDIMENSIONED) + ": "
					+ store.getErrorLocation(idx, lineOf(at)), true);
		return (ObjectValue)v;
	}

	// Read the indexes at pos; row order.
	private int offset(ObjectValue a)
	{
		int n = cur[pos++];
		int offset = 0;
		for (int i=0; i<n; i++)
		{
			int index = (int)num(eval());
			if (n != a.dims.length || index < 0 || index >= a.dims[i])
				throw error(Messages.Errors.ERR_INDEX);
			// Row order: for dims {3, 4}, index (2, 1) gives 0 * 3 + 2 = 2, then 2 * 4 + 1 = 9.
			// The number of indexes must equal the array's number of dimensions.
			offset = offset * a.dims[i] + index;
		}
		return offset;
	}

	// --------------------------------------------------
	// Expressions
	// --------------------------------------------------

	private Object eval()
	{
		int op = cur[pos++];
		// Operands of 1000 or more are variables or table constants; everything else is an
		// operator whose operands follow in prefix order.
		if (op >= 1000)
			return value(op);
		switch (op)
		{
			case E_NEG: return -num(eval());
			case E_NOT: return BooleanValue.of(!truth(eval()));
			case E_ADD:
			{
				Object a = eval();
				Object b = eval();
				// + joins text when either side is a string, but str then requires both sides to
				// be strings, so "a" + 1 is a type mismatch.
				if (a instanceof String || b instanceof String)
					return str(a) + str(b);
				return num(a) + num(b);
			}
			case E_SUB: { double a = num(eval()); return a - num(eval()); }
			case E_MUL: { double a = num(eval()); return a * num(eval()); }
			case E_DIV:
			{
				double a = num(eval());
				double b = num(eval());
				if (b == 0)
					throw error(Messages.Errors.ERR_DIVZERO);
				return a / b;
			}
			case E_POW: { double a = num(eval()); return Math.pow(a, num(eval())); }
			// Both sides of And and Or are always evaluated, the left one first.
			case E_AND: { boolean a = truth(eval()); return BooleanValue.of(truth(eval()) && a); }
			case E_OR: { boolean a = truth(eval()); return BooleanValue.of(truth(eval()) || a); }
			case E_ELEM: { ObjectValue a = array(cur[pos++]); return a.items[offset(a)]; }
			case E_ARR: return array(cur[pos++]);
			case E_FN: return function(cur[pos++]);
			default:
			{
				Object a = eval();
				Object b = eval();
				// Two strings compare by compareTo, so case matters and "B" < "a". Any other pair
				// compares as numbers, with Booleans as 1 or 0.
				int c = a instanceof String && b instanceof String ? ((String)a).compareTo((String)b)
						: Double.compare(num(a), num(b));
				switch (op)
				{
					case E_EQ: return BooleanValue.of(c == 0);
					case E_NE: return BooleanValue.of(c != 0);
					case E_LT: return BooleanValue.of(c < 0);
					case E_GT: return BooleanValue.of(c > 0);
					case E_LE: return BooleanValue.of(c <= 0);
					default: return BooleanValue.of(c >= 0);
				}
			}
		}
	}

	private static double num(Object o)
	{
		// Strings, arrays and collections raise a type mismatch here.
		if (o instanceof Double)
			return (Double)o;
		if (o instanceof BooleanValue)
			return ((BooleanValue)o).value ? 1 : 0;
		throw error(Messages.Errors.ERR_TYPEMISMATCH);
	}

	private static double arg(Object[] a, int i, double otherwise)
	{
		return i < a.length ? num(a[i]) : otherwise;
	}

	private static boolean truth(Object o)
	{
		return num(o) != 0;
	}

	private static String str(Object o)
	{
		if (o instanceof String)
			return (String)o;
		throw error(Messages.Errors.ERR_TYPEMISMATCH);
	}

	// a value as Print shows it
	private static String text(Object o)
	{
		if (o instanceof Double)
			return format((Double)o);
		return o.toString();
	}

	static String format(double d)
	{
		// Whole numbers below 1e15 print without a fraction, so 3.0 prints as 3. Other numbers are
		// rounded to 12 significant digits, so 0.1 + 0.2 prints 0.3. NaN and infinities use Java's
		// own text.
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long)d);
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		return new BigDecimal(d).round(new MathContext(12)).stripTrailingZeros().toPlainString();
	}

	// --------------------------------------------------
	// Expand escapes of string constants: \n, \t, and \x for any other x.
	// --------------------------------------------------

	public static String expandString(String text)
	{
		// a\tb becomes a, a tab and b; \q becomes q; a final lone backslash is kept.
		if (text.indexOf('\\') < 0)
			return text;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// --------------------------------------------------
	// Functions
	// --------------------------------------------------

	private Object function(int id)
	{
		// All arguments are evaluated before the function runs.
		Object[] a = arguments();
		switch (FN_NAME[id])
		{
			case "abs": return Math.abs(num(a[0]));
			// Int rounds down, so Int(-2.5) is -3, while Round(-2.5) is -2 because Math.round
			// rounds halves up.
			case "int": return Math.floor(num(a[0]));
			case "sqrt": return Math.sqrt(num(a[0]));
			case "sin": return Math.sin(num(a[0]));
			case "cos": return Math.cos(num(a[0]));
			case "tan": return Math.tan(num(a[0]));
			case "atan": return Math.atan(num(a[0]));
			case "exp": return Math.exp(num(a[0]));
			case "ln": return Math.log(num(a[0]));
			case "log": return Math.log10(num(a[0]));
			case "rnd": return Math.random() * num(a[0]);
			case "round": return (double)Math.round(num(a[0]));
			case "min": return Math.min(num(a[0]), num(a[1]));
			case "max": return Math.max(num(a[0]), num(a[1]));
			case "pow": return Math.pow(num(a[0]), num(a[1]));
			case "len": return (double)str(a[0]).length();
			// Counts are clamped to 0..length: Left$("abc", 5) is abc, and Right$("abc", -1) is
			// empty.
			case "left$": { String s = str(a[0]); return s.substring(0, clamp(num(a[1]), s.length())); }
			case "right$": { String s = str(a[0]); return s.substring(s.length() - clamp(num(a[1]), s.length())); }
			case "mid$":
			{
				String s = str(a[0]);
				// Mid$ is 1-based and defaults to the rest of the string: Mid$("hello", 2, 3)
				// starts at offset 1 and takes 3 characters, giving ell.
				int from = clamp(num(a[1]) - 1, s.length());
				return s.substring(from, from + clamp(arg(a, 2, s.length()), s.length() - from));
			}
			case "str$": return format(num(a[0]));
			case "val":
				try { return Double.parseDouble(str(a[0]).trim()); }
				catch (NumberFormatException e) { return ZERO; }
			case "chr$": return String.valueOf((char)num(a[0]));
			case "ascii": { String s = str(a[0]); return s.isEmpty() ? ZERO : (double)s.charAt(0); }
			case "upper$": return str(a[0]).toUpperCase(Locale.US);
			case "lower$": return str(a[0]).toLowerCase(Locale.US);
			case "trim$": return str(a[0]).trim();
			case "instr":
			{
				String s = str(a[0]);
				// Instr returns a 1-based position, or 0 when there is no match: Instr("banana",
				// "na") is 3. A third argument sets the starting position.
				return (double)(s.indexOf(str(a[1]), clamp(arg(a, 2, 1) - 1, s.length())) + 1);
			}
			case "time": return (double)System.currentTimeMillis();
			case "getpixel": return (double)GraphicsView.getPixelColor((float)num(a[0]), (float)num(a[1]));
			case "gettextwidth": return GraphicsView.measureTextWidth(str(a[0]), textSize(), Typeface.DEFAULT);
			case "gettextheight": return GraphicsView.measureTextHeight(str(a[0]), textSize(), Typeface.DEFAULT);
			case "screenx": return GraphicsView.getScaledWidth();
			case "screeny": return GraphicsView.getScaledHeight();
			case "createbitmap":
				// Bitmaps travel as CollectionValue type 1, which collection() rejects, so they
				// cannot be used as containers.
				return new CollectionValue(1, Bitmap.createBitmap((int)num(a[0]), (int)num(a[1]), Bitmap.Config.ARGB_8888));
			case "copysurface":
			{
				Bitmap b = a.length < 4
						? GraphicsView.copyRegion(0, 0, (float)GraphicsView.getScaledMaxX(), (float)GraphicsView.getScaledMaxY())
						: GraphicsView.copyRegion((float)num(a[0]), (float)num(a[1]), (float)num(a[2]), (float)num(a[3]));
				if (b == null)
					throw error(Messages.Errors.ERR_GRAPHICSOFF);
				return new CollectionValue(1, b);
			}
			case "getbatterystatus": return (double)batteryStatus;
			case "getbatterylevel": return (double)batteryLevel;
			case "getbatteryscale": return (double)batteryScale;
			case "getbatterytemp": return batteryTemperature / 10d;
			case "getbatteryvolts": return batteryVoltage / 1000d;
			case "createarraylist": return create(8, a);
			case "createhashtable": return create(9, a);
			case "createqueue": return create(10, a);
			case "createsparsearray": return create(11, a);
			case "createstack": return create(12, a);
			case "getsize": return (double)size(collection(a[0]));
			case "bigadd$": return big(a[0]).add(big(a[1])).toPlainString();
			case "bigsub$": return big(a[0]).subtract(big(a[1])).toPlainString();
			case "bigmult$": return big(a[0]).multiply(big(a[1])).toPlainString();
			default:
			{
				BigDecimal d = big(a[1]);
				if (d.signum() == 0)
					throw error(Messages.Errors.ERR_DIVZERO);
				// BigDiv$ keeps 32 significant digits unless a third argument sets another
				// precision: BigDiv$("1", "3", 4) gives 0.3333.
				return big(a[0]).divide(d, new MathContext((int)arg(a, 2, 32))).stripTrailingZeros().toPlainString();
			}
		}
	}

	private static int clamp(double v, int max)
	{
		// Clamps into 0..max, then truncates toward zero.
		return (int)Math.max(0, Math.min(v, max));
	}

	private static BigDecimal big(Object o)
	{
		try
		{
			// Numbers go through format first, so 0.1 becomes "0.1" rather than its binary
			// expansion. Strings are trimmed and must be decimal numbers.
			return new BigDecimal(o instanceof String ? ((String)o).trim() : format(num(o)));
		}
		catch (NumberFormatException e)
		{
			throw error(Messages.Errors.ERR_BADNUMBER);
		}
	}

	// --------------------------------------------------
	// Collections (types 8-12 of CollectionValue)
	// --------------------------------------------------

	private static CollectionValue collection(Object o)
	{
		// Containers are types 8 to 12; lower types, such as bitmaps, are not.
		if (!(o instanceof CollectionValue) || ((CollectionValue)o).type < 8)
			throw error(Messages.Errors.ERR_NOTCOLLECTION);
		return (CollectionValue)o;
	}

	// a new container, or a copy of the one given
	private static CollectionValue create(int type, Object[] a)
	{
		// With an argument, that argument must be a container of the same type, and its copy() is
		// returned.
		if (a.length > 0)
		{
			CollectionValue c = collection(a[0]);
			if (c.type != type)
				throw error(Messages.Errors.ERR_NOTCOLLECTION);
			return (CollectionValue)c.copy();
		}
		// Type 8 is a list, 9 a table with string keys, 10 a queue, 11 a table with integer keys,
		// and any other type a stack.
		Object container = type == 8 ? new ArrayList<Value>() : type == 9 ? new HashMap<String, Value>()
				: type == 10 ? new LinkedList<Value>() : type == 11 ? new SparseArray<Value>() : new Stack<Value>();
		return new CollectionValue(type, container);
	}

	private static int size(CollectionValue c)
	{
		switch (c.type)
		{
			case 8: return ((ArrayList<?>)c.value).size();
			case 9: return ((HashMap<?, ?>)c.value).size();
			case 10: return ((LinkedList<?>)c.value).size();
			case 11: return ((SparseArray<?>)c.value).size();
			default: return ((Stack<?>)c.value).size();
		}
	}

	private static Object key(Object key)
	{
		// A keyed container used without a key is reported as a wrong argument count.
		if (key == null)
			throw error(Messages.Errors.ERR_ARGCOUNT);
		return key;
	}

	@SuppressWarnings("unchecked")
	private static void putIn(CollectionValue c, Value v, Object key)
	{
		switch (c.type)
		{
			case 8:
			{
				ArrayList<Value> list = (ArrayList<Value>)c.value;
				// Without an index, Put appends. An index inserts at that position and may equal
				// the size, so a list of 3 takes index 3 but not 4.
				int i = key == null ? list.size() : (int)num(key);
				if (i < 0 || i > list.size())
					throw error(Messages.Errors.ERR_INDEX);
				list.add(i, v);
				break;
			}
			case 9: ((HashMap<String, Value>)c.value).put(str(key(key)), v); break;
			case 10: ((LinkedList<Value>)c.value).add(v); break;
			case 11: ((SparseArray<Value>)c.value).put((int)num(key(key)), v); break;
			default: ((Stack<Value>)c.value).push(v); break;
		}
	}

	// Get reads, Remove also takes out; null when there is nothing there.
	@SuppressWarnings("unchecked")
	private static Value takeFrom(CollectionValue c, Object key, boolean remove)
	{
		switch (c.type)
		{
			case 8:
			{
				ArrayList<Value> list = (ArrayList<Value>)c.value;
				// Without an index, Get reads item 0; an index out of range gives null.
				int i = key == null ? 0 : (int)num(key);
				if (i < 0 || i >= list.size())
					return null;
				return remove ? list.remove(i) : list.get(i);
			}
			case 9:
			{
				HashMap<String, Value> map = (HashMap<String, Value>)c.value;
				String k = str(key(key));
				return remove ? map.remove(k) : map.get(k);
			}
			case 10:
			{
				LinkedList<Value> queue = (LinkedList<Value>)c.value;
				// The queue and the stack give null when empty; Remove takes the head of the queue
				// and the top of the stack.
				return remove ? queue.poll() : queue.peek();
			}
			case 11:
			{
				SparseArray<Value> sparse = (SparseArray<Value>)c.value;
				int i = (int)num(key(key));
				Value v = sparse.get(i);
				if (remove)
					sparse.remove(i);
				return v;
			}
			default:
			{
				Stack<Value> stack = (Stack<Value>)c.value;
				return stack.empty() ? null : remove ? stack.pop() : stack.peek();
			}
		}
	}

	// --------------------------------------------------
	// Touch: the next event, or (Touch) the next touch down; -1s after delay ms.
	// --------------------------------------------------

	private float[] touch(long delay, boolean downOnly)
	{
		// A negative delay waits without limit. Otherwise each poll waits only for the time left
		// before the deadline, and events that Touch skips use up that time too.
		long deadline = System.currentTimeMillis() + delay;
		try
		{
			while (true)
			{
				float[] t = delay < 0 ? touches.take()
						: touches.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (t == null)
					return new float[] { -1, -1, -1, -1 };
				if (!downOnly || t[0] == MotionEvent.ACTION_DOWN || t[0] == MotionEvent.ACTION_POINTER_DOWN)
					return t;
			}
		}
		catch (InterruptedException e)
		{
			throw new Stop();
		}
	}

	// ------------------------------------------------------------------------
	// Graphics statements
	// ------------------------------------------------------------------------

	private void draw(int op, Object[] a)
	{
		// graphicsView exists once Graphics On has run, and it remains after Graphics Off.
		if (graphicsView == null)
			throw error(Messages.Errors.ERR_GRAPHICSOFF);
		switch (op)
		{
			case S_SETSCALE: GraphicsView.setScale(num(a[0]), num(a[1])); break;
			// Color defaults the alpha to 100, while ColorRGBA defaults it to 255.
			case S_COLOR: GraphicsView.setColorScaled(arg(a, 3, 100), num(a[0]), num(a[1]), num(a[2]), false); break;
			case S_COLORRGBA: GraphicsView.setColorArgb(arg(a, 3, 255), num(a[0]), num(a[1]), num(a[2]), false); break;
			case S_STROKEWIDTH: graphicsView.setStrokeWidth((float)num(a[0])); break;
			case S_POINT: GraphicsView.drawPointAt((float)num(a[0]), (float)num(a[1])); break;
			case S_LINE:
				GraphicsView.drawLine((float)num(a[0]), (float)num(a[1]), (float)num(a[2]), (float)num(a[3]));
				break;
			case S_DRAWTEXT:
				GraphicsView.drawTextOnPath(str(a[0]), (float)num(a[1]), (float)num(a[2]), (float)num(a[3]), 3,
						textSize(), Typeface.DEFAULT, GraphicsView.drawPaint.getColor(), (int)arg(a, 4, 1));
				break;
			case S_POLY: poly(a); break;
			case S_AXISX: axis(true, num(a[0]), num(a[1]), a.length > 2 ? str(a[2]) : null); break;
			case S_AXISY: axis(false, num(a[0]), num(a[1]), a.length > 2 ? str(a[2]) : null); break;
			case S_GRAPHXY: graphXY(arrayOf(a[0]), arrayOf(a[1])); break;
			case S_SURFACE: GraphicsView.setDrawingCanvas(a.length > 0 ? bitmap(a[0]) : null); break;
			default:
				GraphicsView.drawBitmapAt(bitmap(a[0]), (float)num(a[1]), (float)num(a[2]), (float)arg(a, 3, 0),
						(float)arg(a, 4, 1), (float)arg(a, 5, 1));
				break;
		}
	}

	// Text is 3% of the drawing surface's diagonal, whatever its scale.
	private static float textSize()
	{
		return (float)(0.03 * GraphicsView.distance(GraphicsView.getScaledWidth(), GraphicsView.getScaledHeight()));
	}

	private static Bitmap bitmap(Object o)
	{
		if (!(o instanceof CollectionValue) || !(((CollectionValue)o).value instanceof Bitmap))
			throw error(Messages.Errors.ERR_NOTBITMAP);
		return (Bitmap)((CollectionValue)o).value;
	}

	private static ObjectValue arrayOf(Object o)
	{
		if (!(o instanceof ObjectValue))
			throw error(Messages.Errors.ERR_TYPEMISMATCH);
		return (ObjectValue)o;
	}

	// Poly x(), y(), offsetX, offsetY {, fill, scaleX, scaleY, degRot, pivotX, pivotY}
	private static void poly(Object[] a)
	{
		ObjectValue xs = arrayOf(a[0]);
		ObjectValue ys = arrayOf(a[1]);
		// Each point is scaled, taken relative to the pivot, rotated by degRot around the pivot,
		// offset, and then converted to canvas pixels. With pivot 0 and offset 0, the point (1, 0)
		// at 90 degrees lands at (0, 1) before the canvas scale is applied.
		double sx = arg(a, 5, 1);
		double sy = arg(a, 6, 1);
		double rad = Math.toRadians(arg(a, 7, 0));
		double px = arg(a, 8, 0);
		double py = arg(a, 9, 0);
		Path path = new Path();
		for (int i=0; i<Math.min(xs.items.length, ys.items.length); i++)
		{
			double x = num(xs.items[i]) * sx - px;
			double y = num(ys.items[i]) * sy - py;
			float cx = (float)((px + x * Math.cos(rad) - y * Math.sin(rad) + num(a[2])) * GraphicsView.getRelScaleX());
			float cy = (float)((py + x * Math.sin(rad) + y * Math.cos(rad) + num(a[3])) * GraphicsView.getRelScaleY());
			if (i == 0)
				path.moveTo(cx, cy);
			else
				path.lineTo(cx, cy);
		}
		// close joins the last point back to the first. A fill argument of 1 fills the shape;
		// anything else strokes it.
		path.close();
		Paint paint = new Paint(GraphicsView.drawPaint);
		paint.setStyle(arg(a, 4, 0) == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
		GraphicsView.canvas.drawPath(path, paint);
	}

	// The area that AxisX, AxisY and GraphXY use, in canvas pixels.
	private static RectF graphArea()
	{
		float w = GraphicsView.canvas.getWidth();
		float h = GraphicsView.canvas.getHeight();
		// Margins of 12% left, 6% top, 5% right and 12% bottom: a 1000 x 800 canvas gives an area
		// from (120, 48) to (950, 704).
		return new RectF(w * 0.12f, h * 0.06f, w * 0.95f, h * 0.88f);
	}

	// AxisX / AxisY min, max {, title}: the range GraphXY uses, drawn with five steps.
	private static void axis(boolean horizontal, double min, double max, String title)
	{
		if (horizontal)
			GraphicsView.setXRange(min, max, title);
		else
			GraphicsView.setYRange(min, max, title);
		Canvas c = GraphicsView.canvas;
		Paint pen = GraphicsView.drawPaint;
		RectF r = graphArea();
		Paint text = new Paint(pen);
		text.setStyle(Paint.Style.FILL);
		text.setAntiAlias(true);
		text.setTextSize(c.getHeight() * 0.03f);
		text.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
		float tick = c.getHeight() * 0.015f;
		if (horizontal)
			c.drawLine(r.left, r.bottom, r.right, r.bottom, pen);
		else
			c.drawLine(r.left, r.top, r.left, r.bottom, pen);
		for (int k=0; k<=5; k++)
		{
			// Six labels at min + (max - min) * k / 5, so AxisX 0, 10 labels 0, 2, 4, 6, 8 and 10.
			String label = format(min + (max - min) * k / 5);
			if (horizontal)
			{
				float x = r.left + r.width() * k / 5;
				c.drawLine(x, r.bottom, x, r.bottom + tick, pen);
				c.drawText(label, x, r.bottom + tick + text.getTextSize(), text);
			}
			else
			{
				float y = r.bottom - r.height() * k / 5;
				c.drawLine(r.left - tick, y, r.left, y, pen);
				c.drawText(label, r.left - tick * 1.5f, y + text.getTextSize() / 3, text);
			}
		}
		if (title != null)
		{
			text.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.LEFT);
			if (horizontal)
				c.drawText(title, r.centerX(), r.bottom + tick + text.getTextSize() * 2.2f, text);
			else
				c.drawText(title, r.left, r.top - text.getTextSize() / 2, text);
		}
	}

	// GraphXY x(), y(): a line through the points, in the ranges of AxisX and AxisY.
	private static void graphXY(ObjectValue xs, ObjectValue ys)
	{
		RectF r = graphArea();
		Path path = new Path();
		for (int i=0; i<Math.min(xs.items.length, ys.items.length); i++)
		{
			// Values map linearly from the axis ranges onto the area, with y flipped so larger
			// values sit higher. With AxisX 0, 10 the x value 5 lands at the area's centre.
			float x = (float)(r.left + (num(xs.items[i]) - GraphicsView.xMin) / (GraphicsView.xMax - GraphicsView.xMin) * r.width());
			float y = (float)(r.bottom - (num(ys.items[i]) - GraphicsView.yMin) / (GraphicsView.yMax - GraphicsView.yMin) * r.height());
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		Paint paint = new Paint(GraphicsView.drawPaint);
		paint.setStyle(Paint.Style.STROKE);
		GraphicsView.canvas.drawPath(path, paint);
	}
}
