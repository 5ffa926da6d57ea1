/*
 * Callbacks that receive and return pending view event arguments, or detach from a view.
 */
package app.view.tracking;

import android.view.View;

import java.util.Collection;

public interface ViewListener {
    void handleArg(ViewEventArg arg);

    Collection<ViewEventArg> getArgs();

    void detach(View view);
}
