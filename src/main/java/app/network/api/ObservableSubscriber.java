package app.network.api;

import app.ipc.BinaryUtils;

import java.util.Objects;

/**
 * Singleton reached through SingletonHolder. subscribe runs a request through a RequestTransformer
 * bound to the DESTROY stage of source.
 */
public class ObservableSubscriber {


    private ObservableSubscriber() {
    }

    public static class SingletonHolder {
        public static final ObservableSubscriber instance = new ObservableSubscriber();
    }

    public void subscribe(k.d_2 observable, BaseSubscriber baseSubscriber, k.t.a_2<LifecycleEvent> source) {
        k.k_2 observer = baseSubscriber;
        RequestTransformer transformer = new RequestTransformer(source, LifecycleEvent.DESTROY);
        Objects.requireNonNull(observable);
        k.d_2 composed = (k.d_2) transformer.a(observable);
        k.o.a_2 onStart = new k.o.a_2() {
            @Override
            public void call() {
            }
        };
        k.d_2 o = composed.d(new k.p.a.d_2<>(onStart)).g(BinaryUtils.scheduler()).f(BinaryUtils.scheduler());
        // Checked before subscribing, so a missing onSubscribe function fails at once.
        if (o.a == null) {
            throw new IllegalStateException("onSubscribe function can not be null.");
        }
        // wrap the subscriber so that its callbacks are made safely
        if (!((Object) baseSubscriber instanceof k.q.a_2)) {
            observer = new k.q.a_2<>(baseSubscriber);
        }
        try {
            k.r.b_2 hook = k.d_2.b;
            k.o.b_2 onSubscribe = o.a;
            Objects.requireNonNull(hook);
            onSubscribe.a(observer);
        } catch (Throwable e) {
            // Fatal errors are rethrown. Others go to the observer's error callback a, and if that
            // also throws, both errors are wrapped and rethrown.
            BinaryUtils.throwIfFatal(e);
            try {
                Objects.requireNonNull(k.d_2.b);
                observer.a(e);
            } catch (Throwable e1) {
                BinaryUtils.throwIfFatal(e1);
                RuntimeException r = new RuntimeException("Error occurred attempting to subscribe [" + e.getMessage() + "] and then again while trying to pass to onError.", e1);
                Objects.requireNonNull(k.d_2.b);
                throw r;
            }
        }
    }


}
