/*
 * Stand-in for the native core escore_jni (see escore.h): model packages and the model scene.
 * The app's assets hold models/index.json, naming each engine's package with its compressed and
 * raw lengths, and the packages, zlib streams that the Kotlin loader inflates. A package's raw
 * text is the plainest model: one solid block,
 *     escore-model 1
 *     block <half x> <half y> <half z>
 *     material <red> <green> <blue> <roughness> <metalness>
 * which this file parses into an asset, attaches to a viewport on request and serves through the
 * model calls as one node, one mesh, one material and one draw, with no textures, cylinders,
 * ports or outlets. The cutaway leaves the block's top face out of the draw. Studio lighting
 * comes from a small table of the four themes.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "escore.h"

/* Numbers of app/StageModelAbi.kt. */
enum { SOURCE_LEGACY = 0, SOURCE_MODEL = 1 };
enum { ATTACH_OK = 0, ATTACH_STALE = 1, ATTACH_MISMATCH = 2, ATTACH_FAILED = 3 };
enum { FAILURE_UNAVAILABLE = 1, FAILURE_MISSING = 2, FAILURE_INTEGRITY = 4, FAILURE_FORMAT = 5, FAILURE_MEMORY = 8 };
enum { SCALAR_U16 = 3, DRAW_FLAG_INDEXED = 1 };

typedef struct {
    int tag;
    int engine;
    Block block;
} Asset;

typedef struct {
    char file[64];
    long long compressed, raw;
} Package;

static long long next_token;

/* The value after "name": within [from, end), or 0. */
static const char *json_value(const char *from, const char *end, const char *name) {
    size_t n = strlen(name);
    for (const char *at = from; (at = strstr(at, "\"")) && at + n + 2 <= end; at++) {
        if (strncmp(at + 1, name, n) || at[n + 1] != '"') continue;
        const char *value = at + n + 2;
        while (value < end && strchr(" \t\r\n", *value)) value++;
        if (value >= end || *value != ':') continue;
        for (value++; value < end && strchr(" \t\r\n", *value); value++) {}
        return value < end ? value : 0;
    }
    return 0;
}

/* The engine's entry of index.json: {"packages": {"<key>": {"file": ..., "compressed": n, "raw": n}}}. */
static int find_package(JNIEnv *env, jint engine, jbyteArray index, Package *out) {
    if (engine < 0 || engine >= ENGINE_COUNT || !index) return 0;
    jsize n = (*env)->GetArrayLength(env, index);
    char *json = malloc(n + 1);
    if (!json) return 0;
    (*env)->GetByteArrayRegion(env, index, 0, n, (jbyte *)json);
    json[n] = 0;
    const char *end = json + strlen(json);
    const char *entry = json_value(json, end, ENGINES[engine].key);
    const char *close = entry && *entry == '{' ? strchr(entry, '}') : 0;
    const char *file = close ? json_value(entry, close, "file") : 0;
    const char *compressed = close ? json_value(entry, close, "compressed") : 0;
    const char *raw = close ? json_value(entry, close, "raw") : 0;
    int found = file && compressed && raw && sscanf(file, "\"%63[^\"]\"", out->file) == 1 &&
            sscanf(compressed, "%lld", &out->compressed) == 1 && sscanf(raw, "%lld", &out->raw) == 1;
    free(json);
    return found;
}

static int unit(float v) { return v >= 0 && v <= 1; }

static int parse_block(const char *text, Block *b) {
    int used = -1;
    sscanf(text, "escore-model 1 block %f %f %f material %f %f %f %f %f %n", &b->half[0], &b->half[1], &b->half[2],
            &b->color[0], &b->color[1], &b->color[2], &b->roughness, &b->metalness, &used);
    if (used < 0 || text[used]) return 0;
    for (int i = 0; i < 3; i++)
        if (!(b->half[i] > 0 && b->half[i] < 10) || !unit(b->color[i])) return 0;
    return unit(b->roughness) && unit(b->metalness);
}

