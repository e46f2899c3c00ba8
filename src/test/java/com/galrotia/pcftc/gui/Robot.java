package com.galrotia.pcftc.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * Plays the user: the test thread runs the program and its event loops, as the program's main
 * thread does, while the script runs on a second thread and acts through the display.
 * Native GTK dialogs (message boxes, file choosers) are answered through their "response" signal.
 */
public class Robot {
    /** The display of the test thread, shared by the GUI tests until the program disposes it. */
    public static Display display = Display.getDefault();
    static volatile boolean programEnded;
    static final java.io.PrintStream console = System.out;
    /** The file choosers answered in this run, which SWT keeps after they close. */
    static final List<Long> choosers = new ArrayList<>();

    public interface Script { void run() throws Exception; }

    /** Runs the program here and the script on another thread; closes whatever the script left open. */
    public static void play(Runnable program, Script script) throws Throwable {
        FileTransferGUI.m_display = display = Display.getDefault();
        programEnded = false;
        Throwable[] failure = {null};
        Thread user = new Thread(() -> {
            try {
                script.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            for (int i = 0; i < 600 && !programEnded; i++) {
                try {
                    ui(() -> {
                        Long dialog = dialog("GtkMessageDialog");
                        if (dialog == null) dialog = dialog("GtkFileChooserDialog");
                        if (dialog != null) respond(dialog, dialog.equals(dialog("GtkMessageDialog")) ? SWT.OK : -4);
                        else for (Shell shell : display.getShells()) shell.dispose();
                        return null;
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    break;
                }
            }
        });
        user.start();
        Throwable crash = null;
        try {
            program.run();
        } catch (Throwable t) {
            crash = t;
        }
        programEnded = true;
        while (user.isAlive()) {
            if (!display.isDisposed()) display.readAndDispatch();
            Thread.sleep(10);
        }
        // A kept chooser goes on watching its folder, and once the test deletes that folder it opens
        // an error box of its own in the next run, where nobody answers it.
        for (long chooser : choosers) GTK3.gtk_widget_destroy(chooser);
        choosers.clear();
        // The next run starts on a fresh display, with none of the state native dialogs leave behind.
        if (!display.isDisposed()) display.dispose();
        display = Display.getDefault();
        if (failure[0] != null) throw failure[0];
        if (crash != null) throw crash;
    }

    /**
     * Runs c on the display thread and hands back its result. While a native dialog runs, SWT serves
     * these through an idle source that it can drop in a race with a new request, so an unserved
     * request is nudged with another one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T ui(Callable<T> c) throws Exception {
        if (Thread.currentThread() == display.getThread()) return c.call();
        CompletableFuture<Object> result = new CompletableFuture<>();
        display.asyncExec(() -> {
            try {
                result.complete(c.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        while (true) {
            try {
                return (T) result.get(200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                display.asyncExec(() -> { });
            } catch (ExecutionException e) {
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw (Error) e.getCause();
            }
        }
    }

    /** Polls c until it gives something other than null or false. */
    public static <T> T await(String what, Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            T t = ui(c);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            if (programEnded || System.currentTimeMillis() > end) throw new AssertionError("no " + what);
        }
    }

    /**
     * Clicks a widget later, so that a click that opens a modal loop doesn't hold the script. A
     * control's window is activated first, as a click into it does under a window manager.
     */
    public static void click(Widget w) throws Exception {
        if (w instanceof Control) {
            Shell shell = ui(((Control) w)::getShell);
            await("active " + ui(shell::getText), () -> {
                shell.forceActive();
                return display.getActiveShell() == shell;
            });
        }
        display.asyncExec(() -> {
            if (w instanceof Button && (w.getStyle() & SWT.CHECK) != 0) ((Button) w).setSelection(!((Button) w).getSelection());
            w.notifyListeners(SWT.Selection, new Event());
        });
    }

    public static void select(Table table, int index) {
        display.asyncExec(() -> {
            table.setSelection(index);
            Event e = new Event();
            e.item = table.getItem(index);
            table.notifyListeners(SWT.Selection, e);
        });
    }

    public static Shell shell(String title) throws Exception {
        return await("window " + title, () -> {
            for (Shell s : display.getShells()) if (s.isVisible() && title.equals(s.getText())) return s;
            return null;
        });
    }

    public static <T extends Control> List<T> all(Composite root, Class<T> type) throws Exception {
        return ui(() -> {
            List<T> found = new ArrayList<>();
            collect(root, type, found);
            return found;
        });
    }

    static <T extends Control> void collect(Composite root, Class<T> type, List<T> found) {
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Composite) collect((Composite) c, type, found);
        }
    }

