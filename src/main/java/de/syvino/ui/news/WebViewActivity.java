/*
 * Loads the page given by the KEY_URL extra into a WebView. Links on the portal's hosts stay in
 * the view, and all other links go to other apps. Each page start hides the share item and starts
 * a GetOriginalUrlOperation; when the header it asks for is present, its result rewires and shows
 * the item. Each page finish pads and colours the body through JavaScript and hides the loading
 * indicator. A load error shows a retry button that reloads mUrl.
 */
package de.syvino.ui.news;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.syvino.R;
import de.syvino.aux.Tools;
import de.syvino.ui.navigation.BaseActivity;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows the page given by the KEY_URL extra. A share action offers the address returned in the
 * page's X-syvino-url header.
 */
@SuppressWarnings("deprecation")
public class WebViewActivity extends BaseActivity {

	private static final String SCREEN_NAME = "News Post Screen";
	/**
	 * This extra is required; without it the activity calls finish().
	 */
	public static final String KEY_URL = "url";
	
	private String mUrl;
	private MenuItem mShareMenuItem;
	private Intent mShareIntent;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		if(getIntent().hasExtra(KEY_URL)){		
			mUrl = getIntent().getStringExtra(KEY_URL);
		}else{
			finish();
		}
		
		// mark the news item in the navigation drawer
		mNavigationDrawerFragment.markItemSelected(1);
		
		// The view is built in code on the application context and added to the container layout.
		mWebView = new WebView(getApplicationContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		((FrameLayout)findViewById(R.id.container)).addView(mWebView);
		mWebView.setWebViewClient(new MyWebViewClient());
		setLoadingIndicatorVisibility(true, false);
		mWebView.loadUrl(mUrl);		
		EasyTracker.getInstance(this).send(MapBuilder.createAppView().set("&cd", SCREEN_NAME).build());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
	       	case android.R.id.home:
	       		// The up arrow acts like the back button.
	       		onBackPressed();
	       		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.news_detail, menu);
		
		mShareMenuItem = menu.findItem( R.id.action_share );
		ShareActionProvider shareAction = (ShareActionProvider) MenuItemCompat.getActionProvider( mShareMenuItem );
		
		// Attach an intent to this ShareActionProvider. You can update this at any time,
		// like when the user selects a new piece of data they might like to share.
		mShareIntent = new Intent(Intent.ACTION_SEND, Uri.parse(mUrl));
		mShareIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
		mShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		mShareIntent.setType("text/plain");
		shareAction.setShareIntent(mShareIntent);
		mShareMenuItem.setVisible(false);
		
		return super.onCreateOptionsMenu( menu );
	}
	/**
	 * A HEAD request to the started page's URL reads the X-syvino-url header. A missing header or
	 * an IOException yields null, and sharing then stays hidden.
	 */
	private class GetOriginalUrlOperation extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			String originalUrl = null;
			DefaultHttpClient client = new DefaultHttpClient();
			// params[0] is the URL that onPageStarted passed in.
			HttpHead httpHead = new HttpHead(params[0]);
			httpHead.addHeader("Accept", "ext/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");

			try {
				HttpResponse response = client.execute(httpHead);
				Header header = response.getFirstHeader("X-syvino-url");
				if (header != null) {
					originalUrl = header.getValue();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return originalUrl;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			// Results arriving after the activity starts finishing are dropped. A null result
			// leaves sharing hidden.
			if (!isFinishing()) {
				if (result != null) {
					// enable share icon in actionbar
					ShareActionProvider shareAction = (ShareActionProvider) MenuItemCompat.getActionProvider( mShareMenuItem );
					mShareIntent = new Intent( Intent.ACTION_SEND, Uri.parse( result ) );
					mShareIntent.putExtra( Intent.EXTRA_TEXT, result );
					mShareIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.app_name ) );
					mShareIntent.setType( "text/plain" );
					shareAction.setShareIntent( mShareIntent );
					mShareMenuItem.setVisible( true );
				}
			}
		}
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Stored credentials go only to the portal's hosts; other hosts get the default
			// handling.
			if (isPortalHost(host)) {
				handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}

		private boolean isPortalHost(String host) {
			if (host == null) {
				return false;
			}
			// Lowercasing with Locale.US makes the match case-insensitive. A subdomain must end
			// with the dot-prefixed name, so a host that only shares the last letters does not
			// match.
			String h = host.toLowerCase(Locale.US);
			return h.equals("newsportal.example") || h.endsWith(".newsportal.example");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// The retry reloads mUrl, not the URL that failed.
			showRetryButton(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setLoadingIndicatorVisibility(true, false);
					mWebView.loadUrl(mUrl);
				}
			}, null, null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Portal links load in this view and others start an ACTION_VIEW activity. Returning
			// true in both cases keeps the WebView from loading the URL itself.
			if (isPortalHost(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				// A link that no installed app can open is ignored.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// disable share icon in actionbar
			if (mShareMenuItem != null)
				mShareMenuItem.setVisible( false );

			// get original url
			GetOriginalUrlOperation operation = new GetOriginalUrlOperation();
			// A HEAD request is sent for every page start, including ones reached by following
			// links.
			operation.execute(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			final Resources res = getResources();

			if ( !isFinishing() && res != null) {

				// webview styling
				final int margin = (int) Tools.pixelsToDip(WebViewActivity.this, res.getDimensionPixelSize( R.dimen.activity_vertical_margin ) );
				int topMargin = 0;

				final TypedValue tv = new TypedValue();
				// The action bar height comes from the theme attribute, with 52 as the fallback.
				if ( getTheme().resolveAttribute( R.attr.actionBarSize, tv, true ) ) 
				    topMargin = (int) Tools.pixelsToDip( WebViewActivity.this, res.getDimensionPixelSize(tv.resourceId) );
				else
					topMargin = 52;
								
				// The mask drops the alpha byte, leaving six hex digits for a CSS colour.
				final String bkgndColor = String.format( "#%06X", 0xFFFFFF & res.getColor( android.R.color.background_light ) );				
				// The top padding of action bar height plus margin keeps content below the
				// overlaid bar; the bottom gets only the margin.
				mWebView.loadUrl( "javascript:(function() { document.body.style.padding = '" + (topMargin + margin) + "px 0px "
						+ margin + "px 0px '; document.body.style.background = '" + bkgndColor + "';})()"	);
				mWebView.setVisibility( View.VISIBLE );
				setLoadingIndicatorVisibility( false, true );
			}
		}
	}
}
