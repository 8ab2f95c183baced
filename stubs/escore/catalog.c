/*
 * Stand-in for the native core escore_jni (see escore.h): the engine and transmission catalogue,
 * engine tunings, drive-mode axes, the clutch pedal calibration and the dial angle.
 */
#include <math.h>
#include <string.h>
#include "escore.h"

/* The engine and transmission keys the Kotlin side knows (cockpit/CockpitPresentation.kt). */
const Engine ENGINES[] = {
    {"i4-turbo", 4, 2, "I4", 850, 6800, 8000, 6500},
    {"v6-mid", 6, 0, "V6", 750, 7000, 8000, 6500},
    {"v8-low", 8, 0, "V8", 650, 6200, 7000, 5800},
    {"i5-turbo", 5, 2, "I5", 800, 7000, 8000, 6500},
    {"rotary-2", 2, 0, "R2", 900, 9000, 10000, 8500},
    {"f6-40", 6, 0, "F6", 900, 9000, 10000, 8500},
    {"v8-40", 8, 1, "V8", 800, 8000, 9000, 7500},
    {"i4-high", 4, 0, "I4", 900, 9000, 10000, 8500},
    {"i6-twin", 6, 1, "I6", 700, 7000, 8000, 6500},
    {"i3-compact", 3, 2, "I3", 850, 6500, 7000, 6000},
    {"v10-high", 10, 0, "V10", 800, 8700, 10000, 8200},
    {"v12-smooth", 12, 0, "V12", 700, 7500, 8000, 7000},
};
const int ENGINE_COUNT = sizeof ENGINES / sizeof ENGINES[0];
const int DEFAULT_ENGINE = 0;

const Transmission TRANSMISSIONS[] = {
    {"at8", TX_AUTO, 8, 4, {GEAR_P, GEAR_R, GEAR_N, GEAR_D}, GEAR_P},
    {"mt5", TX_MANUAL, 5, 7, {GEAR_R, GEAR_N, 4, 5, 6, 7, 8}, GEAR_N},
    {"mt6", TX_MANUAL, 6, 8, {GEAR_R, GEAR_N, 4, 5, 6, 7, 8, 9}, GEAR_N},
    {"dct7", TX_DCT, 7, 3, {GEAR_R, GEAR_N, GEAR_D}, GEAR_N},
};
const int TRANSMISSION_COUNT = sizeof TRANSMISSIONS / sizeof TRANSMISSIONS[0];

static const char *EXHAUST_KEYS[] = {"stock", "short", "long"};
static const char *TUNE_KEYS[] = {"stock", "street", "track"};

/* Charger levels: off, small, large boost in bar. */
static const double LEVEL_BOOST[] = {0.0, 0.5, 1.0};

int transmission_has(const Transmission *t, int gear) {
    for (int i = 0; i < t->position_count; i++)
        if (t->positions[i] == gear) return 1;
    return 0;
}

double needle_angle(double value, double scale_max) {
    if (!(scale_max > 0)) return -120.0;
    return -120.0 + 240.0 * clamp(value / scale_max, 0.0, 1.0);
}

static int valid_engine(int e) { return e >= 0 && e < ENGINE_COUNT; }

static int rotary(int e) { return ENGINES[e].layout[0] == 'R'; }

/* The kind of charger an engine takes: its own turbo, else a supercharger. */
static int charger_kind(int e) { return ENGINES[e].aspiration ? 1 : 2; }

int valve_row(int e) { return !rotary(e) && ENGINES[e].cylinders >= 6; }

Tuning default_tuning(int e) {
    Tuning t = {0, 0.0, 0.0, 0, 0, 0};
    if (ENGINES[e].aspiration) {
        t.induction = 1;
        t.boost = LEVEL_BOOST[ENGINES[e].aspiration == 1 ? 2 : 1];
        t.blowoff = 1;
    }
    return t;
}

static int charger_level(const Tuning *t) {
    if (t->induction == 0 || !(t->boost > 0)) return 0;
    return t->boost <= 0.75 ? 1 : 2;
}

static int intake_level(double v) {
    if (!(v >= 0.25)) return 0;
    return v < 0.75 ? 1 : 2;
}

