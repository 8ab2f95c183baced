/*
 * Stand-in for the native core escore_jni (see escore.h): the driving session. A first-order
 * model moves rpm toward a throttle goal and road speed toward what the coupled gear allows;
 * ignition, cranking, idle, limiter, stall and the gearbox rules give the phase and detail codes.
 */
#include <math.h>
#include <stdlib.h>
#include "escore.h"

/* Road speed per rpm for ratios 1..8; reverse uses the first. */
static const double KPH_PER_RPM[] = {0.0075, 0.012, 0.0175, 0.023, 0.028, 0.033, 0.038, 0.043};
/* Per drive-axis level (comfort, sport, sport+). */
static const double ENGINE_TAU[] = {0.35, 0.22, 0.14};
static const double UPSHIFT_AT[] = {0.55, 0.7, 0.88};
static const double BRAKE_KPH_PER_S[] = {28, 34, 40};

#define SPEED_SCALE 320.0
#define CLUTCH_READY 0.6

const Engine *session_engine(const Session *s) { return &ENGINES[s->engine]; }
const Transmission *session_transmission(const Session *s) { return &TRANSMISSIONS[s->transmission]; }

Session *session_of(jlong token) { return handle_find(token, TAG_SESSION); }

int session_running(const Session *s) { return s->ign == IGN_RUNNING || s->ign == IGN_STALLING; }

/* The ratio number in use: 1.. forward, reverse counts as 1, 0 when nothing drives the wheels. */
static int ratio_number(const Session *s) {
    if (s->gear == GEAR_R) return 1;
    if (s->gear == GEAR_D) return s->drive_gear;
    return s->gear >= GEAR_FIRST ? s->gear - GEAR_FIRST + 1 : 0;
}

static void hold_detail(Session *s, int detail, double seconds) {
    s->detail_hold = detail;
    s->detail_timer = seconds;
}

/* Result codes: 0 accepted, 1 unchanged, 2 needs the clutch, 3 unsupported, 5 engine off. */
int request_gear(Session *s, int gear) {
    const Transmission *t = session_transmission(s);
    if (!session_running(s)) return 5;
    if (!transmission_has(t, gear)) return 3;
    if (gear == s->gear) return 1;
    if (t->kind == TX_MANUAL && s->clutch_mode == 1 && gear != GEAR_N && s->clutch_pedal < CLUTCH_READY) return 2;
    int backwards = s->gear == GEAR_R || gear == GEAR_R || gear == GEAR_P;
    if (backwards && gear != GEAR_N && s->speed > 3) return 3;
    s->gear = gear;
    if (gear == GEAR_D) s->drive_gear = 1;
    if (gear != GEAR_N && s->speed > 1) {
        s->shift_timer = 0.3;
        hold_detail(s, 1, 0.3);
    } else if (gear != GEAR_N) {
        hold_detail(s, 4, 1.0);
    }
    if (t->kind == TX_MANUAL && gear != GEAR_N) s->knob.epoch++;
    s->revision++;
    return 0;
}

static int nudge_gear(Session *s, int direction) {
    const Transmission *t = session_transmission(s);
    if (direction != 1 && direction != -1) return 3;
    if (!session_running(s)) return 5;
    if (t->kind == TX_DCT && s->gear == GEAR_D) {
        int next = s->drive_gear + direction;
        if (next < 1 || next > t->max_drive) return 1;
        s->drive_gear = next;
        s->shift_timer = 0.2;
        hold_detail(s, 7, 1.0);
        s->revision++;
        return 0;
    }
    for (int i = 0; i < t->position_count; i++) {
        if (t->positions[i] != s->gear) continue;
        int next = i + direction;
        return next < 0 || next >= t->position_count ? 1 : request_gear(s, t->positions[next]);
    }
    return 3;
}

static int restart_denial(const Session *s) {
    return !session_running(s) && session_transmission(s)->kind == TX_MANUAL && s->clutch_mode == 1 &&
        s->gear != GEAR_N && s->clutch_pedal < CLUTCH_READY;
}

static int mode_sweep_ready(const Session *s) {
    return s->ign == IGN_RUNNING && s->speed < 1 && s->throttle == 0 && s->rpm < session_engine(s)->idle + 250;
}

