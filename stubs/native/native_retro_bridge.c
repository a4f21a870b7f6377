/*
 * libnative_retro_bridge: the JNI side of com.galrebex.NativeRetroCore.
 *
 * A minimal libretro frontend: nativeCreate dlopen()s the core file NativeRetroCore.resolveCore
 * found, loads the ROM into it, and each nativeRunFrame runs one retro_run, converting the
 * core's frame to ARGB_8888 ints (top-left, row stride = the Java buffer width) and queueing its
 * interleaved stereo PCM16 audio for nativeReadAudio. Plain C, no asm: builds on x86_64 and aarch64.
 *
 * libretro keeps its callbacks global, so one game runs at a time (`active`).
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "libretro_min.h"

#define ENV_GET_CAN_DUPE 3
#define ENV_GET_SYSTEM_DIRECTORY 9
#define ENV_SET_PIXEL_FORMAT 10
#define ENV_GET_SAVE_DIRECTORY 31
#define PIXEL_0RGB1555 0
#define PIXEL_XRGB8888 1
#define PIXEL_RGB565 2
#define DEVICE_JOYPAD 1
#define DEVICE_ANALOG 5
#define JOYPAD_ID_MASK 256

#define MAX_W 1024
#define MAX_H 768
#define MAX_PLAYERS 4
#define AUDIO_CAP (48000 * 2)

typedef struct {
    void *lib;
    void (*init)(void);
    void (*deinit)(void);
    void (*set_environment)(retro_environment_t);
    void (*set_video_refresh)(retro_video_refresh_t);
    void (*set_audio_sample)(retro_audio_sample_t);
    void (*set_audio_sample_batch)(retro_audio_sample_batch_t);
    void (*set_input_poll)(retro_input_poll_t);
    void (*set_input_state)(retro_input_state_t);
    void (*get_system_av_info)(struct retro_system_av_info *);
    bool (*load_game)(const struct retro_game_info *);
    void (*unload_game)(void);
    void (*run)(void);
    void (*reset)(void);
    size_t (*serialize_size)(void);
    bool (*serialize)(void *, size_t);
    bool (*unserialize)(const void *, size_t);

    pthread_mutex_t run_lock;   /* retro_run, reset, (un)serialize and destroy never overlap */
    pthread_mutex_t audio_lock;
    int pixel_format;
    jint frame[MAX_W * MAX_H];
    unsigned frame_w, frame_h;
    int frame_ready;
    int16_t audio[AUDIO_CAP];
    size_t audio_start, audio_len;
    volatile uint32_t buttons[MAX_PLAYERS];
    volatile int16_t analog[MAX_PLAYERS][2][2];
    int players;
    double fps, sample_rate;
    void *rom;
    char system_dir[1024], save_dir[1024];
} bridge_t;

static bridge_t *active;

static bool on_environment(unsigned cmd, void *data) {
    bridge_t *b = active;
    if (!b || !data) return false;
    switch (cmd) {
    case ENV_SET_PIXEL_FORMAT: {
        int format = *(const int *)data;
        if (format < PIXEL_0RGB1555 || format > PIXEL_RGB565) return false;
        b->pixel_format = format;
        return true;
    }
    case ENV_GET_SYSTEM_DIRECTORY: *(const char **)data = b->system_dir; return true;
    case ENV_GET_SAVE_DIRECTORY: *(const char **)data = b->save_dir; return true;
    case ENV_GET_CAN_DUPE: *(bool *)data = true; return true;
    default: return false;
    }
}

