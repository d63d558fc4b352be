/*
 * Shows a web page in its own activity and watches for a page whose URL contains a code query
 * parameter. showWebView starts the activity with a URL and back-button text in its extras, and
 * onCreate loads that URL with JavaScript enabled. The first finished page whose URL contains
 * "?code=" sends the full URL to native code and closes the activity. Pressing back instead tells
 * native code the view was dismissed.
 */
package com.drarevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    private static final String URL_KEY = "url";
    private static final String BACK_BUTTON_TEXT_KEY = "backBtnText";
    private static final String DEFAULT_WEBSITE = "http://www.game-studio.example";

    public static void showWebView(Activity mainContext, String url, String backButtonText) {

        Intent showWebView = new Intent(mainContext.getApplicationContext(), WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString(URL_KEY, url);
        b.putString(BACK_BUTTON_TEXT_KEY, backButtonText);
        showWebView.putExtras(b);
        mainContext.startActivity(showWebView);
    }

    public void closeView() {
        this.setResult(RESULT_OK);
        finish();
    }

    public void onPageDismissed() {
        nativeOnViewDismissed();
        closeView();
    }

    @Override
    public void onBackPressed() {
        onPageDismissed();
    }

    public void onPageLoaded(String url) {
        nativeOnLoginFinished(url);
        closeView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and view are looked up by name at runtime, so the app's resources must contain a
        // layout named webview with a view id webView.
        setContentView(this.getResources().getIdentifier("webview", "layout", this.getPackageName()));

        WebView webView = findViewById(this.getResources().getIdentifier("webView", "id", this.getPackageName()));

        setUpWebViewClient(this, webView);

        String url = getStringFromBundle(URL_KEY, DEFAULT_WEBSITE);

        loadUrl(webView, url);
    }

    private String getStringFromBundle(String key, String defaultString) {
        Bundle b = getIntent().getExtras();
        // The default is used only when the intent has no extras at all; extras without a url key
        // give null.
        return (b != null) ? b.getString(key) : defaultString;
    }

    private void setUpWebViewClient(final WebViewActivity controller, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Kept per client, so reloads or later redirects that also carry a code do not report
            // again.
            private boolean authComplete = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url.contains("?code=") && !authComplete) {
                    authComplete = true;
                    controller.onPageLoaded(url);
                }
            }
        });
    }

    private void loadUrl(WebView webview, String url) {
        webview.loadUrl(url);
    }

    private static native void nativeOnLoginFinished(String url);

    private static native void nativeOnViewDismissed();
}