static void set_transmission(Session *s, int t) {
    s->transmission = t;
    s->gear = TRANSMISSIONS[t].default_position;
    s->drive_gear = 1;
    gate_reset(s);
}

/* Overrun with pops on draws from the seeded generator whether this overrun pops. */
static int overrun_pops(Session *s) {
    s->entropy = s->entropy * 6364136223846793005ULL + 1442695040888963407ULL;
    return s->pop_sound && (s->entropy >> 33) % 4 != 0;
}

static int phase_of(Session *s, double c) {
    const Engine *e = session_engine(s);
    switch (s->ign) {
    case IGN_OFF: return 0;
    case IGN_CRANKING: return 1;
    case IGN_STOPPING: return 2;
    case IGN_STALLED: return 9;
    case IGN_STALLING: return 10;
    }
    if (s->fuel_cut) return 3;
    if (s->throttle == 0 && c > 0.5 && s->rpm > e->idle + 1500) {
        if (s->phase == 4 || s->phase == 5) return s->phase;
        return overrun_pops(s) ? 4 : 5;
    }
    return 7;
}

/* Moves the ignition to a state other than running; the phase follows at once. */
static void stop_engine(Session *s, int state) {
    s->ign = state;
    s->ign_timer = 0;
    s->fuel_cut = 0;
    s->blip_timer = 0;
    s->phase = phase_of(s, 0);
}

static void step(Session *s, double dt) {
    const Engine *e = session_engine(s);
    const Transmission *t = session_transmission(s);
    int n = ratio_number(s);
    double k = n ? KPH_PER_RPM[n - 1] : 0;
    double throttle = s->blip_timer > 0 ? fmax(s->throttle, 0.55) : s->throttle;
    s->blip_timer -= dt;
    s->shift_timer -= dt;
    s->detail_timer -= dt;
    s->ign_timer += dt;

    /* Coupling: the automatic clutch closes as rpm rises; a direct clutch follows the pedal. */
    double c = 0;
    if (s->ign == IGN_RUNNING && k > 0) {
        double slip = clamp((s->rpm - e->idle * 1.05) / (0.3 * (e->redline - e->idle)), 0, 1);
        if (t->kind != TX_MANUAL) c = slip;
        else c = s->clutch_mode ? 1 - s->clutch_pedal : fmin(slip, 1 - s->clutch_pedal);
        if (s->shift_timer > 0) c *= 0.5;
    }
    s->clutch = c;

    switch (s->ign) {
    case IGN_CRANKING:
        s->rpm += (250 - s->rpm) * fmin(1, dt / 0.1);
        if (s->ign_timer >= 0.5) {
            s->ign = IGN_RUNNING;
            s->rpm = e->idle * 0.9;
        }
        break;
    case IGN_RUNNING: {
        double goal = e->idle + throttle * (e->redline + 150 - e->idle);
        s->fuel_cut = s->rpm >= e->redline - 1;
        if (s->fuel_cut) goal = e->redline - 400;
        double engine_goal = (1 - c) * goal + c * (k > 0 ? s->speed / k : 0);
        s->rpm = fmin(e->redline, s->rpm + (engine_goal - s->rpm) * fmin(1, dt / ENGINE_TAU[s->axes[0]]));
        if (c > 0) s->speed += (c * goal * k - s->speed) * fmin(1, dt / (1.5 + 0.7 * n));
        if (c > 0.5 && s->rpm < e->idle * 0.5) stop_engine(s, IGN_STALLING);
        /* Automatic shifts follow the rpm the wheels hold in the current ratio. */
        if (s->gear == GEAR_D && s->shift_timer <= 0) {
            double wheel_rpm = s->speed / k;
            if (wheel_rpm > e->redline * UPSHIFT_AT[s->axes[1]] && s->drive_gear < t->max_drive) {
                s->drive_gear++;
                s->shift_timer = 0.3;
                hold_detail(s, 5, 1.0);
            } else if (wheel_rpm < e->idle * 1.4 && s->drive_gear > 1) {
                s->drive_gear--;
                s->shift_timer = 0.3;
                hold_detail(s, 5, 1.0);
            }
        }
        break;
    }
    case IGN_STALLING:
        s->rpm = fmax(0, s->rpm - (s->rpm / 0.15 + 200) * dt);
        if (s->ign_timer >= 0.3) {
            s->ign = IGN_STALLED;
            s->rpm = 0;
        }
        break;
    default:
        s->rpm = fmax(0, s->rpm - (s->rpm / 0.3 + 300) * dt);
        if (s->ign == IGN_STOPPING && s->rpm == 0) s->ign = IGN_OFF;
    }
    if (c <= 0) s->speed -= (s->speed / 25.0 + 0.5) * dt;
    s->speed = fmax(0, s->speed - s->brake * BRAKE_KPH_PER_S[s->axes[3]] * dt);
    s->display_rpm += (s->rpm - s->display_rpm) * fmin(1, dt / 0.08);

    /* Coolant warms with running and load, and cools slowly when off. */
    if (session_running(s)) s->coolant = fmin(1, s->coolant + dt * (0.01 + 0.03 * s->rpm / e->redline));
    else s->coolant = fmax(0, s->coolant - dt * 0.002);

    int was = s->phase;
    s->phase = phase_of(s, c);
    if (s->phase == 4 && was != 4) s->bang_tick++;
}

