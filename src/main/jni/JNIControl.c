/* libJNIControl: the native side of com.quameria.phonehelper.utils.JNIUtil. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_quameria_phonehelper_utils_JNIUtil_sayHello(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from JNIControl");
}

/* Creates the file at path (or cuts an existing one) to exactly fileSize bytes. */
JNIEXPORT jboolean JNICALL
Java_com_quameria_phonehelper_utils_JNIUtil_creatFile(JNIEnv *env, jobject thiz, jstring path, jlong fileSize) {
    if (path == NULL || fileSize < 0) {
        return JNI_FALSE;
    }
    const char *cPath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(cPath, "wb");
    (*env)->ReleaseStringUTFChars(env, path, cPath);
    if (file == NULL) {
        return JNI_FALSE;
    }
    int ok = 1;
    if (fileSize > 0) {
        ok = fseeko(file, (off_t) fileSize - 1, SEEK_SET) == 0 && fputc(0, file) != EOF;
    }
    return fclose(file) == 0 && ok ? JNI_TRUE : JNI_FALSE;
}
