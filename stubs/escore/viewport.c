/*
 * Stand-in for the native core escore_jni (see escore.h): the 3D viewport. It holds an orbit
 * camera (turn, zoom, view presets, pointer gestures) around one simple mesh, a block sized by
 * the engine's cylinder count, with one material and one light: the legacy scene, which the app
 * shows while no model package (model.c) is attached.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "escore.h"

#define MIN_RADIUS 1.2
#define MAX_RADIUS 8.0
#define MAX_PHI 1.45
#define FOV_DEG 35.0

/* Presets: three-quarter, front, side, top. */
const View PRESETS[] = {
    {0.6, 0.35, 3.2, {0, 0, 0}},
    {0.0, 0.1, 3.2, {0, 0, 0}},
    {M_PI / 2, 0.1, 3.2, {0, 0, 0}},
    {0.0, MAX_PHI, 3.2, {0, 0, 0}},
};

Viewport *viewport_of(jlong handle) { return handle_find(handle, TAG_VIEWPORT); }

static View legal(View v) {
    if (!isfinite(v.theta)) v.theta = PRESETS[0].theta;
    v.theta = fmod(v.theta, 2 * M_PI);
    if (v.theta < 0) v.theta += 2 * M_PI;
    v.phi = clamp(v.phi, -MAX_PHI, MAX_PHI);
    v.radius = clamp(v.radius, MIN_RADIUS, MAX_RADIUS);
    for (int i = 0; i < 3; i++) v.pan[i] = isfinite(v.pan[i]) ? clamp(v.pan[i], -1.5, 1.5) : 0;
    return v;
}

static void write_view(JNIEnv *env, jobject out, const View *v) {
    put_double(env, out, "theta", v->theta);
    put_double(env, out, "phi", v->phi);
    put_double(env, out, "radius", v->radius);
    put_double(env, out, "panX", v->pan[0]);
    put_double(env, out, "panY", v->pan[1]);
    put_double(env, out, "panZ", v->pan[2]);
}

/* Half extents of the block: longer for more cylinders. */
static void block(const Viewport *vp, float half[3]) {
    Session *s = session_of(vp->session);
    int cylinders = s ? session_engine(s)->cylinders : 4;
    half[0] = 0.25f + 0.05f * cylinders, half[1] = 0.35f, half[2] = 0.3f;
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportCreate)(JNIEnv *env, jobject self,
        jlong session, jboolean paused, jboolean reduced, jlongArray created) {
    Session *s = session_of(session);
    if (!s || !created || (*env)->GetArrayLength(env, created) < 2) return 0;
    Viewport *vp = calloc(1, sizeof *vp);
    if (!vp) return 0;
    vp->tag = TAG_VIEWPORT;
    vp->session = session;
    vp->view = PRESETS[0];
    vp->reduced = reduced;
    jlong handle = handle_add(vp);
    if (!handle) {
        free(vp);
        return 0;
    }
    jlong values[2] = {s->bang_tick, s->pop_sound ? 1 : 0};
    (*env)->SetLongArrayRegion(env, created, 0, 2, values);
    return handle;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportDestroy)(JNIEnv *env, jobject self, jlong handle) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return;
    handle_remove(handle);
    free(vp);
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetReducedMotion)(JNIEnv *env, jobject self,
        jlong handle, jboolean reduced) {
    Viewport *vp = viewport_of(handle);
    if (vp) vp->reduced = reduced;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetSlowView)(JNIEnv *env, jobject self,
        jlong handle, jboolean slow) {
    Viewport *vp = viewport_of(handle);
    if (vp) vp->slow = slow;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetFrame)(JNIEnv *env, jobject self,
        jlong handle, jdouble w, jdouble h, jdouble top, jdouble bottom, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp || !(w > 0) || !(h > 0)) return JNI_FALSE;
    vp->width = w, vp->height = h;
    vp->framing++;
    put_double(env, out, "width", w);
    put_double(env, out, "height", h);
    return JNI_TRUE;
}

