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

/**
 * The program's start, with Robolectric as the phone: it boots WidgetApplication, does the launcher's part for the
 * widget (adds a NewAppWidget, inflates layout_widget with its AlvaNexView and attaches the card, state 91, so that
 * it binds AidlService) and prints what the card shows. With -Dactivity=NAME (and -Dextras=key=value,...) it opens
 * that Activity instead and prints its screen. -Dmonitor=MODEL[:readings] puts the stand-in monitor in range and
 * -Dclick=ID,... taps views before the print. Not part of the test run: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BpMonitor.putInRange(app, System.getProperty("monitor"));
        String name = System.getProperty("activity", "");
        View screen;
        if (name.isEmpty()) {
            // The system's part: the card binds AidlService by its explicit component.
            Intent bind = new Intent().setComponent(new ComponentName(app, AidlService.class));
            AidlService service = Robolectric.buildService(AidlService.class, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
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
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // -Dclick=ID,...: taps each view in turn and lets 30 s pass (after 3.5 s of real time,
        // which the developer screen's scan thread sleeps).
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            screen.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            Thread.sleep(3500);
            BpMonitor.pass(30000);
        }
        print(screen, "");
    }

    /** Each shown view with an id or a text, one a line, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
