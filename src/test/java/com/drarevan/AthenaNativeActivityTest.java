/*
 * Robolectric tests of the game activity's Java side, each on a fresh activity from
 * GameActivityTest. Calls into native code are recorded in NativeCalls.calls as "name[args]"
 * strings, which the tests compare against expected call lists. Covered: receiver lifetimes, crash
 * reports, message boxes, volume, intents for links, mail, sharing and rating, device facts, user
 * data, currency format, activity results and the soft keyboard field.
 */
package com.drarevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drarevan.inappbilling.BillingProcessor;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class AthenaNativeActivityTest extends GameActivityTest {
    /**
     * Scans the application's registered receivers for an instance of the given class.
     */
    private boolean registered(Class<?> receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.isInstance(wrapper.getBroadcastReceiver())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsImmersiveWithKeyboardFieldReceiversAndCrashHandler() {
        // The activity starts immersive and adds a text field as the last child of the content
        // view for keyboard input.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof EditText);
        assertTrue(registered(BillingProcessor.class));
        assertTrue(registered(IronSourceBroadcastReceiver.class));

        // Billing listens only while started, but the ad receiver stays registered until destroy.
        controller.pause().stop();
        assertFalse(registered(BillingProcessor.class));
        controller.destroy();
        assertFalse(registered(IronSourceBroadcastReceiver.class));
        // A fresh controller both checks that creating registers the ad receiver again and gives
        // the @After close a live activity to pause, stop and destroy.
        controller = Robolectric.buildActivity(AthenaNativeActivity.class).setup();
        assertTrue(registered(IronSourceBroadcastReceiver.class));
    }

    @Test
    public void crashReportDescribesTheNativeUserState() throws Exception {
        // On resume HockeyApp looks for old reports off the main thread, then installs its handler,
        // which saves a report and hands the crash on to the handler it found.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
        // Resuming again triggers the crash reporter's setup.
        controller.pause().resume();
        // Polls up to 500 times 10 ms, about five seconds, running main-thread work each time
        // until the reporter's handler is installed.
        for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Goes through the reporter's handler, which writes the report files and then calls the
        // empty handler installed above instead of ending the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("engine crashed"));
        File[] descriptions = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".description"));
        // Exactly one description file, holding the text the activity gives for the current user
        // state.
        assertEquals(1, descriptions.length);
        assertEquals("level 7, 120 coins", new String(java.nio.file.Files.readAllBytes(descriptions[0].toPath())));
    }

    @Test
    public void messageBoxButtonHandsTheCookieToNativeCode() {
        // The dialog is shown from posted work, so the looper must run before it exists.
        activity.ShowMessageBox("Saved", "Your game was saved.", "cookie-42");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getTitle().toString());
        assertEquals("Your game was saved.", shadowOf(dialog).getMessage().toString());
        // The click reaches native code only after the looper runs again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[nativeOnMessageBoxClosed[cookie-42]]", NativeCalls.calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changesMusicVolumeByOneStep() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // 5 up one step is 6; two steps down is 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.changeVolume(true);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.changeVolume(false);
        activity.changeVolume(false);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void opensUrlsMailAndSharesThroughIntents() {
        activity.openUrl("https://game-studio.example/news");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://game-studio.example/news", browse.getDataString());

        // Address, subject and body are each percent-encoded, so "@" becomes %40, a space %20, "&"
        // %26 and "?" %3F, and the body cannot break the mailto query.
        activity.sendMail("Hi there", "help@game-studio.example", "a&b?c");
        // The mail intent arrives wrapped in a chooser.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help%40game-studio.example?subject=Hi%20there&body=a%26b%3Fc", mail.getDataString());
    }

    @Test
    public void reportsDeviceAndAppFacts() {
        // The device name is read from the bluetooth_name secure setting.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "Pixel of Ann");
        assertEquals("Pixel of Ann", activity.getDeviceName());
        assertEquals("1.1.8 (551859)", activity.getAppVersion());
        assertEquals(Locale.getDefault().getCountry(), activity.getCountryCode());
        assertEquals(Locale.getDefault().getLanguage(), activity.getLanguageCode());
        assertNotNull(activity.getDeviceManufacturer());
        assertNotNull(activity.getDeviceModel());
        assertNotNull(activity.getOsVersion());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), activity.getAndroidId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotWaitsForStoragePermission() {
        // The device's media store: where the saved images are written.
        for (int id = 1; id <= 2; id++) {
            // Registers writable outputs for media store ids 1 and 2, so the inserted images can
            // be written under Robolectric.
            shadowOf(activity.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), new ByteArrayOutputStream());
        }
        // Denied: nothing is shared, and the request stays pending.
        activity.shareScreenshot("/Pictures/Game", "My score");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains any activity already started, so the null checks below see only what the
        // permission results start.
        shadowOf(activity).getNextStartedActivity();
        // An empty result array, a cancelled request, and a denial both share nothing and keep the
        // request pending.
        activity.onRequestPermissionsResult(1000, storage, new int[0]);
        activity.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Granted later: the frame from request time is shared once.
        activity.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A second grant shares nothing: the pending request is used once.
        activity.onRequestPermissionsResult(1000, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Already granted: shared at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.shareScreenshot("/Pictures/Game", "My score");
        // With the permission held, the chooser starts without a permission round trip.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void keepsUserData() {
        // A missing key reads as an empty string, and so does a removed one.
        assertEquals("", activity.getStringUserData("player"));
        activity.saveStringUserData("player", "Ann");
        assertEquals("Ann", activity.getStringUserData("player"));
        activity.removeUserData("player");
        assertEquals("", activity.getStringUserData("player"));
    }

    @Test
    public void formatsCurrencyInTheDeviceLocale() {
        // The US locale fixes the symbols; an unknown currency code falls back to the locale's own
        // currency, so "???" formats as dollars.
        Locale.setDefault(Locale.US);
        assertEquals("€1.50", activity.formatCurrency(1.5, "EUR"));
        assertEquals("$1.50", activity.formatCurrency(1.5, "???"));
    }

    @Test
    public void sendsAppToBackground() {
        activity.sendAppToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void otherActivityResultsReachNativeCode() {
        // Request code 7 is not billing's, and result -1 is RESULT_OK; both values reach native
        // code unchanged.
        shadowOf(activity).callOnActivityResult(7, -1, new Intent());
        assertEquals("[nativeOnActivityResult[7, -1]]", NativeCalls.calls.toString());
    }

    @Test
    public void ratesTheAppInTheMarketOrElseInTheBrowser() {
        // With activity checking on, starting an intent nothing resolves fails, so RateApp takes
        // the browser link while only that resolves, and the market link once it resolves too.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drarevan.kissrockcity&reviewId=0"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drarevan.kissrockcity&reviewId=0"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        AppRating.RateApp(activity);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        AppRating.RateApp(activity);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void softKeyboardSendsTypedKeysAndBackspace() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        EditText field = (EditText) content.getChildAt(content.getChildCount() - 1);
        // Another field takes focus first, to show that showing the keyboard moves focus back to
        // the game's field.
        EditText other = new EditText(activity);
        activity.addContentView(other, new ViewGroup.LayoutParams(1, 1));
        assertTrue(other.requestFocus());

        SoftKeyboard.showSoftKeyboard(true);
        assertTrue(field.isFocused());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        SoftKeyboard.showSoftKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Each character becomes one native key event: letters and digits with a key code, "a" as
        // KEYCODE_A with 97 and "7" as KEYCODE_7 with 55; an uppercase "A" and a space send key
        // code 0 with 65 and 32; the deletion sends code 67 with character 0.
        field.append("a7A ");
        field.getText().delete(0, 1);
        assertEquals("[DispatchSoftKeyboardEvent[" + KeyEvent.KEYCODE_A + ", 97], DispatchSoftKeyboardEvent["
                + KeyEvent.KEYCODE_7 + ", 55], DispatchSoftKeyboardEvent[0, 65], DispatchSoftKeyboardEvent[0, 32], "
                + "DispatchSoftKeyboardEvent[67, 0]]", NativeCalls.calls.toString());
        // The field ends holding "X", not the typed text.
        assertEquals("X", field.getText().toString());
    }
}
