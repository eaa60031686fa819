/*
 * Stand-in for Android's home-screen launcher (Robolectric, the app's host here, has none). It does the
 * launcher's and the system's part only: resolves the app's MAIN/LAUNCHER activity through the
 * PackageManager, starts it, starts each activity the app asks for in turn, and saves a picture of the
 * screen in front to target/screen.png. Run by stubs/start-app.sh; a plain `mvn test` does not run it.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/** Stand-in launcher: starts the app as a tap on its icon would and saves the front screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    static final String PACKAGE = "com.quaririo.tracker";

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in " + PACKAGE);
        }
        main.setClassName(PACKAGE, found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity front = start(main);
        for (Intent next = settle(front); next != null; next = settle(front)) {
            front = start(next);
        }

        View screen = front.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + front.getClass().getName() + " saved to " + file);
    }

    /**
     * Idles the main looper a little for async work, then returns the next activity of the app that was asked
     * for, if any. Other intents (the system's permission dialog) have no activity here and are only reported.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) {
                return next;
            }
            System.out.println("Not followed (no activity of the app): " + next);
        }
        return null;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