/* The crank turns with rpm (a twelfth as fast in slow view); the block rocks a little at idle. */
JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportStep)(JNIEnv *env, jobject self,
        jlong handle, jlong session, jdouble dt, jboolean paused, jboolean hidden, jobject out) {
    Viewport *vp = viewport_of(handle);
    Session *s = session_of(session);
    if (!vp || !s) return JNI_FALSE;
    double rpm = s->rpm;
    if (!paused && dt > 0) vp->crank = fmod(vp->crank + rpm / 60 * 2 * M_PI * dt / (vp->slow ? 12 : 1), 2 * M_PI);
    if (vp->model_state == STATE_PENDING && dt > 0) vp->pending_seconds += dt;
    put_bool(env, out, "render", rpm > 0 || !paused);
    put_double(env, out, "rock", vp->reduced ? 0 : 0.002 * sin(vp->crank) * (rpm > 0));
    put_double(env, out, "crankAngle", vp->crank);
    put_bool(env, out, "effectDirty", 0);
    put_int(env, out, "gestureMode", vp->gesture);
    put_bool(env, out, "framed", vp->width > 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportPopTransition)(JNIEnv *env, jobject self,
        jlong handle, jlong session, jboolean paused) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportScene)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = viewport_of(handle);
    Session *s = vp ? session_of(vp->session) : 0;
    if (!s) return JNI_FALSE;
    float half[3];
    block(vp, half);
    put_long(env, out, "drawCount", 1);
    put_long(env, out, "lightCount", 1);
    put_long(env, out, "meshCount", 1);
    put_long(env, out, "materialCount", 1);
    put_long(env, out, "segmentCount", 0);
    put_double(env, out, "contactShadowX", half[0] * 1.3);
    put_double(env, out, "contactShadowZ", half[2] * 1.3);
    put_double(env, out, "groundOffsetY", -half[1]);
    put_int(env, out, "engine", s->engine);
    put_int(env, out, "transmission", s->transmission);
    put_double(env, out, "seeThroughOpacity", 0.35);
    jclass c = (*env)->GetObjectClass(env, out);
    jfieldID id = (*env)->GetFieldID(env, c, "railShadows", "[D");
    jdoubleArray none = (*env)->NewDoubleArray(env, 0);
    if (id && none) (*env)->SetObjectField(env, out, id, none);
    return !(*env)->ExceptionCheck(env);
}

/* The block: 6 faces of 4 vertices (position, normal, uv) and 2 triangles each, the top (+y) last. */
void block_mesh(const float half[3], float *vertices, jint *indices) {
    static const int FACES[] = {0, 1, 3, 4, 5, 2};
    for (int f = 0; f < 6; f++) {
        int axis = FACES[f] / 2, u = (axis + 1) % 3, w = (axis + 2) % 3;
        float sign = FACES[f] % 2 ? -1.0f : 1.0f;
        for (int corner = 0; corner < 4; corner++) {
            float *v = vertices + (f * 4 + corner) * 8;
            float cu = corner == 1 || corner == 2 ? 1.0f : -1.0f, cw = corner >= 2 ? 1.0f : -1.0f;
            memset(v, 0, 8 * sizeof *v);
            v[axis] = sign * half[axis];
            v[u] = cu * half[u] * sign;
            v[w] = cw * half[w];
            v[3 + axis] = sign;
            v[6] = (cu + 1) / 2, v[7] = (cw + 1) / 2;
        }
        static const int QUAD[] = {0, 1, 2, 0, 2, 3};
        for (int i = 0; i < 6; i++) indices[f * 6 + i] = f * 4 + QUAD[i];
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportMeshInfo)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    if (!viewport_of(handle) || index != 0) return JNI_FALSE;
    put_long(env, out, "vertexFloatCount", 24 * 8);
    put_int(env, out, "vertexCount", 24);
    put_long(env, out, "indexCount", 36);
    put_long(env, out, "segmentCount", 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportMesh)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp || index != 0) return JNI_FALSE;
    float vertices[24 * 8], half[3], low[3];
    jint indices[36];
    block(vp, half);
    block_mesh(half, vertices, indices);
    for (int i = 0; i < 3; i++) low[i] = -half[i];
    put_floats(env, out, "vertices", vertices, 24 * 8);
    put_ints(env, out, "indices", indices, 36);
    put_floats(env, out, "boundsMin", low, 3);
    put_floats(env, out, "boundsMax", half, 3);
    put_int(env, out, "vertexCount", 24);
    put_int(env, out, "firstPaletteIndex", 0);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportMeshDeform)(JNIEnv *env, jobject self,
        jlong handle, jint index, jfloatArray out) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportMaterial)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    static const float STEEL[] = {0.42f, 0.44f, 0.48f};
    if (!viewport_of(handle) || index != 0) return JNI_FALSE;
    put_int(env, out, "kind", 0);
    put_floats(env, out, "colorLinear", STEEL, 3);
    put_int(env, out, "colorSrgb", 0xacb0b8);
    put_float(env, out, "roughness", 0.45f);
    put_float(env, out, "metalness", 0.8f);
    put_bool(env, out, "doubleSided", 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportDraw)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    if (!viewport_of(handle) || index != 0) return JNI_FALSE;
    put_int(env, out, "mesh", 0);
    put_int(env, out, "part", 0);
    put_int(env, out, "material", 0);
    put_int(env, out, "instanceOffset", 0);
    put_int(env, out, "instanceCount", 0);
    put_bool(env, out, "seeThrough", 1);
    put_bool(env, out, "frustumCulled", 0);
    put_int(env, out, "afterfireJet", -1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportLight)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    if (!viewport_of(handle) || index != 0) return JNI_FALSE;
    put_int(env, out, "afterfireJet", -1);
    return JNI_TRUE;
}

