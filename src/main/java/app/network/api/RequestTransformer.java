package app.network.api;

import app.ipc.BinaryUtils;

import k.p.a.r;
import k.p.a.u;
import k.p.a.x;

import rx.schedulers.Schedulers;

/**
 * Binds a request to a lifecycle source: results go through ResultMapper, and the request is
 * dropped once source emits the configured event.
 */
public class RequestTransformer implements k.o.d_2 {

    public final k.t.a_2 source;

    public final LifecycleEvent event;

    public RequestTransformer(k.t.a_2 source, LifecycleEvent event) {
        this.source = source;
        this.event = event;
    }

    @Override
    public Object a(Object o1) {
        k.d_2 upstream = (k.d_2) o1;
        k.d_2 lifecycle = source;
        //取消订阅
        k.d_2 stopSignal = lifecycle.d(new k.p.a.f_2<>(new LifecycleEventFilter(this))).d(new r<>(1));
        ResultMapper mapper = new ResultMapper(this);
        // map every ResultMsg to a value or error observable and merge them, with a shortcut for scalar sources
        k.d_2 mapped;
        // Exact class match, not instanceof, so subclasses take the general path below.
        if (upstream.getClass() == k.p.d.g_2.class) {
            k.p.d.g_2 scalar = (k.p.d.g_2) upstream;
            mapped = k.d_2.c(new k.p.d.i_2(scalar, mapper));
        } else {
            k.d_2 lifted = upstream.d(new k.p.a.h_2<>(mapper));
            if (lifted.getClass() == k.p.d.g_2.class) {
                k.p.d.g_2 scalar = (k.p.d.g_2) lifted;
                k.p.d.l identity = new k.p.d.l();
                mapped = k.d_2.c(new k.p.d.i_2(scalar, identity));
            } else {
                mapped = lifted.d(k.p.a.i_2.a_2.a);
            }
        }
        // The stop signal is attached after mapping, so it also cuts off mapped values still
        // pending.
        k.d_2 bounded = mapped.d(new u<>(stopSignal)).g(Schedulers.io());
        k.h_2 ioScheduler = Schedulers.io();
        return bounded.d(new x<>(ioScheduler)).g(BinaryUtils.scheduler()).f(BinaryUtils.scheduler());
    }
}