static int detail_of(const Session *s) {
    const Transmission *t = session_transmission(s);
    if (!session_running(s)) return 0;
    if (s->detail_timer > 0) return s->detail_hold;
    if (t->kind == TX_MANUAL && s->gear != GEAR_N && s->clutch_pedal >= CLUTCH_READY) return s->speed < 1 ? 9 : 3;
    if (s->gear == GEAR_P) return 6;
    if ((s->gear == GEAR_D || s->gear == GEAR_R) && s->brake > 0 && s->throttle > 0 && s->speed < 1) return 8;
    return 0;
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniGateway, nativeCreateSession)(JNIEnv *env, jobject self) {
    Session *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->tag = TAG_SESSION;
    s->engine = DEFAULT_ENGINE;
    s->tuning = default_tuning(DEFAULT_ENGINE);
    s->pop_sound = 1;
    s->gate_w = 180;
    s->gate_h = 220;
    set_transmission(s, 0);
    jlong token = handle_add(s);
    if (!token) free(s);
    return token;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniGateway, nativeDestroySession)(JNIEnv *env, jobject self, jlong token) {
    Session *s = session_of(token);
    if (!s) return;
    handle_remove(token);
    free(s);
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeLastError)(JNIEnv *env, jobject self, jlong token) {
    Session *s = session_of(token);
    return s ? s->last_error : 0;
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniGateway, nativeRevision)(JNIEnv *env, jobject self, jlong token) {
    Session *s = session_of(token);
    return s ? s->revision : 0;
}

static double unit(double v) { return clamp(v, 0, 1); }

