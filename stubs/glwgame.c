/*
 * Stand-in for glwgame, the native game engine that GLWGActivity loads. It is not the engine: it
 * implements the activity's 13 native methods and reports every call through android.util.Log
 * (tag "glwgame", the method's name and its arguments), so that a run or a test reads what reached
 * the engine. gameStart answers a started game, or 0 on a surface without size; gameProcess keeps
 * the game going.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char message[160];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "glwgame"), (*env)->NewStringUTF(env, message));
}

#define GAME(type, name, ...) JNIEXPORT type JNICALL Java_com_tordeno_dev_glwg_GLWGActivity_##name(JNIEnv *env, jobject activity, ##__VA_ARGS__)

GAME(jint, gameStart, jint width, jint height)
{
    report(env, "gameStart %d %d", width, height);
    return width > 0 && height > 0;
}

GAME(jboolean, gameProcess)
{
    report(env, "gameProcess");
    return JNI_TRUE;
}

GAME(void, gameDestroy) { report(env, "gameDestroy"); }
GAME(void, gameOnLowMemory) { report(env, "gameOnLowMemory"); }
GAME(void, gameSetGfxContextLost) { report(env, "gameSetGfxContextLost"); }
GAME(void, gameSetGfxContextRestored) { report(env, "gameSetGfxContextRestored"); }
GAME(void, gameResumed) { report(env, "gameResumed"); }
GAME(void, gamePaused) { report(env, "gamePaused"); }
GAME(void, gameSetHWButtonEvent, jint key) { report(env, "gameSetHWButtonEvent %d", key); }
GAME(void, gameSetTouchEvent, jint pointerId, jint action, jint x, jint y) { report(env, "gameSetTouchEvent %d %d %d %d", pointerId, action, x, y); }
GAME(void, gameSetGestureState, jint phase, jfloat scale) { report(env, "gameSetGestureState %d %.2f", phase, scale); }
GAME(void, gameWipeGameData) { report(env, "gameWipeGameData"); }
GAME(void, gameHasBeenRated, jboolean rated) { report(env, "gameHasBeenRated %s", rated ? "true" : "false"); }
