/*
 * Stand-in for the native core escore_jni (see escore.h): haptic cues, the audio output and the
 * PCM tap used for recordings. There is no audio device here: the output "plays" by rendering,
 * at each publish, the frames that the wall clock says have passed, as a tone at the engine's
 * firing frequency, and hands them to the PCM tap while a recording reads it.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include "escore.h"

#define RATE 48000.0
#define TAP_SHORTS 96000 /* one second of interleaved stereo */

typedef struct {
    int tag;
    jlong session;
    int seen, ign, gear, drive_gear, phase;
} Haptic;

typedef struct {
    int tag;
    jlong session;
    double rate, last_wall, phase;
    long long frames;
    int muted, paused, hidden, destroyed;
} Audio;

static struct {
    pthread_mutex_t lock;
    int active, overflow;
    Audio *output;
    short ring[TAP_SHORTS];
    int head, count;
} tap = {PTHREAD_MUTEX_INITIALIZER};

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAdvancedAvailable)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioOutputAvailable)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioIoBusy)(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

/* Haptics: one cue per step, from the change in the session's state since the last step. */
JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeHapticCreate)(JNIEnv *env, jobject self, jlong session) {
    if (!session_of(session)) return 0;
    Haptic *h = calloc(1, sizeof *h);
    if (!h) return 0;
    h->tag = TAG_HAPTIC;
    h->session = session;
    jlong handle = handle_add(h);
    if (!handle) free(h);
    return handle;
}

JNIEXPORT jint JNICALL JNI_NAME(core_JniAdvancedGateway, nativeHapticStep)(JNIEnv *env, jobject self, jlong tracker,
        jlong session, jdouble now_ms, jboolean enabled) {
    Haptic *h = handle_find(tracker, TAG_HAPTIC);
    Session *s = session_of(session);
    if (!h || !s) return 0;
    int cue = 0;
    if (h->seen) {
        if (h->ign != IGN_RUNNING && h->ign != IGN_STALLING && s->ign == IGN_RUNNING) cue = session_engine(s)->cylinders >= 10 ? 7 : 1;
        else if (h->ign == IGN_RUNNING && s->ign == IGN_STALLING) cue = 8;
        else if (s->ign == IGN_RUNNING && (h->gear != s->gear || h->drive_gear != s->drive_gear)) cue = 2;
        else if (s->phase == 3 && h->phase != 3) cue = 3;
        else if (s->phase == 4 && h->phase != 4) cue = 4;
    }
    h->seen = 1, h->ign = s->ign, h->gear = s->gear, h->drive_gear = s->drive_gear, h->phase = s->phase;
    return enabled ? cue : 0;
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeHapticDestroy)(JNIEnv *env, jobject self, jlong tracker) {
    Haptic *h = handle_find(tracker, TAG_HAPTIC);
    if (!h) return;
    handle_remove(tracker);
    free(h);
}

/* Audio output. */
static jlong open_audio(jlong session, double rate, int silenced) {
    if (!session_of(session) || !(rate >= 8000 && rate <= 192000)) return 0;
    Audio *a = calloc(1, sizeof *a);
    if (!a) return 0;
    a->tag = TAG_AUDIO;
    a->session = session;
    a->rate = rate;
    a->last_wall = NAN;
    a->muted = silenced;
    jlong handle = handle_add(a);
    if (!handle) free(a);
    return handle;
}

static Audio *audio_of(jlong handle) {
    Audio *a = handle_find(handle, TAG_AUDIO);
    return a && !a->destroyed ? a : 0;
}

/* Renders n frames of the tone; a tap that reads this output gets them as 16-bit stereo. */
static void render(Audio *a, long long n) {
    Session *s = session_of(a->session);
    double hz = 0, level = 0;
    if (s && session_running(s) && !a->muted) {
        hz = s->rpm / 60.0 * session_engine(s)->cylinders / 2.0;
        level = 0.12 + 0.4 * s->throttle + (s->phase == 4 ? 0.2 : 0);
    }
    pthread_mutex_lock(&tap.lock);
    int tapping = tap.active && (tap.output == a || !tap.output);
    if (tapping && !tap.output) tap.output = a;
    if (tap.active && tap.output != a) tap.overflow = 1; /* the engine output changed */
    for (long long i = 0; i < n; i++) {
        a->phase = fmod(a->phase + 2 * M_PI * hz / a->rate, 2 * M_PI);
        short v = (short)(32767 * level * sin(a->phase));
        for (int c = 0; tapping && c < 2; c++) {
            if (tap.count == TAP_SHORTS) {
                tap.overflow = 1;
                continue;
            }
            tap.ring[(tap.head + tap.count++) % TAP_SHORTS] = v;
        }
    }
    pthread_mutex_unlock(&tap.lock);
    a->frames += n;
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioCreate)(JNIEnv *env, jobject self, jlong session,
        jdouble rate, jint bank, jint processor, jboolean silenced) {
    return open_audio(session, rate, silenced);
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioOpenOutput)(JNIEnv *env, jobject self,
        jlong session, jint bank, jint processor, jboolean silenced) {
    return open_audio(session, RATE, silenced);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioNeedsRestart)(JNIEnv *env, jobject self, jlong audio) {
    return !audio_of(audio);
}

JNIEXPORT jlong JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioRenderedFrames)(JNIEnv *env, jobject self, jlong audio) {
    Audio *a = audio_of(audio);
    return a ? a->frames : 0;
}

