/*
 * Tests the Reference activity, which shows the installed reference pages in a WebView, against
 * the local HTTP server started through UpdateTest. setUp makes an update check due, starts the
 * server and starts the console so the pages are in place under the Reference folder. Each test
 * then opens the activity with open. Downloads go through the WebView's download listener and are
 * awaited by joining any new non-daemon threads.
 */
package com.velritix.basictrial;

import static com.velritix.basictrial.UpdateTest.joinNew;
import static com.velritix.basictrial.UpdateTest.read;
import static com.velritix.basictrial.UpdateTest.threads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferenceTest {
	HttpServer server;
	ActivityController<Reference> controller;
	Reference r;
	File app;
	File ref;

	@Before
	public void setUp() throws Exception {
		// Zero puts the next update check in the past, so the console started below runs its
		// update now instead of waiting out the hour.
		Console.nextUpdateCheck = 0;
		app = new File(Environment.getExternalStorageDirectory(), "Velritix.Basic");
		ref = new File(app, "Reference");
		server = UpdateTest.startServer(UpdateTest.SITE);
		UpdateTest.startConsole(); // installs the reference
	}

	@After
	public void tearDown() {
		// r is set by open, so every test must call open before it ends.
		r.findViewById(R.id.bnExit).performClick(); // Reference keeps its history until it exits
		server.stop(0);
	}

	/**
	 * With a null page the extra is left out and the activity picks its own start page, which is
	 * the index basic.html in the first test.
	 */
	Reference open(String page) {
		Intent intent = new Intent();
		if (page != null) {
			intent.putExtra("com.velritix.basic.PAGE", page);
		}
		controller = Robolectric.buildActivity(Reference.class, intent).setup();
		// Both the controller and r are kept, so a test can recreate the activity and tearDown can
		// reach the current one.
		return r = controller.get();
	}

	static WebView webView(Reference r) {
		return (WebView) r.findViewById(R.id.refWebView);
	}

	static String loaded(Reference r) {
		// This is the last URL the shadow web view was asked to load, not a rendered page.
		return shadowOf(webView(r)).getLastLoadedUrl();
	}

	static boolean back(Reference r) {
		// Returns onKeyDown's result, which is true when the key stepped back a page.
		return r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void showsTheIndexFollowsALinkAndGoesBack() throws Exception {
		open(null);
		String index = "file://" + ref + "/basic.html";
		assertEquals(index, loaded(r));
		// The link is checked in the installed index itself, so the URL followed below is one the
		// page really offers.
		assertTrue(read(new File(ref, "basic.html")).contains("href=\"basic14600.html\""));
		String page = "file://" + ref + "/basic14600.html";
		// Calls the activity's WebViewClient as the WebView would when a link is tapped; true
		// means the activity loads the page itself.
		assertTrue(shadowOf(webView(r)).getWebViewClient().shouldOverrideUrlLoading(webView(r), page));
		assertEquals(page, loaded(r));
		assertTrue(back(r));
		assertEquals(index, loaded(r));
		// Back with no history left finishes the activity.
		back(r);
		assertTrue(r.isFinishing());
	}

	// Starts the download of url as the web view would for a link, and waits for its end.
	static void download(Reference r, String url) throws Exception {
		// The thread snapshot lets joinNew wait only for the download thread this call starts. The
		// looper then runs for a second so the toast or dialog posted back appears.
		Set<Thread> before = threads();
		shadowOf(webView(r)).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", 0);
		joinNew(before);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void aDownloadLinkSavesTheFileAndAsksForANameWhenItExists() throws Exception {
		open(ref + "/basic14600.html");
		assertEquals("file://" + ref + "/basic14600.html", loaded(r));
		// Finds the first .bas link in the page; the next assertion checks it begins with the
		// server address the app is configured with.
		Matcher link = Pattern.compile("href=\"([^\"]+\\.bas)\"").matcher(read(new File(ref, "basic14600.html")));
		assertTrue(link.find());
		assertTrue(link.group(1).startsWith(r.getString(R.string.reference_server_url) + "/"));
		String program = read(new File(UpdateTest.SITE, "files/hello.bas"));

		// The first download finds no hello.bas, so the file is saved at once with the completion
		// toast.
		download(r, link.group(1));
		assertEquals(r.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(program, read(new File(app, "hello.bas")));

		// hello.bas now exists, so a Save as dialog asks for a name. Typing hello2 without an
		// extension gives hello2.bas and leaves hello.bas unchanged.
		download(r, link.group(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(r.getString(R.string.save_as), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("hello2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(program, read(new File(app, "hello2.bas")));
		assertEquals(program, read(new File(app, "hello.bas")));
		// The filter counts hello2.bas and every name ending in hello.bas, so a count of exactly
		// two means no extra copy was made under another name.
		assertEquals(2, app.list((d, n) -> n.endsWith("hello.bas") || n.equals("hello2.bas")).length);

		download(r, link.group(1));
		// Cancelling the dialog saves nothing, as the unchanged count shows.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(2, app.list((d, n) -> n.endsWith("hello.bas") || n.equals("hello2.bas")).length);
		// This download leaves a dialog open; after the activity is recreated, the URL held for
		// that dialog must be cleared.
		download(r, link.group(1));
		r = controller.recreate().get();
		assertNull(Reference.pendingUrl);
		Set<Thread> before = threads();
		// A new download on the recreated activity is followed by Exit before the looper runs. The
		// latest dialog must be the same before and after idling, so nothing new is shown once the
		// activity is finishing.
		shadowOf(webView(r)).getDownloadListener().onDownloadStart(link.group(1), "", "", "application/octet-stream", 0);
		joinNew(before);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		r.findViewById(R.id.bnExit).performClick();
		assertTrue(r.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(Reference.pendingUrl);
	}

	@Test
	public void refreshReloadsThePageAndExitCloses() {
		open(ref + "/basic90000.html");
		// Loading about:blank first makes the assertion prove that Refresh reloads the opened
		// page, rather than the page simply staying loaded.
		webView(r).loadUrl("about:blank");
		r.findViewById(R.id.bnRefresh).performClick();
		assertEquals("file://" + ref + "/basic90000.html", loaded(r));
		webView(r).loadUrl("about:blank");
		// The options-menu Refresh and Exit items must act like the buttons.
		shadowOf(r).clickMenuItem(R.id.miRefresh);
		assertEquals("file://" + ref + "/basic90000.html", loaded(r));
		assertFalse(r.isFinishing());
		shadowOf(r).clickMenuItem(R.id.miExit);
		assertTrue(r.isFinishing());
	}

	@Test
	public void whileUpdateDatIsMissingItSaysAnUpdateIsInProgress() {
		// update.dat was written by the install in setUp; with it gone, opening the activity
		// toasts that an update is in progress.
		assertTrue(new File(ref, "update.dat").delete());
		open(null);
		assertEquals(r.getString(R.string.update_in_progress), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forumOpensTheForumAddress() {
		// FORUM as the page opens the forum's web address instead of a local reference file.
		open("FORUM");
		assertTrue(loaded(r).startsWith("http://www.forum-site.example/"));
	}
}
