/*
 * Hosts an in-app web screen whose WebView loads one of three things: a bundled asset page named
 * by an intent extra, a saved state, or a default URL from resources. Link taps pass through
 * shouldOverrideUrlLoading into handleUrlScheme, which hands phone, mail, map, store, video and
 * SMS links to other apps and lets ordinary URLs load in place. Page start and finish callbacks
 * share reloadUrl and pageLoading with the activity, so the refresh item shows progress and
 * refresh goes back to the last real page. Load errors show a blank page plus a retry dialog. Page
 * geolocation prompts are answered at once or held until the runtime permission result for request
 * code 1.
 */
package com.mivorio.dev842139.app984112;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website742546 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants the page access only if every one of them was granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	WebView webView;
	MenuItem refreshMenuItem;
	int appNameId = -1;
	private int pendingCode = -1;
	/**
	 * While false, sms and smsto links go through launchExternalUri and the generic branch in
	 * handleUrlScheme is skipped.
	 */
	private boolean useNativeUrlHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves the WebView geolocation setting at its default and every page
	 * prompt is refused at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the page's pending geolocation prompt between the permission request and its result;
	 * set together with geoOrigin and cleared together with it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Last URL that started loading other than about:blank; used by refresh, by Retry and to tell
	 * whether an error concerns the main page.
	 */
	private String reloadUrl;
	/**
	 * True only between onResume and onPause; gates the retry dialog so it is not shown on a
	 * paused screen.
	 */
	private boolean resumed;

	private static boolean isWithinAssetFolder(final String url) {
		final String path = Uri.parse(url).getPath();
		if (path == null) return false;
		for (final String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) return false;
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. A null webView does
	 * nothing, and lookup, access or invocation failures are swallowed, so lifecycle callbacks
	 * keep working.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Replaces the refresh icon with the refresh_progress layout; onPageFinished restores it by
	 * setting a null action view.
	 */
	protected final void updateRefreshIcon() {
		if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website742546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the app-name id as not yet read, so it is read at most once per instance.
		if (appNameId == -1) appNameId = AppTitles.getAppNameId(this);

		setToolbarTitle(R.string.Website742546_activity_title);
		CookieSyncManager.createInstance(this); // Allows cookies and sessions.

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientImpl());
		// Only switched on when the flag is set; otherwise the WebView keeps its own default.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, giving the app's private databases
		// folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies are set only on Lollipop and later.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		//Present a pinch style zoom widget
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden, so zooming is by pinch only when zoomEnabled is
		// true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled); //Supports zooming
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled); //The view port is initially fully zoomed out
		webView.getSettings().setUseWideViewPort(zoomEnabled); //User can move around and zoom out
		// Downloads are not saved by the WebView; each one is handed to an app that can view that
		// URL with its MIME type.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent,
									 final String contentDisposition, final String mimetype,
									 final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// No app handles this type directly, so fall back to opening the URL
					IntentFactory.openUrl(webView.getContext(), url);
				}
			}
		});
		//We need to check for null explicitly
		String pageArg = "";
		final Intent intent = getIntent();
		// getStringExtra yields null when the extra is absent, which is why the next line tests
		// for null as well as empty.
		if (intent != null) pageArg = intent.getStringExtra("com.mivorio.dev842139.app984112.NAVIGATION_PAGE");
		final String pageUrl = (pageArg != null && !pageArg.equals(""))
				? "file:///android_asset/Website742546" + pageArg : null;
		// A valid asset page from the intent takes priority over saved state, which takes priority
		// over the default content string. An extra containing ".." falls through to the other
		// two.
		if (pageUrl != null && isWithinAssetFolder(pageUrl)) {
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) { //Restore the previous contents
			webView.restoreState(savedInstanceState);
		} else webView.loadUrl(getString(R.string.Website742546_webview_content));

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The same ad call is repeated in onDelayedAdLoad for the same layout and position.
		AdLoader.loadAd(this, adLayout, AdSettings.Position.CONTENT, true);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has already started, so the progress view is
		// reapplied here when pageLoading is set.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdSettings.Position.CONTENT, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key walks the WebView history first and only leaves the activity when there is
		// none, or no WebView once its render process is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Only the refresh item is handled here; every other item goes to the superclass.
		if (id != R.id.refresh) return super.onOptionsItemSelected(item);
        else if (webView != null) {
            // reloadUrl is preferred over reload() because after an error the WebView shows
            // about:blank, and reload() would only reload that blank page.
            if (reloadUrl != null) webView.loadUrl(reloadUrl);
            else webView.reload();
        }

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing is stopped here and restarted in onResume, so it runs only while the
		// screen is in the foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[],
										   final int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; any other result goes to the
		// superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else {
			boolean granted = true;
			// An empty result array, as Android delivers when the request is interrupted, counts
			// as a denial.
			if (grantResults.length > 0) {
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else granted = false;
			// The third argument false means the decision is not retained. Both fields are then
			// cleared so the next prompt starts fresh.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no valid asset page was
		// requested.
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ChromeClientImpl extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
											final long currentQuota, final long estimatedSize,
											final long totalUsedQuota,
											final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// There are three outcomes: deny when geolocation is disabled, allow at once when both
			// permissions are already granted, or park the callback and ask for the permissions.
			if (!geolocationEnabled)
				callback.invoke(origin, false, false);
			else if (ContextCompat.checkSelfPermission(Website742546.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website742546.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				geoCallback = callback;
				geoOrigin = origin;

				// Check if we should explain the location permission request to the user
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website742546.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website742546.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// In the explanation dialog, OK goes on to the permission request, while
					// Cancel or dismissing the dialog denies the page through the stored callback.
					final String permissionReminder = getString(R.string.location_permission_request);
					final DialogInterface.OnClickListener explanationClickListener =
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Website742546.this,
											locationPermissions,
											1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};
					final DialogInterface.OnCancelListener cancelListener =
							new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					final AlertDialog.Builder builder =
							new AlertDialog.Builder(Website742546.this);
					builder.setMessage(permissionReminder)
							.setPositiveButton(android.R.string.ok, explanationClickListener)
							.setNegativeButton(android.R.string.cancel, explanationClickListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
				} else ActivityCompat.requestPermissions(Website742546.this,
						locationPermissions, 1);
			}
		}
	}

	final class WebViewClientImpl extends WebViewClient {
		/**
		 * Last URL handled or handed off, so that an about:blank navigation can replay it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL is the main page in reloadUrl; errors for any other URL
		 * are ignored.
		 */
		private void showRetryDialog(final WebView webView, final String url) {
			if (reloadUrl != null && reloadUrl.equals(url)) {
				// Return to blank page while dialog is visible
				webView.loadUrl("about:blank");
				// Only show the dialog while the activity is resumed and not finishing
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder builder =
							new AlertDialog.Builder(Website742546.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							if (reloadUrl != null) webView.loadUrl(reloadUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URL before launching, builds the intent through IntentFactory, and turns any
		 * launch exception into a toast and false. Callers in handleUrlScheme ignore the result
		 * and still return true.
		 */
		private boolean launchExternalUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = IntentFactory.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessageId of 0 suppresses the toast on failure.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A true result tells the WebView not to load the URI itself. Checks run in order: app
		 * links first, then fixed schemes, then native handling, then the special asset and blank
		 * URLs, with any remaining URL loaded in place.
		 */
		private boolean handleUrlScheme(final WebView webView, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UrlChecker.isAppLink(uri)) {
                if (!IntentFactory.openAppLink(Website742546.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
			} else if ("tel".equals(scheme)) {
				// Phone numbers are normalised and opened in the dialer with ACTION_DIAL, so no
				// call is placed without the user.
				launchIntent(Intent.ACTION_DIAL,
						UriBuilderHelper.rebuild(UrlChecker.normalizeUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!useNativeUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(UriBuilderHelper.rebuild(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilderHelper.rebuild(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilderHelper.rebuild(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilderHelper.rebuild(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilderHelper.rebuild(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useNativeUrlHandling) {
				// Web URLs return false and load in the WebView. Other URIs are converted and
				// opened outside the app, and every failure path after that returns true.
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = UriBuilderHelper.convert(uri);
					intentUrl = intentUri.toString();
					try {
						IntentFactory.openUrl(webView.getContext(), intentUrl);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (final Exception e) {
					// The toast text depends on how far the work got: the display URL of a web
					// link, of the converted URI, or of the raw URI.
					if (UrlChecker.isWebUrl(uri))
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlChecker.formatDisplayUrl(UrlChecker.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				//Handle the last URL again
				final Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					final String schemeString = lastUri.getScheme();
					boolean external = false;
					if (("mivorio".equals(schemeString)) || ("tel".equals(schemeString)) ||
							("mailto".equals(schemeString)) || ("geo".equals(schemeString)) ||
							("market".equals(schemeString)) || ("vnd.youtube".equals(schemeString)) ||
							("sms".equals(schemeString)) || ("smsto".equals(schemeString))) {
						external = true;
					}
					if (external) handleUrlScheme(webView, lastUri);
					else webView.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView webView, final WebResourceRequest request,
									final WebResourceError error) {
			// This overload and the legacy one below both funnel into showRetryDialog.
			showRetryDialog(webView, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(final WebView webView, final int errorCode,
						   final String description, final String failingUrl) {
			showRetryDialog(webView, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
			// Release the WebView whose render process is gone
			if (webView != null) {
				// The WebView is destroyed and nulled; the activity's methods check webView for
				// null before using it.
				webView.destroy();
				webView = null;
			}

			// Report the render process loss as handled
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView,
												final WebResourceRequest request) {
			return handleUrlScheme(webView, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
			// A null or empty URL is recorded and blocked.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrlScheme(webView, Uri.parse(url));
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// about:blank is excluded so that reloadUrl keeps the real page while the error blank
			// page is shown.
			if (!url.equals("about:blank")) reloadUrl = url;
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			// Clears the progress view set by updateRefreshIcon, and syncs cookies after each
			// finished page.
			if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
			CookieSyncManager.getInstance().sync();
			// History is cleared after the blank error page, so the back key no longer finds pages
			// behind it and leaves the activity instead.
			if (url.equals("about:blank")) view.clearHistory();
		}
	}
}
