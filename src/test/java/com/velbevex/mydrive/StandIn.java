package com.velbevex.mydrive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velbevex.mydrive.repositories.Repository;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
            Field field = Repository.class.getDeclaredField("defaultDevice");
            field.setAccessible(true);
            field.set(Repository.INSTANCE, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The MaterialDialog that shows now, with the text it shows, once it is not the progress one. */
    public static MaterialDialog dialogShowing(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((MaterialDialog) ShadowDialog.getLatestDialog())
                .getContentView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The intent with which the app opened that screen, among all that it started. */
    public static Intent started(Class<?> screen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** Taps the item of the open popup menu that has this title, as a person would. */
    public static void choosePopupItem(CharSequence title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.toString().equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows this text. */
    public static void tapRow(ViewGroup list, String text) {
        waitFor(() -> rowWith(list, text) != null);
        rowWith(list, text).performClick();
    }

    /** The texts of each row that the list shows. */
    public static List<List<String>> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static View rowWith(ViewGroup list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts that a view and its children show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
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
