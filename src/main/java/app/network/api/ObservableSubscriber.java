/*
 * Shared entry point, reached through SingletonHolder.instance. It runs a request Observable
 * through a RequestTransformer bound to DESTROY on the given lifecycle subject, then subscribes
 * the BaseSubscriber on BinaryUtils's default scheduler. A null observable fails at requireNonNull
 * before anything is subscribed, and the doOnSubscribe hook does nothing.
 */
package app.network.api;

import app.ipc.BinaryUtils;

import java.util.Objects;

import rx.Observable;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

public class ObservableSubscriber {


    private ObservableSubscriber() {
    }

    public static class SingletonHolder {
        public static final ObservableSubscriber instance = new ObservableSubscriber();
    }

    public void subscribe(Observable observable, BaseSubscriber baseSubscriber, PublishSubject<LifecycleEvent> source) {
        RequestTransformer transformer = new RequestTransformer(source, LifecycleEvent.DESTROY);
        Objects.requireNonNull(observable);
        Observable composed = transformer.call(observable);
        Action0 onStart = new Action0() {
            @Override
            public void call() {
            }
        };
        // subscribe wraps the subscriber so that its callbacks are made safely
        composed.doOnSubscribe(onStart).subscribeOn(BinaryUtils.getDefaultScheduler()).observeOn(BinaryUtils.getDefaultScheduler()).subscribe(baseSubscriber);
    }


}
