package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part of a device, and no more. Creates the application from the manifest
 * (Robolectric), sets up the device (Device), sends the launcher intent or the one given, lets the
 * app run, then prints what a person would see.
 *
 * <pre>
 * stubs/start                                 the launcher (Main)
 * stubs/start --send https://...              ACTION_SEND text/plain with the link
 * stubs/start --view https://...              ACTION_VIEW of the link
 * stubs/start --activity .PrayerUI [--extra key=value ...] [--int key=number ...]
 * --seconds N                                 how long the app runs (default 10)
 * --package com.whatsapp                      another app installed on the device
 * --file Download/a.mp4=/path/on/this/machine a file on the device's storage (path from its root)
 * --then                                      a next step on the same device, after the last one's
 *                                             seconds: another intent (none: the launcher), or
 * --tap TEXT | --long-tap TEXT                a tap on the shown view whose text begins so, or
 * --action TEXT[=TITLE]                       the notification action with that title (of the
 *                                             notification whose title begins with TITLE)
 * --later MINUTES                             the clock moves on; the system starts the jobs due
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final List<Activity> screens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = Device.install();
        String[] args = System.getProperty("start.args", "").isEmpty() ? new String[0] : System.getProperty("start.args").split("\n");
        List<Intent> others = new ArrayList<>();
        for (int from = 0; from == 0 || from < args.length; ) from = step(app, args, from, others);
        print(app, others);
    }

    /**
     * One step: the options from args[from] to the next "--then", then the app runs; returns where
     * the next step begins.
     */
    private int step(Application app, String[] args, int from, List<Intent> others) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Runnable action = null;
        long seconds = 10;
        int i = from;
        for (; i + 1 < args.length && !args[i].equals("--then"); i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--send" -> intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value);
                case "--view" -> intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                case "--activity" -> intent = new Intent().setClassName(app, value.startsWith(".") ? app.getPackageName() + value : value);
                case "--extra" -> intent.putExtra(value.split("=", 2)[0], value.split("=", 2)[1]);
                case "--int" -> intent.putExtra(value.split("=", 2)[0], Integer.parseInt(value.split("=", 2)[1]));
                case "--tap" -> action = () -> shown(value).performClick();
                case "--long-tap" -> action = () -> shown(value).performLongClick();
                case "--action" -> action = () -> notificationAction(app, value);
                case "--later" -> action = () -> Device.later(Long.parseLong(value));
                case "--seconds" -> seconds = Long.parseLong(value);
                case "--package" -> {
                    PackageInfo info = new PackageInfo();
                    info.packageName = value;
                    shadowOf(app.getPackageManager()).installPackage(info);
                }
                case "--file" -> {
                    try {
                        Path target = new File(Environment.getExternalStorageDirectory(), value.split("=", 2)[0]).toPath();
                        Files.createDirectories(target.getParent());
                        Files.copy(Path.of(value.split("=", 2)[1]), target);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (action != null) {
            action.run();
        } else {
            intent.setPackage(app.getPackageName());
            open(app, intent, others);
        }
        for (long t = 0; t < seconds * 1000; t += 200) {
            Device.run(200);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (!open(app, next, others)) others.add(next);
            }
            back();
        }
        return i + 1;
    }

    /**
     * The shown view whose text begins with that text, on the top screen or a shown dialog.
     */
    private View shown(String text) {
        List<View> roots = new ArrayList<>();
        for (Activity a : screens) if (!a.isFinishing() && !a.isDestroyed()) roots.add(0, a.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, text);
            if (found != null) {
                System.out.println("== tapped " + text);
                return found;
            }
        }
        throw new IllegalArgumentException("no shown view with a text beginning " + text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView t && t.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fires the action "title" or "title=notification title" of a shown notification.
     */
    private static void notificationAction(Application app, String value) {
        String title = value.split("=", 2)[0];
        String of = value.contains("=") ? value.split("=", 2)[1] : "";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        Notification.Action action = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(of)) continue;
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (a.title.toString().equals(title)) {
                    found = n;
                    action = a;
                }
            }
        }
        if (action == null) throw new IllegalArgumentException("no notification action " + value);
        System.out.println("== notification action " + title + " (" + found.extras.getCharSequence(Notification.EXTRA_TITLE) + ")");
        try {
            action.actionIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens an activity of the app as the system would; false for intents that leave the app.
     */
    private boolean open(Application app, Intent intent, List<Intent> others) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : info != null ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name) : null;
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return false;
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(intent).setComponent(component)).setup();
            if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) stack.get(stack.size() - 1).pause();
            stack.add(screen);
            screens.add(screen.get());
            System.out.println("== opened " + component.getShortClassName());
        } catch (ClassNotFoundException e) {
            others.add(intent);
        } catch (RuntimeException e) {
            System.out.println("== " + component.getShortClassName() + " failed: " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    /**
     * As the system does: a screen that finished is destroyed and the one below it comes back to the
     * front (resumed again).
     */
    private void back() {
        while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) stack.get(stack.size() - 1).resume();
        }
    }

    private void print(Application app, List<Intent> others) {
        Activity top = null;
        for (Activity a : screens) if (!a.isFinishing() && !a.isDestroyed()) top = a;
        System.out.println("== screen: " + (top == null ? "(none: every screen closed)" : top.getClass().getSimpleName()));
        if (top != null) texts(top.getWindow().getDecorView(), true);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog:");
            texts(dialog.getWindow().getDecorView(), true);
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("== toast:");
            if (toast.getView() != null) texts(toast.getView(), false);
            else System.out.println("  " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Bundle extras = n.extras;
            System.out.println("== notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent intent : others) {
            System.out.println("== intent started: " + intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData()) + " "
                    + (intent.getType() == null ? "" : intent.getType()) + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
        }
    }

    private static void texts(View view, boolean shown) {
        if (shown ? !view.isShown() : view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println("  " + text.getText());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), shown);
        }
    }
}
