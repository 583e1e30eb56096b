package com.velbevex.mydrive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * The host's part in the tests: the stand-in backend on free ports of this machine, the settings
 * pointed at it, and a main looper that runs while a test waits for the app.
 */
public final class StandIn {
    public static final Backend BACKEND;

    static {
        // Retrofit hands its callbacks to the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("standin.drive.delay", "300");
        System.setProperty("standin.drive.interval", "200");
        try {
            BACKEND = Backend.start(0, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mydrive.api.url", BACKEND.getUrl());
        System.setProperty("search.api.url", BACKEND.getUrl());
    }

    private StandIn() {
    }

    /** Fresh seeded state for a test. */
    public static void reset() {
        try {
            BACKEND.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forgets what the app kept in memory, as a new process of the app would start. */
    public static void newProcess() {
        try {
            java.lang.reflect.Field field = com.velbevex.mydrive.repositories.Repository.class.getDeclaredField("defaultDevice");
            field.setAccessible(true);
            field.set(com.velbevex.mydrive.repositories.Repository.INSTANCE, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The MaterialDialog that shows now, with the text it shows, once it is not the progress one. */
    public static com.afollestad.materialdialogs.MaterialDialog dialogShowing(String text) {
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getContentView().getText().toString()));
        return (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The intent with which the app opened that screen, among all that it started. */
    public static android.content.Intent started(Class<?> screen) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        for (android.content.Intent next; (next = app.getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** Taps the item of the open popup menu that has this title, as a person would. */
    public static void choosePopupItem(CharSequence title) {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = (android.widget.ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.toString().equals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows this text. */
    public static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
        waitFor(() -> rowWith(list, text) != null);
        rowWith(list, text).performClick();
    }

    /** The texts of each row that the list shows. */
    public static java.util.List<java.util.List<String>> rows(androidx.recyclerview.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static android.view.View rowWith(androidx.recyclerview.widget.RecyclerView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts that a view and its children show. */
    public static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return texts;
        }
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
