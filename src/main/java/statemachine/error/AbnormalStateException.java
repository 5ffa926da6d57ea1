/*
 * Unchecked exception that processEvent turns into an ABNORMAL_STATE result.
 */
package statemachine.error;

public class AbnormalStateException extends RuntimeException {
	public AbnormalStateException(String detailMessage) {
        super(detailMessage);
    }
}
