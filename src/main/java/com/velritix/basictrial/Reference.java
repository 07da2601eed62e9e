/*
 * Shows the app's HTML reference pages and a forum site in a RefWebView, and saves files those
 * pages offer for download. It keeps its own list of visited addresses for the Back key, the
 * refresh button and the menu. Paths, the history array and the download fields are static, so
 * they outlive one instance of the screen and are shared with the download thread. onCreate picks
 * the start page, wires up the WebView clients and buttons, and loads history[historyIndex];
 * ViewClient then appends each followed link, and onKeyDown walks back through the list. A
 * download runs on its own thread, stores the file in a data folder chosen by its extension, and
 * posts runnables that report the outcome on the main thread, where downloadCompleteDialog may ask
 * for a new name when the file had to be saved under a unique one.
 */
package com.velritix.basictrial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velritix.basiccore.Settings;
import com.velritix.basiccore.StringUtils;
import com.velritix.basiccore.TextFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Reference extends Activity {
	/**
	 * Current instance, set in onCreate; the download thread, the runnables and ViewClient use it
	 * to build toasts and start intents.
	 */
	static Reference activity;
	private static RefWebView webView;
	/**
	 * Default paths only: onCreate rebuilds every one of them from Settings.getStoragePath before
	 * any of them is read.
	 */
	private static String sdCardPath = "/mnt/sdcard";
	static String basicDir = sdCardPath + "/Velritix.Basic";
	private static String referenceDir = basicDir + "/Reference";
	static String dataDir = basicDir + "/Data";
	static String audioDir = dataDir + "/Audio";
	static String graphicsDir = dataDir + "/Graphics";
	static String videoDir = dataDir + "/Video";
	static String htmlDir = dataDir + "/Html";
	/**
	 * Position of the page now shown within history; refresh and the menu reload this entry, and
	 * Back steps it down.
	 */
	private static int historyIndex = 0;
	/**
	 * Up to 100 visited addresses, with slot 0 holding the start page; null means the next
	 * onCreate chooses a start page afresh.
	 */
	private static String[] history = null;
	private static String forumUrl = "http://www.forum-site.example/forum/index.php";
	static HttpURLConnection downloadConnection = null;
	/**
	 * targetDir and fileExtension are set for each download from the file's extension and are not
	 * reset by clearDownloadState; the next download overwrites them.
	 */
	static String targetDir = null;
	static String fileName = null;
	static String fileExtension = null;
	/**
	 * A non-null pendingUrl marks a download as running and blocks another; uniqueSuffix stays
	 * null unless the file had to be saved under a prefixed name.
	 */
	static String pendingUrl = null;
	static String uniqueSuffix = null;
	static Resources resources = null;
	private static Vibrator vibrator = null;
	private static boolean vibrateEnabled = false;
	
	/**
	 * Makes the next onCreate pick its start page again instead of reusing the old list.
	 */
	private static void resetHistory() {
		historyIndex = 0;
		history = null;
	}

	/**
	 * Frees the slot for the next download: once pendingUrl is null, the download listener accepts
	 * a new URL.
	 */
	static void clearDownloadState() {
		downloadConnection = null;
		fileName = null;
		pendingUrl = null;
		uniqueSuffix = null;
	}

	/**
	 * Strips any directory part, splitting on either kind of slash, and rejects names that would
	 * refer to a folder. "docs/../game.bas" gives "game.bas", while "a/.." or "dir/" gives null.
	 */
	private static String baseName( String name ) {
		if (name == null) return null;
		int cut = Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( '\\' ) );
		String base = name.substring( cut + 1 );
		if (base.length() == 0 || base.equals( "." ) || base.equals( ".." )) return null;
		return base;
	}

  /**
   * Answered once in onActivityResult for request code 1, then dropped.
   */
  private ValueCallback<Uri> filePathCallback;
  /**
   * The last save-as dialog shown, kept so onDestroy can close it.
   */
  private AlertDialog saveAsDialog;

  @Override
  protected void onDestroy() {
    // A save-as dialog still open goes with the screen: the file keeps its unique name and the
    // next download may start.
    if (saveAsDialog != null && saveAsDialog.isShowing()) {
      saveAsDialog.dismiss();
      clearDownloadState();
      }
    super.onDestroy();
  }

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 1 && filePathCallback != null) {
      // A cancelled pick or an intent with no data passes null, so the callback is still answered;
      // clearing it afterwards keeps it from being answered twice.
      Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
      filePathCallback.onReceiveValue(result);
      filePathCallback = null;
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
		setContentView( R.layout.reference );
		webView = (RefWebView)findViewById(R.id.refWebView);
    activity = this;
	  resources = getResources();
    // The storage root comes from Settings, so each folder path below is rebuilt from it, each one
    // from the path before it.
    sdCardPath = Settings.getStoragePath( activity );
    basicDir = sdCardPath + "/Velritix.Basic";
    referenceDir = basicDir + "/Reference";
    dataDir = basicDir + "/Data";
    audioDir = dataDir + "/Audio";
    graphicsDir = dataDir + "/Graphics";
    videoDir = dataDir + "/Video";
    htmlDir = dataDir + "/Html";
    // Without the reference folder there is nothing to show, so the screen reports storage as
    // unavailable and closes.
    if (!TextFile.dirExists( referenceDir )) {
    	 Toast toast = Toast.makeText(this, resources.getString(R.string.sdcard_unavailable), Toast.LENGTH_LONG);
		   if (toast != null) { 
		     toast.show();
		   }
		   finish();
    	}
    else {
	  	// Both update.dat files must exist for the local pages to be used; if either is missing,
	  	// the forum page opens instead, with a toast.
	  	if (TextFile.fileExists( referenceDir + "/update.dat" ) && TextFile.fileExists( referenceDir + "/graphics/update.dat" )) {
    	  Intent intent = getIntent();
    	  String startUrl = intent.getStringExtra( "com.velritix.basic.PAGE" );
    	  if (startUrl != null) {
    	    history = new String[100];
    	    historyIndex = 0;
    	    if (startUrl.equalsIgnoreCase( "FORUM" ))
    	      history[historyIndex] = new String( forumUrl );
    	    else
    	      history[historyIndex] = new String( "file://" + startUrl );
    	    // Removed so this intent does not restart the history when it is read again.
    	    intent.removeExtra( "com.velritix.basic.PAGE" );
    	   	}
    	 	else if (history == null) {
    		  history = new String[100];
    	    historyIndex = 0;
    	    history[historyIndex] = new String( "file://" + referenceDir + "/basic.html" );
    	  	}
    	  }
			else {
				Toast toast = Toast.makeText(this, resources.getString(R.string.update_in_progress), Toast.LENGTH_LONG);
				if (toast != null) { 
					toast.show();
				}
				history = new String[100];
				historyIndex = 0;
				history[historyIndex] = new String( forumUrl );
			}
	  	// Alpha 0 makes the view's background transparent.
	  	webView.setBackgroundColor( Color.argb( 0, 0, 0, 255 ));
      webView.setWebChromeClient(new ChromeClient());
	  	webView.setWebViewClient( new ViewClient() );
	  	webView.setDownloadListener( new DownloadListener() {
 		 		public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength ) {
 		 			// If the download URL is the current history entry, as when ViewClient pushed
 		 			// it on the tap, step back over it so refresh and Back land on the page that
 		 			// offered the file.
 		 			if (url.equalsIgnoreCase( history[historyIndex] ) && historyIndex > 0)
 		 				--historyIndex;
 		 			// Only one download at a time: a second request while pendingUrl is set is
 		 			// refused with a toast.
 		 			if (pendingUrl != null) {
					  Toast toast = Toast.makeText(activity, resources.getString(R.string.download_in_progress), Toast.LENGTH_SHORT);
					  if (toast != null) { 
					    toast.show();
				 	  }
 		 			}
 		 			else {
            clearDownloadState();
            pendingUrl = url;
            // Network and file work run off the main thread; results return through the handlers
            // below, which were created with the activity on the main thread and so run their
            // runnables there.
            new Thread( new Runnable( ) {
        			public void run() {
        				if (pendingUrl != null) {
	                  CookieSyncManager.createInstance( activity );
	                  CookieSyncManager.getInstance().startSync();
	                  // The WebView's cookies for this URL are sent with the request, so downloads
	                  // that need a site session get the same one.
	                  String cookie = CookieManager.getInstance().getCookie( pendingUrl );
	                  try {
	                    downloadConnection = (HttpURLConnection) new URL( pendingUrl ).openConnection();
	                    downloadConnection.addRequestProperty( "Cookie", cookie );
	                    downloadConnection.connect();

                      fileName = null;
                      // Scans the response header values by index until none remains, and takes
                      // the first name from a "filename=" value that baseName accepts. With no
                      // such header, the file is reported as unsupported.
                      for (int i = 0; downloadConnection.getHeaderField( i ) != null; ++i) {
                        String field = downloadConnection.getHeaderField(i);
                        if (field != null && fileName == null)
                          if (field.contains( "filename=" )) fileName = baseName( StringUtils.getField( field, 1, '"' ) );
                      }
                      if (fileName != null) {
                        // The extension picks the folder: .bas goes to the Basic folder, and
                        // audio, graphics, video and HTML types go to their own Data subfolders.
                        // fileExtension keeps the dotted form used later to complete a name typed
                        // in the save-as dialog.
                        if (fileName.toLowerCase(Locale.US).endsWith( ".bas" )) {
                          fileExtension = ".bas";
                          targetDir = basicDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".mp3" )) {
                          fileExtension = ".mp3";
                          targetDir = audioDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".wav" )) {
                          fileExtension = ".wav";
                          targetDir = audioDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".png" )) {
                          fileExtension = ".png";
                          targetDir = graphicsDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".jpg" )) {
                          fileExtension = ".jpg";
                          targetDir = graphicsDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".jpeg" )) {
                          fileExtension = ".jpeg";
                          targetDir = graphicsDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".3gp" )) {
                          fileExtension = ".3gp";
                          targetDir = videoDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".mp4" )) {
                          fileExtension = ".mp4";
                          targetDir = videoDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".wmv" )) {
                          fileExtension = ".wmv";
                          targetDir = videoDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".htm" )) {
                          fileExtension = ".htm";
                          targetDir = htmlDir;
                        } else if (fileName.toLowerCase(Locale.US).endsWith( ".html" )) {
                          fileExtension = ".html";
                          targetDir = htmlDir;
                        } else {
                          // Other types keep their own extension in lower case and go to the Data
                          // folder itself.
                          fileExtension = "." + TextFile.getExtension(fileName).toLowerCase(Locale.US);
                          targetDir = dataDir;
                        }
                        File tempFile = null;
                        // If the name is taken by a file or folder, the current time in
                        // milliseconds is tried as a prefix, counting up until a name is free.
                        // With "game.bas" present and time 5000, the file becomes "5000_game.bas",
                        // or "5001_game.bas" if that also exists. uniqueSuffix records the prefix
                        // used.
                        Long time = System.currentTimeMillis();
                        tempFile = new File( targetDir + "/" + fileName );
                        while ((tempFile.isDirectory() || tempFile.isFile())) {
                          uniqueSuffix = time.toString();
                          tempFile = new File( targetDir + "/" + uniqueSuffix + "_" + fileName );
                          time++;
                        }
                        InputStream ins = downloadConnection.getInputStream();
                        FileOutputStream fos = new FileOutputStream( tempFile );
                        byte[] buff = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns no more bytes.
                        while( (len=ins.read(buff)) > 0) {
                          fos.write( buff, 0, len );
                        }
                        fos.flush();
                        // Forces the data to storage before the file is reported complete or
                        // renamed.
                        fos.getFD().sync();
                        fos.close();
                        // Removing any earlier post first leaves a single pending run, which the
                        // main thread runs after one second.
                        completeHandler.removeCallbacks( downloadCompleteDialog );
                        completeHandler.postDelayed( downloadCompleteDialog, 1000 );
                      }
                      else {
                        pageHandler.removeCallbacks( unsupportedTypeToast );
                        pageHandler.postDelayed( unsupportedTypeToast, 1000 );
                        // Clearing the state frees pendingUrl so a new download can start.
                        clearDownloadState();
                      }
	                  }
	                  catch (Exception e) {
               			// Any failure while connecting, reading headers or writing ends the
               			// download with an error toast and frees the slot; a partly written file
               			// stays where it is.
               			Log.d( "Basic.Reference", "Error: " + e.toString() );
               			errorHandler.removeCallbacks( downloadErrorToast );
               			errorHandler.postDelayed( downloadErrorToast, 1000 );
  									clearDownloadState();
  								  }
                  }
        				}
            }).start();
						// Shown at once on the main thread while the worker thread is still
						// running.
						Toast toast = Toast.makeText(activity, resources.getString(R.string.download_initiated), Toast.LENGTH_SHORT);
						if (toast != null) { 
						  toast.show();
						}
					  }
      			}
			});
	  	webView.requestFocus(View.FOCUS_DOWN);
	  	// A tap gives the WebView focus so keys reach it; returning false leaves the touch itself
	  	// to the WebView.
	  	webView.setOnTouchListener( new View.OnTouchListener() {
	  		@Override
	  		public boolean onTouch (View v, MotionEvent event) {
		    	switch (event.getAction()) {
		    	case MotionEvent.ACTION_DOWN:
		    	case MotionEvent.ACTION_UP:
		    		if (!v.hasFocus()) {
		    			v.requestFocus();
		    			}
		    		break;
		    	default:
		    		break;
		    	}
		    	return false;
			}});
	  	webView.setVerticalScrollBarEnabled( false );
    	final WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled( true );
    	webSettings.setSupportZoom( false );
      CookieSyncManager.createInstance( activity );
      CookieSyncManager.getInstance().startSync();
      // Sets a fixed cookie for the forum site before the first page loads.
      CookieManager.getInstance().setCookie( "http://www.forum-site.example", "VELRITIX=1" );
      webView.loadUrl( history[historyIndex] );
      // The buttons give a 25 ms vibration only when the device has a vibrator and the setting
      // allows it.
      vibrator = (Vibrator)this.getSystemService( Context.VIBRATOR_SERVICE );  
      vibrateEnabled = Settings.isVibrateEnabled( activity );
	    Button refreshButton = (Button)findViewById(R.id.bnRefresh);
      refreshButton.setOnClickListener( new View.OnClickListener() {
        public void onClick(View view) {
 		  	  if (vibrator != null && vibrateEnabled) vibrator.vibrate(25);
            // Refresh reloads the current history entry, not whatever the WebView itself last
            // loaded.
            webView.loadUrl( history[historyIndex] );
            }
        });
	    Button exitButton = (Button)findViewById(R.id.bnExit);
      exitButton.setOnClickListener( new View.OnClickListener() {
        public void onClick(View view) {
 		  	  if (vibrator != null && vibrateEnabled) vibrator.vibrate(25);
 		  	  // Exit drops the history so the next visit starts from a fresh start page.
 		  	  resetHistory();
            finish();
            }
        });
      // View.setAlpha needs API 11, so on older devices the buttons stay opaque.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      	refreshButton.setAlpha( 0.5f );
      	exitButton.setAlpha( 0.5f );
      	}
	  	}
		}
  
  
  Handler pageHandler = new Handler();
	Runnable unsupportedTypeToast = new Runnable() {
  @Override
  public void run() {
  	Toast toast = Toast.makeText(activity, resources.getString(R.string.unsupported_file_type), Toast.LENGTH_LONG);
  	if (toast != null) { 
  		toast.show();
  	  }
  	}
	};
  
  Handler errorHandler = new Handler();
	Runnable downloadErrorToast = new Runnable() {
  @Override
  public void run() {
  	Toast toast = Toast.makeText(activity, resources.getString(R.string.download_error), Toast.LENGTH_LONG);
  	if (toast != null) { 
  		toast.show();
  	  }
  	}
	};
  
	Handler completeHandler = new Handler();
	Runnable downloadCompleteDialog = new Runnable() {
    @Override
    public void run() {
      // A null uniqueSuffix means the file was saved under its own name, so the download is simply
      // reported done; an .apk is also handed to the package installer.
      if (uniqueSuffix == null) {
			  Toast toast = Toast.makeText(activity, resources.getString(R.string.download_complete), Toast.LENGTH_LONG);
			  if (toast != null) { 
			    toast.show();
		 	  }
        if (fileExtension.equalsIgnoreCase( ".apk" )) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.fromFile(new File(targetDir + "/" + fileName)), "application/vnd.android.package-archive");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity( intent );
        	}
        clearDownloadState();
        }
      else if (isFinishing()) {
        // The screen is gone: the file keeps its unique name and the next download may start.
        clearDownloadState();
        }
      else {
        // The file sits under its prefixed name. The dialog offers the plain name for editing and
        // lets the user keep the file under a new name, overwrite the existing file, or drop the
        // download.
        AlertDialog.Builder alert = new AlertDialog.Builder( Reference.this );
        alert.setTitle( resources.getString(R.string.save_as) );
        alert.setMessage( resources.getString(R.string.filename_exists_enter_new_file_name) );
        final EditText text = new EditText( Reference.this );
        text.setSingleLine();
        text.setText( fileName );
        alert.setView( text );
        alert.setPositiveButton( resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick( final DialogInterface dialog, int whichButton ) {
            String name = text.getText().toString();
            // A name containing a slash or backslash is refused. The builder's buttons close the
            // dialog on press, so it is shown again by re-posting this runnable after one second;
            // the same re-post follows each refusal below.
            if (name.contains( "\\" ) || name.contains( "/" )) {
            	Toast toast = Toast.makeText(activity, resources.getString(R.string.invalid_file_name), Toast.LENGTH_LONG);
            	if (toast != null) { 
            		toast.show();
            	  }
              completeHandler.removeCallbacks( downloadCompleteDialog );
              completeHandler.postDelayed( downloadCompleteDialog, 1000 );
            	}
            else {
              // The download's extension is added when it is missing, so "game2" with ".bas"
              // becomes "game2.bas".
              if (!name.toLowerCase(Locale.US).endsWith( fileExtension )) name += fileExtension;
              boolean exists = TextFile.fileExists( targetDir + "/" + name );
              if (exists) {
              	Toast toast = Toast.makeText(activity, resources.getString(R.string.filename_exists_enter_new_file_name), Toast.LENGTH_LONG);
              	if (toast != null) { 
              		toast.show();
              	  }
                completeHandler.removeCallbacks( downloadCompleteDialog );
                completeHandler.postDelayed( downloadCompleteDialog, 1000 );
              	}
            	else if (TextFile.rename( targetDir + "/" + uniqueSuffix + "_" + fileName, targetDir + "/" + name ) != 0) {
              	Toast toast = Toast.makeText(activity, resources.getString(R.string.invalid_file_name), Toast.LENGTH_LONG);
              	if (toast != null) { 
              		toast.show();
              	  }
                completeHandler.removeCallbacks( downloadCompleteDialog );
                completeHandler.postDelayed( downloadCompleteDialog, 1000 );
              	}
            	else {
                if (fileExtension.equalsIgnoreCase( ".apk" )) {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(Uri.fromFile(new File(targetDir + "/" + name)), "application/vnd.android.package-archive");
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity( intent );
                	}
            	  // The state is cleared only after a successful rename, so fileName and
            	  // uniqueSuffix stay set while the dialog may still be shown again.
            	  clearDownloadState();
              	Toast toast = Toast.makeText(activity, resources.getString(R.string.download_complete), Toast.LENGTH_LONG);
              	if (toast != null) { 
              		toast.show();
              	  }
                dialog.dismiss();
               	}
              }
          }
        });
        alert.setNeutralButton( resources.getString(R.string.overwrite), new DialogInterface.OnClickListener() {
          public void onClick( final DialogInterface dialog, int whichButton ) {
            String name = text.getText().toString();
            if (name.contains( "\\" ) || name.contains( "/" )) {
            	Toast toast = Toast.makeText(activity, resources.getString(R.string.invalid_file_name), Toast.LENGTH_LONG);
            	if (toast != null) { 
            		toast.show();
            	  }
              completeHandler.removeCallbacks( downloadCompleteDialog );
              completeHandler.postDelayed( downloadCompleteDialog, 1000 );
              }
            else {
              if (!name.toLowerCase(Locale.US).endsWith( fileExtension )) name += fileExtension;
              // Overwrite deletes any file already under the chosen name, then moves the download
              // onto that name.
              TextFile.deleteFile( targetDir + "/" + name );
            	if (TextFile.rename( targetDir + "/" + uniqueSuffix + "_" + fileName, targetDir + "/" + name ) != 0) {
              	Toast toast = Toast.makeText(activity, resources.getString(R.string.invalid_file_name), Toast.LENGTH_LONG);
              	if (toast != null) { 
              		toast.show();
              	  }
                completeHandler.removeCallbacks( downloadCompleteDialog );
                completeHandler.postDelayed( downloadCompleteDialog, 1000 );
              	}
            	else {
                if (fileExtension.equalsIgnoreCase( ".apk" )) {
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(Uri.fromFile(new File(targetDir + "/" + name)), "application/vnd.android.package-archive");
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity( intent );
              	  }
            	  clearDownloadState();
              	Toast toast = Toast.makeText(activity, resources.getString(R.string.download_complete), Toast.LENGTH_LONG);
              	if (toast != null) { 
              		toast.show();
              	  }
                dialog.dismiss();
                }
              }
          }
        });
        alert.setNegativeButton( resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick( final DialogInterface dialog, int whichButton ) {
            // Cancel deletes the prefixed copy and leaves the file that holds the plain name as it
            // was.
            TextFile.deleteFile( targetDir + "/" + uniqueSuffix + "_" + fileName );
            clearDownloadState();
          	Toast toast = Toast.makeText(activity, resources.getString(R.string.download_cancelled), Toast.LENGTH_LONG);
          	if (toast != null) { 
          		toast.show();
          	  }
            dialog.dismiss();
            }
          });
        // The back key or a tap outside drops the file as the Cancel button does.
        alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
          public void onCancel( DialogInterface dialog ) {
            TextFile.deleteFile( targetDir + "/" + uniqueSuffix + "_" + fileName );
            clearDownloadState();
            }
          });
        // Kept so onDestroy can close it if the screen goes away first.
        saveAsDialog = alert.show();
        }
      }
	};
  
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event ) {
    boolean result = false;

    // Back walks the history list: with [home, a, b] at index 2 it loads a, then home, and a press
    // on home closes the screen. Any press with no usable history also closes it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (history == null || historyIndex < 0 ||
      		history[historyIndex] == null || history[0] == null)
      	{
      	resetHistory();
        finish();
      	}
      else {
      	// The comparison ignores letter case, so any entry equal to history[0] closes the screen
      	// on Back.
      	if (history[historyIndex].equalsIgnoreCase( history[0] )) {
      		resetHistory();
      		finish();
      	  }
      	else if (--historyIndex < 0) {
      		resetHistory();
          finish();
        	}
      	else {
      	  webView.loadUrl( history[historyIndex] );
      	  // True consumes the key, so the platform does not also close the screen.
      	  result = true;
      	  }
      	}
      } 
    else {
      result = super.onKeyDown( keyCode, event );
      }
    return result;
  	}
  
  
  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.referencemenu, menu);
    return true;
	  }

  
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    // Refresh reloads the current entry; Exit resets the history and closes. Returns false in
    // every case.
    switch (item.getItemId()) {
    case R.id.miRefresh:
      webView.loadUrl( history[historyIndex] );
      break;
    case R.id.miExit:
    	resetHistory();
      finish();
      break;
    default:
      break;
      }
    return false;
  	}

	/**
	 * Adds no overrides, so WebChromeClient's default behaviour applies.
	 */
	private final class ChromeClient extends WebChromeClient {
	}

  private final class ViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url ) {
      // mailto links open a send intent with the address in EXTRA_EMAIL instead of loading;
      // returning true tells the WebView the link is handled.
      if (url.startsWith( "mailto:" )) {
        url = url.replaceFirst( "mailto:", "" ).trim();
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "plain/text" ).putExtra( Intent.EXTRA_EMAIL, new String[] {url} );
        activity.startActivity( intent );
        return true;
      }
      else if (history != null) {
        // Any other link is stored after the current entry and loaded here, so entries after it
        // are no longer reached. Past slot 99 the index wraps to 0 without storing the URL, so the
        // start page loads. A URL equal to the start entry also sets the index to 0, so Back from
        // it closes the screen.
        if (++historyIndex >= 100)
          historyIndex = 0;
        else
          history[historyIndex] = new String( url );
        if (history[historyIndex].equalsIgnoreCase( history[0] ))
          historyIndex = 0;
        view.setVerticalScrollBarEnabled( false );
        view.loadUrl( history[historyIndex] );
        return true;
      }
      // With no history list, the WebView loads the link itself.
      return false;
    }

  }

}
