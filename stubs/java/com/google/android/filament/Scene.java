// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    public final Set<Integer> entities = new LinkedHashSet<>();
    public IndirectLight indirectLight;

    public void addEntity(int entity) {
        entities.add(entity);
    }

    public void remove(int entity) {
        entities.remove(entity);
    }

    public void setIndirectLight(IndirectLight light) {
        indirectLight = light;
    }
}
