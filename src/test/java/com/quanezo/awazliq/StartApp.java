package com.quanezo.awazliq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README): the stand-in server on the sample catalog, and
 * MainActivity in Robolectric against it. Prints the home grid and writes target/home.png. Its
 * name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] VIEW_TYPES = {"header", "book", "category", "track", "slider"};

    @Test
    public void start() throws Exception {
        try {
            MainActivity main = AppHost.home("stubs/server/catalog");
            RecyclerView grid = main.findViewById(R.id.rv);
            for (GItemField item : ((MyAdapter) grid.getAdapter()).itemList) {
                System.out.println(VIEW_TYPES[item.getViewType()] + "\t" + item.getTitle());
            }
            long covers = System.currentTimeMillis() + 2000;
            AppHost.waitFor(() -> System.currentTimeMillis() > covers);
            View screen = main.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/home.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/home.png");
        } finally {
            AppHost.stopServer();
        }
    }
}