Tuning read_tuning(JNIEnv *env, jobject o) {
    Tuning t;
    t.induction = get_int(env, o, "induction");
    t.boost = get_double(env, o, "boost");
    t.intake = get_double(env, o, "intakeLevel");
    t.blowoff = get_int(env, o, "blowoff");
    t.crackle = get_int(env, o, "crackleMap");
    t.valve = get_int(env, o, "valve");
    return t;
}

static void write_tuning(JNIEnv *env, jobject o, const Tuning *t) {
    put_int(env, o, "induction", t->induction);
    put_double(env, o, "boost", t->boost);
    put_double(env, o, "intakeLevel", t->intake);
    put_int(env, o, "blowoff", t->blowoff);
    put_int(env, o, "crackleMap", t->crackle);
    put_int(env, o, "valve", t->valve);
}

/* Out-of-range or missing values (-1, NaN) take the engine's factory value; the rest is made legal. */
Tuning normalize_tuning(int e, const Tuning *raw) {
    Tuning d = default_tuning(e), t = *raw;
    if (t.induction < 0 || t.induction > 2) t.induction = d.induction;
    if (isnan(t.boost)) t.boost = d.boost;
    if (isnan(t.intake)) t.intake = d.intake;
    if (t.blowoff < 0 || t.blowoff > 2) t.blowoff = d.blowoff;
    if (t.crackle < 0 || t.crackle > 2) t.crackle = d.crackle;
    if (t.valve < 0 || t.valve > 1) t.valve = d.valve;
    if (rotary(e)) return d;
    t.boost = t.induction ? clamp(t.boost, LEVEL_BOOST[1], LEVEL_BOOST[2]) : 0.0;
    if (t.induction != 1) t.blowoff = 0;
    t.intake = intake_level(t.intake) * 0.5;
    if (!valve_row(e)) t.valve = 0;
    return t;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeApiVersion)(JNIEnv *env, jobject self) {
    return 6;
}

JNIEXPORT jstring JNICALL JNI_NAME(core_JniGateway, nativeCoreVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "escore stand-in 6.0");
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeEngineCount)(JNIEnv *env, jobject self) {
    return ENGINE_COUNT;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeEngineInfo)(JNIEnv *env, jobject self, jint e, jobject out) {
    if (!valid_engine(e)) return JNI_FALSE;
    const Engine *g = &ENGINES[e];
    put_int(env, out, "id", e);
    put_string(env, out, "key", g->key);
    put_int(env, out, "cylinders", g->cylinders);
    put_int(env, out, "aspiration", g->aspiration);
    put_string(env, out, "layout", g->layout);
    put_double(env, out, "idleRpm", g->idle);
    put_double(env, out, "redlineRpm", g->redline);
    put_double(env, out, "tachScaleMax", g->tach_max);
    put_double(env, out, "tachRedFromRpm", g->red_from);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeEngineFromKey)(JNIEnv *env, jobject self, jstring key) {
    if (!key) return -1;
    const char *k = (*env)->GetStringUTFChars(env, key, 0);
    int found = -1;
    for (int i = 0; k && i < ENGINE_COUNT; i++)
        if (strcmp(ENGINES[i].key, k) == 0) found = i;
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    return found;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeDefaultEngine)(JNIEnv *env, jobject self) {
    return DEFAULT_ENGINE;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeTransmissionCount)(JNIEnv *env, jobject self) {
    return TRANSMISSION_COUNT;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeTransmissionInfo)(JNIEnv *env, jobject self, jint t, jobject out) {
    if (t < 0 || t >= TRANSMISSION_COUNT) return JNI_FALSE;
    const Transmission *x = &TRANSMISSIONS[t];
    put_int(env, out, "id", t);
    put_int(env, out, "kind", x->kind);
    put_bool(env, out, "hasClutch", x->kind == TX_MANUAL);
    put_bool(env, out, "autoShift", x->kind != TX_MANUAL);
    put_int(env, out, "maxDrive", x->max_drive);
    put_int(env, out, "positionCount", x->position_count);
    put_int(env, out, "defaultPosition", x->default_position);
    put_string(env, out, "key", x->key);
    put_ints(env, out, "positions", x->positions, x->position_count);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jstring JNICALL JNI_NAME(core_JniGateway, nativeExhaustKey)(JNIEnv *env, jobject self, jint x) {
    return (*env)->NewStringUTF(env, x >= 0 && x < 3 ? EXHAUST_KEYS[x] : "");
}

JNIEXPORT jstring JNICALL JNI_NAME(core_JniGateway, nativeTuneKey)(JNIEnv *env, jobject self, jint t) {
    return (*env)->NewStringUTF(env, t >= 0 && t < 3 ? TUNE_KEYS[t] : "");
}

/* 1 when the switch needs a reward: any engine but the default one; -1 for unknown engines. */
JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeEngineSwitch)(JNIEnv *env, jobject self, jint from, jint to) {
    if (!valid_engine(from) || !valid_engine(to)) return -1;
    return to != from && to != DEFAULT_ENGINE;
}

