/*
 * Hosts a hybrid web page in a DWebView and links it to native features. onCreate must run first:
 * it binds the layout views, configures the WebView, installs a client holding an asset
 * interceptor chain, injects document-start scripts, starts a connectivity monitor, registers the
 * JavaScript bridge objects and starts an update check behind a loading overlay. Back presses go
 * to the page script first, then to WebView history, then to the default handling. The inset
 * fields are combined by applySystemInsets into the root view's padding, and connectivity changes
 * reach the page through syncNetworkStatus. onDestroy undoes the layout listener and network
 * callback and destroys the WebView that onCreate bound.
 */
package com.lorroza.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.lorroza.app.R;
import com.lorroza.app.bridge.modules.DeviceApi;
import com.lorroza.app.bridge.modules.FileApi;
import com.lorroza.app.bridge.modules.FlocIndexApi;
import com.lorroza.app.bridge.modules.HiddenDangerOfflineApi;
import com.lorroza.app.bridge.modules.ImageApi;
import com.lorroza.app.bridge.modules.LongchenApi;
import com.lorroza.app.bridge.modules.MediaApi;
import com.lorroza.app.bridge.modules.OfflineFileApi;
import com.lorroza.app.bridge.modules.PatrolOfflineApi;
import com.lorroza.app.bridge.modules.ScanApi;
import com.lorroza.app.bridge.modules.SchemePackApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import unnamed.AppFlags;
import unnamed.ResultLauncher;
import unnamed.NoUpdate;
import unnamed.JsResultCallback;
import unnamed.ViewInsetsCompat;
import unnamed.ActionHandler;
import unnamed.H5PackageManager;
import unnamed.GlobalLayoutListener;
import unnamed.WebSettingsApi26;
import unnamed.NetworkUtils;
import unnamed.StringUtils;
import unnamed.NetworkStatusCallback;
import unnamed.ActivityWebChromeClient;
import unnamed.CompatUtils;
import unnamed.ActivityWebviewBinding;
import unnamed.H5WebViewClient;
import unnamed.PathHandler;
import unnamed.InterceptorHolder;
import unnamed.ScriptInjector;
import unnamed.BaseActivity;
import unnamed.LegacySystemBars;
import unnamed.Api26SystemBars;
import unnamed.Api30SystemBars;
import unnamed.NetworkStatusMonitor;
import unnamed.Failure;
import unnamed.Api35SystemBars;
import unnamed.ClientErrorReporter;
import unnamed.InterceptorChain;
import unnamed.ContractType;
import unnamed.DownloadTask;
import unnamed.H5AssetHandler;
import unnamed.FeatureFlags;
import unnamed.CheckUtil;

import wendu.dsbridge.DWebView;

public final class WebViewActivity extends BaseActivity {
   public boolean fallbackTried;
   /**
    * Raw insets in pixels from each source; applySystemInsets reads these four and turns them into
    * root padding.
    */
   public int statusBarInset;
   public int navigationBarInset;
   public int imeInset;
   /**
    * applySystemInsets takes the larger of imeInset and keyboardInset, so either source alone can
    * lift the bottom padding.
    */
   public int keyboardInset;
   public NetworkStatusMonitor networkMonitor;
   /**
    * Pending page callback for a file chooser; launchFileChooser answers it with null and clears
    * it when no chooser can start, so it is not left waiting.
    */
   public ValueCallback filePathCallback;
   public Intent pendingFileIntent;
   /**
    * Paired with tempUri; deleteTempFile clears both together.
    */
   public File tempFile;
   public Uri tempUri;
   public ActivityWebviewBinding binding;
   public DWebView webView;
   public String lastUrl = "";
   /**
    * A real padding value is never negative, so the -1 start values make the first
    * applySystemInsets call always apply padding.
    */
   public int appliedTopInset = -1;
   public int appliedBottomInset = -1;
   /**
    * Created in the constructor, so they exist before any lifecycle callback runs; each pairs an
    * ActionHandler code with a ContractType code.
    */
   public final ResultLauncher fileChooserLauncher;
   public final ResultLauncher permissionLauncher;
   public final GlobalLayoutListener layoutListener;

   public WebViewActivity() {
      this.fileChooserLauncher = this.registerForResult(new ActionHandler(this, 3), new ContractType(5));
      this.permissionLauncher = this.registerForResult(new ActionHandler(this, 4), new ContractType(4));
      this.layoutListener = new GlobalLayoutListener(this);
   }

