/*
 * The app's start. Off the main thread it gets EndpointDiscovery and resolves the bundled initial
 * origin; back on the main thread it loads the origin that came back into a WebView, or shows the
 * error's message. Links on the loaded origin stay in the WebView; any other goes to the system.
 */
package com.jalvonia.kudoflix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvonia.kudoflix.discovery.EndpointDiscovery;

public final class MainActivity extends Activity {
    private WebView web;
    private String loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (ServerOrigin.same(loaded, url)) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        setContentView(web);
        new Thread(() -> {
            try {
                EndpointDiscovery discovery = EndpointDiscovery.get(this);
                String origin = discovery.resolve(discovery.initialOrigin(), false);
                runOnUiThread(() -> {
                    loaded = origin;
                    web.loadUrl(origin);
                });
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
