/*
 * Stand-in for the app's native core, the JNI library escore_jni (engine catalogue, simulation,
 * gear gate, tuning, audio, haptics and 3D viewport). The real core is not in the repository and
 * no registry serves it; this plain C replacement lets the app's Kotlin code run. It computes its
 * answers from its inputs with simple first-order models: no physics or sound design beyond that.
 *
 * This header holds what the stand-in's files share: the catalogue tables, the session state and
 * the helpers that write the Kotlin holder objects.
 */
#ifndef ESCORE_H
#define ESCORE_H

#include <jni.h>

#define JNI_NAME(cls, name) Java_io_elvero_enginesimulator_##cls##_##name

/* Catalogue (catalog.c). */
typedef struct {
    const char *key;
    int cylinders;
    int aspiration; /* 0 NA, 1 twin turbo, 2 single turbo */
    const char *layout;
    double idle, redline, tach_max, red_from;
} Engine;

typedef struct {
    const char *key;
    int kind; /* 0 manual, 1 automatic, 2 DCT */
    int max_drive;
    int position_count;
    int positions[12]; /* gear codes: 0 P, 1 R, 2 N, 3 D, 4.. forward gears 1.. */
    int default_position;
} Transmission;

typedef struct {
    int induction; /* 0 none, 1 turbo, 2 supercharger */
    double boost;
    double intake;
    int blowoff, crackle, valve;
} Tuning;

extern const Engine ENGINES[];
extern const int ENGINE_COUNT;
extern const int DEFAULT_ENGINE;
extern const Transmission TRANSMISSIONS[];
extern const int TRANSMISSION_COUNT;

enum { GEAR_P = 0, GEAR_R = 1, GEAR_N = 2, GEAR_D = 3, GEAR_FIRST = 4 };
enum { TX_MANUAL = 0, TX_AUTO = 1, TX_DCT = 2 };

Tuning default_tuning(int engine);
Tuning normalize_tuning(int engine, const Tuning *raw);
Tuning read_tuning(JNIEnv *env, jobject o);
int valve_row(int engine);
int transmission_has(const Transmission *t, int gear);
double needle_angle(double value, double scale_max);

/* Session (session.c). */
enum { IGN_OFF, IGN_CRANKING, IGN_RUNNING, IGN_STALLING, IGN_STALLED, IGN_STOPPING };

typedef struct {
    double x, y;
    int dragging, preview, label, seated, lever_miss;
    long long epoch;
    int last_request, last_requested, last_result, reject;
    int requested_pocket; /* pocket already requested during this seating, or -1 */
    int neutral_lane;
} Knob;

typedef struct Session {
    int tag;
    int engine, transmission, exhaust, tune, pop_sound, clutch_mode;
    int ign;
    double ign_timer;
    double rpm, display_rpm, speed, clutch;
    double throttle, brake, clutch_pedal;
    int gear, drive_gear;
    double shift_timer;
    int detail_hold;
    double detail_timer;
    int axes[4]; /* throttle, shift, valve, brake */
    Tuning tuning;
    double coolant, blip_timer;
    int fuel_cut, phase, detail;
    long long revision, bang_tick;
    int last_error;
    unsigned long long entropy;
    double gate_w, gate_h;
    Knob knob;
} Session;

Session *session_of(jlong token);
int session_running(const Session *s);
int request_gear(Session *s, int gear);
const Engine *session_engine(const Session *s);
const Transmission *session_transmission(const Session *s);

/* Gear gate (gate.c). */
void gate_reset(Session *s);
void gate_follow_gear(Session *s);

/* Viewport (viewport.c) and its model (model.c). */
typedef struct {
    double theta, phi, radius, pan[3];
} View;

/* A model package's one solid block: half extents and its surface. */
typedef struct {
    float half[3];
    float color[3], roughness, metalness;
} Block;

typedef struct {
    int tag;
    jlong session;
    View view;
    double width, height, crank;
    int reduced, slow, cutaway, theme, gesture;
    long long framing;
    int pointers;
    jlong id[2];
    double px[2], py[2];
    /* Model status: source, state (enum below) and failure as app/StageModelAbi.kt numbers them. */
    int model_source, model_state, model_failure, attached;
    long long token, scene_generation, studio_generation;
    double pending_seconds;
    Block block;
} Viewport;

enum { STATE_NONE = 0, STATE_PENDING = 1, STATE_READY = 2, STATE_FALLBACK = 3 };

extern const View PRESETS[];
Viewport *viewport_of(jlong handle);
/* The block's 24 vertices (position, normal, uv) and 36 indices; the top face's 6 come last. */
void block_mesh(const float half[3], float *vertices, jint *indices);
/* The node's world matrix: the block rocks a little about its long axis while the engine runs. */
void rock_matrix(const Viewport *vp, float world[16]);

/* Handles: every pointer handed to Kotlin is registered, so a stale or foreign token is refused. */
enum { TAG_SESSION = 0x5e55, TAG_AUDIO = 0xa0d1, TAG_HAPTIC = 0x4a97, TAG_VIEWPORT = 0x71e3, TAG_ASSET = 0xa55e };
jlong handle_add(void *object);
void *handle_find(jlong handle, int tag);
void handle_remove(jlong handle);

/* Holder access (jni_util.c). A missing field leaves its Java exception pending. */
void put_int(JNIEnv *env, jobject o, const char *field, jint v);
void put_long(JNIEnv *env, jobject o, const char *field, jlong v);
void put_double(JNIEnv *env, jobject o, const char *field, jdouble v);
void put_float(JNIEnv *env, jobject o, const char *field, jfloat v);
void put_bool(JNIEnv *env, jobject o, const char *field, int v);
void put_string(JNIEnv *env, jobject o, const char *field, const char *v);
jint get_int(JNIEnv *env, jobject o, const char *field);
jdouble get_double(JNIEnv *env, jobject o, const char *field);
/* Writes n values into the existing array field, never past its length. */
void put_ints(JNIEnv *env, jobject o, const char *field, const jint *v, int n);
void put_doubles(JNIEnv *env, jobject o, const char *field, const jdouble *v, int n);
void put_floats(JNIEnv *env, jobject o, const char *field, const jfloat *v, int n);
void put_bools(JNIEnv *env, jobject o, const char *field, const int *v, int n);
void put_bytes(JNIEnv *env, jobject o, const char *field, const jbyte *v, int n);

double clamp(double v, double lo, double hi);

#endif
