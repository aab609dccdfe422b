/*
 * Shows web content inside a WebView, set up in onCreate with JavaScript, DOM storage, cookies and
 * zoom settings and then loaded from a navigation-page extra, saved state or a default URL
 * resource, in that order. WebPageClient sees each navigation: special schemes such as tel, mailto
 * or geo go to other apps through intents, while other links stay in the WebView or, when
 * openExternally is set, leave the app. It records lastUrl and currentUrl so that refresh, retry
 * and about:blank recovery reload the real page. WebChromeHandler holds a geolocation prompt's
 * callback and origin until onRequestPermissionsResult answers it, and onPause/onResume pause the
 * WebView and cookie sync.
 */
package offline.holyquran.abdulrahmansudais;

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
import android.view.MenuItem;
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
import java.lang.reflect.Method;

public class Website_1613508193_42f476b09d extends AndromoActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is passed to setToolbarTitle in onCreate.
        return getString(offline.holyquran.abdulrahmansudais.R.string.Website_1613508193_42f476b09d_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
		// Delegates to the single static parentChecker, with "material" as the key.
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the string array resource again on each call.
        return getResources().getStringArray(offline.holyquran.abdulrahmansudais.R.array.activity_000_classes);
    }

    /**
     * Set in onCreateOptionsMenu and null until then, so every use checks for null first.
     */
    private MenuItem refreshItem;

    /**
     * Fine and coarse location are requested together, and onRequestPermissionsResult allows
     * location only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code that ties a permission result back to the pending geolocation prompt.
     */
    private static final int PERMISSION_REQ_LOCATION = 1;
    /**
     * -1 means not yet looked up, and onCreate fills it in from ActivityRouter.
     */
    int activityIndex = -1;

    /**
     * True between onResume and onPause, and showRetryDialog only shows its dialog while it is
     * true.
     */
    private boolean resumed;

    private int lastRequestCode = -1;

    /**
     * When true, ordinary links go to the external branch of handleUrl and sms/smsto links skip
     * launchUri.
     */
    private boolean openExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still start the spinner.
     */
    private boolean loading = false;

    /**
     * Last page that started loading other than about:blank. Refresh and Retry reload this URL,
     * not whatever the WebView holds now.
     */
    private String currentUrl;

    /**
     * Read both in onCreate and in each geolocation prompt. While it is false, its initial value,
     * every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = false;
    /**
     * onRenderProcessGone sets this to null, which is why the lifecycle, key and menu code checks
     * it before use.
     */
    WebView webView;

    /**
     * The WebView's geolocation callback and its origin, kept while the system permission request
     * is open. Both are set together and cleared once a result answers them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onBackPressed() {
        // Goes straight to the base class. Stepping back through WebView history happens in
        // onKeyDown.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this screen's index in the launcher's list
        if (activityIndex == -1) {
            activityIndex = ActivityRouter.getActivityIndex(this);
        }

        // set the title bar text for the activity
        setToolbarTitle(R.string.Website_1613508193_42f476b09d_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles database quota and geolocation prompts.
        webView.setWebChromeClient(new WebChromeHandler());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // WebPageClient decides, link by link, whether the WebView loads a URL or an intent
        // handles it.
        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // enable cookies from file urls
        CookieManager.setAcceptFileSchemeCookies(true);

        // Enable mixed content compatibility mode if API level is 21 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content instead of blocking all
            // of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Enable third party cookies
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // enable plugins if API level is above 7
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // ECLAIR_MR1 is API 7, so plugins are turned on from API 8 upward.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // On-screen zoom buttons stay hidden even when zoomEnabled is true, so zooming is by pinch
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that views the URL with its MIME type. If no
        // activity matches, IntentHelper.openUrl gets the plain URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url),mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        //Load url in webView
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below covers.
            navigationPage = intent.getStringExtra("offline.holyquran.abdulrahmansudais.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String pageAddress = "file:///android_asset/Website_1613508193_42f476b09d" + navigationPage;

            webView.loadUrl(pageAddress);

        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(
            R.string.Website_1613508193_42f476b09d_webview_content));

        }

        // add an ad to the activity at runtime
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view between the spinner and the plain
        // icon.
        refreshItem = menu.findItem(R.id.refresh);

        // show the loading animation if the page happens to still be loading
        if (loading) {
            // If a page started before the menu existed, startRefreshAnimation did nothing then,
            // so the spinner starts here.
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    protected final void startRefreshAnimation()
    {
        // Replaces the refresh icon with the progress layout. onPageFinished puts it back by
        // setting the action view to null.
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // add an ad to the activity at runtime
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history, and the key reaches the activity only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            // to prevent loading the "about:blank" page while navigating back within the webview
            if (webView != null) {
                // currentUrl is never about:blank, so refreshing after the error page reloads the
                // page that failed. reload() runs only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection, and the call does nothing if the method
        // cannot be found or invoked.
        invokeWebViewMethod("onPause");
        // Stops cookie sync while paused. onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults)
    {
        // geolocation permission support
        // check if the request is for location permission
        switch (requestCode) {
            case PERMISSION_REQ_LOCATION:
                // With nothing pending, such as a request made from elsewhere with the same code,
                // control falls through to the base class.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // check the results
                    boolean allowed = false;
                    // An empty result array, as from an interrupted request, counts as denied, and
                    // any one denial denies all. For example {GRANTED, DENIED} gives false.
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int x = 0; x < grantResults.length; x++) {
                            if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    // grant geolocation permission
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Cleared so a later result with the same code cannot answer a prompt that is
                    // already done.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // fall through
            default:
                super.onRequestPermissionsResult(requestCode, 
                    permissions, grantResults);
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView through the same reflection helper used in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView's navigation state is written here, and onCreate restores it when no
		// navigation page extra is present.
		if(webView != null) {
			webView.saveState(outState);
		}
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Uses reflection to invoke a no-argument method of the WebView by name, ignoring failures.
     *
     * @param methodName name of the WebView method to invoke
     */
    private void invokeWebViewMethod(String methodName){
        try{
            if(webView != null){
                // getMethod finds only public methods, and any error thrown inside the method
                // arrives as InvocationTargetException and is dropped.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
        } catch (NoSuchMethodException e) {
			// Do nothing
        } catch (IllegalAccessException e) {
            // Do nothing
        } catch (InvocationTargetException e) {
            // Do nothing
        }
    }

    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
            GeolocationPermissions.Callback callback)
        {
            // if geolocation is not enabled, deny the request
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // check if location permission is already granted
            boolean granted = (ContextCompat.checkSelfPermission(Website_1613508193_42f476b09d.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == 
                PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website_1613508193_42f476b09d.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == 
                PackageManager.PERMISSION_GRANTED);
            if (granted) {
                callback.invoke(origin, true, false);
                return;
            }
            // request permission
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // check if we can show dialog
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website_1613508193_42f476b09d.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Website_1613508193_42f476b09d.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!showRationale) {
                // no dialog, request the permission immediately
                ActivityCompat.requestPermissions(Website_1613508193_42f476b09d.this, LOCATION_PERMISSIONS, PERMISSION_REQ_LOCATION);
                return;
            }
            // show a dialog & ask for permission
            String rationale = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK starts the system request, Cancel denies at once, and any other button
                    // value is ignored.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // request permission
                            ActivityCompat.requestPermissions(Website_1613508193_42f476b09d.this, LOCATION_PERMISSIONS, PERMISSION_REQ_LOCATION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // deny geolocation permission
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // deny geolocation permission
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(Website_1613508193_42f476b09d.this);
            builder.setMessage(rationale);
            builder.setPositiveButton(android.R.string.ok, buttonListener);
            builder.setNegativeButton(android.R.string.cancel, buttonListener);
            // Dismissing the dialog without pressing a button also denies the request.
            builder.setOnCancelListener(cancel);
            builder.create().show();
        }
    }

    /**
     * Routes each navigation either to the WebView or to an intent, and keeps lastUrl so it can
     * recover when the WebView lands on about:blank.
     */
    final class WebPageClient extends WebViewClient {
    	/**
    	 * Starts empty and is updated by most branches of handleUrl and by both launch helpers.
    	 */
    	String lastUrl = "";
    	
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used from API 24 onward, where the WebView passes the request object instead of a
            // string.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is swallowed, because returning true stops the WebView from
            // loading it.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            return handleUrl(view, Uri.parse(urlString));
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // getScheme() can be null, so every comparison below calls equals on the literal.
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            
            // Special URIs are checked before any scheme. If the helper cannot open one, a toast
            // names it, and the link is still marked as handled.
            if (UriUtils.isSpecialUri(uri)) {
            	if (!IntentHelper.handleUri(Website_1613508193_42f476b09d.this, uri)) {
            	     Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
            	}
                lastUrl = uri.toString();
                return true; // handled
            }
            else if ("tel".equals(scheme))
            {
                // tel links become dial URIs and open with ACTION_DIAL, which fills in the number
                // without placing the call.
                launchIntent(Intent.ACTION_DIAL, UriFactory.normalize(UriUtils.toDialUri(uri),
                    5432),
            	    R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchUri(UriFactory.normalize(uri,
                    5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, UriFactory.normalize(uri,
                    5418),
                    R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, UriFactory.normalize(uri,
                    5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, UriFactory.normalize(uri,
                    5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, UriFactory.normalize(uri,
                    5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                Uri newUri = null;
                String newUrlString = null;
                try
                {
                    if (UriUtils.isInternalUri(uri)) {
                        // let the webview load it
                        lastUrl = urlString;
                    	return false;
                    }

                	newUri = UriFactory.normalize(uri);
                    newUrlString = newUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        		Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrlString;
                    return true;
                }
                catch (Exception e)
                {
                	// The toast depends on how far the try block got: internal URI, normalized URI
                	// already built, or neither.
                	if (UriUtils.isInternalUri(uri)) {
                	     Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri)))
                                , Toast.LENGTH_SHORT).show();
                	} else if (newUri != null) {
	                	 Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url, UriUtils.getDisplayString(newUri))
	                             , Toast.LENGTH_SHORT).show();
	                     lastUrl = newUrlString;
	                     return true;
                	} else {
	                	 Toast.makeText(getApplicationContext(),  getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri))
	                             , Toast.LENGTH_SHORT).show();
                	}
                	lastUrl = urlString;
                	return true;
                }
            }
            else {
                // This exact WebView asset URL is always left for the WebView to load itself.
                if ("file:///android_asset/webkit/".equals(urlString))
                {
                    // let the webview handle this special URL itself
                    return false;
                } 
                else if ("about:blank".equalsIgnoreCase(urlString))
                {
                	// If the last URL used one of the special schemes, handle it again;
                	// otherwise load the last URL.
                	Uri last = Uri.parse(lastUrl);
                	boolean lastUrlHasSpecialScheme = (last != null
    					&& ("andromo".equals(last.getScheme())
    					|| "tel".equals(last.getScheme())
    					|| "mailto".equals(last.getScheme())
    					|| "geo".equals(last.getScheme())
    					|| "market".equals(last.getScheme())
                        || "vnd.youtube".equals(last.getScheme())
    					|| "sms".equals(last.getScheme())
    					|| "smsto".equals(last.getScheme())
    					));
                	if (lastUrlHasSpecialScheme)
                	{
                		handleUrl(view, last);
                	}
                	else
                	{
                		view.loadUrl(lastUrl);
                	}
                	return true;
                }
                else
                {
                    // Plain links are recorded and returned false so the WebView loads them
                    // itself.
                    lastUrl = urlString;
                	// Let the original webkit handle the link
                	return false;
                }
            }

        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	error.getErrorCode();
        	
            // Both error overloads pass the failing URL to showRetryDialog, the newer one taking
            // it from the request.
            showRetryDialog(view, request.getUrl().toString());
        }        

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            showRetryDialog(view, failingUrl);
        }
        
        private void showRetryDialog(final WebView view, final String failingUrl)
        {
            // if page we failed to load is the webpage we were meant to load, then show error dialog
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // load a blank page
                view.loadUrl("about:blank");
                // check if we are resumed and not finished (destroyed)
                if (resumed && !isFinishing()) {
                    // prompt user to retry failed URLs
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website_1613508193_42f476b09d.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                // The crashed WebView is destroyed and the field is cleared, and returning true
                // tells the system the app dealt with the crash so its process keeps running.
                webView.destroy();
                webView = null;
            }
            return true;
        }

    	private boolean launchIntent(String action, Uri uri, int errorMessageResId)
    	{
			boolean opened = false;
    		// lastUrl is set before the attempt, so the about:blank recovery can launch the same
    		// intent again. A resource id of 0 suppresses the toast.
    		lastUrl = uri.toString();
			try
			{
				Intent i = new Intent(action, uri);
	            startActivity(i);
	            opened = true;
			}
			catch (Exception e)
			{
				if (errorMessageResId != 0)
				{
		            Toast.makeText(getApplicationContext(), errorMessageResId,
		            		Toast.LENGTH_SHORT).show();
				}
			}

			return opened;
    	}
    	
    	/**
    	 * The URI's scheme is passed on to the intent builder.
    	 */
    	private boolean launchUri(Uri uri, String scheme)
    	{
			boolean opened = false;
    		lastUrl = uri.toString();
			try
			{
				// IntentHelper builds the intent from the URI and its scheme, and any failure
				// shows the generic no-app toast.
				Intent i = IntentHelper.buildIntent(uri, scheme);
	            startActivity(i);
	            opened = true;
			}
			catch (Exception e)
			{
			    Toast.makeText(getApplicationContext(), offline.holyquran.abdulrahmansudais.R.string.no_app_found_to_open_url,
                		Toast.LENGTH_SHORT).show();
			}
			return opened;
    	}
    	
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag that lets onCreateOptionsMenu restart the spinner.
            loading = false;

            // stop the loading animation
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history here means Back cannot return to the blank page that covers an
            // error.
            if(url.equals("about:blank")){
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            // about:blank is left out so currentUrl keeps the real page for Refresh and Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Marks the page as loading before the spinner starts, so a menu built later in the
            // load shows it too.
            loading = true;

            // start the loading animation to indicate the page is loading
            startRefreshAnimation();
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }
    }

}
