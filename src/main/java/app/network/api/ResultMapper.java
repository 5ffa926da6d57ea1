package app.network.api;

import cn.com.elvodor.omronplus.vivo.model.ResultMsg;

import app.card.animation.AppLog;

public class ResultMapper implements k.o.d_2 {
    public ResultMapper(RequestTransformer pipeline) {
    }

    @Override
    public Object a(Object o) {
        ResultMsg resultMsg1 = (ResultMsg) o;
        // Only code "200" yields the result. Any other code, including null, becomes an
        // ApiException carrying the server code and message.
        if ("200".equals(resultMsg1.getCode())) {
            return k.d_2.c(new ValueProducer(resultMsg1.getResult()));
        } else {
            AppLog.debug("RxHelper", resultMsg1.getMsg());
            ApiException apiException = new ApiException(resultMsg1.getCode(), resultMsg1.getMsg());
            return new k.d_2.d_3<>(apiException);
        }
    }
}
