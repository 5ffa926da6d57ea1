/*
 * Keeps a list of open activities so they can be finished together, and requests garbage
 * collection when memory runs low.
 */
package app.store;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class MainApplication extends Application {
    public List<Activity> activities = new LinkedList<>();
    public static MainApplication instance;

    public static synchronized MainApplication getInstance() {
        // Creates an instance on the first call only if none has been assigned yet; the method is
        // synchronized so that two threads cannot both create one.
        if (null == instance) {
            instance = new MainApplication();
        }
        return instance;
    }

    /**
     * 销毁所有的Activity
     */
    public void finishAllActivities() {
        try {
            // Finished activities stay in the list, and an exception stops the loop, which leaves
            // the later entries unfinished.
            for (Activity activity : activities) {
                if (null != activity) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
