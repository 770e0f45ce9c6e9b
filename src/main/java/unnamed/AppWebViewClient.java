/*
 * Routes every WebView resource request through a WebViewAssetLoader, so pages on the loader's
 * host read files packaged in the APK's assets folder.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import com.alletec.player.MainActivity;

/**
 * Serves the app's assets at https://appassets.androidplatform.net/assets/.
 */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final FrameLayout container;
    public final WebViewAssetLoader assetLoader;

    public AppWebViewClient(MainActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        // Only the /assets/ path is mapped. AssetsPathHandler resolves the rest of the path inside
        // the APK's assets.
        this.assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity))
                .build();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The loader returns null for URLs outside its host and path, and null tells the WebView
        // to load them normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }
}
