/*
 * Function used in flatMap. A ResultMsg whose code is the string "200" becomes a one-item
 * Observable of its result. Any other code, including null, becomes an ApiException error that
 * BaseSubscriber.onError reads. The pipeline argument is ignored.
 */
package app.network.api;

import cn.com.elvodor.omronplus.vivo.model.ResultMsg;

import app.card.animation.AppLog;

import rx.Observable;
import rx.functions.Func1;

public class ResultMapper implements Func1<Object, Observable<?>> {
    public ResultMapper(RequestTransformer pipeline) {
    }

    @Override
    public Observable<?> call(Object o) {
        ResultMsg resultMsg1 = (ResultMsg) o;
        if ("200".equals(resultMsg1.getCode())) {
            return Observable.create(new ValueProducer(resultMsg1.getResult()));
        } else {
            AppLog.debug("RxHelper", resultMsg1.getMsg());
            ApiException apiException = new ApiException(resultMsg1.getCode(), resultMsg1.getMsg());
            return Observable.error(apiException);
        }
    }
}