static void on_video(const void *data, unsigned width, unsigned height, size_t pitch) {
    bridge_t *b = active;
    if (!b || !data) return; /* NULL is a duplicate of the previous frame: nothing new to draw */
    unsigned w = width > MAX_W ? MAX_W : width, h = height > MAX_H ? MAX_H : height;
    for (unsigned y = 0; y < h; y++) {
        const uint8_t *row = (const uint8_t *)data + y * pitch;
        jint *out = b->frame + y * w;
        for (unsigned x = 0; x < w; x++) {
            uint32_t r, g, bl;
            if (b->pixel_format == PIXEL_XRGB8888) {
                uint32_t p = ((const uint32_t *)row)[x];
                r = (p >> 16) & 0xFF; g = (p >> 8) & 0xFF; bl = p & 0xFF;
            } else if (b->pixel_format == PIXEL_RGB565) {
                uint16_t p = ((const uint16_t *)row)[x];
                r = ((p >> 11) & 0x1F) << 3; g = ((p >> 5) & 0x3F) << 2; bl = (p & 0x1F) << 3;
            } else {
                uint16_t p = ((const uint16_t *)row)[x];
                r = ((p >> 10) & 0x1F) << 3; g = ((p >> 5) & 0x1F) << 3; bl = (p & 0x1F) << 3;
            }
            out[x] = (jint)(0xFF000000u | (r << 16) | (g << 8) | bl);
        }
    }
    b->frame_w = w;
    b->frame_h = h;
    b->frame_ready = 1;
}

static size_t on_audio_batch(const int16_t *data, size_t frames) {
    bridge_t *b = active;
    if (!b || !data) return frames;
    pthread_mutex_lock(&b->audio_lock);
    for (size_t i = 0; i < frames * 2; i++) {
        /* A full queue drops its oldest samples: the player is behind, and late sound is worse. */
        if (b->audio_len == AUDIO_CAP) { b->audio_start = (b->audio_start + 1) % AUDIO_CAP; b->audio_len--; }
        b->audio[(b->audio_start + b->audio_len) % AUDIO_CAP] = data[i];
        b->audio_len++;
    }
    pthread_mutex_unlock(&b->audio_lock);
    return frames;
}

static void on_audio_sample(int16_t left, int16_t right) {
    int16_t pair[2] = { left, right };
    on_audio_batch(pair, 1);
}

static void on_input_poll(void) {}

static int16_t on_input_state(unsigned port, unsigned device, unsigned index, unsigned id) {
    bridge_t *b = active;
    if (!b || port >= (unsigned)b->players || port >= MAX_PLAYERS) return 0;
    if (device == DEVICE_JOYPAD) {
        if (id == JOYPAD_ID_MASK) return (int16_t)(b->buttons[port] & 0xFFFF);
        return id < 16 ? (int16_t)((b->buttons[port] >> id) & 1) : 0;
    }
    if (device == DEVICE_ANALOG && index < 2 && id < 2) return b->analog[port][index][id];
    return 0;
}

static bridge_t *from(jlong handle) { return (bridge_t *)(intptr_t)handle; }

static void *read_file(const char *path, size_t *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long length = ftell(f);
    fseek(f, 0, SEEK_SET);
    void *data = length > 0 ? malloc((size_t)length) : NULL;
    if (data && fread(data, 1, (size_t)length, f) != (size_t)length) { free(data); data = NULL; }
    fclose(f);
    *size = data ? (size_t)length : 0;
    return data;
}

static void copy_string(JNIEnv *env, jstring value, char *out, size_t cap) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, cap, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void release(bridge_t *b) {
    if (active == b) active = NULL;
    if (b->lib) dlclose(b->lib);
    pthread_mutex_destroy(&b->run_lock);
    pthread_mutex_destroy(&b->audio_lock);
    free(b->rom);
    free(b);
}

#define BIND(field, name) if (!(*(void **)&b->field = dlsym(b->lib, name))) { release(b); return 0; }