void rock_matrix(const Viewport *vp, float world[16]) {
    Session *s = session_of(vp->session);
    double rock = vp->reduced || !s || s->rpm <= 0 ? 0 : 0.002 * sin(vp->crank);
    float c = (float)cos(rock), n = (float)sin(rock);
    float matrix[16] = {1, 0, 0, 0, 0, c, n, 0, 0, -n, c, 0, 0, 0, 0, 1};
    memcpy(world, matrix, sizeof matrix);
}

/* The light sits above and in front of the block. */
JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportPose)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp || !session_of(vp->session)) return JNI_FALSE;
    float world[16];
    rock_matrix(vp, world);
    float light[3] = {0.0f, 1.5f, 1.2f}, intensity = 1.0f;
    jbyte visible = 1;
    put_floats(env, out, "worldMatrices", world, 16);
    put_bytes(env, out, "visible", &visible, 1);
    put_floats(env, out, "lightPositions", light, 3);
    put_floats(env, out, "lightIntensities", &intensity, 1);
    return !(*env)->ExceptionCheck(env);
}

static void orbit_eye(const View *v, double eye[3]) {
    eye[0] = v->pan[0] + v->radius * cos(v->phi) * sin(v->theta);
    eye[1] = v->pan[1] + v->radius * sin(v->phi);
    eye[2] = v->pan[2] + v->radius * cos(v->phi) * cos(v->theta);
}

static void normalize3(double v[3]) {
    double l = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    for (int i = 0; i < 3; i++) v[i] = l > 0 ? v[i] / l : 0;
}

static void cross(const double a[3], const double b[3], double out[3]) {
    out[0] = a[1] * b[2] - a[2] * b[1];
    out[1] = a[2] * b[0] - a[0] * b[2];
    out[2] = a[0] * b[1] - a[1] * b[0];
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportCamera)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return JNI_FALSE;
    double eye[3], f[3], r[3], u[3], up[3] = {0, 1, 0};
    orbit_eye(&vp->view, eye);
    for (int i = 0; i < 3; i++) f[i] = vp->view.pan[i] - eye[i];
    normalize3(f);
    cross(f, up, r);
    normalize3(r);
    cross(r, f, u);
    /* Column-major view matrix (world to camera). */
    double view[16] = {
        r[0], u[0], -f[0], 0, r[1], u[1], -f[1], 0, r[2], u[2], -f[2], 0,
        -(r[0] * eye[0] + r[1] * eye[1] + r[2] * eye[2]),
        -(u[0] * eye[0] + u[1] * eye[1] + u[2] * eye[2]),
        f[0] * eye[0] + f[1] * eye[1] + f[2] * eye[2], 1,
    };
    double aspect = vp->width > 0 && vp->height > 0 ? vp->width / vp->height : 1;
    double near = 0.05, top = near * tan(FOV_DEG * M_PI / 360);
    put_double(env, out, "aspect", aspect);
    put_doubles(env, out, "eye", eye, 3);
    put_doubles(env, out, "target", vp->view.pan, 3);
    put_doubles(env, out, "up", u, 3);
    put_double(env, out, "nearPlane", near);
    put_double(env, out, "far", 50);
    put_double(env, out, "left", -top * aspect);
    put_double(env, out, "right", top * aspect);
    put_double(env, out, "top", top);
    put_double(env, out, "bottom", -top);
    put_double(env, out, "viewOffsetY", 0);
    put_doubles(env, out, "view", view, 16);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportBounds)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return JNI_FALSE;
    float half[3];
    block(vp, half);
    double low[3] = {-half[0], -half[1], -half[2]}, high[3] = {half[0], half[1], half[2]};
    put_doubles(env, out, "min", low, 3);
    put_doubles(env, out, "max", high, 3);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportFramingRevision)(JNIEnv *env, jobject self,
        jlong handle) {
    Viewport *vp = viewport_of(handle);
    return vp ? vp->framing : 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewCreate)(JNIEnv *env, jobject self, jobject out) {
    write_view(env, out, &PRESETS[0]);
    return JNI_TRUE;
}

