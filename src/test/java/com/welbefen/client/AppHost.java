package com.welbefen.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a device would, against the stand-in server: starts activities the
 * app starts, waits for its requests, reads what the screen shows and draws it.
 */
public class AppHost {


    /** The stand-in server on the port of the app's server-host setting, in the state it starts with. */
    public static StandInServer server() throws Exception {
        String host = RuntimeEnvironment.getApplication().getString(R.string.client_conf_http_host);
        StandInServer server = StandInServer.start(URI.create(host).getPort());
        server.reset();
        return server;
    }

    /** The manifest's launcher activity, started as the launcher would. */
    public static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Logs in through the kit as the login screen does, from the launcher's login screen; the main screen it opens. */
    public static Activity login(String account, String password) throws Exception {
        Activity landing = next(launch());
        final boolean[] done = new boolean[1];
        MXKit.getInstance().loginMXKit(landing, false, account, password, new MXKit.MXKitLoginListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onSMSVerify() {
            }

            @Override
            public void onFail(MXError error) {
                throw new AssertionError("login refused: " + (error == null ? null : error.getMessage()));
            }
        });
        await(() -> done[0]);
        return start(new Intent(landing, ClientTabActivity.class));
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Object servicesApp;
    private static int startId;

    /** Runs the services the app started since the last call, as the device would: one instance a service. */
    public static void runStartedServices() throws Exception {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.removeIf(c -> c.get().getApplication() != RuntimeEnvironment.getApplication());
        screens.add(controller);
        return controller.get();
    }

    /** The user presses Home: every screen the app shows stops, and the app is in the background. */
    public static void home() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop();
            tabs(screen.get(), true);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * A device's ActivityGroup (the main screen) stops its tab screens when it stops and starts the current one
     * again when it resumes; Robolectric's does not, so the host does it.
     */
    private static void tabs(Activity group, boolean stop) {
        if (!(group instanceof android.app.ActivityGroup)) {
            return;
        }
        android.app.LocalActivityManager tabs = ((android.app.ActivityGroup) group).getLocalActivityManager();
        for (Object record : (java.util.List<?>) ReflectionHelpers.getField(tabs, "mActivityArray")) {
            Activity tab = ReflectionHelpers.getField(record, "activity");
            if (tab == null || tab.isDestroyed()) {
                continue;
            }
            boolean stopped = ReflectionHelpers.getField(tab, "mStopped");
            if (stop && !stopped) {
                if (ReflectionHelpers.<Boolean>getField(tab, "mResumed")) {
                    ReflectionHelpers.callInstanceMethod(tab, "performPause");
                }
                ReflectionHelpers.callInstanceMethod(tab, "performStop",
                        ClassParameter.from(boolean.class, true),
                        ClassParameter.from(String.class, "home"));
            } else if (!stop && stopped && tab == tabs.getCurrentActivity()) {
                ReflectionHelpers.callInstanceMethod(tab, "performRestart",
                        ClassParameter.from(boolean.class, true));
                ReflectionHelpers.callInstanceMethod(tab, "performResume",
                        ClassParameter.from(boolean.class, false),
                        ClassParameter.from(String.class, "back"));
            }
        }
    }

    /** The user comes back to a screen of the app: it starts again, and the app is in the foreground. */
    public static void back(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                screen.restart().resume();
                tabs(activity, false);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves a screen: it finishes and is destroyed. */
    public static void close(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) {
                activity.finish();
                screen.pause().stop().destroy();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (running the main thread's work meanwhile) until the activity starts another, and starts it. */
    public static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return start(started[0]);
    }

    /** Runs the main thread's work until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String lastToast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts the screen shows: the activity's, an open dialog's and the latest toast. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]");
            collect(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/<name>.png. */
    public static File png(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