JNIEXPORT jstring JNICALL JNI_NAME(core_JniAdvancedGateway, nativeModelPackageFile)(JNIEnv *env, jobject self,
        jint engine, jbyteArray index, jlongArray lengths) {
    Package p;
    if (!lengths || (*env)->GetArrayLength(env, lengths) < 2 || !find_package(env, engine, index, &p)) return 0;
    jlong values[2] = {p.compressed, p.raw};
    (*env)->SetLongArrayRegion(env, lengths, 0, 2, values);
    return (*env)->NewStringUTF(env, p.file);
}

/* Checks the package against its index entry and parses its block; 0 with a failure code otherwise. */
JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeModelAssetLoad)(JNIEnv *env, jobject self, jint engine,
        jbyteArray index, jbyteArray compressed, jbyteArray raw, jintArray failure) {
    Package p;
    Asset *asset = 0;
    char text[256];
    jint code = 0;
    jsize raw_length = raw ? (*env)->GetArrayLength(env, raw) : 0;
    if (!find_package(env, engine, index, &p) || !compressed || !raw) {
        code = FAILURE_MISSING;
    } else if ((*env)->GetArrayLength(env, compressed) != p.compressed || raw_length != p.raw) {
        code = FAILURE_INTEGRITY;
    } else if (raw_length >= (jsize)sizeof text) {
        code = FAILURE_FORMAT;
    } else if (!(asset = calloc(1, sizeof *asset))) {
        code = FAILURE_MEMORY;
    } else {
        (*env)->GetByteArrayRegion(env, raw, 0, raw_length, (jbyte *)text);
        text[raw_length] = 0;
        asset->tag = TAG_ASSET;
        asset->engine = engine;
        if (!parse_block(text, &asset->block)) code = FAILURE_FORMAT;
    }
    jlong handle = code ? 0 : handle_add(asset);
    if (!handle) {
        free(asset);
        if (!code) code = FAILURE_MEMORY;
        if (failure && (*env)->GetArrayLength(env, failure) > 0) (*env)->SetIntArrayRegion(env, failure, 0, 1, &code);
    }
    return handle;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeModelAssetRelease)(JNIEnv *env, jobject self, jlong asset) {
    Asset *a = handle_find(asset, TAG_ASSET);
    if (!a) return;
    handle_remove(asset);
    free(a);
}

/* A new request withdraws any model and waits for the package under a new token. */
JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportModelRequest)(JNIEnv *env, jobject self,
        jlong handle) {
    Viewport *vp = viewport_of(handle);
    if (!vp) return 0;
    vp->token = ++next_token;
    vp->model_source = SOURCE_LEGACY, vp->model_state = STATE_PENDING, vp->model_failure = 0;
    vp->attached = 0, vp->pending_seconds = 0;
    return vp->token;
}

static void fall_back(Viewport *vp, int failure) {
    vp->attached = 0;
    vp->model_source = SOURCE_LEGACY, vp->model_state = STATE_FALLBACK, vp->model_failure = failure;
}

