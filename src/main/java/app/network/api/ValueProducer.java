package app.network.api;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits a single value and then completes.
 */
public class ValueProducer implements Observable.OnSubscribe<Object> {

    public final Object value;

    public ValueProducer(Object value) {
        this.value = value;
    }

    @Override
    public void call(Subscriber<? super Object> subscriber) {
        try {
            subscriber.onNext(value);
            subscriber.onCompleted();
        } catch (Exception e) {
            // A throw from either callback goes to onError instead.
            subscriber.onError(e);
        }
    }
}