   /**
    * Receives the page's answer from onBackPressed. evaluateJavascript returns the script's value
    * serialized, so the boolean true arrives as the string "true"; anything else, including null
    * or "false", falls through to native handling.
    */
   public static void handleBackResult(WebViewActivity activity, String result) {
      // The page consumed the back press itself
      if (CheckUtil.areEqual(result, "true")) {
         return;
      }
      WebView webView = activity.webView;
      if (webView == null) {
         // If the helper returns instead of throwing, throw null still raises a
         // NullPointerException, so the method never continues with a null view; the same pattern
         // recurs below.
         CheckUtil.throwUninitialized("webView");
         throw null;
      }
      if (webView.canGoBack()) {
         // The field is read again and checked before use, as at every later access.
         WebView current = activity.webView;
         if (current == null) {
            CheckUtil.throwUninitialized("webView");
            throw null;
         }
         current.goBack();
         return;
      }
      // Reached only when the page declined and there is no history entry, so default back
      // handling runs.
      activity.superOnBackPressed();
   }

   public static final boolean isExternalScheme(WebViewActivity activity, Uri uri) {
      String scheme = uri.getScheme();
      if (scheme != null) {
         String lower = scheme.toLowerCase(Locale.ROOT);
         if (!lower.equals("http") && !lower.equals("https") && !lower.equals("about") && !lower.equals("data")
               && !lower.equals("blob") && !lower.equals("file") && !lower.equals("content")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Hands a URI to another app, with special handling for "intent:" URIs and a fallback page when
    * such an intent cannot be started.
    */
   public static final void openExternalScheme(WebViewActivity activity, Uri uri) {
      String rawScheme = uri.getScheme();
      String scheme;
      if (rawScheme != null) {
         scheme = rawScheme.toLowerCase(Locale.ROOT);
      } else {
         scheme = null;
      }
      // A missing scheme becomes "" so logging and the string comparisons below need no null
      // checks; "" takes the plain VIEW branch.
      if (scheme == null) {
         scheme = "";
      }

      Log.i("WebViewActivity", "openExternalScheme scheme=" + scheme + " url=" + uri);
      if (scheme.equals("intent")) {
         try {
            // Parsed as an "intent:" URI. The component and selector are then cleared
            // and BROWSABLE is added, so the intent resolves by action, data and category alone
            // and reaches only activities that accept browsable links.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            // Only the explicit package is compared, so an intent with no package set is still
            // started.
            if (CheckUtil.areEqual(intent.getPackage(), activity.getPackageName())) {
               Log.w("WebViewActivity", "intent:// targeting self ignored: " + uri);
            } else {
               activity.startActivity(intent);
            }
         } catch (Exception e) {
            Log.w("WebViewActivity", "parse intent:// failed", e);
            Object fallbackParameter;
            try {
               // The fallback is the intent's S.browser_fallback_url extra. A throw while reading it
               // is wrapped in Failure and then treated like an absent one. A blank value is also
               // ignored, so nothing opens.
               fallbackParameter = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
            } catch (Throwable error) {
               fallbackParameter = new Failure(error);
            }
            // A Failure marks a read that threw; it is mapped to null here.
            String fallbackUrl = (String) (fallbackParameter instanceof Failure ? null : fallbackParameter);
            if (fallbackUrl != null) {
               if (StringUtils.isBlank(fallbackUrl)) {
                  fallbackUrl = null;
               }
               if (fallbackUrl != null) {
                  // The fallback page is opened outside this WebView, away from the native bridges
                  try {
                     activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fallbackUrl))
                           .addCategory("android.intent.category.BROWSABLE"));
                  } catch (Exception fallbackError) {
                     Log.w("WebViewActivity", "open fallback url failed", fallbackError);
                  }
               }
            }
         }
      } else {
         // Every scheme other than "intent" is sent as a browsable VIEW intent carrying the whole
         // URI.
         try {
            activity.startActivity(new Intent("android.intent.action.VIEW", uri)
                  .addCategory("android.intent.category.BROWSABLE"));
         } catch (ActivityNotFoundException e) {
            Log.w("WebViewActivity", "no app for scheme: ".concat(scheme), e);
            String message;
            // The message is chosen by scheme prefix, so any scheme beginning with "weixin" or
            // "alipay" gets the install hint.
            if (scheme.startsWith("weixin")) {
               message = "未检测到微信，请安装微信后重试";
            } else if (scheme.startsWith("alipay")) {
               message = "未检测到支付宝，请安装支付宝后重试";
            } else {
               // Any other scheme gets a generic message that names the scheme.
               message = "未找到可打开该链接的应用：".concat(scheme);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
         } catch (Exception e) {
            Log.e("WebViewActivity", "open external scheme failed: ".concat(scheme), e);
         }
      }
   }

   /**
    * Asynchronous: the result arrives later in handleBackResult, which decides between page
    * handling, history and the superclass. The script's try/catch makes a throwing page handler
    * count as false.
    */
   @Override
   public final void onBackPressed() {
      WebView webView = this.webView;
      if (webView == null) {
         CheckUtil.throwUninitialized("webView");
         throw null;
      }
      // Let the page handle the back press first
      webView.evaluateJavascript("(function(){try{return !!(window.__handleNativeBack&&window.__handleNativeBack())}catch(e){return false}})()",
            result -> handleBackResult(this, result));
   }

   /**
    * Builds the whole screen in one pass. The early return at the end of the success path means
    * the exception after the nested checks runs only when a required view is missing.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Window window = this.getWindow();
      int sdk = Build.VERSION.SDK_INT;
      // Edge-to-edge layout is set by API band: 35 and up, 30 to 34, and below 30 through legacy
      // decor flags.
      if (sdk >= 35) {
         CompatUtils.disableDecorFit(window);
      } else if (sdk >= 30) {
         CompatUtils.enableEdgeToEdge(window);
      } else {
         View decorView = window.getDecorView();
         // Content draws behind both bars, as the window-level calls above do on newer releases.
         decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
               | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }

      // Transparent bars let the page draw behind them; the root padding set from insets keeps
      // content clear of them.
      this.getWindow().setStatusBarColor(Color.TRANSPARENT);
      this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
      Window barsWindow = this.getWindow();
      this.getWindow().getDecorView();
      // The bars helper is chosen by API band: 35 and up, 30 to 34, 26 to 29, and below 26.
      int barsSdk = Build.VERSION.SDK_INT;
      FeatureFlags systemBars;
      if (barsSdk >= 35) {
         systemBars = new Api35SystemBars(barsWindow);
      } else if (barsSdk >= 30) {
         systemBars = new Api30SystemBars(barsWindow);
      } else if (barsSdk >= 26) {
         systemBars = new Api26SystemBars(barsWindow);
      } else {
         systemBars = new LegacySystemBars(barsWindow);
      }
      systemBars.updateStatusBarAppearance();
      systemBars.updateNavigationBarAppearance();

      // Inflated with no parent. missingId always holds the id being looked up, so the exception
      // at the end names the first missing view; if loading_text is absent, missingId is
      // R.id.loading_text.
      View root = this.getLayoutInflater().inflate(R.layout.activity_webview, null, false);
      int missingId = R.id.loading_overlay;
      LinearLayout loadingOverlay = (LinearLayout) NetworkUtils.findChildViewById(root, R.id.loading_overlay);
      if (loadingOverlay != null) {
         missingId = R.id.loading_text;
         TextView loadingText = (TextView) NetworkUtils.findChildViewById(root, R.id.loading_text);
         if (loadingText != null) {
            missingId = R.id.web_view;
            DWebView layoutWebView = (DWebView) NetworkUtils.findChildViewById(root, R.id.web_view);
            if (layoutWebView != null) {
               // The layout root is assumed to be a FrameLayout; the binding and all later padding
               // calls rely on that.
               FrameLayout rootLayout = (FrameLayout) root;
               this.binding = new ActivityWebviewBinding(rootLayout, loadingOverlay, loadingText, layoutWebView);
               this.setContentView(rootLayout);
               ActivityWebviewBinding viewBinding = this.binding;
               if (viewBinding == null) {
                  CheckUtil.throwUninitialized("binding");
                  throw null;
               }

               this.webView = (DWebView) viewBinding.webView;
               // Insets listener with ActionHandler code 5 on the root view.
               ViewInsetsCompat.setOnApplyWindowInsetsListener((FrameLayout) viewBinding.root, new ActionHandler(this, 5));
               viewBinding = this.binding;
               if (viewBinding == null) {
                  CheckUtil.throwUninitialized("binding");
                  throw null;
               }

               // Asks for a fresh insets pass so the listener just installed receives the current
               // values without waiting for the next change.
               ViewCompat.requestApplyInsets((FrameLayout) viewBinding.root);
               // Below API 30 the keyboard height is tracked through layout changes
               if (sdk < 30) {
                  viewBinding = this.binding;
                  if (viewBinding == null) {
                     CheckUtil.throwUninitialized("binding");
                     throw null;
                  }

                  ((FrameLayout) viewBinding.root).getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
               }

               // WebView.getCurrentWebViewPackage exists only from API 26, so older devices report
               // an empty version.
               PackageInfo webViewPackage;
               if (sdk >= 26) {
                  webViewPackage = WebView.getCurrentWebViewPackage();
               } else {
                  webViewPackage = null;
               }

               String versionName;
               if (webViewPackage == null || (versionName = webViewPackage.versionName) == null) {
                  versionName = "";
               }

               // Stored in a static field, so the latest onCreate sets the value for all users of
               // ClientErrorReporter.
               ClientErrorReporter.webViewVersion = versionName;
               WebView settingsView = this.webView;
               if (settingsView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               WebSettings settings = settingsView.getSettings();
               // JavaScript and DOM storage are needed by the bridge and the page; wide viewport
               // with zoom fully disabled gives a fixed mobile layout.
               settings.setJavaScriptEnabled(true);
               settings.setDomStorageEnabled(true);
               settings.setUseWideViewPort(true);
               settings.setLoadWithOverviewMode(true);
               settings.setSupportZoom(false);
               settings.setBuiltInZoomControls(false);
               settings.setDisplayZoomControls(false);
               settings.setAllowFileAccess(true);
               settings.setAllowContentAccess(true);
               // These two allow window.open and target windows to reach the WebChromeClient.
               settings.setJavaScriptCanOpenWindowsAutomatically(true);
               settings.setSupportMultipleWindows(true);
               // The cache mode is chosen by the same flag that gates the API base injection below.
               settings.setCacheMode(AppFlags.isLocalMode(this) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
               if (sdk >= 26) {
                  WebSettingsApi26.configure(settings);
               }

               // The holder list is mapped to PathHandlers in the same order, and that order is
               // the order of the interceptor chain.
               ArrayList<InterceptorHolder> holders = new ArrayList<>();
               H5AssetHandler assets = new H5AssetHandler(this);
               holders.add(new InterceptorHolder(assets));
               ArrayList<PathHandler> handlers = new ArrayList<>();
               // Each holder becomes exactly one PathHandler in the same order; with the single
               // H5AssetHandler holder the chain has one handler.
               for (InterceptorHolder holder : holders) {
                  H5AssetHandler holderAssets = holder.assets;
                  handlers.add(new PathHandler(holderAssets));
               }

               InterceptorChain interceptorChain = new InterceptorChain(handlers);
               DWebView bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               // The chrome client gets this activity, and the page client gets it plus the chain
               // that serves intercepted requests.
               bridgeView.setWebChromeClient(new ActivityWebChromeClient(this));
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.setWebViewClient(new H5WebViewClient(this, interceptorChain));
               // In local mode the API base is set before any page script runs, on every origin.
               // Without document-start support only a log line is written here.
               if (AppFlags.isLocalMode(this)) {
                  if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                     bridgeView = this.webView;
                     if (bridgeView == null) {
                        CheckUtil.throwUninitialized("webView");
                        throw null;
                     }

                     Set<String> origins = Collections.singleton("*");
                     // AppFlags.API_BASE is placed inside single quotes with no escaping, so it
                     // must contain no single quote or backslash.
                     ScriptInjector.addDocumentStartScript(bridgeView, "window.__MOM_API_BASE__='" + AppFlags.API_BASE + "';", origins);
                     Log.i("WebViewActivity", "API base injected via DocumentStartScript: " + AppFlags.API_BASE);
                  } else {
                     Log.w("WebViewActivity", "DOCUMENT_START_SCRIPT unsupported, fallback to onPageStarted injection");
                  }
               }

               // Status changes come back through ActionHandler code 2.
               NetworkStatusMonitor monitor = new NetworkStatusMonitor(this, new ActionHandler(this, 2));
               this.networkMonitor = monitor;
               // Applies in every mode. The value is captured once at this point and replayed on
               // every later page load, so changes after this must be pushed with
               // syncNetworkStatus.
               if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                  bridgeView = this.webView;
                  if (bridgeView == null) {
                     CheckUtil.throwUninitialized("webView");
                     throw null;
                  }

                  Context monitorContext = (Context) monitor.context;
                  String onlineScript = "window.__MOM_NATIVE_ONLINE__=" + NetworkUtils.isOnline(monitorContext) + ";";
                  Set<String> origins = Collections.singleton("*");
                  ScriptInjector.addDocumentStartScript(bridgeView, onlineScript, origins);
               }

               // Start watching connectivity changes
               if (monitor.callback == null) {
                  Object service = ((Context) monitor.context).getSystemService("connectivity");
                  ConnectivityManager manager;
                  if (service instanceof ConnectivityManager) {
                     manager = (ConnectivityManager) service;
                  } else {
                     manager = null;
                  }

                  if (manager != null) {
                     NetworkStatusCallback callback = new NetworkStatusCallback(monitor);
                     monitor.callback = callback;
                     // Only networks that claim internet capability are watched.
                     NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                     try {
                        manager.registerNetworkCallback(request, callback);
                     } catch (Exception e) {
                        Log.w("NetworkStatusMonitor", "registerNetworkCallback failed", e);
                        // Clearing the callback after a failed registration means onDestroy will
                        // not try to unregister it.
                        monitor.callback = null;
                     }

                     Context monitorContext = (Context) monitor.context;
                     Log.i("NetworkStatusMonitor", "start ".concat(NetworkUtils.describeNetwork(monitorContext)));
                     // The current status is dispatched even when registration failed, so the page
                     // gets at least one reading.
                     monitor.dispatchStatus();
                  }
               }

               // One MediaApi instance is shared by the "file" object and the "media" namespace.
               MediaApi mediaApi = new MediaApi(this);
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               // Each bridge object is registered under a namespace string that page scripts use
               // to reach it; the names must match the page's calls.
               bridgeView.addJavascriptObject(new DeviceApi(this, bridgeView), "device");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new ScanApi(this), "scan");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new ImageApi(this), "image");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new FileApi(this, mediaApi), "file");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(mediaApi, "media");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new LongchenApi(this), "longchen");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new PatrolOfflineApi(this), "patrolOffline");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new OfflineFileApi(this), "offlineFile");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new HiddenDangerOfflineApi(this), "hiddenDangerOffline");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new FlocIndexApi(this), "flocIndex");
               bridgeView = this.webView;
               if (bridgeView == null) {
                  CheckUtil.throwUninitialized("webView");
                  throw null;
               }

               bridgeView.addJavascriptObject(new SchemePackApi(this), "schemePack");
               viewBinding = this.binding;
               if (viewBinding == null) {
                  CheckUtil.throwUninitialized("binding");
                  throw null;
               }

               ((LinearLayout) viewBinding.loadingOverlay).setVisibility(View.VISIBLE);
               viewBinding = this.binding;
               if (viewBinding == null) {
                  CheckUtil.throwUninitialized("binding");
                  throw null;
               }

               ((TextView) viewBinding.loadingText).setText("正在检查更新…");
               // ActionHandler code 0 receives the final result and code 1 receives progress while
               // the DownloadTask runs.
               ActionHandler onFinished = new ActionHandler(this, 0);
               ActionHandler onStatus = new ActionHandler(this, 1);
               NoUpdate skipped = NoUpdate.INSTANCE;
               // Only one update check may run at a time, and only when online
               if (!NetworkUtils.isOnline(this)) {
                  onFinished.invoke(skipped);
               } else if (!H5PackageManager.checkInProgress.compareAndSet(false, true)) {
                  onFinished.invoke(skipped);
               } else {
                  H5PackageManager.EXECUTOR.execute(new DownloadTask(onFinished, this.getApplicationContext(), onStatus, 4));
               }
               return;
            }
         }
      }

      // Reached only when a required view is missing; the layout's resource name goes into the
      // message.
      String resourceName = root.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   /**
    * Mirrors onCreate. The layout listener is removed only below API 30 because only then was it
    * added.
    */
   @Override
   public final void onDestroy() {
      if (Build.VERSION.SDK_INT < 30) {
         ActivityWebviewBinding viewBinding = this.binding;
         if (viewBinding == null) {
            CheckUtil.throwUninitialized("binding");
            throw null;
         }

         ((FrameLayout) viewBinding.root).getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
      }

      NetworkStatusMonitor monitor = this.networkMonitor;
      if (monitor != null) {
         ((Handler) monitor.handler).removeCallbacksAndMessages(null);
         NetworkStatusCallback callback = (NetworkStatusCallback) monitor.callback;
         if (callback != null) {
            // The callback field is cleared before unregistering, so a failed unregister is logged
            // once and never retried.
            monitor.callback = null;

            try {
               Object service = ((Context) monitor.context).getSystemService("connectivity");
               ConnectivityManager manager;
               if (service instanceof ConnectivityManager) {
                  manager = (ConnectivityManager) service;
               } else {
                  manager = null;
               }

               if (manager != null) {
                  manager.unregisterNetworkCallback(callback);
               }
            } catch (Exception e) {
               Log.w("NetworkStatusMonitor", "unregisterNetworkCallback failed", e);
            }
         }
      }

      this.networkMonitor = null;
      WebView webView = this.webView;
      if (webView == null) {
         CheckUtil.throwUninitialized("webView");
         throw null;
      }

      // The WebView is destroyed before super.onDestroy, while the activity is still valid.
      webView.destroy();
      super.onDestroy();
   }

   /**
    * Turns the stored insets into root padding. A URL containing "#/login" gets top padding 0 so
    * that page draws under the status bar. Bottom is the largest of the IME, keyboard and
    * navigation insets: ime 0, keyboard 840 and navigation 48 give 840, and with the keyboard
    * closed 0, 0 and 48 give 48.
    */
   public final void applySystemInsets(String url) {
      boolean immersiveLogin;
      if (url != null) {
         immersiveLogin = StringUtils.contains(url, "#/login", false);
      } else {
         immersiveLogin = false;
      }

      int top;
      if (immersiveLogin) {
         top = 0;
      } else {
         top = this.statusBarInset;
      }

      int keyboard = Math.max(this.imeInset, this.keyboardInset);
      int bottom = Math.max(keyboard, this.navigationBarInset);
      // Unchanged values return early, avoiding a redundant padding call and log line.
      if (top == this.appliedTopInset && bottom == this.appliedBottomInset) {
         return;
      }

      this.appliedTopInset = top;
      this.appliedBottomInset = bottom;
      ActivityWebviewBinding viewBinding = this.binding;
      if (viewBinding == null) {
         CheckUtil.throwUninitialized("binding");
         throw null;
      }

      ((FrameLayout) viewBinding.root).setPadding(0, top, 0, bottom);
      Log.i("WebViewActivity", "applySystemInsets: immersiveLogin=" + immersiveLogin + ", top=" + top + ", bottom=" + bottom + ", keyboard=" + keyboard + ", url=" + url);
   }

   /**
    * Any failure while deleting is ignored; both fields are cleared in every case, so a later call
    * does nothing.
    */
   public final void deleteTempFile() {
      File file = this.tempFile;
      if (file != null) {
         try {
            if (file.exists()) {
               file.delete();
            }
         } catch (Throwable ignored) {
         }
      }

      this.tempFile = null;
      this.tempUri = null;
   }

   /**
    * Pushes connectivity to the page. The script sets the global flag and a "1" or "0" attribute
    * on the root element; when notifyPage is set it also calls the page hook if defined and fires
    * an event. The last expression reads the attribute back, so JsResultCallback gets the applied
    * value, or null when there is no root element. With online false and notifyPage false, only
    * the flag, the "0" attribute and the read-back are sent.
    */
   public final void syncNetworkStatus(boolean online, boolean notifyPage) {
      String script = "window.__MOM_NATIVE_ONLINE__=" + online
            + ";try{if(document.documentElement)document.documentElement.setAttribute('data-mom-online','"
            + (online ? "1" : "0") + "')}catch(e){}" + (notifyPage
            ? "try{if(typeof window.__MOM_APPLY_NATIVE_ONLINE__==='function')window.__MOM_APPLY_NATIVE_ONLINE__("
            + online + ");window.dispatchEvent(new Event('mom:native-network'))}catch(e){}" : "")
            + ";(document.documentElement&&document.documentElement.getAttribute('data-mom-online'))";
      WebView webView = this.webView;
      if (webView == null) {
         CheckUtil.throwUninitialized("webView");
         throw null;
      }

      webView.evaluateJavascript(script, new JsResultCallback(online));
   }

   /**
    * On failure the pending callback gets null, which ends the chooser request as cancelled; both
    * file fields are cleared so no stale state remains for the next request.
    */
   public final void launchFileChooser(Intent intent) {
      try {
         this.fileChooserLauncher.launch(intent);
      } catch (ActivityNotFoundException e) {
         Log.e("WebViewActivity", "no activity for file chooser", e);
         ValueCallback callback = this.filePathCallback;
         if (callback != null) {
            callback.onReceiveValue(null);
         }

         this.filePathCallback = null;
         this.pendingFileIntent = null;
         Toast.makeText(this, "未找到可用的文件选择器", Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Gives the static handleBackResult a route to the superclass back handling, which super can
    * only reach from inside this instance.
    */
   private void superOnBackPressed() {
      super.onBackPressed();
   }
}
