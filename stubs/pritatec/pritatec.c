/*
 * Stand-in for the native "pritatec" player library that PritaTecService loads
 * (System.loadLibrary("pritatec")). It fetches, streams and decodes nothing: it behaves to the
 * Java side as the player device would. It keeps the queue of track ids, the loaded track,
 * play/pause, position and duration; its own thread advances the position in real time while
 * playing and calls PritaTecService.elapsedSecondsChanged once a second, and at once after a
 * load, a seek, a play or a pause. Each _load calls PritaTecService.setupAudioQueue. At the end
 * of a track it loads the next one of the queue by itself; after the last one it reports the
 * queue finished (isFinished, state Ready). _decodeFrames gives silence, paced to the audio
 * rate so that the decode loop does not spin where AudioTrack.write does not block.
 * No lock is held across a call into Java, and any Java exception such a call leaves is cleared.
 *
 * A track's duration: the Java side knows none, so it comes from the id: 120 to 299 seconds
 * (a hash of the id).
 * Quality follows the bitrate settings, the mobile one on a "mobile" connection, else the live
 * one: below 1024 kbps MP3 (that bitrate, 44.1 kHz, 16 bits, level 3), below 2000 CD (1411 kbps,
 * 44.1 kHz, 16 bits, level 6), else HIRES (4608 kbps, 96 kHz, 24 bits, level 10).
 * A track counts as cached when <cache dir>/<id>.sls exists; it then plays as CachePlay.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SAMPLE_RATE 44100
#define OUT_BUF_SIZE 4096
enum { READY = 0, LIVE_PLAY = 2, CACHE_PLAY = 3, PAUSED = 4 };

static JavaVM *vm;
static jclass service_class;
static jmethodID setup_audio_queue, elapsed_seconds_changed;
static jfieldID f_track_index, f_player_state, f_is_finished, f_is_limited, f_is_audio_paused,
    f_quality, f_bitrate, f_sample_rate, f_num_bits, f_elapsed, f_duration, f_position;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int generation;       /* the running ticker thread's; libExit ends it */
