package com.melmeza.cochat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.cochat.setting.activity.AndyViewPagerActivity;
import com.melmeza.cochat.setting.activity.SplashActivity;
import com.melmeza.echat.R;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/**
 * The host's part of running the app under Robolectric, shared by the start (AppStart) and the start's tests:
 * what Android itself provides (a default uncaught-exception handler on every thread, the user's grant of the
 * permissions the app asks for) and following the screens the app starts.
 */
public class AppHost extends RobolectricTestRunner {

    /** Android's runtime always installs a default handler; EChatApp reads it at start. */
    private static final Thread.UncaughtExceptionHandler RUNTIME_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Only prints and never ends the process, so a leftover thread's exception cannot stop
            // the JVM that hosts later tests.
            e.printStackTrace();
        }
    };

    public AppHost(Class<?> testClass) throws InitializationError {
        super(testClass);
        // Set when the runner is built, before any test's app starts and reads the default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME_HANDLER);
    }

    /**
     * Each test's app is a process of its own on a device: when it ends, its crash handler (which exits the
     * process) goes with it, so threads left from it can't end the JVM that hosts the next app.
     */
    @Override
    protected void finallyAfterTest(FrameworkMethod method) {
        // Put back before Robolectric's own teardown, replacing whatever handler the finished
        // test's app installed.
        Thread.setDefaultUncaughtExceptionHandler(RUNTIME_HANDLER);
        super.finallyAfterTest(method);
    }

    /** The user allows what the app asks for. */
    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so the app's permission checks pass with no dialog.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
    }

    /** Launches an activity the way Android does: created, started, resumed and shown. */
    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Robolectric makes a new Application per test, so controllers from an earlier test are
        // dropped here. This keeps rotate and destroyFinished to this test's screens.
        LAUNCHED.removeIf(c -> c.get().getApplication() != controller.get().getApplication()); // an earlier test's app
        LAUNCHED.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper and lets the app's threads run for about the given time, the looper's clock kept in
     * step with the real one (the app's own delays, e.g. BaseActivity's exit two minutes after a pause, come
     * when they would on a device).
     */
    static void run(long millis) {
        // Each step idles the looper for 20 ms of its clock and sleeps 20 ms of real time, so
        // run(100) takes five steps.
        for (long t = 0; t < millis; t += 20) {
            idleOrderedBroadcasts();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever came due during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the app until it starts its next screen, launches that screen and returns it; null if none came. */
    static Activity next(Activity current, long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // getNextStartedActivity removes the intent it returns. A start made from the
            // application context is recorded on the application instead, hence the second look.
            Intent intent = Shadows.shadowOf(current).getNextStartedActivity();
            if (intent == null) {
                intent = Shadows.shadowOf(app).getNextStartedActivity();
            }
            // An intent without a component, such as an implicit one, has already been taken off
            // and is skipped.
            if (intent != null && intent.getComponent() != null) {
                try {
                    // The started screen is launched fully and joins LAUNCHED.
                    return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                            intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The texts a person sees on the screen. */
    static void visibleTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, which is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                // An empty field shows its hint, added in brackets to tell it from real text.
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Taps the shown view with this text, as a person would. */
    static boolean tapText(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        // contentEquals needs the whole text to match exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // the touch reaches the view that takes clicks: the text itself, an ancestor, or the list's row
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    // The row's position turns the tap into the list's item click, as a tap on
                    // that row would.
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable() && v.performClick()) {
                    return true;
                }
            }
            // The text matched but nothing took the click; the caller's loop still tries later
            // views.
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An app definition for the server's addApp: its name, code, address and category. */
    static java.util.Map<String, Object> app(String name, String code, String url, String cls) {
        java.util.Map<String, Object> app = new java.util.HashMap<>();
        app.put("NAME", name);
        app.put("APP_CODE", code);
        app.put("ACCESS_URL", url);
        app.put("CLASS_NAME", cls);
        return app;
    }

    /** On the main screen's workbench tab, taps the tile (or entry) with this name once it shows; the screen it opens. */
    static Activity openFromWorkbench(Activity main, String tile) {
        // Switches to the workbench tab before searching it.
        main.findViewById(R.id.btn_discovery).performClick();
        for (int i = 0; !tapText(main.getWindow().getDecorView(), tile); i++) {
            // Fifty tries with 100 ms runs between them, about 5 s, before giving up.
            if (i == 50) {
                throw new AssertionError("no " + tile + " on the workbench");
            }
            run(100);
        }
        return next(main, 8000);
    }

    /**
     * A first start: the splash, the intro (the person presses back), the splash again, then the login screen. The
     * splash waits two seconds and a test's first screens take about five, so the waits leave room for a loaded host.
     */
    static Activity firstStart() {
        // Each step waits up to 30 s for the next screen, and a wrong screen fails with what came
        // instead.
        Activity activity = next(launch(SplashActivity.class, null), 30000);
        if (!(activity instanceof AndyViewPagerActivity)) {
            throw new AssertionError("no intro: " + activity);
        }
        // Back on the intro is what sends the app to the splash again.
        activity.onBackPressed();
        activity = next(activity, 30000);
        if (!(activity instanceof SplashActivity)) {
            throw new AssertionError("no splash after the intro: " + activity);
        }
        return next(activity, 30000);
    }

    /**
     * Types the server's address, the name and password into the login screen, agrees and presses login;
     * returns the screen the app opens next (null if none).
     */
    static Activity logIn(Activity login, StandInServer server, String user, String password) {
        // Types the server's HTTP base as the address.
        return logIn(login, server.httpBase(), user, password);
    }

    /** The same with the server's address as typed (e.g. with a context path after the server's base). */
    static Activity logIn(Activity login, String address, String user, String password) {
        ((EditText) login.findViewById(R.id.ip_address)).setText(address);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        View agree = login.findViewById(R.id.aty_login_user_private_iv);
        // The agree control toggles on each click, so it is clicked only when not yet selected.
        if (!agree.isSelected()) {
            agree.performClick();
        }
        login.findViewById(R.id.btn_login).performClick();
        return next(login, 40000); // about two seconds, many times more on a loaded host
    }

    /**
     * The main screen's workbench tab with the app's tile on it: a tile not there yet is added as a person adds it,
     * through the 添加应用 tile, the app's item in the app centre and its 保存.
     */
    static void addTile(Activity main, String name) {
        main.findViewById(R.id.btn_discovery).performClick();
        // Gives the tab a second to load its tiles before they are read.
        run(1000);
        View workbench = main.getWindow().getDecorView();
        List<String> shown = new java.util.ArrayList<>();
        visibleTexts(workbench, shown);
        // A tile already shown skips the app centre entirely.
        if (!shown.contains(name)) {
            if (!tapText(workbench, "添加应用")) {
                throw new AssertionError("no 添加应用 tile: " + shown);
            }
            Activity centre = next(main, 5000);
            run(1500);
            // Taps the app's item first, then 保存; if either is missing, the test fails naming the
            // centre.
            if (!tapText(centre.getWindow().getDecorView(), name) || !tapText(centre.getWindow().getDecorView(), "保存")) {
                throw new AssertionError(name + " not added in " + centre);
            }
            run(2000);
            // Finishes the centre so the main screen is on top again.
            centre.finish();
        }
        // Waits up to 40 × 100 ms for the tile to show. It does not fail if the tile never shows,
        // leaving that to openFromWorkbench.
        for (int i = 0; i < 40 && !shown.contains(name); i++) {
            run(100);
            shown.clear();
            visibleTexts(workbench, shown);
        }
    }

    /** Taps the app's tile on the workbench tab (added first where it is not there); returns the screen it opens. */
    static Activity openTile(Activity main, String name) {
        addTile(main, name);
        return openFromWorkbench(main, name);
    }

    /**
     * Calls a service of the stand-in server as another client of it does (e.g. a publisher of news or apps),
     * signed in with that login name and password; returns the answer's JSON text.
     */
    static String serverCall(StandInServer server, String user, String password, String servAct, String json) {
        try {
            // Logs in first, because the login answer carries the session cookie.
            java.net.HttpURLConnection login = post(server.httpBase() + "/SY_ORG_LOGIN.login.do",
                    "{\"loginName\":\"" + user + "\",\"password\":\"" + password + "\"}", null);
            // Keeps only the name=value part before the first semicolon, dropping attributes such
            // as Path.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            // Reading the response sends the request and completes the login before the call.
            login.getInputStream().close();
            java.net.HttpURLConnection call = post(server.httpBase() + "/" + servAct + ".do", json, cookie);
            // The answer is read whole as UTF-8 text, and try-with-resources closes the stream.
            try (java.io.InputStream in = call.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // I/O failures become unchecked, so tests need not declare them.
            throw new IllegalStateException(e);
        }
    }

    private static java.net.HttpURLConnection post(String url, String json, String cookie) throws java.io.IOException {
        // The body is written here but the response is not read; the caller's getHeaderField or
        // getInputStream completes the exchange.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return c;
    }

    /** Android hands the result a finished screen set back to the screen that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        // Delivers the finished screen's result code and data to the caller's onActivityResult.
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /**
     * Android creates a service the manifest declares when the app binds it and hands its binder to the
     * caller (Robolectric hands none unless told).
     */
    static void bindsService(Class<? extends android.app.Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        // A real service instance is created, so the binder handed back is the one its onBind
        // returns.
        android.app.Service service = Robolectric.buildService(cls, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, cls), service.onBind(intent));
    }

    /**
     * Logs out of the main screen (the app's logout), picks "switch account" on the remembered-user screen and logs
     * in as another user, as on that user's own phone (the local database starts empty); returns the screen the app
     * opens next.
     */
    static Activity switchUser(Activity main, StandInServer server, String user, String password) {
        // Runs the app's own logout path.
        com.melmeza.cochat.ui.EChatApp.getInstance().gotoLoginActivity(null, true, null, null);
        Activity login = next(main, 8000);
        // Finished screens are destroyed and started services run first, so their work is over
        // before the database is deleted.
        destroyFinished();
        runServices();
        com.melmeza.base.db.DbOpenHelper.deleteDatabase();
        // On the remembered-user screen, its switch-account link must be tapped to reach the plain
        // login screen.
        if (login instanceof com.melmeza.cochat.login.activity.LoginSecondActivity) {
            login.findViewById(R.id.tv_change_account_second).performClick();
            login = next(login, 8000);
        }
        Activity next = logIn(login, server, user, password);
        // Runs the services the new login started.
        runServices();
        return next;
    }

    /**
     * Runs the main looper for 20 ms. Robolectric gives a receiver the pending result of an ordered broadcast on
     * the sending thread, so two broadcasts sent from the app's threads before the looper runs share one result
     * and the second delivery fails to finish it; on a device each delivery has its own. The receiver has run by
     * then, so the looper goes on.
     */
    static void idleOrderedBroadcasts() {
        try {
            // Idles 20 ms of looper time; only the already-finished broadcast error is swallowed,
            // and any other error is rethrown.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException e) {
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
        }
    }

    /** The person turns the device: Android makes the screen again for the new orientation (unless it takes the change itself). */
    static Activity rotate(Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> controller : LAUNCHED) {
            if (controller.get() == activity) {
                // Copies the current configuration and flips only the orientation: landscape
                // becomes portrait, and anything else becomes landscape.
                android.content.res.Configuration turned = new android.content.res.Configuration(activity.getResources().getConfiguration());
                turned.orientation = turned.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                        ? android.content.res.Configuration.ORIENTATION_PORTRAIT : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                // Robolectric recreates the activity unless it declares that it handles the
                // change, so controller.get() may now be a new instance.
                controller.configurationChange(turned);
                // A recreated screen is made visible again, as the old one was.
                if (!controller.get().getWindow().getDecorView().isShown()) {
                    controller.visible();
                }
                return controller.get();
            }
        }
        // Only screens launched through launch can be rotated.
        throw new IllegalStateException("not launched: " + activity);
    }

    /** A device's storage has free space (Robolectric's StatFs reports none unless told), 1 GiB here. */
    static void hasFreeSpace() {
        // 262144 total, free and available blocks at Robolectric's default 4096-byte block size
        // make 1 GiB on the root path.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 262144, 262144, 262144);
    }

    /** The screens launched in this app, so that those which finish can be destroyed as Android does. */
    private static final List<org.robolectric.android.controller.ActivityController<?>> LAUNCHED =
            new java.util.ArrayList<>();

    /** Android destroys a finished screen (Robolectric leaves it alive, with its receivers still registered). */
    static void destroyFinished() {
        for (java.util.Iterator<org.robolectric.android.controller.ActivityController<?>> it = LAUNCHED.iterator(); it.hasNext(); ) {
            org.robolectric.android.controller.ActivityController<?> controller = it.next();
            // finish only marks the screen; destroying it runs onPause, onStop and onDestroy, so
            // its receivers unregister.
            if (controller.get().isFinishing()) {
                it.remove();
                controller.pause().stop().destroy();
            }
        }
    }

    /** The services the app started and not yet stopped (Android runs them; Robolectric only records the calls). */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> SERVICES =
            new java.util.HashMap<>();

    /** Android runs the services the app has started (onCreate, onStartCommand) and ends those it has stopped. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Each started-service intent is taken once. A service class reuses its controller while
        // that controller belongs to the current application, so there is one instance per service
        // as on a device.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            try {
                String name = intent.getComponent().getClassName();
                org.robolectric.android.controller.ServiceController<?> service = SERVICES.get(name);
                if (service == null || service.get().getApplication() != app) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                    SERVICES.put(name, service);
                }
                // startCommand passes flags 0 and start id 1 to onStartCommand for each start.
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A stop destroys the recorded controller only if it belongs to this app; a stop for a
        // service never started is ignored.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStoppedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<?> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null && service.get().getApplication() == app) {
                service.destroy();
            }
        }
        // Gives the services half a second for the work they started.
        run(500);
    }
}
