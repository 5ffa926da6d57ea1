/*
 * Creating one flags its region so StateMachine.isValid requires a junction as current.
 */
package app.statemachine;

public final class JunctionState extends State {
    public JunctionState(Region parent, String label) {
        super(parent, label);
    }
}
