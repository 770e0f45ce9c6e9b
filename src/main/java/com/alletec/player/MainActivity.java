/*
 * Runs a web app inside a full-screen WebView and bridges it to Android. Hardware keys are
 * translated into web key codes and delivered by evaluating XLAndroid.key(...) in the page, and
 * picture-in-picture mode changes are reported to the page the same way. Picture-in-picture
 * buttons are built from the player's current channel, and the page reaches native code through
 * the XLNative and XLStoreNative JavaScript interfaces. onCreate wires up the player controller,
 * HTTP manager, store manager and broadcast receiver before loading the page, and onDestroy tears
 * them down. The other lifecycle callbacks keep the system bars hidden, pause or resume the
 * WebView depending on picture-in-picture state, and turn the orientation listener on or off.
 */
package com.alletec.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alletec.player.direct.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import kotlin.collections.MapsKt;

import org.json.JSONObject;

import unnamed.ActivityCallback;
import unnamed.AppWebChromeClient;
import unnamed.AppWebViewClient;
import unnamed.BackCallback;
import unnamed.BackDispatcherCompat;
import unnamed.ChannelSession;
import unnamed.EvaluateJsTask;
import unnamed.HoverListener;
import unnamed.HttpManager;
import unnamed.InsetsListener;
import unnamed.IntPair;
import unnamed.LazyValue;
import unnamed.NativeBridge;
import unnamed.OrientationListener;
import unnamed.PipCompat;
import unnamed.PipReceiver;
import unnamed.PlayerController;
import unnamed.PlayerTask;
import unnamed.StoreManager;
import unnamed.SystemBarsHelper;

public final class MainActivity extends Activity {
    /**
     * Android key codes that act as confirm keys while key input is unlocked; none of them is also
     * a key in keyCodeMap.
     */
    public static final LinkedHashSet consumedKeyCodes;
    /**
     * Maps an Android key code to the code passed to XLAndroid.key; its values 428, 10252 and 427
     * also serve as the picture-in-picture button codes.
     */
    public static final LinkedHashMap keyCodeMap;
    /**
     * Volatile because it is written from picture-in-picture callbacks and read in onPause.
     */
    public volatile boolean inPipMode;
    /**
     * While true, confirm keys are no longer turned into code 13; since they are absent from
     * keyCodeMap, they then fall through to default dispatch.
     */
    public volatile boolean keyInputLocked;
    /**
     * Localized picture-in-picture button labels keyed by action name ("previous", "pause",
     * "play", "next"); it starts empty, so the English fallback titles are used until it is
     * replaced.
     */
    public volatile JSONObject labels;
    public StoreManager store;
    public PlayerController player;
    public HttpManager httpManager;
    public WebView webView;
    public final LazyValue preferences;
    public final LazyValue orientationListener;
    /**
     * Zero means the orientation listener stays off; applyOrientation resets it to zero.
     */
    public int orientationMode;
    public final PipReceiver pipReceiver;