    public static Button button(Composite root, String text) throws Exception {
        for (Button b : all(root, Button.class)) if (ui(b::getText).equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    public static void menu(Shell shell, String... path) throws Exception {
        click(ui(() -> {
            Menu menu = shell.getMenuBar();
            MenuItem item = null;
            for (String name : path) {
                for (MenuItem i : menu.getItems()) if (i.getText().equals(name)) item = i;
                menu = item.getMenu();
            }
            return item;
        }));
    }

    /** Answers the next message box with an SWT button id and gives back its "title: message". */
    public static String answer(int response) throws Exception {
        long dialog = await("message box", () -> dialog("GtkMessageDialog"));
        return ui(() -> {
            String text = property(dialog, "text") + ": " + property(dialog, "secondary-text");
            respond(dialog, response);
            return text;
        });
    }

    /** Picks a file or folder in the next file chooser, as its Open/Save/Select button would. */
    public static void choose(File file) throws Exception {
        long dialog = await("file chooser", () -> dialog("GtkFileChooserDialog"));
        choosers.add(dialog);
        ui(() -> {
            if (file.isDirectory()) GTK3.gtk_file_chooser_set_current_folder_uri(dialog, Converter.wcsToMbcs(file.toURI().toString(), true));
            else if (file.exists()) GTK3.gtk_file_chooser_set_uri(dialog, Converter.wcsToMbcs(file.toURI().toString(), true));
            else {
                GTK3.gtk_file_chooser_set_current_folder_uri(dialog, Converter.wcsToMbcs(file.getParentFile().toURI().toString(), true));
                GTK.gtk_file_chooser_set_current_name(dialog, Converter.wcsToMbcs(file.getName(), true));
            }
            return null;
        });
        await("choice of " + file, () -> {
            if (!Long.valueOf(dialog).equals(dialog("GtkFileChooserDialog"))) return true;
            long chosen = GTK3.gtk_file_chooser_get_filename(dialog);
            if (chosen != 0 && file.getPath().equals(Converter.cCharPtrToJavaString(chosen, true))) respond(dialog, -3);
            return false;
        });
    }

    public static void choose(Combo combo, String item) throws Exception {
        ui(() -> { combo.select(combo.indexOf(item)); combo.notifyListeners(SWT.Modify, new Event()); return null; });
    }

    /** The visible toplevel of this GTK type, or null. */
    static Long dialog(String type) {
        long list = GTK.gtk_window_list_toplevels();
        Long found = null;
        for (int i = 0; i < OS.g_list_length(list); i++) {
            long w = OS.g_list_nth_data(list, i);
            if (GTK.gtk_widget_get_visible(w) && type.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) found = w;
        }
        OS.g_list_free(list);
        return found;
    }

    static void respond(long dialog, int response) {
        OS.g_signal_emit_by_name(dialog, Converter.wcsToMbcs("response", true), response);
    }

    static String property(long object, String name) {
        long[] value = {0};
        OS.g_object_get(object, Converter.wcsToMbcs(name, true), value, 0);
        return value[0] == 0 ? null : Converter.cCharPtrToJavaString(value[0], true);
    }
}