JNIEXPORT jlong JNICALL Java_com_galrebex_NativeRetroCore_nativeCreate(JNIEnv *env, jobject thiz,
        jstring corePath, jstring romPath, jstring saveDir, jstring systemDir,
        jboolean lowMemory, jint requestedPlayers, jboolean allowHardwareRender) {
    (void)thiz; (void)lowMemory; (void)allowHardwareRender; /* software frames only */
    char core[1024], rom[1024];
    copy_string(env, corePath, core, sizeof core);
    copy_string(env, romPath, rom, sizeof rom);
    bridge_t *b = calloc(1, sizeof *b);
    if (!b) return 0;
    pthread_mutex_init(&b->run_lock, NULL);
    pthread_mutex_init(&b->audio_lock, NULL);
    copy_string(env, saveDir, b->save_dir, sizeof b->save_dir);
    copy_string(env, systemDir, b->system_dir, sizeof b->system_dir);
    b->players = requestedPlayers < 1 ? 1 : (requestedPlayers > MAX_PLAYERS ? MAX_PLAYERS : requestedPlayers);
    b->pixel_format = PIXEL_0RGB1555; /* libretro's default until the core asks otherwise */
    b->lib = dlopen(core, RTLD_NOW | RTLD_LOCAL);
    if (!b->lib) { release(b); return 0; }
    BIND(init, "retro_init") BIND(deinit, "retro_deinit")
    BIND(set_environment, "retro_set_environment") BIND(set_video_refresh, "retro_set_video_refresh")
    BIND(set_audio_sample, "retro_set_audio_sample") BIND(set_audio_sample_batch, "retro_set_audio_sample_batch")
    BIND(set_input_poll, "retro_set_input_poll") BIND(set_input_state, "retro_set_input_state")
    BIND(get_system_av_info, "retro_get_system_av_info") BIND(load_game, "retro_load_game")
    BIND(unload_game, "retro_unload_game") BIND(run, "retro_run") BIND(reset, "retro_reset")
    BIND(serialize_size, "retro_serialize_size") BIND(serialize, "retro_serialize")
    BIND(unserialize, "retro_unserialize")

    size_t rom_size = 0;
    b->rom = read_file(rom, &rom_size);
    if (!b->rom) { release(b); return 0; }
    active = b;
    b->set_environment(on_environment);
    b->init();
    b->set_video_refresh(on_video);
    b->set_audio_sample(on_audio_sample);
    b->set_audio_sample_batch(on_audio_batch);
    b->set_input_poll(on_input_poll);
    b->set_input_state(on_input_state);
    struct retro_game_info info = { rom, b->rom, rom_size, NULL };
    if (!b->load_game(&info)) { b->deinit(); release(b); return 0; }
    struct retro_system_av_info av;
    memset(&av, 0, sizeof av);
    b->get_system_av_info(&av);
    b->fps = av.timing.fps > 0 ? av.timing.fps : 60.0;
    b->sample_rate = av.timing.sample_rate > 0 ? av.timing.sample_rate : 44100.0;
    b->frame_w = av.geometry.base_width ? av.geometry.base_width : 256;
    b->frame_h = av.geometry.base_height ? av.geometry.base_height : 240;
    return (jlong)(intptr_t)b;
}

