package com.valnorel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valnorel.mobile.ui.MainActivity;
import com.valnorel.mobile.util.Const;
import com.valnorel.mobile.util.SPUtils;
import com.valnorel.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as its host: the server stand-in, the
 * application, then the launcher activity; each activity that comes to the front, and the front one
 * at the end, is printed and drawn to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("valnorel.stub.port", 0));
        try {
            Const.Companion.setBASE_URL(server.baseUrl());
            File dir = new File("target/screens");
            dir.mkdirs();
            if (Boolean.getBoolean("valnorel.returning")) {
                SPUtils.INSTANCE.put(SPUtils.FIRST, false); // a later start: no first-run story
            }
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            int shown = show(activity, dir, 0);
            long end = System.currentTimeMillis() + Long.getLong("valnorel.seconds", 8) * 1000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    Class<?> cls = Class.forName(next.getComponent().getClassName());
                    activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
                    for (int i = 0; i < 40; i++) { // let its first data arrive before drawing
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                    }
                    shown = show(activity, dir, shown);
                }
            }
            show(activity, dir, shown); // the front activity as it is at the end
        } finally {
            server.stop();
        }
    }

    private static int show(Activity activity, File dir, int shown) throws Exception {
        shown++;
        System.out.println("screen " + shown + ": " + activity.getClass().getName());
        File file = new File(dir, shown + "-" + activity.getClass().getSimpleName() + ".png");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shown;
    }
}
