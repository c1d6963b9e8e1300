/*
 * Stand-in for libGame, the game's native engine (runtime and renderer), which is not rebuilt here.
 * It implements every native method that the Java layer declares; each one only records the call
 * (class, method and arguments, a byte array by its length) through enginestub.EngineRecorder.
 * Nothing here writes to stdout itself.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *fmt, ...)
{
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass recorder = (*env)->FindClass(env, "enginestub/EngineRecorder");
    if (recorder == NULL)
        return;
    jmethodID method = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, recorder, method, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, recorder);
}

/* Copies a Java string into buf; null becomes "null". */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define BOOL(b) ((b) ? "true" : "false")

#define REGISTER(pkg, cls) \
    JNIEXPORT void JNICALL Java_com_netease_##pkg##_##cls##_NativeRegisterClass(JNIEnv *env, jclass c) \
    { record(env, #cls ".NativeRegisterClass()"); }

REGISTER(game, MessiahNativeActivity)
REGISTER(messiah, Platform)
REGISTER(messiah, Channel)
REGISTER(messiah, Dump)
REGISTER(messiah, SystemInterface)
REGISTER(messiah, MessiahWebView)
REGISTER(messiah, CCChat)
REGISTER(messiah, CCLive)
REGISTER(messiah, Photo)
REGISTER(messiah, Photographer)
REGISTER(messiah, Sound)
REGISTER(messiah, Font)
REGISTER(messiah, Social)
REGISTER(messiah, Record)
REGISTER(messiah, NGPush)

JNIEXPORT void JNICALL Java_com_netease_game_MessiahNativeActivity_NativeRegisterActivity(JNIEnv *env, jobject self)
{
    record(env, "MessiahNativeActivity.NativeRegisterActivity()");
}

JNIEXPORT void JNICALL Java_com_netease_game_MessiahNativeActivity_NativeOnGlobalLayoutChanged(JNIEnv *env, jobject self, jint width, jint height, jboolean multiWindow)
{
    record(env, "MessiahNativeActivity.NativeOnGlobalLayoutChanged(%d, %d, %s)", width, height, BOOL(multiWindow));
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_SetScreenOrientation(JNIEnv *env, jclass c, jint orientation)
{
    record(env, "Platform.SetScreenOrientation(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_OnFileUnzipped(JNIEnv *env, jclass c, jstring path, jboolean ok)
{
    char p[2048];
    record(env, "Platform.OnFileUnzipped(%s, %s)", utf(env, path, p, sizeof p), BOOL(ok));
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_OnRequestPermissionsResult(JNIEnv *env, jclass c, jstring permission, jint result)
{
    char p[512];
    record(env, "Platform.OnRequestPermissionsResult(%s, %d)", utf(env, permission, p, sizeof p), result);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_OnPatcherRepair(JNIEnv *env, jclass c)
{
    record(env, "Platform.OnPatcherRepair()");
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_OnPatcherAlert(JNIEnv *env, jclass c, jint button)
{
    record(env, "Platform.OnPatcherAlert(%d)", button);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Platform_OnIlluminanceChanged(JNIEnv *env, jclass c, jfloat lux)
{
    record(env, "Platform.OnIlluminanceChanged(%g)", lux);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Photo_OnGetPhotoPathCallback(JNIEnv *env, jclass c, jstring path, jint width, jint height)
{
    char p[2048];
    record(env, "Photo.OnGetPhotoPathCallback(%s, %d, %d)", utf(env, path, p, sizeof p), width, height);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Photographer_NativeOnPreviewFrame(JNIEnv *env, jclass c, jbyteArray data, jint width, jint height, jint orientation)
{
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    record(env, "Photographer.NativeOnPreviewFrame(%d bytes, %d, %d, %d)", length, width, height, orientation);
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_OnNotify(JNIEnv *env, jclass c, jstring status)
{
    char s[2048];
    record(env, "CCLive.OnNotify(%s)", utf(env, status, s, sizeof s));
}

JNIEXPORT void JNICALL Java_com_netease_messiah_CCLive_OnVbrsUpdate(JNIEnv *env, jclass c, jstring list, jstring current)
{
    char l[1024], cur[512];
    record(env, "CCLive.OnVbrsUpdate(%s, %s)", utf(env, list, l, sizeof l), utf(env, current, cur, sizeof cur));
}

JNIEXPORT void JNICALL Java_com_netease_messiah_Social_NativeOnShareEnd(JNIEnv *env, jclass c, jint appType, jint status, jstring detail)
{
    char d[2048];
    record(env, "Social.NativeOnShareEnd(%d, %d, %s)", appType, status, utf(env, detail, d, sizeof d));
}