JNIEXPORT jint JNICALL Java_com_galrebex_NativeRetroCore_nativeRunFrame(JNIEnv *env, jobject thiz,
        jlong handle, jintArray pixels, jint width, jint height) {
    (void)thiz;
    bridge_t *b = from(handle);
    if (!b || !pixels) return 0;
    pthread_mutex_lock(&b->run_lock);
    active = b;
    b->frame_ready = 0;
    b->run();
    int ready = b->frame_ready;
    if (ready) {
        unsigned w = b->frame_w > (unsigned)width ? (unsigned)width : b->frame_w;
        unsigned h = b->frame_h > (unsigned)height ? (unsigned)height : b->frame_h;
        for (unsigned y = 0; y < h; y++)
            (*env)->SetIntArrayRegion(env, pixels, (jsize)(y * (unsigned)width), (jsize)w, b->frame + y * b->frame_w);
    }
    pthread_mutex_unlock(&b->run_lock);
    return ready ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_galrebex_NativeRetroCore_nativeSerialize(JNIEnv *env, jobject thiz, jlong handle) {
    (void)thiz;
    bridge_t *b = from(handle);
    if (!b) return NULL;
    jbyteArray result = NULL;
    pthread_mutex_lock(&b->run_lock);
    size_t size = b->serialize_size();
    void *buffer = size ? malloc(size) : NULL;
    if (buffer && b->serialize(buffer, size)) {
        result = (*env)->NewByteArray(env, (jsize)size);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize)size, buffer);
    }
    free(buffer);
    pthread_mutex_unlock(&b->run_lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_galrebex_NativeRetroCore_nativeUnserialize(JNIEnv *env, jobject thiz, jlong handle, jbyteArray bytes) {
    (void)thiz;
    bridge_t *b = from(handle);
    if (!b || !bytes) return JNI_FALSE;
    jsize size = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (!data) return JNI_FALSE;
    pthread_mutex_lock(&b->run_lock);
    bool ok = b->unserialize(data, (size_t)size);
    pthread_mutex_unlock(&b->run_lock);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void set_button(bridge_t *b, jint player, jint button, jboolean pressed) {
    if (!b || player < 0 || player >= MAX_PLAYERS || button < 0 || button >= 16) return;
    if (pressed) b->buttons[player] |= (1u << button); else b->buttons[player] &= ~(1u << button);
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeSetButton(JNIEnv *env, jobject thiz, jlong handle, jint button, jboolean pressed) {
    (void)env; (void)thiz;
    set_button(from(handle), 0, button, pressed);
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeSetButtonForPlayer(JNIEnv *env, jobject thiz, jlong handle, jint player, jint button, jboolean pressed) {
    (void)env; (void)thiz;
    set_button(from(handle), player, button, pressed);
}

static int16_t axis(jfloat value) {
    if (value > 1.0f) value = 1.0f;
    if (value < -1.0f) value = -1.0f;
    return (int16_t)(value * 32767.0f);
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeSetAnalogForPlayer(JNIEnv *env, jobject thiz, jlong handle, jint player, jint stick, jfloat x, jfloat y) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    if (!b || player < 0 || player >= MAX_PLAYERS || stick < 0 || stick > 1) return;
    b->analog[player][stick][0] = axis(x);
    b->analog[player][stick][1] = axis(y);
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeReset(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    if (!b) return;
    pthread_mutex_lock(&b->run_lock);
    active = b;
    b->reset();
    pthread_mutex_unlock(&b->run_lock);
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    if (!b) return;
    pthread_mutex_lock(&b->run_lock);
    active = b;
    b->unload_game();
    b->deinit();
    pthread_mutex_unlock(&b->run_lock);
    release(b);
}

JNIEXPORT jint JNICALL Java_com_galrebex_NativeRetroCore_nativeGetFrameWidth(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    return b ? (jint)b->frame_w : 0;
}

JNIEXPORT jint JNICALL Java_com_galrebex_NativeRetroCore_nativeGetFrameHeight(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    return b ? (jint)b->frame_h : 0;
}

JNIEXPORT jfloat JNICALL Java_com_galrebex_NativeRetroCore_nativeGetFps(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    return b ? (jfloat)b->fps : 60.0f;
}

JNIEXPORT jint JNICALL Java_com_galrebex_NativeRetroCore_nativeGetSampleRate(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    return b ? (jint)b->sample_rate : 44100;
}

JNIEXPORT jint JNICALL Java_com_galrebex_NativeRetroCore_nativeReadAudio(JNIEnv *env, jobject thiz, jlong handle, jshortArray outSamples, jint maxSamples) {
    (void)thiz;
    bridge_t *b = from(handle);
    if (!b || !outSamples || maxSamples <= 0) return 0;
    jsize cap = (*env)->GetArrayLength(env, outSamples);
    size_t want = (size_t)(maxSamples < cap ? maxSamples : cap);
    pthread_mutex_lock(&b->audio_lock);
    size_t count = b->audio_len < want ? b->audio_len : want;
    size_t first = count;
    if (b->audio_start + first > AUDIO_CAP) first = AUDIO_CAP - b->audio_start;
    (*env)->SetShortArrayRegion(env, outSamples, 0, (jsize)first, b->audio + b->audio_start);
    if (count > first) (*env)->SetShortArrayRegion(env, outSamples, (jsize)first, (jsize)(count - first), b->audio);
    b->audio_start = (b->audio_start + count) % AUDIO_CAP;
    b->audio_len -= count;
    pthread_mutex_unlock(&b->audio_lock);
    return (jint)count;
}

JNIEXPORT void JNICALL Java_com_galrebex_NativeRetroCore_nativeClearAudio(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    bridge_t *b = from(handle);
    if (!b) return;
    pthread_mutex_lock(&b->audio_lock);
    b->audio_start = 0;
    b->audio_len = 0;
    pthread_mutex_unlock(&b->audio_lock);
}
