/*
 * Stand-in for the engine's native library "cscaller". The game engine is not rebuilt: each call
 * that the Java side makes into it is written to the app's log (android.util.Log, tag "CSCaller")
 * with its name and arguments, and Crash ends the process as a native crash does.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LINE_MAX_LEN 4096

static void log_line(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "CSCaller: %s\n", text);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "CSCaller");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Appends the text of a Java object (a String, or anything through toString), or "null". */
static void append(JNIEnv *env, char *line, jobject value)
{
    size_t used = strlen(line);
    if (value == NULL) {
        snprintf(line + used, LINE_MAX_LEN - used, "null");
        return;
    }
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring text = (jstring)(*env)->CallObjectMethod(env, value, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line + used, LINE_MAX_LEN - used, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, objectClass);
}

static void append_text(char *line, const char *text)
{
    size_t used = strlen(line);
    snprintf(line + used, LINE_MAX_LEN - used, "%s", text);
}

/* com.brarovan.cscaller.CSCaller.Call(long, String, String[]) */
JNIEXPORT void JNICALL Java_com_brarovan_cscaller_CSCaller_Call(JNIEnv *env, jclass cls, jlong function, jstring name, jobjectArray args)
{
    char line[LINE_MAX_LEN];
    snprintf(line, sizeof line, "Call %lld ", (long long)function);
    append(env, line, name);
    append_text(line, "(");
    jsize count = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    for (jsize i = 0; i < count; i++) {
        if (i > 0)
            append_text(line, ", ");
        jobject arg = (*env)->GetObjectArrayElement(env, args, i);
        append(env, line, arg);
        (*env)->DeleteLocalRef(env, arg);
    }
    append_text(line, ")");
    log_line(env, line);
}

/* com.brarovan.cscaller.CSCaller.Crash() */
JNIEXPORT void JNICALL Java_com_brarovan_cscaller_CSCaller_Crash(JNIEnv *env, jclass cls)
{
    log_line(env, "Crash");
    fflush(NULL);
    abort();
}

/* com.brarovan.racer01.CSCaller: Call(int ptr) and its overloads with one or two arguments. */
static void call_function(JNIEnv *env, jint ptr, jobject first, jobject second, int argc)
{
    char line[LINE_MAX_LEN];
    snprintf(line, sizeof line, "CSFunction %d(", (int)ptr);
    if (argc > 0)
        append(env, line, first);
    if (argc > 1) {
        append_text(line, ", ");
        append(env, line, second);
    }
    append_text(line, ")");
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_brarovan_racer01_CSCaller_Call__ILjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject self, jint ptr, jstring first, jstring second)
{
    call_function(env, ptr, first, second, 2);
}

JNIEXPORT void JNICALL Java_com_brarovan_racer01_CSCaller_Call__ILjava_lang_String_2(JNIEnv *env, jobject self, jint ptr, jstring param)
{
    call_function(env, ptr, param, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_brarovan_racer01_CSCaller_Call__ILjava_lang_Boolean_2(JNIEnv *env, jobject self, jint ptr, jobject param)
{
    call_function(env, ptr, param, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_brarovan_racer01_CSCaller_Call__I(JNIEnv *env, jobject self, jint ptr)
{
    call_function(env, ptr, NULL, NULL, 0);
}
