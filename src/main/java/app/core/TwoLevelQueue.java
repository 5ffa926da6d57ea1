package app.core;

import java.util.LinkedList;

public class TwoLevelQueue<E> {
    public static enum Priority {
        HIGH
        , LOW
    }
    
    public final String tag = TwoLevelQueue.class.getSimpleName(); 

    /**
     * poll and toString lock on this instance; other code touching these public lists needs the
     * same lock.
     */
    public LinkedList<E> highQueue = new LinkedList<E> ();
    public LinkedList<E> lowQueue = new LinkedList<E> ();
    
    /**
     * Retrieves and removes the head of this queue, or returns {@code null} if this queue is empty.
     * @return entry
     */
    public E poll() {
        // Low entries are served only when the high list is empty, so a steady stream of high
        // entries delays low ones indefinitely.
        synchronized (this) {
            if (highQueue.size() > 0) {
                return highQueue.poll();
            } else if (lowQueue.size() > 0) {
                return lowQueue.poll();
            }
            return null;
        }
    }
    
    @Override
    public String toString() {
        synchronized (this) {
            return "[" + highQueue + "/" + lowQueue + "]";
        }
    }
}