JNIEXPORT jdouble JNICALL JNI_NAME(core_JniGateway, nativeNeedleAngle)(JNIEnv *env, jobject self, jdouble rpm, jdouble max) {
    return needle_angle(rpm, max);
}

/* Presets per mode (throttle, shift, valve, brake); custom without axes gets its own default. */
JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeDriveModeAxes)(JNIEnv *env, jobject self, jint mode,
        jboolean has_custom, jint throttle, jint shift, jint valve, jint brake, jobject out) {
    int axes[4];
    if (mode >= 0 && mode <= 2) {
        for (int i = 0; i < 4; i++) axes[i] = mode;
    } else if (mode == 3 && has_custom) {
        if (throttle < 0 || throttle > 2 || shift < 0 || shift > 2 || brake < 0 || brake > 2 || valve < 0 || valve > 3)
            return JNI_FALSE;
        axes[0] = throttle, axes[1] = shift, axes[2] = valve, axes[3] = brake;
    } else if (mode == 3) {
        axes[0] = 2, axes[1] = 0, axes[2] = 3, axes[3] = 1;
    } else {
        return JNI_FALSE;
    }
    put_int(env, out, "throttle", axes[0]);
    put_int(env, out, "shift", axes[1]);
    put_int(env, out, "valve", axes[2]);
    put_int(env, out, "brake", axes[3]);
    return JNI_TRUE;
}

/* Finger travel to pedal: a small dead zone at the top, full pedal before the end of travel. */
JNIEXPORT jdouble JNICALL JNI_NAME(core_JniGateway, nativeClutchPedalAmount)(JNIEnv *env, jobject self, jdouble finger) {
    return clamp((finger - 0.05) / 0.85, 0.0, 1.0);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeDefaultEngineTuning)(JNIEnv *env, jobject self, jint e, jobject out) {
    if (!valid_engine(e)) return JNI_FALSE;
    Tuning t = default_tuning(e);
    write_tuning(env, out, &t);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeNormalizeEngineTuning)(JNIEnv *env, jobject self, jint e,
        jobject raw, jobject out) {
    if (!valid_engine(e)) return JNI_FALSE;
    Tuning t = default_tuning(e);
    if (raw) {
        Tuning r = read_tuning(env, raw);
        t = normalize_tuning(e, &r);
    }
    write_tuning(env, out, &t);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeEngineTuningRows)(JNIEnv *env, jobject self, jint e, jobject out) {
    if (!valid_engine(e)) return JNI_FALSE;
    int tunable = !rotary(e);
    put_bool(env, out, "crackleMap", tunable);
    put_bool(env, out, "charger", tunable);
    put_bool(env, out, "intake", tunable);
    put_bool(env, out, "valve", valve_row(e));
    put_int(env, out, "crackleChoices", tunable ? 7 : 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeChargerLevelTuning)(JNIEnv *env, jobject self, jint e,
        jint level, jobject inout) {
    if (!valid_engine(e) || rotary(e) || level < 0 || level > 2) return JNI_FALSE;
    Tuning r = read_tuning(env, inout);
    Tuning t = normalize_tuning(e, &r);
    t.induction = level ? charger_kind(e) : 0;
    t.boost = LEVEL_BOOST[level];
    t.blowoff = t.induction == 1 ? (t.blowoff ? t.blowoff : 1) : 0;
    write_tuning(env, inout, &t);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeChargerLevelOf)(JNIEnv *env, jobject self, jint e, jobject tuning) {
    if (!valid_engine(e) || !tuning) return 0;
    Tuning r = read_tuning(env, tuning);
    Tuning t = normalize_tuning(e, &r);
    return charger_level(&t);
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeIntakeLevelOf)(JNIEnv *env, jobject self, jdouble v) {
    return intake_level(v);
}
