package com.quanezo.awazliq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.CatalogServer;

/** The Android host's part that Robolectric leaves out, shared by the tests and the start. */
final class AppHost {
    /** The bound AudioService of the running test. */
    static AudioService service;
    /** The home screen that home() started. */
    static ActivityController<MainActivity> homeScreen;
    /** The stand-in server of the running test, if it started one. */
    static CatalogServer server;

    private AppHost() {
    }

    /**
     * Binds the real AudioService as Android does: created once, onBind called for the first
     * binding (MainActivity's, book -1), and its binder handed to every bindService after.
     */
    static void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // One service instance for the whole test, so the tests and every screen that binds see
        // the same player and state.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent first = new Intent(app, AudioService.class).putExtra("book_id", -1);
        // Registered before any activity is built, so the first bindService already gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(first));
    }

    /**
     * Starts MainActivity with the service bound and its storage-permission request answered. Like
     * a new process, it starts with no LocalBroadcastManager: the support library's singleton would
     * otherwise outlive Robolectric's reset between tests, with earlier tests' receivers in it.
     */
    static ActivityController<MainActivity> startMain() {
        // Cleared before the activity is built, so its receivers register in a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindAudioService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not answer the permission dialog, so the grant for request 200 is
        // delivered by hand.
        main.get().onRequestPermissionsResult(200,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    /**
     * Runs the main looper, and Robolectric's clock that ExoPlayer's playback thread waits on, until
     * the condition holds, while Volley's and the players' threads work.
     */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is real time, 20 s, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each turn advances Robolectric's clock by 20 ms and then sleeps 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so callbacks that other threads posted to the main looper have
            // already run.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The home screen against the tests' own catalog. */
    static MainActivity home() throws IOException {
        return home("src/test/catalog");
    }

    /**
     * Starts the stand-in server on a catalog folder, at the ports the app asks, then the home
     * screen, and waits for its grid.
     */
    static MainActivity home(String catalog) throws IOException {
        // Kept in the static field, so stopServer can stop it after each test.
        server = new CatalogServer(Paths.get(catalog)).start("127.0.0.1", 8000, 80);
        homeScreen = startMain();
        MainActivity main = homeScreen.get();
        RecyclerView grid = main.findViewById(R.id.rv);
        // If the fetch never fills the grid, this fails after 20 s.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        return main;
    }

    static void stopServer() {
        // The null check lets tests that never started a server call this from @After.
        if (server != null) server.stop();
        server = null;
    }

    /** How many service bindings the app holds. */
    static int bindings() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
    }

    /** What a grid or list shows: "view type:title" per row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter's item list, not the laid-out views, so rows off screen count too.
        for (GItemField item : ((MyAdapter) list.getAdapter()).itemList) {
            rows.add(item.getViewType() + ":" + item.getTitle());
        }
        return rows;
    }

    /** The bound view of one row, scrolled into place. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // A fixed 1080x1920 measure and layout make the list bind the scrolled-to row. Without a
        // layout pass, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