static char **queue;
static int queue_len;
static char *cache_dir;
static int track = -1;       /* loaded queue index, -1 when none */
static int playing, finished, notify;
static double position, duration, last_tick, last_report, audio_due;
static char live_kbps[16] = "1441", mobile_kbps[16] = "1441";
static int on_mobile, limit_mobile;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void copy_string(JNIEnv *env, jstring s, char *to, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(to, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *track_id(int i) { return i >= 0 && i < queue_len ? queue[i] : ""; }

static double duration_of(const char *id)
{
    unsigned h = 2166136261u;
    for (; *id; id++) h = (h ^ (unsigned char)*id) * 16777619u;
    return 120 + h % 180;
}

static int is_cached(int i)
{
    char path[1024];
    struct stat st;
    if (!cache_dir || i < 0 || i >= queue_len) return 0;
    snprintf(path, sizeof path, "%s/%s.sls", cache_dir, queue[i]);
    return stat(path, &st) == 0;
}

/* Under lock: loads queue index i at secs. */
static void load(int i, double secs)
{
    track = i;
    duration = duration_of(track_id(i));
    position = secs < 0 ? 0 : secs > duration ? duration : secs;
    finished = 0;
    last_tick = now();
    notify = 1;
}

/* Under lock: moves the position on by the time played since the last tick. */
static void advance(void)
{
    double t = now();
    if (track >= 0 && playing && !finished) position += t - last_tick;
    last_tick = t;
    if (track >= 0 && !finished && position >= duration) {
        if (track + 1 < queue_len) {
            load(track + 1, 0);
        } else {
            position = duration;
            finished = 1;
            playing = 0;
            notify = 1;
        }
    }
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *ticker(void *arg)
{
    int mine = (int)(long)arg;
    JNIEnv *env;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK) return NULL;
    pthread_mutex_lock(&lock);
    while (mine == generation) {
        advance();
        double t = now();
        if (notify || (playing && track >= 0 && !finished && t - last_report >= 1.0)) {
            notify = 0;
            last_report = t;
            pthread_mutex_unlock(&lock);
            (*env)->CallStaticVoidMethod(env, service_class, elapsed_seconds_changed);
            clear_exception(env);
            pthread_mutex_lock(&lock);
            continue;
        }
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 100 * 1000000;
        if (until.tv_nsec >= 1000000000) { until.tv_sec++; until.tv_nsec -= 1000000000; }
        pthread_cond_timedwait(&wake, &lock, &until);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Under lock: an update is sent at once. */
static void push_update(void)
{
    notify = 1;
    pthread_cond_signal(&wake);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass service = (*env)->FindClass(env, "com/pritatec/player/PritaTecService");
    jclass update = (*env)->FindClass(env, "com/pritatec/player/PlayerUpdate");
    if (!service || !update) return JNI_ERR;
    service_class = (*env)->NewGlobalRef(env, service);
    setup_audio_queue = (*env)->GetStaticMethodID(env, service, "setupAudioQueue", "(II)V");
    elapsed_seconds_changed = (*env)->GetStaticMethodID(env, service, "elapsedSecondsChanged", "()V");
    f_track_index = (*env)->GetFieldID(env, update, "trackIndex", "I");
    f_player_state = (*env)->GetFieldID(env, update, "playerState", "I");
    f_is_finished = (*env)->GetFieldID(env, update, "isFinished", "Z");
    f_is_limited = (*env)->GetFieldID(env, update, "isLimited", "Z");
    f_is_audio_paused = (*env)->GetFieldID(env, update, "isAudioPaused", "Z");
    f_quality = (*env)->GetFieldID(env, update, "quality", "I");
    f_bitrate = (*env)->GetFieldID(env, update, "bitrate", "I");
    f_sample_rate = (*env)->GetFieldID(env, update, "sampleRate", "I");
    f_num_bits = (*env)->GetFieldID(env, update, "iNumBits", "I");
    f_elapsed = (*env)->GetFieldID(env, update, "elapsedSeconds", "I");
    f_duration = (*env)->GetFieldID(env, update, "duration", "F");
    f_position = (*env)->GetFieldID(env, update, "position", "F");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_pritatec_player_PritaTecService_##name

NATIVE(jboolean, libInit)(JNIEnv *env, jclass c, jint sdk)
{
    pthread_t thread;
    pthread_mutex_lock(&lock);
    int mine = ++generation;
    pthread_mutex_unlock(&lock);
    if (pthread_create(&thread, NULL, ticker, (void *)(long)mine) != 0) return JNI_FALSE;
    pthread_detach(thread);
    return JNI_TRUE;
}

NATIVE(jboolean, libExit)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    generation++;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* Token, UUID and connect URL address the servers, which this stand-in never reaches. */
NATIVE(void, _1setToken)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setUUID)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setConnectUrl)(JNIEnv *env, jclass c, jstring s) {}

NATIVE(void, _1queue)(JNIEnv *env, jclass c, jobjectArray files, jstring store_dir)
{
    int n = files ? (*env)->GetArrayLength(env, files) : 0;
    char **ids = calloc(n ? n : 1, sizeof *ids);
    for (int i = 0; i < n; i++) {
        char id[256];
        jobject s = (*env)->GetObjectArrayElement(env, files, i);
        copy_string(env, (jstring)s, id, sizeof id);
        if (s) (*env)->DeleteLocalRef(env, s);
        ids[i] = strdup(id);
    }
    char dir[1024];
    copy_string(env, store_dir, dir, sizeof dir);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < queue_len; i++) free(queue[i]);
    free(queue);
    free(cache_dir);
    queue = ids;
    queue_len = n;
    cache_dir = store_dir ? strdup(dir) : NULL;
    pthread_mutex_unlock(&lock);
}

/* Offline downloads need the servers: nothing is fetched. */
NATIVE(void, _1queueOffline)(JNIEnv *env, jclass c, jobjectArray files, jstring store_dir) {}

NATIVE(jboolean, _1isTrackCached)(JNIEnv *env, jclass c, jint i)
{
    pthread_mutex_lock(&lock);
    int cached = is_cached(i);
    pthread_mutex_unlock(&lock);
    return cached ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, _1setMobileBitrate)(JNIEnv *env, jclass c, jstring s)
{
    char kbps[16];
    copy_string(env, s, kbps, sizeof kbps);
    pthread_mutex_lock(&lock);
    memcpy(mobile_kbps, kbps, sizeof kbps);
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1setLiveBitrate)(JNIEnv *env, jclass c, jstring s)
{
    char kbps[16];
    copy_string(env, s, kbps, sizeof kbps);
    pthread_mutex_lock(&lock);
    memcpy(live_kbps, kbps, sizeof kbps);
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1setLimitMobileData)(JNIEnv *env, jclass c, jstring s)
{
    char yes[8];
    copy_string(env, s, yes, sizeof yes);
    pthread_mutex_lock(&lock);
    limit_mobile = strcmp(yes, "YES") == 0;
    pthread_mutex_unlock(&lock);
}

/* Offline and cached files are never fetched, and nothing adapts to a stream: these change nothing. */
NATIVE(void, _1setOfflineBitrate)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setCachedBitrate)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setAdaptiveMode)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setOfflinePlayback)(JNIEnv *env, jclass c, jstring s) {}
NATIVE(void, _1setRepeatMode)(JNIEnv *env, jclass c, jint mode) {}

