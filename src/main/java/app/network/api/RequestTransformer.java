/*
 * Composes the request pipeline. Each ResultMsg is flat-mapped through ResultMapper, and the
 * stream completes at the first item on the lifecycle subject that equals event. Results are
 * observed on BinaryUtils's default scheduler.
 */
package app.network.api;

import app.ipc.BinaryUtils;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RequestTransformer implements Func1<Observable, Observable> {

    public final PublishSubject source;

    public final LifecycleEvent event;

    public RequestTransformer(PublishSubject source, LifecycleEvent event) {
        this.source = source;
        this.event = event;
    }

    @Override
    public Observable call(Observable upstream) {
        //取消订阅
        Observable stopSignal = source.filter(new LifecycleEventFilter(this)).take(1);
        ResultMapper mapper = new ResultMapper(this);
        // map every ResultMsg to a value or error observable and merge them
        Observable mapped = upstream.flatMap(mapper);
        // The subscribeOn(io) nearest the source decides where the request is subscribed. A stop
        // event emitted before subscription is missed, because PublishSubject does not replay.
        Observable bounded = mapped.takeUntil(stopSignal).subscribeOn(Schedulers.io());
        return bounded.unsubscribeOn(Schedulers.io()).subscribeOn(BinaryUtils.getDefaultScheduler()).observeOn(BinaryUtils.getDefaultScheduler());
    }
}
