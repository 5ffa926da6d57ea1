package app.network.api;

/**
 * Emits a single value and then completes.
 */
public class ValueProducer implements k.d_2.b_2 {

    public final Object value;

    public ValueProducer(Object value) {
        this.value = value;
    }

    @Override
    public void a(Object o) {
        k.e_2 subscriber = (k.k_2) o;
        try {
            subscriber.e(value);
            subscriber.b();
        } catch (Exception e) {
            // A throw from either callback goes to the error callback a instead.
            subscriber.a(e);
        }
    }
}
