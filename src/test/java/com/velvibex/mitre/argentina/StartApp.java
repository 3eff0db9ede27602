package com.velvibex.mitre.argentina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as its users start it: the launcher activity, or the screen
 * named by -Dscreen (a simple class name). Prints the texts on screen and writes a PNG of it under
 * target/. Not a test: surefire's default patterns skip it; the README's start command runs it.
 * The sample podcast feeds, their episodes and the live stream that the app's data names on
 * localhost:8765 are served from the test resources while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = TestKit.feedServer(path -> TestKit.resource(path.endsWith(".xml") ? "/podcast_feed.xml" : "/episode.wav"));
        try {
            show();
        } finally {
            server.stop(0);
        }
    }

    private void show() throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setComponent(new ComponentName(
                    RuntimeEnvironment.getApplication(), StartApp.class.getPackage().getName() + "." + screen));
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Lets the screen's services load, fetch and play for a while, as a person would wait.
        host.runUntil(() -> false, Long.getLong("wait", 3000));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activityClass.getSimpleName());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
