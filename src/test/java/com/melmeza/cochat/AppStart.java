/*
 * Walks the app's own startup path and records each screen it reaches so a person can look at
 * them, without asserting anything. start() seeds the server and launches the splash, then loops:
 * show() captures the current activity, and AppHost.next is asked for the activity it goes to. The
 * loop stops when next gives null or after the sixth screen.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melmeza.cochat.setting.activity.AndyViewPagerActivity;
import com.melmeza.cochat.setting.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/**
 * The start: runs the stand-in server with one seeded user, lets Robolectric (the app's host here) create
 * EChatApp from the manifest and launch SplashActivity, runs the main looper and follows the screens the app
 * opens by itself (on the first-run intro the person presses back, which goes on to the app). For each screen
 * it prints the activity's name and visible texts and writes a PNG to target/screens/.
 *
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            server.addUser("13800000001", "abc12345", "张三", "总部");
            System.out.println("stand-in server " + server.httpBase() + " (type it in the address field), user 13800000001 / abc12345");
            AppHost.grantPermissions();
            Activity activity = AppHost.launch(SplashActivity.class, null);
            // n caps the walk at six screens, so an app that keeps opening screens cannot loop
            // forever; a null from next ends the walk early.
            for (int n = 1; activity != null && n <= 6; n++) {
                show(activity, n);
                if (activity instanceof AndyViewPagerActivity) {
                    activity.onBackPressed();
                }
                activity = AppHost.next(activity, 6000);
            }
        } finally {
            // The server is stopped in finally, so a launch or screenshot that throws still shuts
            // it down.
            server.stop();
        }
    }

    static void show(Activity activity, int n) throws Exception {
        AppHost.run(300);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        AppHost.visibleTexts(root, texts);
        System.out.println("== " + activity.getClass().getName());
        for (String t : texts) {
            System.out.println("   " + t);
        }
        // A window that has not been laid out reports a size of 0, and createBitmap rejects zero
        // dimensions, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The screen number prefixes the name, so files sort in the order they were reached, for
        // example 1-SplashActivity.png.
        File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("   -> " + png.getPath());
    }
}