/* An argument the core cannot take is kept as the session's last error. */
static int invalid(Session *s) {
    s->last_error = 1;
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniGateway, nativeCommand)(JNIEnv *env, jobject self, jlong token, jint op,
        jint i, jdouble d) {
    Session *s = session_of(token);
    if (!s) return 0;
    int result = 0;
    switch (op) {
    case 1: /* SET_ENGINE */
        if (i < 0 || i >= ENGINE_COUNT) return invalid(s);
        if (session_running(s) || s->ign == IGN_CRANKING) stop_engine(s, IGN_STOPPING);
        s->engine = i;
        s->tuning = default_tuning(i);
        break;
    case 2: /* SET_TRANSMISSION */
        if (i < 0 || i >= TRANSMISSION_COUNT) return invalid(s);
        set_transmission(s, i);
        break;
    case 3: s->exhaust = (int)clamp(i, 0, 2); break; /* SET_EXHAUST */
    case 4: s->tune = (int)clamp(i, 0, 2); break; /* SET_TUNE */
    case 5: s->pop_sound = i != 0; break; /* SET_POP_SOUND */
    case 6: s->clutch_mode = i == 1; break; /* SET_CLUTCH_MODE: 0 automatic, 1 direct */
    case 7: /* TOGGLE_IGNITION: 1 when starting, 0 when stopping */
        if (s->ign == IGN_RUNNING || s->ign == IGN_CRANKING || s->ign == IGN_STALLING) {
            stop_engine(s, IGN_STOPPING);
        } else {
            stop_engine(s, IGN_CRANKING);
            result = 1;
        }
        break;
    case 8: s->throttle = unit(d); break; /* SET_THROTTLE */
    case 9: s->brake = unit(d); break; /* SET_BRAKE */
    case 10: s->clutch_pedal = unit(d); break; /* SET_CLUTCH_PEDAL */
    case 14: /* SETTLE_CONTROLS: ends a gate drag and releases every pedal */
        s->knob.dragging = 0;
        gate_follow_gear(s);
        /* fall through */
    case 11: s->throttle = s->brake = 0; /* RELEASE_PEDALS; fall through */
    case 15: /* RELEASE_CLUTCH_PEDAL */
    case 20: s->clutch_pedal = 0; break; /* CANCEL_CLUTCH_PEDAL */
    case 12: return request_gear(s, i); /* REQUEST_GEAR */
    case 13: return nudge_gear(s, i); /* NUDGE_GEAR */
    case 16: { /* SET_DRIVE_AXES: throttle | shift << 8 | valve << 16 | brake << 24 */
        int a[4] = {i & 0xff, (i >> 8) & 0xff, (i >> 16) & 0xff, (i >> 24) & 0xff};
        if (a[0] > 2 || a[1] > 2 || a[2] > 3 || a[3] > 2) return invalid(s);
        for (int k = 0; k < 4; k++) s->axes[k] = a[k];
        break;
    }
    case 17: /* ARM_STANDSTILL_BLIP */
        if (!mode_sweep_ready(s)) return 0;
        s->blip_timer = 0.45;
        result = 1;
        break;
    case 18: return 0; /* CANCEL_LAUNCH: the stand-in has no launch control to cancel */
    case 19: return restart_denial(s); /* RESTART_DENIAL: 1 when a start needs the clutch */
    default: return invalid(s);
    }
    s->revision++;
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniGateway, nativeFrame)(JNIEnv *env, jobject self, jlong token, jdouble dt,
        jboolean paused, jboolean hidden) {
    Session *s = session_of(token);
    if (!s || paused || !(dt > 0)) return;
    /* Long gaps run in steps of at most 50 ms so the first-order model stays stable. */
    for (double left = fmin(dt, 1.0); left > 1e-9; left -= 0.05) step(s, fmin(left, 0.05));
    gate_follow_gear(s);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeReadView)(JNIEnv *env, jobject self, jlong token, jobject v) {
    Session *s = session_of(token);
    if (!s) return JNI_FALSE;
    const Engine *e = session_engine(s);
    const Transmission *t = session_transmission(s);
    int running = session_running(s), manual = t->kind == TX_MANUAL;
    int on = s->ign == IGN_CRANKING || s->ign == IGN_STALLING || s->ign == IGN_STALLED;
    double led_from = 0.55 * e->redline;
    int led = running ? (int)clamp(ceil(16 * (s->rpm - led_from) / (0.98 * e->redline - led_from)), 0, 16) : 0;
    int telltales = (on ? 2 | 4 : 0) | (running && s->coolant < 0.25 ? 1 : 0);
    int clutch_blink = s->ign == IGN_STALLED && restart_denial(s) ? 16 : 0;

    put_long(env, v, "revision", s->revision);
    put_double(env, v, "rpm", s->rpm);
    put_double(env, v, "displayRpm", s->display_rpm);
    put_double(env, v, "throttle", s->throttle);
    put_double(env, v, "clutch", s->clutch);
    put_double(env, v, "brake", s->brake);
    put_double(env, v, "clutchPedal", s->clutch_pedal);
    put_bool(env, v, "clutchPedalVisible", manual && s->clutch_mode == 1);
    put_bool(env, v, "running", running);
    put_bool(env, v, "crackleReady", running && s->pop_sound);
    put_bool(env, v, "modeSweepReady", mode_sweep_ready(s));
    put_bool(env, v, "popSoundOn", s->pop_sound);
    put_bool(env, v, "ignitionCranking", s->ign == IGN_CRANKING);
    put_bool(env, v, "autoClutch", manual && s->clutch_mode == 0);
    put_bool(env, v, "clutchReady", !manual || s->clutch_mode == 0 || s->clutch_pedal >= CLUTCH_READY);
    put_double(env, v, "clutchBiteStart", 0.35);
    put_double(env, v, "clutchBiteOpen", 0.65);
    put_double(env, v, "speedKph", s->speed);
    put_int(env, v, "telltales", telltales | clutch_blink);
    put_int(env, v, "telltalesBlink", clutch_blink);
    put_int(env, v, "ledLit", led);
    put_bool(env, v, "ledBlink", s->fuel_cut);
    put_int(env, v, "shiftLampsLit", (led * 5 + 8) / 16);
    put_bool(env, v, "shiftLampsBlink", s->fuel_cut);
    put_int(env, v, "ledMode", s->fuel_cut ? 1 : 0);
    put_int(env, v, "coolantLevel", s->coolant < 0.3 ? 0 : s->coolant < 0.7 ? 1 : 2);
    put_double(env, v, "coolantNeedle", clamp(s->coolant, 0, 1));
    put_double(env, v, "coolantDisplay", 20 + 70 * s->coolant);
    put_int(env, v, "engine", s->engine);
    put_int(env, v, "transmission", s->transmission);
    put_int(env, v, "transmissionKind", t->kind);
    put_int(env, v, "exhaust", s->exhaust);
    put_int(env, v, "tune", s->tune);
    put_int(env, v, "clutchMode", s->clutch_mode);
    put_int(env, v, "gear", s->gear);
    put_int(env, v, "driveGear", s->gear == GEAR_R ? -1 : ratio_number(s));
    put_int(env, v, "labelDriveNumber", s->gear == GEAR_D ? s->drive_gear : 0);
    put_int(env, v, "labelGear", s->gear);
    put_int(env, v, "phase", s->phase);
    put_int(env, v, "detail", detail_of(s));
    put_int(env, v, "fuelCut", s->fuel_cut);
    put_int(env, v, "assistPhase", 0);
    put_int(env, v, "driveThrottle", s->axes[0]);
    put_int(env, v, "driveShift", s->axes[1]);
    put_int(env, v, "driveValve", s->axes[2]);
    put_int(env, v, "driveBrake", s->axes[3]);
    put_double(env, v, "tachLabelStepRpm", e->tach_max > 10000 ? 2000 : 1000);
    put_double(env, v, "needleDeg", needle_angle(s->rpm, e->tach_max));
    put_double(env, v, "speedNeedleDeg", needle_angle(s->speed, SPEED_SCALE));
    put_double(env, v, "launchMarkDeg", needle_angle(e->redline * 0.5, e->tach_max));
    put_double(env, v, "launchCeilingRpm", 0);
    put_int(env, v, "launchCue", 0);
    put_int(env, v, "launchPhase", 0);
    put_double(env, v, "tachScaleMax", e->tach_max);
    put_double(env, v, "speedScaleMax", SPEED_SCALE);
    put_double(env, v, "tachRedlineRpm", e->redline);
    put_double(env, v, "tachRedFromDeg", needle_angle(e->red_from, e->tach_max));
    put_int(env, v, "audibleValvePart", s->tuning.valve && s->axes[2] != 3);
    put_int(env, v, "audibleCrackleMap", s->pop_sound ? s->tuning.crackle : 0);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL JNI_NAME(core_JniGateway, nativeSetEngineTuning)(JNIEnv *env, jobject self, jlong token, jobject tuning) {
    Session *s = session_of(token);
    if (!s) return;
    if (tuning) {
        Tuning raw = read_tuning(env, tuning);
        s->tuning = normalize_tuning(s->engine, &raw);
    } else {
        s->tuning = default_tuning(s->engine);
    }
    s->revision++;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniGateway, nativeSeedPopEntropy)(JNIEnv *env, jobject self, jlong token, jlong entropy) {
    Session *s = session_of(token);
    if (s) s->entropy = (unsigned long long)entropy;
}
