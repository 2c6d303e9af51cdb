/*
 * Drives the WebView of a WebViewActivity. It logs page starts and finishes, keeps network status
 * and system insets in step, and reports main-frame failures, falling back once to the local
 * offline page through the activity's fallbackTried flag. In local mode, requests to the asset
 * host are answered from disk by the handlers in interceptorChain. A handler can serve a picked
 * cache file, the active downloaded H5 version, the current bundle, or a packaged asset.
 * Navigation to external schemes is passed to the activity instead of loading in the WebView.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorroza.app.ui.WebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;

public final class H5WebViewClient extends WebViewClient {

	public final WebViewActivity activity;
	public final InterceptorChain interceptorChain;

	public H5WebViewClient(WebViewActivity webViewActivity, InterceptorChain interceptorChain) {
		this.activity = webViewActivity;
		this.interceptorChain = interceptorChain;
	}

	@Override public final void onPageFinished(WebView jsWebView, String url) {
		// These getClass calls throw NullPointerException on a null argument before any work is
		// done; the other callbacks use the same check.
		jsWebView.getClass();
		url.getClass();
		super.onPageFinished(jsWebView, url);
		Log.i("WebViewActivity", "onPageFinished: " + url + ", progress=" + jsWebView.getProgress() + ", contentHeight=" + jsWebView.getContentHeight());
		WebViewActivity webViewActivity = this.activity;
		webViewActivity.applySystemInsets(url);
		NetworkStatusMonitor monitor = webViewActivity.networkMonitor;
		// With no network monitor the page counts as online. The second argument is true here and
		// false on page start.
		webViewActivity.syncNetworkStatus(monitor != null ? NetworkUtils.isOnline((Context) monitor.context) : true, true);
	}

	@Override public final void onPageStarted(WebView jsWebView, String url, Bitmap bitmap) {
		jsWebView.getClass();
		url.getClass();
		super.onPageStarted(jsWebView, url, bitmap);
		Log.i("WebViewActivity", "onPageStarted: " + url);
		WebViewActivity webViewActivity = this.activity;
		// Without document-start script support the API base has to be injected on every page start
		if (AppFlags.isLocalMode(webViewActivity) && !FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
			jsWebView.evaluateJavascript("window.__MOM_API_BASE__='" + AppFlags.API_BASE + "';", null);
		}
		NetworkStatusMonitor monitor = webViewActivity.networkMonitor;
		webViewActivity.syncNetworkStatus(monitor != null ? NetworkUtils.isOnline((Context) monitor.context) : true, false);
		webViewActivity.applySystemInsets(url);
	}

	@Override public final void onReceivedError(WebView jsWebView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
		try {
			jsWebView.getClass();
			webResourceRequest.getClass();
			webResourceError.getClass();
			super.onReceivedError(jsWebView, webResourceRequest, webResourceError);
			boolean isForMainFrame = webResourceRequest.isForMainFrame();
			int errorCode = webResourceError.getErrorCode();
			CharSequence description = webResourceError.getDescription();
			Uri url = webResourceRequest.getUrl();
			Log.e("WebViewActivity", "onReceivedError isMainFrame=" + isForMainFrame + ", code=" + errorCode + ", desc=" + description + ", url=" + url);
			// Subresource failures are only logged. Only a main-frame failure is reported and can
			// trigger the fallback.
			if (webResourceRequest.isForMainFrame()) {
				String message = "code=" + webResourceError.getErrorCode() + ", desc=" + webResourceError.getDescription();
				Uri url2 = webResourceRequest.getUrl();
				String uri = url2 != null ? url2.toString() : null;
				JSONObject extra = new JSONObject().put("errorCode", webResourceError.getErrorCode());
				WebViewActivity webViewActivity = this.activity;
				// The report records whether the fallback has already happened and whether local
				// mode is on, so repeat failures can be told apart.
				ClientErrorReporter.reportWebViewError("RESOURCE", message, uri, extra.put("fallbackTried", webViewActivity.fallbackTried).put("useLocalAsset", AppFlags.isLocalMode(webViewActivity)).toString());
				// Once the local page has been tried, or the app is already in local mode, a
				// further failure only shows a toast, so reloads cannot loop.
				if (webViewActivity.fallbackTried || AppFlags.isLocalMode(webViewActivity)) {
					if (webResourceRequest.isForMainFrame()) {
						Toast.makeText(webViewActivity, "H5加载失败：" + webResourceError.getDescription(), Toast.LENGTH_LONG).show();
						return;
					}
					return;
				}
				// First main-frame failure on the remote page: switch once to the local offline bundle
				// Set before loadUrl so that an error from the local page lands in the branch
				// above instead of loading it again.
				webViewActivity.fallbackTried = true;
				Toast.makeText(webViewActivity, "远程H5不可达，已尝试切换到本地离线包", Toast.LENGTH_LONG).show();
				DWebView dWebView = webViewActivity.webView;
				if (dWebView != null) {
					dWebView.loadUrl(AppFlags.LOCAL_URL);
				} else {
					CheckUtil.throwUninitialized("webView");
					throw null;
				}
			}
		} catch (JSONException e) {
			// JSONObject.put declares JSONException; it is rethrown unchecked because this
			// override cannot declare it.
			throw sneakyThrow(e);
		}
	}

	@Override public final void onReceivedHttpError(WebView jsWebView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
		try {
			jsWebView.getClass();
			webResourceRequest.getClass();
			webResourceResponse.getClass();
			super.onReceivedHttpError(jsWebView, webResourceRequest, webResourceResponse);
			// Only main-frame HTTP errors are reported and shown. Failing subresources are passed
			// to super and nothing more.
			if (webResourceRequest.isForMainFrame()) {
				int statusCode = webResourceResponse.getStatusCode();
				Log.e("WebViewActivity", "MainFrame HTTP error: " + statusCode + ", url=" + webResourceRequest.getUrl());
				String formatCode = Formatter.formatCode(statusCode, "MainFrame HTTP ");
				Uri url = webResourceRequest.getUrl();
				ClientErrorReporter.reportWebViewError("HTTP", formatCode, url != null ? url.toString() : null, new JSONObject().put("status", statusCode).toString());
				Toast.makeText(this.activity, "主页面HTTP错误：" + statusCode, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	@Override public final WebResourceResponse shouldInterceptRequest(WebView jsWebView, WebResourceRequest webResourceRequest) {
		try {
			jsWebView.getClass();
			webResourceRequest.getClass();
			Uri url = webResourceRequest.getUrl();
			String authority = webResourceRequest.getUrl().getAuthority();
			String host = webResourceRequest.getUrl().getHost();
			boolean authorityMatch = CheckUtil.areEqual(webResourceRequest.getUrl().getAuthority(), AppFlags.ASSET_HOST);
			boolean hostMatch = CheckUtil.areEqual(webResourceRequest.getUrl().getHost(), AppFlags.ASSET_HOST);
			WebViewActivity webViewActivity = this.activity;
			boolean localMode = AppFlags.isLocalMode(webViewActivity);
			Log.i("WebViewActivity", "shouldInterceptRequest url=" + url + " authority=" + authority + " host=" + host
					+ " assetDomain=" + AppFlags.ASSET_HOST + " authorityMatch=" + authorityMatch + " hostMatch=" + hostMatch + " local=" + localMode);
			// Outside local mode, and for any authority other than the asset host, the WebView's
			// default handling applies.
			if (!AppFlags.isLocalMode(webViewActivity)) {
				return super.shouldInterceptRequest(jsWebView, webResourceRequest);
			}
			if (!CheckUtil.areEqual(webResourceRequest.getUrl().getAuthority(), AppFlags.ASSET_HOST)) {
				return super.shouldInterceptRequest(jsWebView, webResourceRequest);
			}
			Uri url2 = webResourceRequest.getUrl();
			ArrayList handlers = (ArrayList) this.interceptorChain.handlers;
			// Handlers are tried in list order. The first one that produces a response wins, and a
			// handler that matches but finds nothing lets the next one try.
			for (Object o : handlers) {
				PathHandler pathHandler = (PathHandler) o;
				String prefix = pathHandler.path;
				// A handler applies only to http(s) URLs on its authority under its path prefix
				H5AssetHandler assetHandler;
				// https always qualifies, http only when the handler enables it, and other schemes
				// never. The authority must match and the path must start with the handler's
				// prefix.
				if (url2.getScheme().equals("http") && !pathHandler.httpEnabled
						|| !url2.getScheme().equals("http") && !url2.getScheme().equals("https")
						|| !url2.getAuthority().equals(pathHandler.authority) || !url2.getPath().startsWith(prefix)) {
					assetHandler = null;
				} else {
					assetHandler = pathHandler.handler;
				}
				if (assetHandler == null) {
					continue;
				}
				String relativePath = url2.getPath().replaceFirst(prefix, "");
				Context context = assetHandler.context;
				// The query and fragment are cut off and the leading slash is removed. For
				// example, with prefix "/assets/", the path "/assets/js/app.js" becomes
				// "js/app.js", and "/assets/" becomes "", which then maps to index.html.
				String path = StringUtils.removePrefix(StringUtils.substringBefore(StringUtils.substringBefore(relativePath, '?'), '#'), "/");
				if (path.length() == 0) {
					path = "index.html";
				}
				WebResourceResponse response = null;
				// Files picked by the user are served from the cache directory by bare file name
				if (path.startsWith("__picked__/")) {
					String fileName = StringUtils.removePrefix(path, "__picked__/");
					File pickedFile = null;
					// The picked name must be a single non-blank file name. A slash, a backslash
					// or ".." means nothing is served from the cache directory.
					if (!StringUtils.isBlank(fileName) && !StringUtils.containsChar(fileName, '/')
							&& !StringUtils.containsChar(fileName, '\\') && !StringUtils.contains(fileName, "..", false)) {
						File candidate = new File(new File(context.getCacheDir(), "picked_files"), fileName);
						if (candidate.isFile()) {
							pickedFile = candidate;
						}
					}
					if (pickedFile != null) {
						String mimeType = H5AssetHandler.guessMimeType(pickedFile.getName());
						response = new WebResourceResponse(mimeType, "utf-8", new FileInputStream(pickedFile));
					}
				}
				// Disk and asset lookups run only when the first path segment is not in
				// blockedRoots. The path must also be index.html or have a dot in its last
				// segment. So "js/app.js" is looked up, while an extensionless route such as
				// "about" falls through to the next handler or the network.
				if (response == null
						&& !H5AssetHandler.blockedRoots.contains(StringUtils.substringBefore(path, '/'))
						&& (path.equals("index.html") || StringUtils.containsChar(StringUtils.substringAfterLast(path, '/', path), '.'))) {
					Context applicationContext = context.getApplicationContext();
					String version = H5PackageManager.getActiveVersion(applicationContext);
					// Prefer the active downloaded version, then the current bundle
					File root = null;
					if (!StringUtils.isBlank(version)) {
						File versionDir = new File(applicationContext.getFilesDir(), "h5/versions/".concat(version));
						// A version directory counts only if it holds an index.html. Otherwise the
						// current bundle is tried, and if neither qualifies the lookup goes
						// straight to the packaged assets.
						if (versionDir.isDirectory() && new File(versionDir, "index.html").isFile()) {
							root = versionDir;
						}
					}
					if (root == null) {
						File currentDir = new File(applicationContext.getFilesDir(), "h5/current");
						if (currentDir.isDirectory() && new File(currentDir, "index.html").isFile()) {
							root = currentDir;
						}
					}
					if (root != null) {
						File target = new File(root, path);
						File canonicalRoot;
						try {
							// If either path cannot be canonicalized, no file is served from disk
							// and the lookup continues with the packaged assets.
							canonicalRoot = root.getCanonicalFile();
						} catch (Throwable e) {
							canonicalRoot = null;
						}
						if (canonicalRoot != null) {
							File canonicalTarget;
							try {
								canonicalTarget = target.getCanonicalFile();
							} catch (Throwable e) {
								canonicalTarget = null;
							}
							if (canonicalTarget != null) {
								// The target must equal the root or lie below root plus a
								// separator. For root "/x/h5/current", "../v" resolves to
								// "/x/h5/v" and is refused. The separator also stops
								// "/x/h5/current2" from passing as being inside the root.
								if (!canonicalTarget.getPath().startsWith(canonicalRoot.getPath() + File.separator)
										&& !CheckUtil.areEqual(canonicalTarget.getPath(), canonicalRoot.getPath())) {
									Log.w("MomH5PathHandler", "Path traversal blocked: ".concat(path));
								} else if (canonicalTarget.isFile()) {
									String mimeType = H5AssetHandler.guessMimeType(path);
									response = new WebResourceResponse(mimeType, "utf-8", new FileInputStream(canonicalTarget));
									H5AssetHandler.applyHeaders(response, path);
								}
							}
						}
					}
					// Fall back to the bundled assets, refusing empty or ".." segments
					if (response == null) {
						List segments = StringUtils.split(path, new char[]{'/'});
						boolean traversal = false;
						Iterator iterator = segments.iterator();
						while (iterator.hasNext()) {
							String segment = (String) iterator.next();
							if (segment.length() == 0 || segment.equals("..")) {
								traversal = true;
								break;
							}
						}
						if (traversal) {
							Log.w("MomH5PathHandler", "Path traversal blocked: ".concat(path));
						} else {
							try {
								// The stream is handed to the WebView, which reads it.
								InputStream stream = assetHandler.assets.open(path, AssetManager.ACCESS_STREAMING);
								String mimeType = H5AssetHandler.guessMimeType(path);
								response = new WebResourceResponse(mimeType, "utf-8", stream);
							} catch (IOException e) {
								// A missing asset leaves response null, so the next handler is
								// tried, and after the last one the request goes to the network.
								Log.d("MomH5PathHandler", "Asset miss, fallback to network: ".concat(path));
								response = null;
							}
							if (response != null) {
								H5AssetHandler.applyHeaders(response, path);
							}
						}
					}
				}
				if (response != null) {
					return response;
				}
			}
			// Returning null lets the WebView load the request itself.
			return null;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override public final boolean shouldOverrideUrlLoading(WebView jsWebView, WebResourceRequest webResourceRequest) {
		jsWebView.getClass();
		webResourceRequest.getClass();
		Uri url = webResourceRequest.getUrl();
		if (url == null) {
			return false;
		}
		WebViewActivity webViewActivity = this.activity;
		// true means the activity has taken the URL out of the WebView. false, including for a
		// null URL, lets the WebView navigate normally.
		if (!WebViewActivity.isExternalScheme(webViewActivity, url)) {
			return false;
		}
		WebViewActivity.openExternalScheme(webViewActivity, url);
		return true;
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original exception is thrown unchanged and the
		// return type is never produced.
		throw (T) thrown;
	}
}
