/*
 * Shows the bundled help page in a WebView and, on each resume, checks for a newer release on a
 * background thread. That thread reads the installed version code, then fetches the latest app id
 * and version code from the URL in a string resource. If the latest version is higher, the update
 * button is enabled on the UI thread. Clicking it opens a market: search URI with the fetched app
 * id. The version fields are written by that thread and read later by the click handler.
 */
package com.calravel.gube;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Display the GUBE help file
 */
public final class Help extends Activity implements View.OnClickListener
{

  private WebView mHelpPage;

  /**
   * -1 means unknown, and the update button stays disabled unless both versions are non-negative.
   */
  private int mCurVersion = -1;
  private int mLatestVersion = -1;
  private String mAppId = "";

  /**
   * Static, so every Help instance shares one client.
   */
  private static HttpClient smHttpClient = new DefaultHttpClient();

  @Override
  public final void onCreate( Bundle icicle )
  {
    super.onCreate( icicle );

    requestWindowFeature( Window.FEATURE_NO_TITLE );

    setContentView( R.layout.help );

    mHelpPage = (WebView) findViewById( R.id.webview );

    mHelpPage.setFocusable( true );
    mHelpPage.setFocusableInTouchMode( true );

    // Links load inside this WebView instead of another app, so the back key can step back through
    // them.
    mHelpPage.setWebViewClient( new WebViewClient()
    {
      public boolean shouldOverrideUrlLoading( WebView view, String url )
      {
        view.loadUrl( url );
        return true;
      }
    } );

    final WebSettings webSettings = mHelpPage.getSettings();

    webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );

    webSettings.setJavaScriptEnabled( false );

    webSettings.setLightTouchEnabled( false );

    webSettings.setSupportZoom( false );

    mHelpPage.loadUrl( "file:///android_asset/help/helpgube.html" );

    Button b = (Button) findViewById( R.id.help_close );
    b.setOnClickListener( this );

    b = (Button) findViewById( R.id.help_update );
    // Stays disabled until the version check finds a newer release.
    b.setEnabled( false );
    b.setOnClickListener( this );
  }

  @Override
  protected final void onResume()
  {
    super.onResume();

    // The network call cannot run on the UI thread, so it runs here. Only the button change is
    // posted back with runOnUiThread. Each resume starts a new check.
    Thread version = new Thread()
    {
      public void run()
      {
        Help.this.getVersionCode();
        Help.this.getLatestVersionCode();

        // With installed 5 and latest 7 the button is enabled; a failed fetch leaves -1, so it
        // stays off.
        if ( mCurVersion >= 0 && mLatestVersion >= 0 && mCurVersion < mLatestVersion )
        {
          Help.this.runOnUiThread( new Runnable()
          {
            public void run()
            {
              Help.this.findViewById( R.id.help_update ).setEnabled( true );
            }
          } );
        }
      }
    };
    version.start();
  }

  public final void onClick( View v )
  {
    switch ( v.getId() )
    {
      case R.id.help_update: // Update
        performUpdate();
        break;
      case R.id.help_close: // Close/Back
        finish();
        break;
    }
  }

  private void performUpdate()
  {
    try
    {
      // mAppId is parsed before mLatestVersion is set, so once the button is enabled the app id is
      // already filled in.
      Intent viewIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://search?q=pname:" + mAppId ) );
      startActivity( viewIntent );
    }
    catch ( Exception e )
    {
      // startActivity throws when no app handles the URI, so the button is turned off to stop
      // further attempts.
      Log.e( "gv", "Android Market is not installed.", e );
      findViewById( R.id.help_update ).setEnabled( false );
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = true;

    switch (keyCode)
    {
      case KeyEvent.KEYCODE_BACK:
        // Back walks the page history first and only closes the activity at the first page.
        if (mHelpPage.canGoBack())
        {
          mHelpPage.goBack();
        }
        else
        {
          finish();
        }
        break;

      default:
        handled = false;
    }
    return handled;
  }

  private void getVersionCode()
  {
    final PackageManager pm = getPackageManager();
    try
    {
      final PackageInfo pi = pm.getPackageInfo( Gube.class.getPackage().getName(), 0 );
      mCurVersion = pi.versionCode;

    }
    catch ( Exception e )
    {
      // do nothing
    }
  }

  private void getLatestVersionCode()
  {
    final String checkURL = this.getResources().getString( R.string.upgrade_url );
    HttpEntity httpEnt = null;
    InputStreamReader isr = null;

    try
    {
      HttpGet httpGet = new HttpGet( checkURL );
      HttpResponse httpResp = smHttpClient.execute( httpGet );
      httpEnt = httpResp.getEntity();

      if ( httpEnt != null )
      {
        char[] versionCodeB = new char[256];

        InputStream is = httpEnt.getContent();
        isr = new InputStreamReader( is );

        // A single read of at most 256 characters, so a longer reply is cut off.
        int len = isr.read( versionCodeB );
        if ( len > 0 )
        {
          // Expected format: "<app id>,<version code>"
          String versions = new String( versionCodeB, 0, len ).trim();

          // For the reply "abc,12" the app id is "abc" and the version is 12. Without a comma,
          // substring(0, -1) throws and both fields keep their old values.
          String versionCode = versions.substring( versions.indexOf( ',' ) + 1 );
          mAppId = versions.substring( 0, versions.indexOf( ',' ) );

          mLatestVersion = Integer.parseInt( versionCode );
        }
      }
    }
    catch ( Exception e )
    {
      // ignore; no update information available
    }
    finally
    {
      if ( isr != null )
      {
        try
        {
          isr.close();
        }
        catch ( Exception e )
        {
          // ignore
        }
      }

      if ( httpEnt != null )
      {
        try
        {
          // Drains the entity so that the shared client can reuse its connection.
          httpEnt.consumeContent();
        }
        catch ( Exception e )
        {
          // ignore
        }
      }
    }
  }
}
