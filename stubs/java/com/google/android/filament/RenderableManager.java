// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** An instance is its entity; each renderable is kept as the builder that made it. */
public class RenderableManager {
    public final Map<Integer, Builder> renderables = new HashMap<>();

    public enum PrimitiveType { POINTS, LINES, TRIANGLES }

    public static class Builder {
        public Box box;
        public MaterialInstance material;
        public VertexBuffer vertices;
        public IndexBuffer indices;
        public int offset;
        public int count;
        public int layerMask = 1;
        public boolean culling = true;
        public int blendOrder;

        /**
         * The primitive count is ignored: one builder holds a single primitive and material,
         * whereas Filament keeps count primitives.
         */
        public Builder(int count) {}

        public Builder boundingBox(Box box) { this.box = box; return this; }
        public Builder material(int index, MaterialInstance material) { this.material = material; return this; }
        public Builder culling(boolean enabled) { culling = enabled; return this; }
        /**
         * Priority, shadow flags, skinning and the global blend order flag are accepted and
         * dropped here; Filament records them.
         */
        public Builder priority(int priority) { return this; }
        public Builder castShadows(boolean enabled) { return this; }
        public Builder receiveShadows(boolean enabled) { return this; }
        public Builder globalBlendOrderEnabled(int index, boolean enabled) { return this; }
        public Builder enableSkinningBuffers(boolean enabled) { return this; }
        public Builder skinning(SkinningBuffer buffer, int boneCount, int offset) { return this; }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) {
            return geometry(index, type, vertices, indices, 0, indices.indexCount);
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                                int offset, int count) {
            this.vertices = vertices;
            this.indices = indices;
            this.offset = offset;
            this.count = count;
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getRenderableManager().renderables.put(entity, this);
        }
    }

    /**
     * As in LightManager, the instance is the entity itself, or 0 when it has no renderable.
     */
    public int getInstance(int entity) {
        return renderables.containsKey(entity) ? entity : 0;
    }

    public void setLayerMask(int i, int select, int values) {
        Builder r = renderables.get(i);
        r.layerMask = (r.layerMask & ~select) | (values & select);
    }

    public void setMaterialInstanceAt(int i, int primitiveIndex, MaterialInstance materialInstance) {
        renderables.get(i).material = materialInstance;
    }

    public void setGlobalBlendOrderEnabledAt(int i, int primitiveIndex, boolean enabled) {}

    public void setBlendOrderAt(int i, int primitiveIndex, int blendOrder) {
        renderables.get(i).blendOrder = blendOrder;
    }

    public void setGeometryAt(int i, int primitiveIndex, PrimitiveType type, VertexBuffer vertices,
                              IndexBuffer indices, int offset, int count) {
        renderables.get(i).geometry(primitiveIndex, type, vertices, indices, offset, count);
    }

    public void setAxisAlignedBoundingBox(int i, Box aabb) {
        renderables.get(i).box = aabb;
    }

    public void setCulling(int i, boolean enabled) {
        renderables.get(i).culling = enabled;
    }
}
