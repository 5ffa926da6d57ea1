package app.network.api;

import app.card.animation.AppLog;

/**
 * Lets through only the lifecycle stage equal to the transformer's event, e.g. DESTROY for
 * ObservableSubscriber.
 */
public class LifecycleEventFilter implements k.o.d_2 {

    public final RequestTransformer pipeline;

    public LifecycleEventFilter(RequestTransformer pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public Object a(Object o) {
        LifecycleEvent lifecycleEvent = (LifecycleEvent) o;
        AppLog.debug("Observableresult",(lifecycleEvent.equals(pipeline.event) +  "=====" +pipeline.event.toString()+"====="+lifecycleEvent ));
        return lifecycleEvent.equals(pipeline.event);
    }
}
