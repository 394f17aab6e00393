/*
 * The app's start here, where Robolectric is its host: starts the API server's replacement on
 * 127.0.0.1 and trusts its images' certificate, launches MainActivity against it, lets it load, prints the screen's visible texts and
 * writes a PNG of the window to target/screen.png. Run by the README's start command.
 */
package org.fenvotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.fenvotra.jewishtv.MainActivity;
import org.fenvotra.jewishtv.utils.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer().start();
        ApiServer.trustImages();
        System.out.println("API server replacement at " + server.url());
        Defaults.initSharedPreferences(RuntimeEnvironment.getApplication());
        Defaults.prefs.edit().putString(Defaults.API_HOST, server.url()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts of " + activity.getClass().getSimpleName() + ":");
        print(root);

        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No PNG: native graphics can't draw here (" + e + ")");
        }
        server.stop();
    }

    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
