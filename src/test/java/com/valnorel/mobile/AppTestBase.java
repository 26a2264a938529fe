package com.valnorel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnorel.mobile.model.ILoginModel;
import com.valnorel.mobile.model.ILoginModelImpl;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;
import com.valnorel.stub.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs each test against the server stand-in, started once in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        server.reset();
        Const.Companion.setBASE_URL(server.baseUrl());
    }

    /** Runs the main looper (advancing its clock) until the condition holds, up to 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle(20);
        }
    }

    /** Lets background work finish and runs the main looper for the given app time. */
    protected static void idle(long millis) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the app's login model with the code the stand-in made; returns the user id. */
    protected static long login(String mobile) {
        ILoginModelImpl model = new ILoginModelImpl();
        ILoginModel.OnLoginStateListener none = new ILoginModel.OnLoginStateListener() {
            @Override public void onSuccess() { }
            @Override public void onFailed(int code) { throw new AssertionError("login failed " + code); }
        };
        model.getSmscode(mobile, none);
        waitFor(() -> server.lastSmsCode(mobile) != null);
        model.checkSmscode(mobile, server.lastSmsCode(mobile), none);
        waitFor(() -> (Boolean) SPUtils.INSTANCE.get(SPUtils.LOGINSTATE, false)
                && !"".equals(SPUtils.INSTANCE.get(SPUtils.COOKIE, "")));
        return (Long) SPUtils.INSTANCE.get(SPUtils.USERID, 0L);
    }

    /** Waits for the app to start an activity of this class (others started meanwhile are skipped). */
    protected static Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The first TextView under v showing exactly this text, or null. */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
