// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class Renderer {
    /** The view of the last frame submitted, and how many frames were. */
    public View rendered;
    public int frames;
    public ClearOptions clearOptions;

    public static class ClearOptions {
        public float[] clearColor = {0f, 0f, 0f, 0f};
        public boolean clear;
    }

    public void setClearOptions(ClearOptions options) {
        clearOptions = options;
    }

    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return true;
    }

    public void render(View view) {
        rendered = view;
    }

    public void endFrame() {
        frames++;
    }
}