/* The pending request's package becomes the viewport's model: a new scene and studio generation. */
JNIEXPORT jint JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportModelAttach)(JNIEnv *env, jobject self,
        jlong handle, jlong token, jlong asset) {
    Viewport *vp = viewport_of(handle);
    Session *s = vp ? session_of(vp->session) : 0;
    if (!s) return ATTACH_FAILED;
    if (token != vp->token || vp->model_state != STATE_PENDING) return ATTACH_STALE;
    Asset *a = handle_find(asset, TAG_ASSET);
    if (!a) {
        fall_back(vp, FAILURE_UNAVAILABLE);
        return ATTACH_FAILED;
    }
    if (a->engine != s->engine) {
        fall_back(vp, FAILURE_INTEGRITY);
        return ATTACH_MISMATCH;
    }
    vp->block = a->block;
    vp->attached = 1;
    vp->model_source = SOURCE_MODEL, vp->model_state = STATE_READY, vp->model_failure = 0;
    vp->scene_generation++, vp->studio_generation++;
    return ATTACH_OK;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportModelFail)(JNIEnv *env, jobject self,
        jlong handle, jlong token, jint failure) {
    Viewport *vp = viewport_of(handle);
    if (vp && token == vp->token) fall_back(vp, failure);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportModelStatus)(JNIEnv *env, jobject self,
        jlong handle, jlongArray out) {
    Viewport *vp = viewport_of(handle);
    if (!vp || !out || (*env)->GetArrayLength(env, out) < 9) return JNI_FALSE;
    jlong pending;
    memcpy(&pending, &vp->pending_seconds, sizeof pending);
    jlong values[9] = {vp->model_source, vp->model_state, vp->model_failure, vp->cutaway, vp->theme, vp->token,
            vp->scene_generation, vp->studio_generation, pending};
    (*env)->SetLongArrayRegion(env, out, 0, 9, values);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetModelCutaway)(JNIEnv *env, jobject self,
        jlong handle, jboolean on) {
    Viewport *vp = viewport_of(handle);
    if (vp) vp->cutaway = on;
}

/* A new theme is a new studio generation, so the app fetches its lighting again. */
JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeViewportSetStudioTheme)(JNIEnv *env, jobject self,
        jlong handle, jint theme) {
    Viewport *vp = viewport_of(handle);
    if (!vp || theme < 0 || theme >= 4 || theme == vp->theme) return;
    vp->theme = theme;
    vp->studio_generation++;
}

/* Model data (app/JniStageModelGateway.kt), answered from the attached block. */
static Viewport *model_of(jlong handle) {
    Viewport *vp = viewport_of(handle);
    return vp && vp->attached ? vp : 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelScene)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = model_of(handle);
    Session *s = vp ? session_of(vp->session) : 0;
    if (!s) return JNI_FALSE;
    const float *half = vp->block.half;
    double low[3] = {-half[0], -half[1], -half[2]}, high[3] = {half[0], half[1], half[2]};
    double shadow[6] = {0, -half[1], 0, half[0] * 1.3, half[2] * 1.3, 0.35};
    put_int(env, out, "engine", s->engine);
    put_int(env, out, "nodeCount", 1);
    put_int(env, out, "meshCount", 1);
    put_int(env, out, "materialCount", 1);
    put_int(env, out, "drawCapacity", 1);
    put_doubles(env, out, "boundsMin", low, 3);
    put_doubles(env, out, "boundsMax", high, 3);
    put_doubles(env, out, "contactShadow", shadow, 6);
    /* From the three-quarter preset, a quarter farther than the block's sphere fits the 35 degree view. */
    double sphere = sqrt(half[0] * half[0] + half[1] * half[1] + half[2] * half[2]);
    put_double(env, out, "orbitRadius", 1.25 * sphere / sin(17.5 * M_PI / 180));
    put_double(env, out, "orbitTheta", PRESETS[0].theta);
    put_double(env, out, "orbitPhi", PRESETS[0].phi);
    return !(*env)->ExceptionCheck(env);
}

