// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class Camera {
    /** eye, target and up of the last lookAt; left, right, bottom, top, near, far of the last projection. */
    public final double[] lookAt = new double[9];
    public final double[] projection = new double[6];

    public enum Projection { PERSPECTIVE, ORTHO }

    // A Filament camera's default exposure: f/16, 1/125 s, ISO 100.
    public float getAperture() { return 16f; }
    public float getShutterSpeed() { return 1f / 125f; }
    public float getSensitivity() { return 100f; }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
        double[] v = {eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ};
        System.arraycopy(v, 0, lookAt, 0, 9);
    }

    public void setProjection(Projection projection, double left, double right, double bottom, double top,
                              double near, double far) {
        double[] v = {left, right, bottom, top, near, far};
        System.arraycopy(v, 0, this.projection, 0, 6);
    }
}
