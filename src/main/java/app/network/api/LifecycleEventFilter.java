/*
 * Stop-signal predicate for RequestTransformer. It casts each emitted item to LifecycleEvent and
 * passes it only when it equals the transformer's event, so with DESTROY a PAUSE or STOP leaves
 * the request running.
 */
package app.network.api;

import app.card.animation.AppLog;

import rx.functions.Func1;

public class LifecycleEventFilter implements Func1<Object, Boolean> {

    public final RequestTransformer pipeline;

    public LifecycleEventFilter(RequestTransformer pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public Boolean call(Object o) {
        LifecycleEvent lifecycleEvent = (LifecycleEvent) o;
        AppLog.debug("Observableresult",(lifecycleEvent.equals(pipeline.event) +  "=====" +pipeline.event.toString()+"====="+lifecycleEvent ));
        return lifecycleEvent.equals(pipeline.event);
    }
}
