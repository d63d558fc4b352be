/*
 * Opens the login page through WebViewActivity.showWebView from a running game activity, builds
 * the activity from the intent it started, and drives its WebViewClient to check what reaches
 * native code.
 */
package com.drarevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private ActivityController<AthenaNativeActivity> game;
    private WebViewActivity login;
    private WebView webView;

    @Before
    public void showLogin() {
        NativeCalls.calls.clear();
        game = Robolectric.buildActivity(AthenaNativeActivity.class).setup();
        WebViewActivity.showWebView(game.get(), "https://login.game-studio.example/auth", "Back");
        // showWebView only starts an intent, which Robolectric does not launch, so the test builds
        // the activity from it.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        login = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The view id is looked up by name at runtime.
        webView = login.findViewById(login.getResources().getIdentifier("webView", "id", login.getPackageName()));
    }

    @After
    public void close() {
        game.pause().stop().destroy();
    }

    @Test
    public void passesTheCodePageToNativeCodeOnceAndCloses() {
        assertEquals("https://login.game-studio.example/auth", shadowOf(webView).getLastLoadedUrl());
        // A finished page on the login host without a code reports nothing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://login.game-studio.example/form");
        assertEquals("[]", NativeCalls.calls.toString());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://game.example/done?code=abc");
        // A second code page adds no call: only the first code URL reaches native code, and the
        // activity is finishing after it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://game.example/done?code=def");
        assertEquals("[nativeOnLoginFinished[https://game.example/done?code=abc]]", NativeCalls.calls.toString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void backPressReportsDismissal() {
        // Back reports a dismissal with no arguments and finishes the activity.
        login.onBackPressed();
        assertEquals("[nativeOnViewDismissed[]]", NativeCalls.calls.toString());
        assertTrue(login.isFinishing());
    }
}