    static {
        // Confirm / enter keys, forwarded to the web app as key code 13
        Integer[] consumed = {23, 66, 160};
        // mapCapacity sizes the set so the three entries fit without rehashing.
        LinkedHashSet codes = new LinkedHashSet<>(MapsKt.mapCapacity(3));
        for (int i = 0; i < 3; i++) {
            codes.add(consumed[i]);
        }
        consumedKeyCodes = codes;
        // Android key codes mapped to the key codes used by the web app
        IntPair[] pairs = new IntPair[15];
        // For example, Android key 4 (back) becomes web code 27, and key 85 becomes 10252, the
        // same code the play/pause picture-in-picture button sends.
        pairs[0] = new IntPair(4, 27);
        pairs[1] = new IntPair(85, 10252);
        pairs[2] = new IntPair(126, 415);
        pairs[3] = new IntPair(127, 19);
        pairs[4] = new IntPair(86, 413);
        pairs[5] = new IntPair(89, 412);
        pairs[6] = new IntPair(90, 417);
        pairs[7] = new IntPair(166, 427);
        pairs[8] = new IntPair(167, 428);
        pairs[9] = new IntPair(183, 403);
        pairs[10] = new IntPair(184, 404);
        pairs[11] = new IntPair(185, 405);
        pairs[12] = new IntPair(186, 406);
        pairs[13] = new IntPair(165, 457);
        pairs[14] = new IntPair(172, 458);
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(15));
        for (int i = 0; i < 15; i++) {
            IntPair pair = pairs[i];
            map.put(pair.first, pair.second);
        }
        keyCodeMap = map;
    }

    public MainActivity() {
        ActivityCallback preferencesCallback = new ActivityCallback(this, (byte) 7);
        // LazyValue defers building the object until its first get(), so nothing is created during
        // construction.
        this.preferences = new LazyValue(preferencesCallback);
        ActivityCallback orientationCallback = new ActivityCallback(this, (byte) 8);
        this.orientationListener = new LazyValue(orientationCallback);
        this.labels = new JSONObject();
        this.pipReceiver = new PipReceiver(this, (byte) 1);
    }

    /**
     * Each call cancels any sensor-driven orientation mode by clearing orientationMode and
     * disabling the listener before a fixed requested orientation is set.
     */
    public final void applyOrientation(boolean webEnabled) {
        this.orientationMode = 0;
        this.getOrientationListener().disable();
        // Full user rotation, or sensor landscape (always used on TV)
        setRequestedOrientation(webEnabled && !getPackageManager().hasSystemFeature("android.software.leanback")
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public final OrientationListener getOrientationListener() {
        return (OrientationListener) this.orientationListener.get();
    }

    public final void hideSystemUi() {
        int sdkInt = Build.VERSION.SDK_INT;
        // API 30 and later use the WindowInsetsController; window preparation is applied only up
        // to API 34.
        if (sdkInt >= 30) {
            if (sdkInt < 35) {
                SystemBarsHelper.prepareWindow(getWindow());
            }
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                SystemBarsHelper.applyHideBehavior(insetsController);
            }
            return;
        }
        // Immersive sticky fullscreen with hidden navigation
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    public final void sendKeyEvent(int code, String name, boolean repeat) {
        // The leading window.XLAndroid check makes the script do nothing if the page has not
        // defined XLAndroid yet.
        evaluateJs("window.XLAndroid&&XLAndroid.key(" + code + ",'" + name + "'," + repeat + ")");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Confirm keys are handled in the first branch only while input is unlocked; a locked
        // confirm key goes to the else branch and, having no mapping, reaches default dispatch.
        boolean consumed = consumedKeyCodes.contains(event.getKeyCode());
        if (consumed && !this.keyInputLocked) {
            // A held confirm key sends a single keydown: repeated downs match neither test and are
            // swallowed by the final return true.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                sendKeyEvent(13, "keydown", false);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendKeyEvent(13, "keyup", false);
                return true;
            }
        } else {
            // On API 33+ back is handled by the back-invoked dispatcher
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT >= 33) {
                return super.dispatchKeyEvent(event);
            }
            // Unmapped keys keep their default Android handling, for example volume keys, which
            // are absent from the map.
            Integer mapped = (Integer) keyCodeMap.get(event.getKeyCode());
            if (mapped == null) {
                return super.dispatchKeyEvent(event);
            }
            int code = mapped;
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                // Trace: key 126 pressed once gives keyCodeMap value 415, so the page runs
                // XLAndroid.key(415,'keydown',false); while held, later repeats pass true.
                sendKeyEvent(code, "keydown", event.getRepeatCount() > 0);
                return true;
            }
            if (action == KeyEvent.ACTION_UP) {
                sendKeyEvent(code, "keyup", false);
                return true;
            }
        }
        // Other actions for a handled key, such as ACTION_MULTIPLE, are consumed without reaching
        // the page.
        return true;
    }

    public final RemoteAction createPipAction(int icon, int code, String action, String title) {
        // If labels has no string for the action name, the given English title is used.
        String label = this.labels.optString(action, title);
        // setPackage limits the broadcast to this app, whose PipReceiver listens for this action
        // and reads the "key" extra.
        Intent intent = new Intent("com.alletec.player.PIP_BUTTON").setPackage(getPackageName())
                .putExtra("key", code);
        // The key code doubles as the request code, so previous, play/pause and next each get
        // their own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when one is rebuilt.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PipCompat.init();
        return PipCompat.createRemoteAction(Icon.createWithResource(this, icon), label, label, broadcast);
    }

    public final PictureInPictureParams buildPipParams(Rational ratio) {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        // The player's channel is read again before each button, so a null channel simply leaves
        // out the previous and next buttons and shows Play.
        ChannelSession channel = this.player.channel;
        if (channel != null && channel.hasNeighbors()) {
            actions.add(createPipAction(R.drawable.pip_previous, 428, "previous", "Previous channel"));
        }
        channel = this.player.channel;
        // Play and Pause share code 10252, so only one of them is ever present and the button
        // toggles according to isPlaying.
        actions.add(channel != null && channel.isPlaying()
                ? createPipAction(R.drawable.pip_pause, 10252, "pause", "Pause")
                : createPipAction(R.drawable.pip_play, 10252, "play", "Play"));
        channel = this.player.channel;
        if (channel != null && channel.hasNeighbors()) {
            actions.add(createPipAction(R.drawable.pip_next, 427, "next", "Next channel"));
        }
        // The buttons appear in the order they were added: previous, play/pause, next.
        return new PictureInPictureParams.Builder().setAspectRatio(ratio).setActions(actions).build();
    }

    public final void evaluateJs(String script) {
        if (isDestroyed()) {
            return;
        }
        // Posting to the WebView queues the script to run on the UI thread, so evaluateJs may be
        // called from any thread; after destruction the call is dropped.
        this.webView.post(new EvaluateJsTask(this, script, (byte) 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored "v2Upright" preference defaults to true, which allows full user rotation
        // except on TV devices.
        applyOrientation(getPreferences(MODE_PRIVATE).getBoolean("v2Upright", true));
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-15984607);
        ActivityCallback playerCallback = new ActivityCallback(this, (byte) 3);
        this.player = new PlayerController(this, frameLayout, playerCallback);
        this.player.onStateChanged = new ActivityCallback(this, (byte) 4);
        int sdkInt = Build.VERSION.SDK_INT;
        PipReceiver receiver = this.pipReceiver;
        // The picture-in-picture button receiver is registered only on API 26 and later, the same
        // versions on which onDestroy unregisters it.
        if (sdkInt >= 33) {
            PipCompat.registerExported(this, receiver, new IntentFilter("com.alletec.player.PIP_BUTTON"));
        } else if (sdkInt >= 26) {
            registerReceiver(receiver, new IntentFilter("com.alletec.player.PIP_BUTTON"));
        }
        ActivityCallback httpCallback = new ActivityCallback(this, (byte) 5);
        HttpManager http = new HttpManager();
        http.callback = httpCallback;
        // The HTTP manager's state is set field by field here, with four worker threads and empty
        // concurrent maps, before the page can issue any request.
        http.executor = Executors.newFixedThreadPool(4);
        http.pendingRequests = new ConcurrentHashMap<>();
        http.cache = new ConcurrentHashMap<>();
        this.httpManager = http;
        this.webView = new WebView(this);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setFocusable(true);
        this.webView.setFocusableInTouchMode(true);
        WebSettings ws = this.webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        // Compatibility mode lets some insecure subresources load on an HTTPS page.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setTextZoom(100);
        this.webView.setWebViewClient(new AppWebViewClient(this, frameLayout));
        this.webView.setWebChromeClient(new AppWebChromeClient(this));
        this.store = new StoreManager(this, new ActivityCallback(this, (byte) 6));
        this.webView.setOnHoverListener(new HoverListener());
        // Both interfaces are added before loadUrl so the page sees XLNative and XLStoreNative on
        // its first load.
        this.webView.addJavascriptInterface(new NativeBridge(this), "XLNative");
        this.webView.addJavascriptInterface(this.store, "XLStoreNative");
        frameLayout.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
        hideSystemUi();
        if (sdkInt >= 30) {
            // The insets listener from API 30 and the back callback from API 33 go with
            // hideSystemUi's insets path and with dispatchKeyEvent handing back keys to default
            // dispatch on API 33 and later.
            frameLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        }
        if (sdkInt >= 33) {
            BackDispatcherCompat.register(getOnBackInvokedDispatcher(), new BackCallback(this));
        }
        this.webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
        this.webView.requestFocus();
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Unregistering a receiver that is not registered throws, so failures are ignored
                // here.
                unregisterReceiver(this.pipReceiver);
            } catch (Exception e) {
            }
        }
        PlayerController player = this.player;
        // The player is released through its handler, after the activity is destroyed.
        player.mainHandler.post(new PlayerTask(player, (byte) 0));
        // shutdownNow interrupts running HTTP tasks and discards queued ones.
        this.httpManager.executor.shutdownNow();
        StoreManager store = this.store;
        PipReceiver storeReceiver = store.receiver;
        if (storeReceiver != null) {
            try {
                store.context.unregisterReceiver(storeReceiver);
            } catch (Exception e) {
            }
        }
        store.executor.shutdownNow();
        // The WebView is destroyed after the managers stop and before super.onDestroy.
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // During picture-in-picture the WebView keeps running so the page stays live; both the
        // flag and the system state are checked because onUserLeaveHint sets the flag as soon as
        // entry succeeds.
        if (!this.inPipMode && !isInPictureInPictureMode()) {
            this.webView.onPause();
        }
        // The listener is always disabled when paused, and onResume re-enables it only for a
        // nonzero orientationMode.
        this.getOrientationListener().disable();
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // The page is told about both entering and leaving picture-in-picture through
        // XLAndroid.pip(true) or XLAndroid.pip(false).
        this.inPipMode = inPip;
        evaluateJs("window.XLAndroid&&XLAndroid.pip(" + inPip + ")");
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.webView.onResume();
        hideSystemUi();
        if (this.orientationMode != 0 && this.getOrientationListener().canDetectOrientation()) {
            this.getOrientationListener().enable();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Once the activity is no longer visible, the WebView is paused even if onPause skipped it
        // for picture-in-picture.
        this.webView.onPause();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is attempted only on API 26 and later, never on TV devices, and only
        // when the device supports it and the player reports an aspect ratio.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().hasSystemFeature("android.software.leanback")
                && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            Rational ratio = this.player.getAspectRatio();
            if (ratio != null) {
                try {
                    // A rejected request, such as one with an aspect ratio outside the allowed
                    // range, throws; it is caught and inPipMode keeps its earlier value.
                    this.inPipMode = enterPictureInPictureMode(buildPipParams(ratio));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can reappear while focus is away, so they are hidden again each time
        // focus returns.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
