/*
 * Stand-in for the native core escore_jni (see escore.h): the manual gear gate. Forward gears
 * sit in pairs (odd at the top, even at the bottom) in lanes joined by the neutral rail, reverse
 * in the last lane. A drag keeps the knob on the rails, seats it in a pocket and requests that
 * pocket's gear; pulling it out of the engaged pocket returns the gearbox to neutral.
 */
#include <math.h>
#include <string.h>
#include "escore.h"

typedef struct {
    int lanes, pockets;
    double radius, width, height, top, neutral, bottom;
    double lane_x[4], lane_min[4], lane_max[4];
    int gear[8], lane[8], row[8], present[8];
    double px[8], py[8];
} Layout;

enum { RESULT_NONE, RESULT_GEAR, RESULT_NEUTRAL, RESULT_RETURNED };

static void add_pocket(Layout *l, int gear, int lane, int row) {
    int p = l->pockets++;
    l->gear[p] = gear, l->lane[p] = lane, l->row[p] = row, l->present[p] = 1;
    if (lane + 1 > l->lanes) l->lanes = lane + 1;
}

static int layout_of(const Session *s, Layout *l) {
    const Transmission *t = session_transmission(s);
    double w = s->gate_w, h = s->gate_h;
    if (t->kind != TX_MANUAL) return 0;
    memset(l, 0, sizeof *l);
    for (int g = 1; g <= t->max_drive; g++) add_pocket(l, GEAR_FIRST + g - 1, (g - 1) / 2, (g - 1) % 2);
    add_pocket(l, GEAR_R, t->max_drive / 2, t->max_drive % 2);
    l->width = w, l->height = h;
    l->radius = fmin(22, fmin(w / (2.0 * l->lanes + 1), h / 6));
    double margin = l->radius + 4;
    l->top = margin, l->neutral = h / 2, l->bottom = h - margin;
    for (int i = 0; i < l->lanes; i++) {
        l->lane_x[i] = l->lanes == 1 ? w / 2 : margin + i * (w - 2 * margin) / (l->lanes - 1);
        l->lane_min[i] = l->lane_max[i] = l->neutral;
    }
    for (int p = 0; p < l->pockets; p++) {
        l->px[p] = l->lane_x[l->lane[p]];
        l->py[p] = l->row[p] ? l->bottom : l->top;
        if (l->row[p]) l->lane_max[l->lane[p]] = l->bottom;
        else l->lane_min[l->lane[p]] = l->top;
    }
    return 1;
}

static int pocket_of_gear(const Layout *l, int gear) {
    for (int p = 0; p < l->pockets; p++)
        if (l->gear[p] == gear) return p;
    return -1;
}

static int pocket_under(const Layout *l, double x, double y) {
    for (int p = 0; p < l->pockets; p++)
        if (fabs(x - l->px[p]) < 0.5 && fabs(y - l->py[p]) <= l->radius * 0.5) return p;
    return -1;
}

static int at_neutral(const Layout *l, double y) { return fabs(y - l->neutral) <= l->radius * 0.5; }

static int neutral_lane(const Session *s, const Layout *l) {
    int lane = s->knob.neutral_lane;
    return lane >= 0 && lane < l->lanes ? lane : (l->lanes > 1);
}

/* The knob at rest: in the engaged gear's pocket, else on the neutral rail. */
static void rest(Session *s, const Layout *l) {
    int p = pocket_of_gear(l, s->gear);
    s->knob.x = p >= 0 ? l->px[p] : l->lane_x[neutral_lane(s, l)];
    s->knob.y = p >= 0 ? l->py[p] : l->neutral;
}

static void request(Session *s, int gear) {
    static const int REJECT[] = {0, 0, 1, 4, 0, 3}; /* gear result -> GATE_REJECT_* */
    int code = request_gear(s, gear);
    s->knob.last_requested = gear;
    s->knob.last_request = code;
    s->knob.reject = code >= 0 && code <= 5 ? REJECT[code] : 0;
}

/* Seating requests the pocket's gear once; leaving the engaged pocket drops to neutral. */
static void evaluate(Session *s, const Layout *l) {
    Knob *k = &s->knob;
    int p = pocket_under(l, k->x, k->y);
    int engaged = pocket_of_gear(l, s->gear);
    if (engaged >= 0 && p != engaged) {
        s->gear = GEAR_N;
        s->revision++;
    }
    k->seated = p >= 0;
    k->preview = p >= 0 || at_neutral(l, k->y);
    k->label = p >= 0 ? l->gear[p] : k->preview ? GEAR_N : -1;
    if (p >= 0 && p != k->requested_pocket) request(s, l->gear[p]);
    k->requested_pocket = p;
}

/* Keeps the knob on the rails: inside its lane while off neutral, else along the neutral rail. */
static void move(Session *s, const Layout *l, double x, double y) {
    Knob *k = &s->knob;
    int lane = -1, last = l->lanes - 1;
    for (int i = 0; i < l->lanes; i++) {
        if (!at_neutral(l, k->y) && fabs(k->x - l->lane_x[i]) < 0.5) lane = i;
    }
    if (lane < 0 && !at_neutral(l, y)) {
        for (int i = 0; i < l->lanes; i++)
            if (fabs(x - l->lane_x[i]) <= l->radius && (lane < 0 || fabs(x - l->lane_x[i]) < fabs(x - l->lane_x[lane])))
                lane = i;
    }
    if (lane >= 0) {
        k->x = l->lane_x[lane];
        k->y = clamp(y, l->lane_min[lane], l->lane_max[lane]);
    } else {
        k->x = clamp(x, l->lane_x[0], l->lane_x[last]);
        k->y = l->neutral;
    }
}

