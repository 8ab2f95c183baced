// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class View {
    public Scene scene;
    public Camera camera;
    public Viewport viewport;
    private ColorGrading colorGrading;

    public enum BlendMode { OPAQUE, TRANSLUCENT }

    public void setScene(Scene scene) { this.scene = scene; }
    public void setCamera(Camera camera) { this.camera = camera; }
    public void setBlendMode(BlendMode mode) {}
    public void setViewport(Viewport viewport) { this.viewport = viewport; }
    public ColorGrading getColorGrading() { return colorGrading; }
    public void setColorGrading(ColorGrading grading) { colorGrading = grading; }
}
