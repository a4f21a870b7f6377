/*
 * Stand-in libretro core. A real emulator core is a device-specific library that cannot be had
 * here, so this one speaks the same libretro API with the least behaviour that still shows the
 * chain works: each frame is one plain colour taken from the ROM's bytes (so a different ROM
 * shows a different colour), inverted while any joypad button of any player is held (so a press
 * reaching the core is visible), and the sound is silence. build.sh copies it under the core file
 * names NativeRetroCore.resolveCore looks for.
 */
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#include "libretro_min.h"

#define WIDTH 320
#define HEIGHT 240
#define FPS 60
#define RATE 44100
#define PLAYERS 4

/* resolveCore only accepts core files over 16 KiB; a real core is far larger. */
__attribute__((used)) static const unsigned char core_size_floor[20 * 1024] = { 1 };

static retro_environment_t environment;
static retro_video_refresh_t video;
static retro_audio_sample_batch_t audio_batch;
static retro_input_poll_t input_poll;
static retro_input_state_t input_state;
static uint32_t pixels[WIDTH * HEIGHT];
static int16_t silence[(RATE / FPS) * 2];
static struct { uint32_t rom_color; uint64_t frames; } state;

void retro_set_environment(retro_environment_t cb) { environment = cb; }
void retro_set_video_refresh(retro_video_refresh_t cb) { video = cb; }
void retro_set_audio_sample(retro_audio_sample_t cb) { (void)cb; }
void retro_set_audio_sample_batch(retro_audio_sample_batch_t cb) { audio_batch = cb; }
void retro_set_input_poll(retro_input_poll_t cb) { input_poll = cb; }
void retro_set_input_state(retro_input_state_t cb) { input_state = cb; }
unsigned retro_api_version(void) { return 1; }
void retro_init(void) { memset(&state, 0, sizeof state); }
void retro_deinit(void) {}
void retro_get_system_info(struct retro_system_info *info) {
    memset(info, 0, sizeof *info);
    info->library_name = "standin";
    info->library_version = "1";
    info->valid_extensions = "sfc|smc|gba|gb|gbc|bin|md|gen|cue|iso|pbp|chd";
}
void retro_get_system_av_info(struct retro_system_av_info *info) {
    memset(info, 0, sizeof *info);
    info->geometry.base_width = info->geometry.max_width = WIDTH;
    info->geometry.base_height = info->geometry.max_height = HEIGHT;
    info->geometry.aspect_ratio = 4.0f / 3.0f;
    info->timing.fps = FPS;
    info->timing.sample_rate = RATE;
}

/* FNV-1a over the ROM, kept to its low 24 bits as an RGB colour. */
bool retro_load_game(const struct retro_game_info *game) {
    if (!game || !game->data || game->size == 0) return false;
    uint32_t hash = 2166136261u;
    const uint8_t *bytes = game->data;
    for (size_t i = 0; i < game->size; i++) hash = (hash ^ bytes[i]) * 16777619u;
    state.rom_color = hash & 0xFFFFFF;
    unsigned format = 1; /* XRGB8888 */
    if (environment) environment(10, &format);
    return true;
}
void retro_unload_game(void) {}
void retro_reset(void) { state.frames = 0; }

void retro_run(void) {
    if (input_poll) input_poll();
    int held = 0;
    for (unsigned port = 0; port < PLAYERS && input_state; port++) held |= input_state(port, 1, 0, 256);
    uint32_t color = held ? (~state.rom_color & 0xFFFFFF) : state.rom_color;
    for (size_t i = 0; i < WIDTH * HEIGHT; i++) pixels[i] = color;
    state.frames++;
    if (video) video(pixels, WIDTH, HEIGHT, WIDTH * sizeof(uint32_t));
    if (audio_batch) audio_batch(silence, RATE / FPS);
}

size_t retro_serialize_size(void) { return sizeof state; }
bool retro_serialize(void *data, size_t size) {
    if (size < sizeof state) return false;
    memcpy(data, &state, sizeof state);
    return true;
}
bool retro_unserialize(const void *data, size_t size) {
    if (size < sizeof state) return false;
    memcpy(&state, data, sizeof state);
    return true;
}