static void end_drag(Session *s, const Layout *l) {
    Knob *k = &s->knob;
    int p = pocket_under(l, k->x, k->y);
    if (p >= 0 && l->gear[p] == s->gear) {
        k->last_result = RESULT_GEAR;
    } else if (at_neutral(l, k->y) && s->gear == GEAR_N) {
        k->neutral_lane = -1;
        k->last_result = RESULT_NEUTRAL;
    } else {
        k->lever_miss = 1;
        k->last_result = RESULT_RETURNED;
    }
    k->dragging = k->seated = k->preview = 0;
    k->label = -1;
    k->requested_pocket = -1;
    rest(s, l);
}

/* Keys: 0 right, 1 left, 2 up, 3 down. */
static void key(Session *s, const Layout *l, int direction) {
    Knob *k = &s->knob;
    int p = pocket_of_gear(l, s->gear);
    if (p >= 0) {
        if ((l->row[p] == 0 && direction == 3) || (l->row[p] == 1 && direction == 2)) {
            s->gear = GEAR_N;
            k->neutral_lane = l->lane[p];
            s->revision++;
        }
    } else {
        int lane = neutral_lane(s, l);
        if (direction == 0 && lane + 1 < l->lanes) k->neutral_lane = lane + 1;
        if (direction == 1 && lane > 0) k->neutral_lane = lane - 1;
        for (int q = 0; q < l->pockets && direction >= 2; q++)
            if (l->lane[q] == lane && l->row[q] == direction - 2) request(s, l->gear[q]);
    }
    k->last_result = s->gear == GEAR_N ? RESULT_NEUTRAL : RESULT_GEAR;
    rest(s, l);
}

void gate_follow_gear(Session *s) {
    Layout l;
    if (!s->knob.dragging && layout_of(s, &l)) rest(s, &l);
}

void gate_reset(Session *s) {
    long long epoch = s->knob.epoch;
    memset(&s->knob, 0, sizeof s->knob);
    s->knob.epoch = epoch;
    s->knob.label = -1;
    s->knob.requested_pocket = -1;
    s->knob.neutral_lane = -1;
    gate_follow_gear(s);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniGateway, nativeGateLayout)(JNIEnv *env, jobject self, jlong token,
        jdouble w, jdouble h, jobject out) {
    Session *s = session_of(token);
    Layout l;
    if (!s || !(w > 0) || !(h > 0) || session_transmission(s)->kind != TX_MANUAL) return JNI_FALSE;
    s->gate_w = w, s->gate_h = h;
    layout_of(s, &l);
    gate_follow_gear(s);
    put_int(env, out, "laneCount", l.lanes);
    put_int(env, out, "pocketCount", l.pockets);
    put_double(env, out, "knobRadius", l.radius);
    put_double(env, out, "width", l.width);
    put_double(env, out, "height", l.height);
    put_doubles(env, out, "lanes", l.lane_x, l.lanes);
    put_doubles(env, out, "laneMin", l.lane_min, l.lanes);
    put_doubles(env, out, "laneMax", l.lane_max, l.lanes);
    put_double(env, out, "yTop", l.top);
    put_double(env, out, "yNeutral", l.neutral);
    put_double(env, out, "yBottom", l.bottom);
    put_bools(env, out, "pocketPresent", l.present, l.pockets);
    put_ints(env, out, "pocketGear", l.gear, l.pockets);
    put_ints(env, out, "pocketLane", l.lane, l.pockets);
    put_ints(env, out, "pocketRow", l.row, l.pockets);
    put_doubles(env, out, "pocketX", l.px, l.pockets);
    put_doubles(env, out, "pocketY", l.py, l.pockets);
    return !(*env)->ExceptionCheck(env);
}

/* Operations: 0 begin, 1 move, 2 end, 3 cancel, 4 key, 5 report the knob. */
JNIEXPORT void JNICALL JNI_NAME(core_JniGateway, nativeGate)(JNIEnv *env, jobject self, jlong token, jint op,
        jdouble x, jdouble y, jint direction, jobject out) {
    Session *s = session_of(token);
    Layout l;
    if (!s) return;
    Knob *k = &s->knob;
    if (layout_of(s, &l)) {
        /* Request and result fields describe this operation only. */
        k->lever_miss = k->last_request = k->last_result = k->reject = 0;
        k->last_requested = -1;
        if (op == 0 && !k->dragging) {
            k->dragging = 1;
            k->requested_pocket = pocket_of_gear(&l, s->gear);
            evaluate(s, &l);
        } else if (op == 1 && k->dragging && !isnan(x) && !isnan(y)) {
            move(s, &l, x, y);
            evaluate(s, &l);
        } else if (op == 2 && k->dragging) {
            end_drag(s, &l);
        } else if (op == 3 && k->dragging) {
            k->dragging = k->seated = k->preview = 0;
            k->label = k->requested_pocket = -1;
            rest(s, &l);
        } else if (op == 4 && !k->dragging) {
            key(s, &l, direction);
        } else if (!k->dragging) {
            rest(s, &l);
        }
    }
    put_double(env, out, "x", k->x);
    put_double(env, out, "y", k->y);
    put_int(env, out, "actual", s->gear);
    put_int(env, out, "label", k->label);
    put_bool(env, out, "preview", k->preview);
    put_bool(env, out, "dragging", k->dragging);
    put_bool(env, out, "seated", k->seated);
    put_bool(env, out, "leverMiss", k->lever_miss);
    put_long(env, out, "engageEpoch", k->epoch);
    put_int(env, out, "lastRequest", k->last_request);
    put_int(env, out, "lastRequested", k->last_requested);
    put_int(env, out, "lastResult", k->last_result);
    put_int(env, out, "rejectCause", k->reject);
}
