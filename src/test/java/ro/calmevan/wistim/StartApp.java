/*
 * Drives the app from its launch intent through up to five screens under Robolectric with native
 * graphics, and saves a PNG of each screen. The launcher intent is turned into a fully set-up
 * activity. A loop then saves the current activity and moves the main looper past the splash
 * delay. It follows whatever activity the application started next, and stops after the fifth
 * screen or as soon as nothing new was started. The StandIns class rule is applied once around the
 * class before the test runs.
 */
package ro.calmevan.wistim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (README): starts the stand-ins, then the launcher activity as Android starts
 * it, lets the screens that follow come up, and saves each one as a PNG under target/screens.
 * Run it with `mvn test -Dtest=StartApp`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void start() throws IOException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launcher);
        // The screen counter starts at 1 and is used in the file names. The cap of five ends a
        // chain of activities that keep starting one another.
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            save(activity, screen);
            // The splash screen waits SPLASH_TIME before it moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.SPLASH_TIME + 500));
            // getNextStartedActivity takes the recorded intent off the queue, so each pass only
            // sees what was started since the last call; null ends the loop.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = next == null ? null : start(next);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // The activity class is loaded by the name in the intent's component, so any activity
            // reached this way can be built without being listed here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, so the window is laid
            // out and has a size before save draws it.
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void save(Activity activity, int screen) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; at xhdpi each dp is 2 pixels, so
        // 360 dp of width give 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The name is the screen number, then the activity class, for example
        // 1-SplashScreenActivity.png, so a listing shows the screens in the order they appeared.
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screens on the first save; if the directory can't be made, the
        // stream below throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
