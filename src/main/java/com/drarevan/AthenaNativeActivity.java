/*
 * Native-code host activity that loads the "main" library and gives its native side Java services:
 * message boxes, volume, URLs, device info, mail, screenshots, preferences and currency
 * formatting. The lifecycle callbacks manage billing (created on create, registered on start,
 * unregistered on stop, disposed on destroy), IronSource, the Zendesk context and HockeyApp crash
 * reporting. On KitKat and later they keep the window in immersive fullscreen. Activity results go
 * to billing first, and only results it does not consume reach native code. Runtime permission
 * requests store a callback by request code, which runs only when every permission in the result
 * is granted.
 */
package com.drarevan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.drarevan.inappbilling.BillingProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AthenaNativeActivity extends NativeActivity {

    static {
        // Loading in the static initializer makes this class's native methods resolvable before
        // any instance runs. A missing library throws UnsatisfiedLinkError on class load.
        System.loadLibrary("main");
    }

    /**
     * Deferred work that runs once a runtime permission request comes back fully granted.
     */
    private interface PermissionCallback {
        void Invoke();
    }

    private static final String TAG = "AthenaNativeActivity";

    /**
     * Used as both the permission request code and the key into permissionCallbacks, so the result
     * can be matched back to its screenshot callback.
     */
    private static final int SAVE_SCREENSHOT_REQUEST_CODE = 1000;
    /**
     * Maps each pending request code to its callback. A second request with the same code replaces
     * the earlier callback.
     */
    HashMap<Integer, PermissionCallback> permissionCallbacks;
    BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onStart, which always follows onCreate, registers it.
        billingProcessor = new BillingProcessor(this);

        AthenaIronSource.register(this);
        permissionCallbacks = new HashMap<Integer, PermissionCallback>();

        // The immersive flags exist only from KitKat. The listener reapplies them whenever the
        // system UI visibility changes, so bars revealed by a swipe hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setImmersiveSticky();
                }
            });
        }

        SoftKeyboard.setup(this);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onResume() {
        super.onResume();

        AthenaIronSource.onResume(this);
        // Zendesk gets this activity only while it is resumed, and onPause sets it back to null.
        ZendeskReceiver.setMainContext(this);

        final int sdk = Build.VERSION.SDK_INT;
        // Each version range gets the strongest hiding it supports: low-profile dimming on
        // Honeycomb, that plus fullscreen up to Jelly Bean, and immersive sticky from KitKat.
        if (sdk >= Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sdk < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (sdk >= Build.VERSION_CODES.KITKAT) {
            setImmersiveSticky();
        }

        // HockeyApp crash reporting.
        AthenaCrashManager.onResume(this);
    }

    /*
    Moves the activity to the background, the same as if the user pressed the Home button.
     */
    public void sendAppToBackground() {
        // Passing true moves the whole task back even when this activity is not the task root.
        moveTaskToBack(true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory(" + level + ")");
    }

    @Override
    protected void onPause() {
        super.onPause();

        AthenaIronSource.onPause(this);
        ZendeskReceiver.setMainContext(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AthenaIronSource.unregister(this);
        // Disposed and set to null after super.onDestroy. Any later call on billingProcessor in
        // this instance would throw NullPointerException.
        billingProcessor.dispose();
        billingProcessor = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so billing is registered only while the activity is
        // started.
        billingProcessor.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingProcessor.unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance. handleActivityResult returns true when it consumed the
        // result, and only otherwise does native code receive it.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            nativeOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    public static native void nativeOnActivityResult(Activity context, int requestCode,
                                                     int resultCode, Intent data);

    @SuppressLint("InlinedApi")
    public void setImmersiveSticky() {
        // The LAYOUT_ flags lay content out as though the bars were hidden, so it does not jump
        // when they reappear. IMMERSIVE_STICKY shows the bars only briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Returns true when the caller may act now: below Android M, or when every permission is
     * already granted. Otherwise it stores cb under requestCode, starts the system request and
     * returns false, and cb later runs from onRequestPermissionsResult only on a full grant. For
     * example, shareScreenshot without storage permission gets false and defers saving.
     */
    private boolean verifyPermissions(String[] permissions, int requestCode, PermissionCallback cb) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean requestUserPermission = false;
            for (String permission : permissions) {
                int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestUserPermission = true;
                    break;
                }
            }
            if (requestUserPermission) {
                permissionCallbacks.put(requestCode, cb);
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, leaves the callback stored and runs
        // nothing.
        if (grantResults.length == 0)
            return;
        // A single denial is enough to skip the callback. It stays in the map until a later
        // request with the same code replaces it.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        PermissionCallback cb = permissionCallbacks.get(requestCode);
        if (cb != null) {
            // Removed before invoking so each grant runs the callback at most once.
            permissionCallbacks.remove(requestCode);
            cb.Invoke();
        }
    }

    //region JNI implementations
    public void ShowMessageBox(String title, String message, String callbackCookie) {
        // Passed as fragment arguments, so the dialog can be recreated from them. callbackCookie
        // travels with the title and message unchanged.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("callbackCookie", callbackCookie);
        DialogFragment dialog = new AthenaAlertDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "athena message box");
    }

    public void changeVolume(boolean increaseVolume) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Moves the music stream one step up or down and shows the system volume UI.
        if (increaseVolume)
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        else
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A URL with no handling app throws ActivityNotFoundException to the caller.
        startActivity(browserIntent);
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        // Reads the secure setting "bluetooth_name", which can be null when it is not set.
        return Settings.Secure.getString(getContentResolver(), "bluetooth_name");
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguageCode(){
        return Locale.getDefault().getLanguage();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Formats as "name (code)". For example, versionName "1.2" with versionCode 5 gives "1.2 (5)".
     * If the lookup fails, the defaults give " (-1)", and a null versionName prints as "null".
     */
    public String getAppVersion() {
        PackageInfo pInfo = null;
        String version = "";
        int verCode = -1;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format("%s (%d)", version, verCode);
    }


    public void sendMail(String subject, String recepients, String message) {
        Intent send = new Intent(Intent.ACTION_SENDTO);
        // Each part is Uri.encode'd so spaces, & or ? in the text cannot break the mailto query.
        // For example, subject "Hi there" becomes Hi%20there.
        String uriText = "mailto:" + Uri.encode(recepients) +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(message);
        Uri uri = Uri.parse(uriText);
        send.setData(uri);
        // The chooser lets the user pick which mail app handles the SENDTO intent.
        startActivity(Intent.createChooser(send, "Send mail..."));
    }

    public void shareScreenshot(String location, String title) {
        // The frame is captured before the permission check, so the saved image shows the screen
        // at request time even if saving waits for the permission dialog.
        Bitmap bmp = captureFrame();
        // If permission is already granted, or on versions before M, the frame is saved and shared
        // at once. Otherwise ScreenshotPermissionCallback does the same work after the grant, and
        // nothing is shared if the user denies.
        if (verifyPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_SCREENSHOT_REQUEST_CODE,
                new ScreenshotPermissionCallback(location, title, bmp))) {
            String path = saveFrame(location, title, bmp);
            if (path != null)
                shareImage(path);
        }
    }

    public Bitmap captureFrame() {
        // The size comes from the decor root view, and glReadPixels reads that area from the GL
        // context current on the calling thread.
        int width  = getWindow().getDecorView().getRootView().getWidth();
        int height = getWindow().getDecorView().getRootView().getHeight();
        // this is the buffer where the pixel data will go
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * Integer.SIZE / Byte.SIZE);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Read the current frame's pixels into the buffer
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        // Rewound so copyPixelsFromBuffer reads from position 0.
        buf.rewind();
        // here, all that's left to do is pass this buffer off to Bitmap.createBitmap()
        Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer copies the bytes as-is, relying on ARGB_8888's in-memory byte order
        // being R, G, B, A like the rows read from GL.
        src.copyPixelsFromBuffer(buf);
        // GL rows are bottom-up, so flip the image vertically
        Matrix m = new Matrix();
        // Scaling y by -1 mirrors the image across the horizontal axis, and createBitmap with this
        // matrix produces the flipped copy.
        m.preScale(1, -1);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        // Sets the bitmap density to DENSITY_DEFAULT (160 dpi).
        dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        // src can be recycled because dst is a separate bitmap. The caller owns dst, and saveFrame
        // recycles it after a successful save.
        src.recycle();
        return dst;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 under the external storage root plus location,
     * registers it with MediaStore, and returns the content URI string, or null on any failure.
     * location is appended as-is, so it needs a leading separator: "/Pictures/Game" yields
     * <root>/Pictures/Game/IMG_yyyyMMdd_HHmmss.jpg.
     */
    public String saveFrame(String location, String title, Bitmap bmp) {
        File image = null;
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String root = Environment.getExternalStorageDirectory().toString();
            String path = root + location;
            File myDir = new File(path);
            // The mkdirs result is ignored. If the folder is still missing, the FileOutputStream
            // below throws and the catch path deletes any file and returns null.
            myDir.mkdirs();
            String filename = "IMG_" + timeStamp + ".jpg";
            image = new File(myDir, filename);
            image.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(image.toString()));
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.close();
            // insertImage copies the file into MediaStore and returns its URI string, or null. A
            // null makes Uri.parse below throw, which is caught like any other error.
            String screenshotUrl = MediaStore.Images.Media.insertImage(getContentResolver(), image.getAbsolutePath(), title, null);
            // Recycled only after a successful insert. On the exception path the bitmap is left as
            // it is.
            bmp.recycle();
            return Uri.parse(screenshotUrl).toString();
        } catch (Exception e) {
            if (image != null && image.exists()) {
                image.delete();
            }
            e.printStackTrace();
            return null;
        }
    }

    public void shareImage(String imagePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // imagePath is the content URI string returned by saveFrame.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void saveStringUserData(String key, String value) {
        // getPreferences uses a preferences file private to this activity class, and the three
        // user-data methods share it.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a following getStringUserData sees the value.
        editor.commit();
    }

    public String getStringUserData(String key) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // A missing key returns "", so callers cannot tell an absent key from a stored empty
        // string.
        return sharedPref.getString(key, "");
    }

    public void removeUserData(String key) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    public String formatCurrency(double value, String currencyCode) {
        // The default locale decides the symbol placement and separators, and currencyCode picks
        // the currency. For example, 3.5 with "EUR" in a German locale gives "3,50 €". An unknown
        // code keeps the locale's own currency, while a null code throws NullPointerException,
        // which is not caught.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (IllegalArgumentException e) {
            // silently fail
        }
        return format.format(value);
    }

    //endregion

    //region Local entities
    private class ScreenshotPermissionCallback implements PermissionCallback {
        String location;
        String title;
        Bitmap bmp;

        public ScreenshotPermissionCallback(String location, String title, Bitmap bmp) {
            this.location = location;
            this.title = title;
            this.bmp = bmp;
        }

        @Override
        public void Invoke() {
            String path = saveFrame(location, title, bmp);
            if (path != null)
                shareImage(path);
        }
    }
    //endregion
}
