/*
 * Holds a scroll position; the no-argument constructor leaves it at zero, and the other
 * constructor sets it.
 */
package app.bond;

public class UpdateAlvaNex {

    public UpdateAlvaNex(){

    }

    public int scrollPosition;

    public UpdateAlvaNex(int p){
        scrollPosition = p;
    }

    @Override
    public String toString() {
        return "UpdateAlvaNex{" +
                "scrollToPosition=" + scrollPosition +
                '}';
    }
}
