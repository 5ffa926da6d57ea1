/*
 * Empty marker interface that extends the standard EventListener tag interface.
 */
package app.callbacks;

import java.util.EventListener;

public interface ChangeListener extends EventListener {
}
