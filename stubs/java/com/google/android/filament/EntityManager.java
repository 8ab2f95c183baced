// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public final class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private int last;

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        return ++last;
    }

    public void destroy(int entity) {
    }
}
