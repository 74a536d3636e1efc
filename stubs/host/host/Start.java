package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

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
 * --file /storage/emulated/0/...=/path        a file at that path (WhatsApp's status folders)
 * --network wifi|mobile|none                  the device's network from this step on
 * --no-access                                 all-files access not granted (as on a new install)
 * --then                                      a next step on the same device, after the last one's
 *                                             seconds: another intent (none: the launcher), or
 * --tap TEXT | --long-tap TEXT                a tap on the shown view whose text (or content
 *                                             description) begins so, on the screen, on any window, or
 * --menu TITLE                                the options menu item with that title, or
 * --type TEXT                                 the text typed into the shown text field, or
 * --pull                                      a finger pulling the shown list down, or
 * --grant                                     the user grants all-files access and comes back, or
 * --action TEXT[=TITLE]                       the notification action with that title (of the
 *                                             notification whose title begins with TITLE), or
 * --later MINUTES                             the clock moves on; the system starts the jobs due
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class Start {

    private static final List<String> FLAGS = List.of("--no-access", "--pull", "--grant");

    private final List<Activity> screens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<File> placed = new ArrayList<>();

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
        placed.forEach(FileUtils::deleteQuietly);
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
        for (; i < args.length && !args[i].equals("--then"); i += FLAGS.contains(args[i]) ? 1 : 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--send" -> intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value);
                case "--view" -> intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                case "--activity" -> intent = new Intent().setClassName(app, value.startsWith(".") ? app.getPackageName() + value : value);
                case "--extra" -> intent.putExtra(value.split("=", 2)[0], value.split("=", 2)[1]);
                case "--int" -> intent.putExtra(value.split("=", 2)[0], Integer.parseInt(value.split("=", 2)[1]));
                case "--tap" -> action = () -> tap(shown("tapped " + value, text(value).and(Start::onScreen)), false);
                case "--long-tap" -> action = () -> tap(shown("long-tapped " + value, text(value).and(Start::onScreen)), true);
                case "--menu" -> action = () -> menu(value);
                case "--type" -> action = () -> ((TextView) shown("typed " + value, v -> v instanceof EditText)).setText(value);
                case "--pull" -> action = () -> pull(shown("pulled", v -> v instanceof SwipeRefreshLayout));
                case "--grant" -> action = this::grant;
                case "--network" -> Device.network(!value.equals("none"), value.equals("wifi"));
                case "--no-access" -> Device.storageAccess(false);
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
                        String path = value.split("=", 2)[0];
                        Path target = (path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path)).toPath();
                        // Like the rest of the device's storage, what is placed here lasts for this run only.
                        Path made = target;
                        while (!Files.exists(made.getParent())) made = made.getParent();
                        placed.add(made.toFile());
                        Files.createDirectories(target.getParent());
                        Files.copy(Path.of(value.split("=", 2)[1]), target, StandardCopyOption.REPLACE_EXISTING);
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
     * The windows the app has on screen (screens, dialogs, popup menus), the top one first.
     */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(windows);
        return windows;
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView t && t.getText().toString().startsWith(text)
                || v.getContentDescription() != null && v.getContentDescription().toString().startsWith(text);
    }

    /**
     * Whether some of the view is on the screen (not, say, on a page scrolled off it).
     */
    private static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }

    /**
     * The first shown view that is wanted, on the top window that has one.
     */
    private static View shown(String what, Predicate<View> wanted) {
        for (View root : windows()) {
            View found = find(root, wanted);
            if (found != null) {
                System.out.println("== " + what);
                return found;
            }
        }
        throw new IllegalArgumentException("no shown view for: " + what);
    }

    private static View find(View view, Predicate<View> wanted) {
        if (!view.isShown()) return null;
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger lands on the view: the nearest clickable (long-clickable) view at or above it takes
     * it; in a list, the row is clicked. The windows are then drawn for a moment (frames).
     */
    private static void tap(View view, boolean longTap) {
        for (View v = view; v != null; v = v.getParent() instanceof View parent ? parent : null) {
            if (longTap ? v.isLongClickable() : v.isClickable()) {
                View clicked = v;
                frames(() -> {
                    if (longTap) clicked.performLongClick();
                    else clicked.performClick();
                });
                return;
            }
            if (!longTap && v.getParent() instanceof AdapterView<?> list) {
                int position = list.getPositionForView(v);
                View row = v;
                frames(() -> list.performItemClick(row, position, list.getItemIdAtPosition(position)));
                return;
            }
        }
        throw new IllegalArgumentException("nothing takes a tap there");
    }

    /**
     * Chooses the item with that title (also in a submenu) from the top screen's options menu.
     */
    private void menu(String title) {
        Activity top = top();
        Menu menu = new MenuBuilder(top);
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = item(menu, title);
        if (item == null) throw new IllegalArgumentException("no menu item " + title);
        System.out.println("== menu " + title);
        top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.getTitle().toString().startsWith(title) ? item : item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A finger pulls the view down from its top by 600 pixels, then lets go (frames).
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        frames(() -> {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 40; y <= 600; y += 30) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
        });
    }

    /**
     * The finger acts, then every window is drawn frame by frame for a second, which runs the view
     * animations and smooth scrolls (a pager turning) as a display would.
     */
    private static void frames(Runnable finger) {
        ShadowView.setUseRealViewAnimations(true);
        finger.run();
        for (int frame = 0; frame < 20; frame++) {
            for (View root : windows()) {
                if (root.getWidth() == 0 || root.getHeight() == 0) continue;
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            Device.run(50);
        }
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * The user grants all-files access on the system's screen and comes back to the top screen,
     * which gets the screen's result.
     */
    private void grant() {
        Device.storageAccess(true);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause();
        shadowOf(top.get()).receiveResult(shadowOf(top.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        top.resume();
        System.out.println("== granted all-files access");
    }

    private Activity top() {
        Activity top = null;
        for (Activity a : screens) if (!a.isFinishing() && !a.isDestroyed()) top = a;
        return top;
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
        Activity top = top();
        System.out.println("== screen: " + (top == null ? "(none: every screen closed)" : top.getClass().getSimpleName()));
        if (top != null) texts(top.getWindow().getDecorView(), true);
        for (View window : windows()) {
            if (screens.stream().anyMatch(a -> a.getWindow().getDecorView() == window) || !window.isShown()) continue;
            System.out.println("== window:");
            texts(window, true);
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
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            System.out.println("== download enqueued: " + request.getUri() + " -> " + request.getDestination());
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
