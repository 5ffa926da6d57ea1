/*
 * Carries a server code and message. getMessage returns the public message field, so reassigning
 * that field changes the reported text.
 */
package app.network.api;

/**
 * 自定义网络请求异常
 */
public class ApiException extends RuntimeException {

    public String message;
    public String code;

    public ApiException(String code, String message) {
        super(message);
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