JNIEXPORT jdouble JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioOutputSampleRate)(JNIEnv *env, jobject self, jlong audio) {
    Audio *a = audio_of(audio);
    return a ? a->rate : 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeSessionAudioSupportsRate)(JNIEnv *env, jobject self,
        jlong session, jdouble rate) {
    return session_of(session) && rate >= 8000 && rate <= 192000;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioRateMismatch)(JNIEnv *env, jobject self,
        jlong audio, jlong session) {
    Audio *a = audio_of(audio);
    return !a || a->session != session;
}

static jboolean set_flags(Audio *a, jlong session, int muted, int paused, int hidden) {
    if (!a || a->session != session) return JNI_FALSE;
    a->muted = muted, a->paused = paused, a->hidden = hidden;
    return JNI_TRUE;
}

/* Publishing advances the output by the wall-clock time since the last publish (at most 250 ms). */
JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioPublish)(JNIEnv *env, jobject self, jlong audio,
        jlong session, jboolean muted, jboolean paused, jboolean hidden, jdouble wall_ms) {
    Audio *a = audio_of(audio);
    if (!set_flags(a, session, muted, paused, hidden)) return JNI_FALSE;
    if (!isnan(a->last_wall) && wall_ms > a->last_wall && !paused && !hidden)
        render(a, (long long)(fmin(wall_ms - a->last_wall, 250) * a->rate / 1000));
    a->last_wall = wall_ms;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioImmediate)(JNIEnv *env, jobject self, jlong audio,
        jlong session, jboolean muted, jboolean paused, jboolean hidden) {
    return set_flags(audio_of(audio), session, muted, paused, hidden);
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioCancel)(JNIEnv *env, jobject self, jlong audio) {
    return audio_of(audio) != 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioCollect)(JNIEnv *env, jobject self, jlong audio) {
    return audio_of(audio) != 0;
}

/* The output stops at once and reports completion; FinishDestroy frees it. */
JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioDestroy)(JNIEnv *env, jobject self, jlong audio,
        jobject completion) {
    Audio *a = audio_of(audio);
    if (!a) return;
    a->destroyed = 1;
    pthread_mutex_lock(&tap.lock);
    if (tap.output == a) tap.overflow = 1;
    pthread_mutex_unlock(&tap.lock);
    jclass c = (*env)->GetObjectClass(env, completion);
    jmethodID run = (*env)->GetMethodID(env, c, "run", "()V");
    if (run) (*env)->CallVoidMethod(env, completion, run);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL JNI_NAME(core_JniAdvancedGateway, nativeAudioFinishDestroy)(JNIEnv *env, jobject self, jlong audio) {
    Audio *a = handle_find(audio, TAG_AUDIO);
    if (!a) return;
    handle_remove(audio);
    pthread_mutex_lock(&tap.lock);
    if (tap.output == a) tap.output = 0;
    pthread_mutex_unlock(&tap.lock);
    free(a);
}

/* The lever cue: a short decaying low thump with a little seeded noise, mono float. */
JNIEXPORT jfloatArray JNICALL JNI_NAME(core_JniAdvancedGateway, nativeCuePcm)(JNIEnv *env, jobject self, jint kind,
        jdouble rate, jint bank) {
    if (kind != 0 || !(rate >= 8000 && rate <= 192000)) return 0;
    int n = (int)(rate * 0.08);
    float *pcm = malloc(n * sizeof *pcm);
    if (!pcm) return 0;
    unsigned int seed = (unsigned int)bank;
    for (int i = 0; i < n; i++) {
        double t = i / rate;
        seed = seed * 1103515245u + 12345u;
        double noise = ((seed >> 16) & 0x7fff) / 16384.0 - 1.0;
        pcm[i] = (float)(exp(-t * 45) * (0.7 * sin(2 * M_PI * 70 * t) + 0.1 * noise));
    }
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (out) (*env)->SetFloatArrayRegion(env, out, 0, n, pcm);
    free(pcm);
    return out;
}

/* PCM tap: begin answers the sample rate of the stereo 16-bit samples that read delivers. */
JNIEXPORT jint JNICALL JNI_NAME(recording_EnginePcmTap, begin)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&tap.lock);
    tap.active = 1;
    tap.overflow = tap.head = tap.count = 0;
    tap.output = 0;
    pthread_mutex_unlock(&tap.lock);
    return (jint)RATE;
}

JNIEXPORT jint JNICALL JNI_NAME(recording_EnginePcmTap, read)(JNIEnv *env, jobject self, jshortArray target) {
    if (!target) return -1;
    jsize room = (*env)->GetArrayLength(env, target) & ~1;
    int n = 0;
    pthread_mutex_lock(&tap.lock);
    if (tap.overflow) {
        n = -1;
    } else {
        while (n < room && tap.count > 0) {
            int chunk = tap.count < room - n ? tap.count : room - n;
            if (chunk > TAP_SHORTS - tap.head) chunk = TAP_SHORTS - tap.head;
            (*env)->SetShortArrayRegion(env, target, n, chunk, tap.ring + tap.head);
            tap.head = (tap.head + chunk) % TAP_SHORTS;
            tap.count -= chunk;
            n += chunk;
        }
    }
    pthread_mutex_unlock(&tap.lock);
    return n;
}

JNIEXPORT void JNICALL JNI_NAME(recording_EnginePcmTap, end)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&tap.lock);
    tap.active = 0;
    tap.output = 0;
    tap.count = 0;
    pthread_mutex_unlock(&tap.lock);
}
