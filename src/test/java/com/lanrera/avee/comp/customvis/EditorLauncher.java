/*
 * Builds CustomVisHost through Robolectric with native graphics and runs its main looper for a
 * second. It then draws the window's decor view into a bitmap, saves it as a PNG at
 * target/screen.png and prints where the file went.
 */
package com.lanrera.avee.comp.customvis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs CustomVisHost as Android would and writes the screen to
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLauncher {
    @Test
    public void start() throws Exception {
        CustomVisHost host = Robolectric.buildActivity(CustomVisHost.class).setup().get();
        // The main looper is paused under Robolectric, so work posted during setup runs only when
        // time is advanced here; without this the picture would miss it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = host.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the window to have been
        // laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote the screen to " + file.getAbsolutePath());
    }
}
