/*
 * A WebView that behaves like the platform one, except that a NullPointerException thrown while
 * the window gains or loses focus is swallowed, so the focus change does not end the hosting
 * screen.
 */
package com.velritix.basictrial;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RefWebView extends WebView {

  public RefWebView( Context context ) {
    super( context );
  }

  public RefWebView( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  public RefWebView( Context context, AttributeSet attrs,
                     int defStyle ) {
    super( context, attrs, defStyle );
  }

  @Override public void onWindowFocusChanged( boolean hasWindowFocus ) {
    try {
    	super.onWindowFocusChanged( hasWindowFocus );
    }
    catch (NullPointerException e) {
      // Ignore a NullPointerException thrown on focus change
    }
  }

}