/* A direct buffer the garbage collector owns, holding a copy of n bytes. */
static jobject direct_copy(JNIEnv *env, const void *data, jint n) {
    jclass c = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID allocate = c ? (*env)->GetStaticMethodID(env, c, "allocateDirect", "(I)Ljava/nio/ByteBuffer;") : 0;
    jobject buffer = allocate ? (*env)->CallStaticObjectMethod(env, c, allocate, n) : 0;
    void *bytes = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : 0;
    if (bytes) memcpy(bytes, data, n);
    return bytes ? buffer : 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelMesh)(JNIEnv *env, jobject self,
        jlong handle, jint index, jintArray counts, jfloatArray bounds, jobjectArray buffers) {
    Viewport *vp = model_of(handle);
    if (!vp || index != 0 || (*env)->GetArrayLength(env, counts) < 8 || (*env)->GetArrayLength(env, bounds) < 6 ||
            (*env)->GetArrayLength(env, buffers) < 3) return JNI_FALSE;
    float vertices[24 * 8];
    jint indices[36];
    const float *half = vp->block.half;
    block_mesh(half, vertices, indices);
    /* Vertex and index counts, 3 position floats at byte 0, bounds from them, 16-bit source indices, 32-byte stride, uv at 24. */
    jint ints[8] = {24, 36, 3, 0, 1, SCALAR_U16, 32, 24};
    float box[6] = {-half[0], -half[1], -half[2], half[0], half[1], half[2]};
    jobject vertex_buffer = direct_copy(env, vertices, sizeof vertices);
    jobject index_buffer = direct_copy(env, indices, sizeof indices);
    if (!vertex_buffer || !index_buffer) return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, counts, 0, 8, ints);
    (*env)->SetFloatArrayRegion(env, bounds, 0, 6, box);
    (*env)->SetObjectArrayElement(env, buffers, 0, vertex_buffer);
    (*env)->SetObjectArrayElement(env, buffers, 1, index_buffer);
    return !(*env)->ExceptionCheck(env);
}

/* Standard material, double-sided so that the cutaway shows the inside; no texture maps. */
JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelMaterial)(JNIEnv *env, jobject self,
        jlong handle, jint index, jobject out) {
    Viewport *vp = model_of(handle);
    if (!vp || index != 0) return JNI_FALSE;
    float color[4] = {vp->block.color[0], vp->block.color[1], vp->block.color[2], 1};
    put_int(env, out, "type", 0);
    put_floats(env, out, "color", color, 4);
    put_float(env, out, "roughness", vp->block.roughness);
    put_float(env, out, "metalness", vp->block.metalness);
    put_int(env, out, "side", 2);
    return !(*env)->ExceptionCheck(env);
}

/* The one node rocks as the legacy block does; its draw leaves the top face out in cutaway. */
JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelPose)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    Viewport *vp = model_of(handle);
    if (!vp) return JNI_FALSE;
    float world[16], normal[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1}, emissive = 1;
    rock_matrix(vp, world);
    for (int column = 0; column < 3; column++) memcpy(normal + column * 3, world + column * 4, 3 * sizeof *normal);
    jint draw[9] = {0, 0, 0, 0, vp->cutaway ? 30 : 36, 0, 0, 0, DRAW_FLAG_INDEXED};
    jbyte visible = 1;
    put_floats(env, out, "nodeWorld", world, 16);
    put_floats(env, out, "nodeNormal", normal, 9);
    put_bytes(env, out, "nodeVisible", &visible, 1);
    put_ints(env, out, "draws", draw, 9);
    put_floats(env, out, "emissiveIntensity", &emissive, 1);
    put_int(env, out, "instanceCount", 0);
    put_int(env, out, "drawCount", 1);
    put_int(env, out, "outletCount", 0);
    return !(*env)->ExceptionCheck(env);
}

/* The block has no cylinders, ports, turbo axes, heat bindings or outlets: every count stays 0. */
JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelEffects)(JNIEnv *env, jobject self,
        jlong handle, jobject out) {
    return model_of(handle) != 0;
}

#define NO_ITEM(name, ...) \
    JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, name)(JNIEnv *env, jobject self, __VA_ARGS__) { \
        return JNI_FALSE; \
    }

NO_ITEM(nativeModelCylinder, jlong vp, jint index, jobject out)
NO_ITEM(nativeModelPort, jlong vp, jint index, jdoubleArray out)
NO_ITEM(nativeModelTurboAxis, jlong vp, jint index, jdoubleArray out)
NO_ITEM(nativeModelHeatBinding, jlong vp, jint index, jobject out)
NO_ITEM(nativeModelOutletBinding, jlong vp, jint index, jobject out)
/* No effect input: the block has no combustion or afterfire to drive. */
NO_ITEM(nativeModelEffectFrame, jlong vp, jobject out)

