/*
 * Lists the outcomes that processEvent and issueEventSync report for an event.
 */
package app.statemachine.state;

public enum EventResult {
	UNKNOWN, SUCCESS, IGNORE, ABNORMAL_STATE;
}
