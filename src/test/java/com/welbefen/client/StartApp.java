package com.welbefen.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher against the stand-in server, prints
 * what each screen shows and draws it under target/: the login screen, then, after logging in with
 * an account of the stand-in server (-Dstart.account, -Dstart.password), the main tab screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost.server();
        Activity landing = AppHost.next(AppHost.launch());
        show(landing, "start-1-login");
        AppHost.click(landing, R.id.btn_login_normal);
        Activity login = AppHost.next(landing);
        AppHost.type(login, R.id.et_username, System.getProperty("start.account", "zhangsan"));
        AppHost.type(login, R.id.et_password, System.getProperty("start.password", "zs123456"));
        show(login, "start-2-account");
        AppHost.click(login, R.id.btn_login);
        show(AppHost.next(login), "start-3-main");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Prints the screen's class and the path of its drawing, then every text the screen shows.
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + AppHost.png(activity, name) + ")");
        System.out.print(AppHost.texts(activity));
    }
}