JNIEXPORT jobject JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelTexture)(JNIEnv *env, jobject self,
        jlong vp, jint index, jintArray values) {
    return 0;
}

JNIEXPORT jobject JNICALL JNI_NAME(app_JniStageModelGateway, nativeModelTextureLevel)(JNIEnv *env, jobject self,
        jlong vp, jint texture, jint level, jintArray values) {
    return 0;
}

/* The four studios: clean, night, pit, blueprint. */
typedef struct {
    int dark;
    float exposure, environment, hemi, key, rim;
    float room[3], floor[3], key_color[3], rim_color[3], sky[3], ground[3];
} Studio;

static const Studio STUDIOS[] = {
    {0, 1.0f, 1.0f, 0.5f, 3.0f, 1.5f, {0.93f, 0.93f, 0.91f}, {0.85f, 0.85f, 0.83f}, {1, 0.98f, 0.95f},
            {0.9f, 0.95f, 1}, {0.95f, 0.97f, 1}, {0.6f, 0.58f, 0.55f}},
    {1, 1.3f, 0.5f, 0.3f, 2.0f, 2.5f, {0.06f, 0.08f, 0.12f}, {0.04f, 0.05f, 0.08f}, {0.85f, 0.9f, 1},
            {0.4f, 0.55f, 1}, {0.2f, 0.25f, 0.4f}, {0.05f, 0.05f, 0.08f}},
    {0, 1.1f, 0.8f, 0.4f, 2.8f, 1.2f, {0.55f, 0.5f, 0.45f}, {0.35f, 0.33f, 0.3f}, {1, 0.9f, 0.75f},
            {1, 0.8f, 0.6f}, {0.9f, 0.85f, 0.75f}, {0.35f, 0.3f, 0.25f}},
    {1, 1.0f, 0.7f, 0.5f, 2.2f, 1.8f, {0.1f, 0.25f, 0.45f}, {0.08f, 0.2f, 0.38f}, {0.9f, 0.95f, 1},
            {0.6f, 0.8f, 1}, {0.5f, 0.7f, 1}, {0.1f, 0.2f, 0.35f}},
};

/* Toward the key light (above, front left) and the rim light (behind, right). */
static const float KEY_DIRECTION[3] = {-0.5f, 0.8f, 0.4f}, RIM_DIRECTION[3] = {0.6f, 0.3f, -0.7f};

JNIEXPORT jboolean JNICALL JNI_NAME(app_JniStageModelGateway, nativeStudioLighting)(JNIEnv *env, jobject self,
        jint theme, jobject out) {
    if (theme < 0 || theme >= 4) return JNI_FALSE;
    const Studio *s = &STUDIOS[theme];
    put_int(env, out, "theme", theme);
    put_bool(env, out, "dark", s->dark);
    put_int(env, out, "toneMapping", 1);
    put_float(env, out, "exposure", s->exposure);
    put_float(env, out, "environmentIntensity", s->environment);
    put_float(env, out, "hemiIntensity", s->hemi);
    put_float(env, out, "keyIntensity", s->key);
    put_float(env, out, "rimIntensity", s->rim);
    put_floats(env, out, "room", s->room, 3);
    put_floats(env, out, "floor", s->floor, 3);
    put_floats(env, out, "keyColor", s->key_color, 3);
    put_floats(env, out, "keyDirection", KEY_DIRECTION, 3);
    put_floats(env, out, "rimColor", s->rim_color, 3);
    put_floats(env, out, "rimDirection", RIM_DIRECTION, 3);
    put_floats(env, out, "hemiSky", s->sky, 3);
    put_floats(env, out, "hemiGround", s->ground, 3);
    put_string(env, out, "environmentId", "");
    return !(*env)->ExceptionCheck(env);
}
