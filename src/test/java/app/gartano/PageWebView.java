package app.gartano;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every script that the bridge evaluates (the page's inbox), with the
 * class loader in which androidx.webkit finds the WebView's support-library glue (stubs/).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return PageWebView.class.getClassLoader();
    }
}
