package cn.com.elvodor.omronplus.vivo.model;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every API reply: code ("200" on success), message and the payload.
 */
public class ResultMsg<T> {
    private String code;
    @SerializedName("message")
    private String msg;
    @SerializedName("data")
    private T result;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }
}