NATIVE(void, connectionType)(JNIEnv *env, jclass c, jstring s)
{
    char type[16];
    copy_string(env, s, type, sizeof type);
    pthread_mutex_lock(&lock);
    on_mobile = strcmp(type, "mobile") == 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1stopQueueOffline)(JNIEnv *env, jclass c) {}
NATIVE(void, _1stopQueue)(JNIEnv *env, jclass c) {}
NATIVE(void, _1requestAhead)(JNIEnv *env, jclass c) {}
NATIVE(void, _1setVolume)(JNIEnv *env, jclass c, jfloat value) {}

NATIVE(void, _1stop)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    track = -1;
    playing = 0;
    finished = 0;
    position = duration = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1play)(JNIEnv *env, jclass c, jboolean play)
{
    pthread_mutex_lock(&lock);
    advance();
    if (playing != (play != 0)) {
        playing = play != 0;
        push_update();
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1load)(JNIEnv *env, jclass c, jint i, jfloat secs)
{
    pthread_mutex_lock(&lock);
    load(i, secs);
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
    (*env)->CallStaticVoidMethod(env, service_class, setup_audio_queue, SAMPLE_RATE, OUT_BUF_SIZE);
    clear_exception(env);
}

NATIVE(void, _1seek)(JNIEnv *env, jclass c, jfloat secs)
{
    pthread_mutex_lock(&lock);
    if (track >= 0 && !finished) {
        advance();
        position = secs < 0 ? 0 : secs > duration ? duration : secs;
        push_update();
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1update)(JNIEnv *env, jclass c, jobject info)
{
    int quality, kbps, rate, bits;
    pthread_mutex_lock(&lock);
    advance();
    int want = atoi(on_mobile ? mobile_kbps : live_kbps);
    if (want < 1024) { quality = 3; kbps = want; rate = 44100; bits = 16; }
    else if (want < 2000) { quality = 6; kbps = 1411; rate = 44100; bits = 16; }
    else { quality = 10; kbps = 4608; rate = 96000; bits = 24; }
    int state = track < 0 || finished ? READY : !playing ? PAUSED : is_cached(track) ? CACHE_PLAY : LIVE_PLAY;
    (*env)->SetIntField(env, info, f_track_index, track < 0 ? 0 : track);
    (*env)->SetIntField(env, info, f_player_state, state);
    (*env)->SetBooleanField(env, info, f_is_finished, finished);
    (*env)->SetBooleanField(env, info, f_is_limited, on_mobile && limit_mobile);
    (*env)->SetBooleanField(env, info, f_is_audio_paused, !playing);
    (*env)->SetIntField(env, info, f_quality, quality);
    (*env)->SetIntField(env, info, f_bitrate, kbps);
    (*env)->SetIntField(env, info, f_sample_rate, rate);
    (*env)->SetIntField(env, info, f_num_bits, bits);
    (*env)->SetIntField(env, info, f_elapsed, (int)position);
    (*env)->SetFloatField(env, info, f_duration, (float)duration);
    (*env)->SetFloatField(env, info, f_position, (float)position);
    pthread_mutex_unlock(&lock);
}

NATIVE(void, _1elapsedSecondsChanged)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    push_update();
    pthread_mutex_unlock(&lock);
}

/* Silence: outBufSize floats, interleaved stereo at SAMPLE_RATE, paced to that rate. */
NATIVE(void, _1decodeFrames)(JNIEnv *env, jclass c, jint n, jfloatArray buffer)
{
    static const jfloat zeros[1024];
    for (jint at = 0; at < n; at += 1024)
        (*env)->SetFloatArrayRegion(env, buffer, at, n - at < 1024 ? n - at : 1024, zeros);
    pthread_mutex_lock(&lock);
    double t = now(), wait = audio_due - t;
    if (wait < -0.5 || wait > 1.0) { audio_due = t; wait = 0; }
    audio_due += n / 2.0 / SAMPLE_RATE;
    pthread_mutex_unlock(&lock);
    if (wait > 0) usleep((useconds_t)(wait * 1e6));
}

NATIVE(jint, _1getCurrentBuild)(JNIEnv *env, jclass c) { return 1; }
