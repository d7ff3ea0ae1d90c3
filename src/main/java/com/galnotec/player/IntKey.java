package com.galnotec.player;

/** An int as a Hashtable key. */
final class IntKey {
    int key;

    IntKey(int key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        return o instanceof IntKey && ((IntKey) o).key == key;
    }

    public int hashCode() {
        return key;
    }
}
