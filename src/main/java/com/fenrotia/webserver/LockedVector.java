package com.fenrotia.webserver;

import java.util.Vector;

/**
 * A Vector whose element access is synchronized, plus removeAt.
 */
public final class LockedVector extends Vector {
    LockedVector(int initialCapacity, int capacityIncrement) {
        super(initialCapacity, capacityIncrement);
    }

    /**
     * Locks on this vector, the same monitor that Vector's own synchronized methods use.
     */
    final synchronized Object removeAt(int index) {
        return remove(index);
    }
}
