/*
 * Serves as a start command for the app rather than a test. It launches the launcher screen
 * against a freshly started server, prints the visible texts and renders the screen into a PNG
 * under the fixed 360×640 dp, xhdpi device.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's start command, not a test: starts the server replacement, launches the launcher activity under
 * Robolectric, prints the texts on the screen and saves target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ServerTestBase {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
        Activity next = activity;
        // A launcher that finishes after starting another screen, such as the login, hands over to
        // that screen; it is built from the component class its intent names.
        Object started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null && activity.isFinishing()) {
            next = Robolectric.buildActivity(Class.forName(((android.content.Intent) started).getComponent().getClassName())
                    .asSubclass(Activity.class), (android.content.Intent) started).setup().get();
        }
        waitFor(() -> true);
        View root = next.getWindow().getDecorView();
        System.out.println("Screen: " + next.getClass().getSimpleName());
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size, so the qualifiers above give 360×640 dp
        // at twice density, which is 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
