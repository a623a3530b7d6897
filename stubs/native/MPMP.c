/*
 * Stand-in for libMPMP, the native half of the MPMP plug-in that Unity loads (a renderer, which
 * cannot be had here). It hands out one texture name per player and prints every call it gets,
 * so that a run shows what Unity would receive.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_PLAYERS 256
#define FIRST_TEXTURE_NAME 1000

static const char *EVENT_NAMES[] = {
    "LOAD", "LOADED", "PLAY", "PAUSE", "STOP", "DESTROY", "ERROR",
    "PLAYBACKCOMPLETED", "AVF_PIXELBUFFER_ERROR", "TEXTURE_CHANGED", "BUFFERING"
};

static int textures[MAX_PLAYERS];
static int nextTexture = FIRST_TEXTURE_NAME;

static void say(const char *format, int id, const char *what)
{
    printf(format, id, what);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeNewMediaPlayer(JNIEnv *env, jobject self, jint id, jobject player)
{
    say("[libMPMP] player %d: %s\n", id, "new");
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDestroyMediaPlayer(JNIEnv *env, jobject self, jint id)
{
    say("[libMPMP] player %d: %s\n", id, "destroy");
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeInitGLComponents(JNIEnv *env, jobject self, jint id)
{
    if (id >= 0 && id < MAX_PLAYERS && textures[id] == 0) {
        textures[id] = nextTexture++;
    }
    say("[libMPMP] player %d: %s\n", id, "init GL components");
}

JNIEXPORT jint JNICALL Java_org_torravik_media_MPMP_NativeGetSurfaceTexture(JNIEnv *env, jobject self, jint id)
{
    int texture = (id >= 0 && id < MAX_PLAYERS) ? textures[id] : 0;
    printf("[libMPMP] player %d: surface texture %d\n", id, texture);
    fflush(stdout);
    return texture;
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeDraw(JNIEnv *env, jobject self, jint id, jfloatArray matrix)
{
    say("[libMPMP] player %d: %s\n", id, "draw");
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeManagedCallback(JNIEnv *env, jobject self, jint id, jint eventCode)
{
    int known = eventCode >= 0 && eventCode < (int) (sizeof EVENT_NAMES / sizeof EVENT_NAMES[0]);
    printf("[libMPMP] player %d: event %s (%d)\n", id, known ? EVENT_NAMES[eventCode] : "?", eventCode);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_org_torravik_media_MPMP_NativeSetVideoSize(JNIEnv *env, jobject self, jint id, jint videoWidth, jint videoHeight)
{
    printf("[libMPMP] player %d: video size %dx%d\n", id, videoWidth, videoHeight);
    fflush(stdout);
}
