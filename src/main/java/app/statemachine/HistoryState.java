/*
 * History marker; State's constructor allows only one per region.
 */
package app.statemachine;

public class HistoryState extends State {
    protected HistoryState() {
        super(null, null);
    }
}
