/*
 * Hosts one WebView in a toolbar activity and loads a bundled asset page named in the launching
 * intent, a saved WebView state, or a start URL from resources. WebPageClient routes each
 * navigation: app links and phone, SMS, mail, map, market and video schemes go to external
 * activities, and web URLs load in place. It tracks currentUrl and lastUrl, so a main-page
 * connection error blanks the view, and Retry or the next about:blank navigation can return to the
 * failed target. ChromeClient and onRequestPermissionsResult share pendingGeoOrigin and
 * pendingGeoCallback to answer a geolocation prompt after a runtime permission request. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and the refresh item shows a progress
 * view from onPageStarted until onPageFinished.
 */
package com.mivorio.dev842139.app984112;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68714 extends MivorioActivity{

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult grants the
	 * page access only if every requested entry is granted.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
	};
		
	WebView webView;
	int appNameId = -1;
	private int savedVersion = -1;
	/**
	 * Chooses between the two routing branches of handleUrlLoading. When false, SMS links go
	 * through openExternalUri and unmatched URLs reach the asset, about:blank and plain-web
	 * branch.
	 */
	private boolean useCustomIntents = false;
	MenuItem refreshMenuItem;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can restart the spinner
	 * if the menu is built while a page is still loading.
	 */
	private boolean loadingPage = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every page request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that waits for the runtime permission answer;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private String pendingGeoOrigin = null;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * The last non-blank page that started loading; it tells main-page errors from subresource
	 * errors and is the target of Retry and refresh.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause, so the connection dialog is never shown on an activity
	 * that is in the background.
	 */
	private boolean resumed;

	final class WebPageClient extends WebViewClient {

		public WebPageClient() {
		}
		/**
		 * The last URL this client loaded or handed to another app; the about:blank branch replays
		 * it.
		 */
		String lastUrl = "";

		/**
		 * Only a failure of the page in currentUrl counts; failed images or scripts on that page
		 * pass by here without effect. The view is blanked first, so the broken page is not shown
		 * behind the dialog.
		 */
		private void showConnectionError(final WebView view, String url){
			if(currentUrl != null && currentUrl.equals(url)){
				// This is an error with the main page, so just go to a blank page
				view.loadUrl("about:blank");
				
				if(resumed && !isFinishing()){
					AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68714.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(currentUrl != null){
								view.loadUrl(currentUrl);
							}
						}});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					
					builder.create().show();
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView v, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the page that failed, and Retry or
			// refresh reload that page rather than the blank one.
			if(!url.equals("about:blank")){
				currentUrl = url;
			}
			loadingPage = true;
			
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView v, String url) {
		}

		@Override
		public void onPageFinished(WebView v, String url) {
			loadingPage = false;
			
			if(refreshMenuItem != null){
				MenuItemCompat.setActionView(refreshMenuItem, (View) null);
			}
			
			// Flushes cookies to storage after each finished page, so a login survives if the
			// process is killed.
			CookieSyncManager.getInstance().sync();
			
			// Dropping history after the blank error page leaves canGoBack false, so the back key
			// in onKeyDown leaves the activity instead of stepping back onto the blank page.
			if(url.equals("about:blank")){
				v.clearHistory();
			}
		}

	    @Override
	    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
	    	// A null or empty URL is consumed (true) so the WebView loads nothing.
	    	if(url != null && !url.equals("")){
	    		return handleUrlLoading(view, Uri.parse(url));
	    	}else{
	    		lastUrl = url;
	    		return true;
	    	}
	    }
	    
	    @TargetApi(Build.VERSION_CODES.N)
		@Override
	    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request){
	    	// From API 24 the request form is called; both forms share handleUrlLoading.
	    	return handleUrlLoading(view, request.getUrl());
	    }

	    /**
	     * This is the implementation behind both shouldOverrideUrlLoading methods.
	     * @param view The WebView loading the URI
	     * @param uri The URI being loaded
	     * @return true if the WebView should not load the URI itself
	     */
	    private boolean handleUrlLoading(final WebView view, Uri uri){
	    	final String scheme = uri.getScheme();
	    	final String url = uri.toString();
	     
	    	// App links are checked before any scheme, so they never reach the branches below; a
	    	// failed open shows a toast but the navigation is still consumed.
	    	if(UrlChecker.isAppLink(uri)){
	    		if(!IntentFactory.openAppLink(Facebook68714.this, uri)){
 					Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), 
							Toast.LENGTH_SHORT).show();
	    		}
	    		lastUrl = uri.toString();
	    		return true;
	    	}
	    	
        	if("tel".equals(scheme)){
        		// ACTION_DIAL opens the dialer with the number filled in and places no call.
        		Uri phoneUri = UriBuilderHelper.rebuild(UrlChecker.normalizeUri(uri), 5432);
        		launchActionForUri(Intent.ACTION_DIAL, phoneUri,  R.string.dialer_not_available);
        		return true;
        	}
            
            // With custom intents on, SMS links skip this branch and go through the conversion
            // path below.
            if(!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))){
				final Uri smsUri = UriBuilderHelper.rebuild(uri, 5432);
            	openExternalUri(smsUri, scheme);
            	return true;
            }
            
            if("mailto".equals(scheme)){
            	final Uri emailUri = UriBuilderHelper.rebuild(uri, 5418);
            	launchActionForUri(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
            	return true;
            }
            
            if("geo".equals(scheme)){
            	final Uri locationUri = UriBuilderHelper.rebuild(uri, 5418);
            	launchActionForUri(Intent.ACTION_VIEW, locationUri, R.string.no_app_found_to_open_map_location);
            	return true;
            }

            if("market".equals(scheme)){
        		final Uri marketUri = UriBuilderHelper.rebuild(uri, 5432);
            	launchActionForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            	return true;
            }
            
            if("vnd.youtube".equals(scheme)){
            	final Uri youtubeUri = UriBuilderHelper.rebuild(uri, 5383);
            	launchActionForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            	return true;
            }
            
            // Web URLs fall through to the WebView; any other URI is converted and opened. Every
            // exception is caught, a toast is chosen by how far conversion got, and the navigation
            // is consumed.
            if(useCustomIntents){
            	Uri customUri = null;
            	String customUrl = null;
    		    try{
    		    	if(UrlChecker.isWebUrl(uri)){
    		    		// Don't try to handle this yet
    		    		lastUrl = url;
    		    		return false;
    		    	}
    		        customUri = UriBuilderHelper.convert(uri);
    		        customUrl = customUri.toString();
    		        try{
    		        	IntentFactory.openUrl(view.getContext(), customUrl);	
    		        }catch(ActivityNotFoundException e){
    		        	Toast.makeText(
    							getApplicationContext(), 
    							R.string.no_app_found_to_open_url, 
    							Toast.LENGTH_SHORT).show();
    		        }
    		        lastUrl = customUrl;
    		        return true;
            	}catch (Exception ex) {
            		// Fall through and report the failure
            		if(UrlChecker.isWebUrl(uri)){
     					Toast.makeText(
    							getApplicationContext(), 
    							getString(R.string.failed_to_open_url, UrlChecker.formatDisplayUrl(UrlChecker.getDisplayUrl(uri))), 
    							Toast.LENGTH_SHORT).show();
                		lastUrl = url;
                    	return true;
            		}
            		
            		// A non-null customUri means conversion worked and only the open failed, so
            		// the toast names the converted URI.
            		if(customUri != null){
		            	Toast.makeText(
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(customUri)), 
								Toast.LENGTH_SHORT).show();
                		lastUrl = customUrl;
		            	return true;
            		}else{
		            	Toast.makeText(
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), 
								Toast.LENGTH_SHORT).show();
                		lastUrl = url;
		            	return true;
            		}
        		}
            }else{
            	// The internal asset webkit folder loads in place without changing lastUrl.
            	if("file:///android_asset/webkit/".equals(url)){
            		return false;
            	}
            	
            	if("about:blank".equalsIgnoreCase(url)){
            		// A blank page is loaded after a connection error, so go back
            		// to the last URL, or relaunch it if it was handled by an intent
            		Uri lastUri = Uri.parse(lastUrl);
            		boolean launchedIntent = false;
            		if(lastUri != null){
            			String lastScheme = lastUri.getScheme();
            			if("mivorio".equals(lastScheme)
            					|| "tel".equals(lastScheme)
		        				|| "mailto".equals(lastScheme)
		        				|| "geo".equals(lastScheme)
		        				|| "market".equals(lastScheme)
		        				|| "vnd.youtube".equals(lastScheme)
		        				|| "sms".equals(lastScheme)
		        				|| "smsto".equals(lastScheme)){
            				launchedIntent =  true;
            			}
            		}
            		
            		if(launchedIntent){
            			handleUrlLoading(view, lastUri);
            		}else{
            			view.loadUrl(lastUrl );
            		}
            		
            		return true;
            	}else{
            		// Ordinary pages are recorded and returned false, so the WebView loads them
            		// itself.
            		lastUrl = url;
            		return false;
            	}
            }
	    }

		/**
		 * Launches an activity to handle the specified action and URI.
		 * @param action The action to perform
		 * @param uri The data to use to perform the action
		 * @param errorMessageResId Error message to display if no app is found to handle the intent
		 * @return true if an activity was started
		 */
		private boolean launchActionForUri(String action, Uri uri, int errorMessageResId) {
			// lastUrl is set before the launch, so even a failed launch is what a later
			// about:blank navigation replays.
			lastUrl = uri.toString();
            try{
		    	Intent intent = new Intent(action, uri);
	          	startActivity(intent);
	          	return true;
            }catch(Exception e){
            	// No apps to do this - display a message
            	if(errorMessageResId != 0){
	            	Toast.makeText(
							getApplicationContext(), 
							errorMessageResId, 
							Toast.LENGTH_SHORT).show();
            	}
            }
            return false;
		}
		
		/**
		 * Tries to open the specified native protocol URI in an external app.
		 * @param uri URI to open
		 * @param scheme Scheme used in the URI
		 * @return true if an activity was started
		 */
		private boolean openExternalUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
            try{
            	Intent intent = IntentFactory.createIntent(uri, scheme);
	          	startActivity(intent);
	          	return true;
            }catch(Exception e){
            	// No apps to do this - display a message
            	Toast.makeText(
						getApplicationContext(), 
						R.string.no_app_found_to_open_url, 
						Toast.LENGTH_SHORT).show();
            }
            return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// API 23 and later report errors with a request; both forms pass the failing URL to
			// showConnectionError.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older form reports errors with a failing URL string, handled the same way.
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer is gone, the field is null. The null checks in the menu,
			// reflection, state-saving and back-key code then skip their work.
			if(webView!= null){
				webView.destroy();
				webView = null;
			}
			
			// Returning true tells the WebView the crash was handled, so the app keeps running
			return true;			
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: permission already held grants at once; otherwise the prompt is
			// parked and the system request is shown, directly or after an explanation;
			// geolocation off denies.
			if(geolocationEnabled){
	        	// Check if we have permission
	      		if(ContextCompat.checkSelfPermission(
	                      		Facebook68714.this, android.Manifest.permission.ACCESS_FINE_LOCATION) 
	                      		== PackageManager.PERMISSION_GRANTED
	                      		&& ContextCompat.checkSelfPermission(
	                              	Facebook68714.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) 
	                              	== PackageManager.PERMISSION_GRANTED){
	        		// We have permission - allow the request through
	        		callback.invoke(origin, true, false);
	        	}else{
	        		// We need to ask for permission at runtime
	        		pendingGeoCallback = callback;
	        		pendingGeoOrigin = origin;
	       		
	        		// The explanation dialog is shown only if the system says a rationale is due
	        		// for either permission.
	        		if(!ActivityCompat.shouldShowRequestPermissionRationale(
	        				Facebook68714.this, 
	        				android.Manifest.permission.ACCESS_FINE_LOCATION)
	        				&& !ActivityCompat.shouldShowRequestPermissionRationale(
	        				Facebook68714.this, 
	        				android.Manifest.permission.ACCESS_COARSE_LOCATION)){
	        			// No rationale needed - just ask
	        			ActivityCompat.requestPermissions(
	        					Facebook68714.this,
	        					locationPermissions,
	        					1);
	        		}else{
	        			String permissionRequest = getString(R.string.location_permission_request);

	        			// OK starts the system request with the parked prompt still waiting;
	        			// Cancel denies it at once.
	        			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface di, int which) {
	        					switch(which){
	        						case DialogInterface.BUTTON_POSITIVE:
	        							ActivityCompat.requestPermissions(
	        								Facebook68714.this,
	        								locationPermissions,
	        								1);
	        							break;
	        						case DialogInterface.BUTTON_NEGATIVE:
	        							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	        							break;
	        					}
	        				}
	        			};
	        			// Dismissing the dialog without a button counts as a denial, so the page
	        			// is not left waiting.
	        			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	        				public void onCancel(DialogInterface di) {
	        					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	        				}
	        			};
	        			new AlertDialog.Builder(Facebook68714.this)
	        				.setMessage(permissionRequest)
	        				.setPositiveButton(android.R.string.ok, clickListener)
	        				.setNegativeButton(android.R.string.cancel, clickListener)
	        				.setOnCancelListener(cancelListener)
	        				.create()
	        				.show();
	        		}
	        	}
			}else{
				callback.invoke(origin, false, false);
			}
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }
	}
	
 	public String[] getParentClassNamesArray(){
		// The parent class names come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity(){
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68714_activity_title);
	}
	
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // -1 means unset, so the app-name id is read only once per instance.
        if(appNameId == -1){
        	appNameId = AppTitles.getAppNameId(this);
        }
        
        setToolbarTitle(R.string.Facebook68714_activity_title);
        
        // Must run before onPageFinished, onPause or onResume call getInstance on the sync
        // manager.
        CookieSyncManager.createInstance(this);        
        
	    this.webView = findViewById(R.id.webView1);
	    
	    webView.setWebChromeClient(new ChromeClient());
	    // The setting is left at the WebView default when geolocation is off.
	    if(geolocationEnabled){
		    webView.getSettings().setGeolocationEnabled(geolocationEnabled);
	    }
        webView.setWebViewClient(new WebPageClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // The database path is built from the package name so storage stays in this app's data
	    // folder.
	    webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
	    
	    // From Lollipop, insecure content on secure pages loads in compatibility mode and
	    // third-party cookies are allowed.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView,true);
        }
	    
	    if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);	    
		}
	    
	    // Allow users to zoom/scroll by default
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);

	    // Allow users to double-tap to zoom
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Handle file downloads
	    webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
	                long contentLength) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
	            try{
	            	startActivity(i);
	            }catch(ActivityNotFoundException e){
	            	// No app installed to handle this mime type - open the URL instead
					IntentFactory.openUrl(webView.getContext(), url);
				}
	        }
	    });
	    
		String navigationPage = "";
		Intent i = getIntent();
		if(i != null){
			navigationPage = i.getStringExtra("com.mivorio.dev842139.app984112.NAVIGATION_PAGE");
		}
		if(navigationPage!= null && !navigationPage.equals("")){
		    String newPage = "file:///android_asset/Facebook68714"+navigationPage;
		    webView.loadUrl(newPage);
	    }else if(savedInstanceState != null){
		    webView.restoreState(savedInstanceState);	    	
        }else{
        	webView.loadUrl(getString(R.string.Facebook68714_webview_content));
	    }

		// The content ad is requested once the WebView is set up; onDelayedAdLoad repeats the same
		// request.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), 
				AdSettings.Position.CONTENT, false);
	}

    @SuppressLint("NewApi")
	private void invokeWebViewMethod(String name){
		if(this.webView != null){
			try {
				Method wvm = WebView.class.getMethod(name, (Class<?>[]) null);
				wvm.invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Saving WebView state lets onCreate restore history when no page extra is given.
    	super.onSaveInstanceState(outState);
    	if(this.webView!=null){
            this.webView.saveState(outState);
    	}
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override 
    public void onBackPressed(){
    	super.onBackPressed();
    }

    public void onPause(){
    	// The WebView is paused and cookie syncing stopped; clearing resumed stops
    	// showConnectionError from opening dialogs while in the background.
    	super.onPause();
    	invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	
    	resumed = false;
	}
    
	@Override
	public void onResume() {
    	// Mirrors onPause: the WebView and cookie syncing restart, and error dialogs are allowed
    	// again.
    	super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
	
	public void onDestroy() {
    	super.onDestroy();
	}
	
    @Override
    public void onStop() {
        super.onStop();
    }
        
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first, and reaches the activity only when no page is
        // left to go back to or the WebView was released after its renderer was lost.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
        	this.webView.goBack();
            return true;
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }	

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared checker for the "material" parent.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Kept so the page client and startRefreshAnimation can swap the refresh icon for a
        // spinner and back.
        refreshMenuItem = menu.findItem(R.id.refresh);

		if(loadingPage){
        	this.startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Loading currentUrl rather than reloading means refresh after an error reloads the failed
		// page instead of the blank one; reload is used only when no page has started yet.
		case R.id.refresh:
			if(webView!= null){
				if(currentUrl != null){
					webView.loadUrl(currentUrl );	
				}else{
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/** 
	 * Starts the refresh animation. 
	 */
	protected final void startRefreshAnimation(){
		final MenuItem menuItem = refreshMenuItem;
        if(menuItem != null) {
        	MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Request code 1 is the code used by ChromeClient; other codes, or no parked prompt, go to
    	// the parent.
    	if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null){
    		boolean callbackGranted = true;
    		
    		// An empty result array, as from an interrupted request, counts as denied. Example:
    		// {GRANTED, DENIED} gives false.
    		if(grantResults.length > 0){
    			for(int result : grantResults){
    				if(result != PackageManager.PERMISSION_GRANTED){
    					callbackGranted = false;
    					break;
    				}
    			}
    		}else{
    			callbackGranted = false;
    		}

    		pendingGeoCallback.invoke(pendingGeoOrigin, callbackGranted, false);
    		// Clearing the parked prompt stops a later result with the same code from answering it
    		// twice.
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
    	}else{
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), 
				AdSettings.Position.CONTENT, false);
	}
}
