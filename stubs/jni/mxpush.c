/*
 * Stand-in for libMXPush, the native push keeper MXKit loads in its static block (the library
 * itself can't be had). MXKit.create(action) hands it the broadcast action that starts the push
 * service; MXKit.destroy() (on logout) drops it. This stand-in keeps the action until destroy and
 * starts no process of its own. Built by the pom with gcc into target/native/libMXPush.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *launch_action = NULL;

JNIEXPORT void JNICALL Java_com_welbefen_kit_MXKit_create(JNIEnv *env, jclass cls, jstring action)
{
    const char *chars;

    free(launch_action);
    launch_action = NULL;
    if (action == NULL) {
        return;
    }
    chars = (*env)->GetStringUTFChars(env, action, NULL);
    if (chars != NULL) {
        launch_action = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, action, chars);
    }
}

JNIEXPORT void JNICALL Java_com_welbefen_kit_MXKit_destroy(JNIEnv *env, jclass cls)
{
    free(launch_action);
    launch_action = NULL;
}
