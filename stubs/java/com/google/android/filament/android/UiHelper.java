// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing. It draws nowhere, so on attach it hands the callback an
// empty window of its own at once, then passes on the view's size.
package com.google.android.filament.android;

import android.view.Surface;
import android.view.TextureView;
import android.view.View;

public class UiHelper {
    private RendererCallback callback;
    private boolean opaque = true;
    private TextureView view;
    private Surface surface;
    private final View.OnLayoutChangeListener resize = (v, l, t, r, b, ol, ot, or, ob) -> {
        if (callback != null && surface != null) callback.onResized(r - l, b - t);
    };

    public enum ContextErrorPolicy { CHECK, DONT_CHECK }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    public UiHelper(ContextErrorPolicy policy) {}

    public void setOpaque(boolean opaque) { this.opaque = opaque; }

    public void setRenderCallback(RendererCallback renderCallback) { callback = renderCallback; }

    public boolean isReadyToRender() { return surface != null; }

    /** SwapChain's CONFIG_TRANSPARENT when not opaque. */
    public long getSwapChainFlags() { return opaque ? 0 : 1; }

    public void attachTo(TextureView view) {
        this.view = view;
        surface = new Surface();
        if (callback != null) callback.onNativeWindowChanged(surface);
        view.addOnLayoutChangeListener(resize);
        if (callback != null && view.getWidth() > 0) callback.onResized(view.getWidth(), view.getHeight());
    }

    public void detach() {
        if (view != null) view.removeOnLayoutChangeListener(resize);
        view = null;
        if (surface != null && callback != null) callback.onDetachedFromSurface();
        surface = null;
    }
}