/* A new engine or transmission keeps the angles and distance but looks at the new centre. */
JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewForNewAssembly)(JNIEnv *env, jobject self,
        jdouble theta, jdouble phi, jdouble radius, jdouble pan_x, jdouble pan_y, jdouble pan_z, jobject out) {
    View v = legal((View){theta, phi, radius, {0, 0, 0}});
    write_view(env, out, &v);
    return JNI_TRUE;
}

/* Turn: dx, dy in dp, one radian per 100 dp of drag. */
JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportTurn)(JNIEnv *env, jobject self, jlong handle,
        jdouble dx, jdouble dy) {
    Viewport *vp = viewport_of(handle);
    if (!vp || !isfinite(dx) || !isfinite(dy)) return;
    vp->view.theta -= dx * 0.01;
    vp->view.phi += dy * 0.01;
    vp->view = legal(vp->view);
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportZoom)(JNIEnv *env, jobject self, jlong handle,
        jdouble factor) {
    Viewport *vp = viewport_of(handle);
    if (!vp || !(factor > 0) || !isfinite(factor)) return;
    vp->view.radius *= factor;
    vp->view = legal(vp->view);
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportShowPreset)(JNIEnv *env, jobject self,
        jlong handle, jint preset) {
    Viewport *vp = viewport_of(handle);
    if (vp && preset >= 0 && preset < 4) vp->view = PRESETS[preset];
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetView)(JNIEnv *env, jobject self, jlong handle,
        jdouble theta, jdouble phi, jdouble radius, jdouble pan_x, jdouble pan_y, jdouble pan_z) {
    Viewport *vp = viewport_of(handle);
    if (vp) vp->view = legal((View){theta, phi, radius, {pan_x, pan_y, pan_z}});
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportView)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return JNI_FALSE;
    write_view(env, out, &vp->view);
    return JNI_TRUE;
}

/* The preset whose angles the view holds (within about a degree), or -1. */
JNIEXPORT jint JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportMatchingPreset)(JNIEnv *env, jobject self,
        jlong handle) {
    Viewport *vp = viewport_of(handle);
    for (int p = 0; vp && p < 4; p++) {
        double dt = fabs(remainder(vp->view.theta - PRESETS[p].theta, 2 * M_PI));
        if ((dt < 0.02 || PRESETS[p].phi == MAX_PHI) && fabs(vp->view.phi - PRESETS[p].phi) < 0.02) return p;
    }
    return -1;
}

/*
 * Pointer phases 0 down, 1 move, 2 up. One pointer turns (1); with two, a move that mostly
 * changes their spread zooms (3), any other pans (2). The result is the gesture, or -1 for no hit.
 */
JNIEXPORT jint JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportPointer)(JNIEnv *env, jobject self,
        jlong handle, jint phase, jlong id, jdouble x, jdouble y) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return -1;
    int slot = -1;
    for (int i = 0; i < vp->pointers; i++)
        if (vp->id[i] == id) slot = i;
    if (phase == 0) {
        if (slot >= 0 || vp->pointers == 2 || !isfinite(x) || !isfinite(y)) return -1;
        slot = vp->pointers++;
        vp->id[slot] = id, vp->px[slot] = x, vp->py[slot] = y;
        return 0;
    }
    if (slot < 0) return -1;
    if (phase == 2) {
        vp->id[slot] = vp->id[1], vp->px[slot] = vp->px[1], vp->py[slot] = vp->py[1];
        if (--vp->pointers == 0) vp->gesture = 0;
        return 0;
    }
    if (phase != 1 || !isfinite(x) || !isfinite(y)) return -1;
    double dx = x - vp->px[slot], dy = y - vp->py[slot];
    if (vp->pointers == 1) {
        vp->gesture = 1;
        vp->view.theta -= dx * 0.01;
        vp->view.phi += dy * 0.01;
    } else {
        int other = 1 - slot;
        double before = hypot(vp->px[slot] - vp->px[other], vp->py[slot] - vp->py[other]);
        double after = hypot(x - vp->px[other], y - vp->py[other]);
        if (before > 0 && after > 0 && fabs(after - before) > 0.5 * hypot(dx, dy)) {
            vp->gesture = 3;
            vp->view.radius *= before / after;
        } else {
            vp->gesture = 2;
            vp->view.pan[0] -= dx * 0.002 * cos(vp->view.theta);
            vp->view.pan[2] += dx * 0.002 * sin(vp->view.theta);
            vp->view.pan[1] += dy * 0.002;
        }
    }
    vp->view = legal(vp->view);
    vp->px[slot] = x, vp->py[slot] = y;
    return vp->gesture;
}
