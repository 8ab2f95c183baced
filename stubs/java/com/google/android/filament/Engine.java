// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class Engine {
    private final TransformManager transformManager = new TransformManager();
    private final RenderableManager renderableManager = new RenderableManager();
    private final LightManager lightManager = new LightManager();

    public static class Config {
        public boolean enableMultipleDirectionalLights;
    }

    public static class Builder {
        /**
         * The config is ignored in this stub, unlike Filament, whose builder applies it to the
         * engine it builds, so enableMultipleDirectionalLights has no effect here.
         */
        public Builder config(Config config) {
            return this;
        }

        public Engine build() {
            return new Engine();
        }
    }

    public TransformManager getTransformManager() { return transformManager; }
    public RenderableManager getRenderableManager() { return renderableManager; }
    public LightManager getLightManager() { return lightManager; }
    public Renderer createRenderer() { return new Renderer(); }
    public Scene createScene() { return new Scene(); }
    public View createView() { return new View(); }
    public Camera createCamera(int entity) { return new Camera(); }
    public Fence createFence() { return new Fence(); }
    public SwapChain createSwapChain(Object surface, long flags) { return new SwapChain(surface); }

    public void destroyEntity(int entity) {
        renderableManager.renderables.remove(entity);
        lightManager.lights.remove(entity);
        transformManager.transforms.remove(entity);
    }

    /**
     * Returns at once in this stub, unlike Filament, where flushAndWait blocks until the engine's
     * queued commands have run.
     */
    public void flushAndWait() {}
    public void destroyFence(Fence fence) {}
    public void destroySwapChain(SwapChain swapChain) {}
    public void destroyMaterial(Material material) {}
    public void destroyMaterialInstance(MaterialInstance instance) {}
    public void destroyTexture(Texture texture) {}
    public void destroyIndirectLight(IndirectLight light) {}
    public void destroyColorGrading(ColorGrading grading) {}
    public void destroyVertexBuffer(VertexBuffer buffer) {}
    public void destroyIndexBuffer(IndexBuffer buffer) {}
    public void destroySkinningBuffer(SkinningBuffer buffer) {}
    public void destroyView(View view) {}
    public void destroyScene(Scene scene) {}
    public void destroyRenderer(Renderer renderer) {}
    public void destroyCameraComponent(int entity) {}
    public void destroy() {}
}
