/*
 * State whose event lookup rejects a null event and otherwise yields no transactions, so machine
 * lookups move past it.
 */
package app.statemachine;

import java.util.ArrayList;
import java.util.Objects;

public final class StubState extends State {
    protected StubState() {
        super(null, null);
    }

    @Override
    public final ArrayList<Transaction> getTransactionsFor(final Object event) {
        Objects.requireNonNull(event);

        return null;
    }
}
