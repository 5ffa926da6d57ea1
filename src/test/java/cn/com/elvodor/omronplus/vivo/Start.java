package cn.com.elvodor.omronplus.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.ipc.AidlService;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;

import monitor.BpMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.HomeProvider;
import phone.Phone;
import server.CloudServer;

/**
 * The program's start, with Robolectric as the phone: it boots WidgetApplication, does the launcher's part for the
 * widget (adds a NewAppWidget, inflates layout_widget with its AlvaNexView and attaches the card, state 91, so that
 * it binds AidlService) and prints what the card shows. With -Dactivity=NAME (and -Dextras=key=value,...) it opens
 * that Activity instead and prints its screen. First it sets going the world around the phone: the cloud stand-in
 * (stubs/server, with -Daccount=...), the phone's scan service and home provider (stubs/robolectric/phone, there
 * before the app starts) and, with -Dmonitor=MODEL[:readings], the stand-in monitor in range.
 * -Dinput=ID=TEXT,... types into the screen's fields and -Dclick=ID,... taps views before the print. Not part of
 * the test run: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The world around the phone: the cloud that the "server" setting points at, with the account that
        // -Daccount=LOGIN:PASSWORD:PHONE puts on it (one member), as if made on another phone, and the monitor.
        CloudServer cloud = CloudServer.start();
        String[] account = System.getProperty("account", "").split(":");
        if (account.length == 3) cloud.addAccount(account[0], account[1], account[2], "Me");
        BpMonitor.putInRange(app, System.getProperty("monitor"));
        String name = System.getProperty("activity", "");
        // The launcher is what the phone shows only when the start shows the card.
        HomeProvider.home = name.isEmpty();
        View screen;
        Activity activity = null;
        // The system's part: the card binds AidlService by its explicit component.
        Intent bind = new Intent().setComponent(new ComponentName(app, AidlService.class));
        AidlService service = Robolectric.buildService(AidlService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        if (name.isEmpty()) {
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            screen = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(NewAppWidget.class, R.layout.layout_widget));
            // The launcher's window that hosts the card.
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(screen);
            ((AlvaNexView) screen).onWidgetStateChange(91, new Bundle());
        } else {
            Intent intent = new Intent().setClassName(app, name.contains(".") ? name : "cn.com.elvodor.omronplus.vivo.ui.activity." + name);
            for (String pair : System.getProperty("extras", "").split(",")) {
                if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            activity = open(intent);
            for (String pair : System.getProperty("input", "").split(",")) {
                if (pair.contains("=")) ((TextView) activity.findViewById(id(app, pair.substring(0, pair.indexOf('='))))).setText(pair.substring(pair.indexOf('=') + 1));
            }
            screen = activity.getWindow().getDecorView();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Left alone with a monitor in range, the phone waits up to 3 s for its scan service to hand the monitor to
        // the app (fast bind); a screen the app opens is shown.
        if (BpMonitor.inRange != null && System.getProperty("click", "").isEmpty()) {
            Intent[] opened = new Intent[1];
            if (BpMonitor.until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 3000)) screen = open(opened[0]).getWindow().getDecorView();
        }
        // -Dclick=ID,...: taps each view in turn and waits, up to 30 s of the phone's time, until the screen (a screen
        // that the tap opens is shown from then on) has shown the same for 5 s.
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            screen.findViewById(id(app, id)).performClick();
            String last = shown(screen, "");
            for (int t = 0, same = 0; t < 30000 && same < 5000; t += 100) {
                BpMonitor.pass(100);
                String now = shown(screen, "");
                same = now.equals(last) ? same + 100 : 0;
                last = now;
                Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = open(next);
                    screen = activity.getWindow().getDecorView();
                    last = shown(screen, "");
                    same = 0;
                }
            }
        }
        System.out.print(shown(screen, ""));
    }

    /** Creates, starts and resumes the Activity the intent names. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static int id(Application app, String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Each shown view with an id or a text, one a line, indented by depth. */
    private static String shown(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        String lines = "";
        if (!id.isEmpty() || !text.isEmpty()) {
            lines = indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + (text.isEmpty() ? "" : " \"" + text + "\"") + "\n";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lines += shown(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
        return lines;
    }
}
