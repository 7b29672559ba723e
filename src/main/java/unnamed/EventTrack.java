package unnamed;

import java.util.Vector;

/**
 * The event list of one level, head first. size is the element count as of the last refresh.
 */
public final class EventTrack extends Vector {
    /**
     * Stale after add until refresh runs; Vector's own size() is always current.
     */
    public int size;

    public final void add(int[] entry) {
        addElement(entry);
    }

    public final void refresh() {
        size = size();
    }
}
