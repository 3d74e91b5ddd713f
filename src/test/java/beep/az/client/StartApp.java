/*
 * Launches the activity that the package manager names as the launcher, under Robolectric. It
 * idles the main looper so that posted work runs, then walks the window's view tree and prints the
 * visible texts and hints. Finally it draws that tree into a bitmap and writes it out as a PNG.
 */
package beep.az.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would (README: mvn test -Dtest=StartApp): the launcher activity
 * against the backend stand-in; prints the texts on the screen and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class name comes from the launch intent, so the test follows whatever the manifest
        // declares rather than a fixed activity.
        android.app.Activity activity = start((Class<android.app.Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        // Size comes from the laid-out decor view; Bitmap.createBitmap throws if either dimension
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png; backend stand-in on " + utils.API_URL);
    }

    private static void print(View view) {
        // isShown is false for children of a hidden view as well, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown()) return;
        // Text takes precedence; an empty TextView with a hint prints the hint inside square
        // brackets instead.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
