/*
 * Holds one queued entry's key and JSON body, plus the flag run uses to tell which queue area it
 * came from.
 */
package app.network.result;

public class SendResult {
    public String body;
    public boolean success;
    public String key;

    public SendResult(String key, String body, boolean success) {
        this.key = key;
        this.body = body;
        this.success = success;
    }
}
