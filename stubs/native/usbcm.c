/*
 * Stand-in for libusbcm, the dongle's native decoding library (not here). The receiver stand-in
 * sends plain data, so AnalysePSData and CalcUSBPWD return their data unchanged, and AnalyseGSData
 * returns a gesture packet's body: bytes 1 to 18, between the command byte and the check byte.
 */
#include <jni.h>

static jbyteArray copy_range(JNIEnv *env, jbyteArray src, jint from, jint len) {
    jsize size = (*env)->GetArrayLength(env, src);
    if (from < 0 || len < 0 || from + len > size) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte buf[256];
    if (out == NULL || len > (jint) sizeof(buf)) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, src, from, len, buf);
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_sylatro_usbandroidplayer_BleUSBDongle_stringFromJNI(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "libusbcm stand-in");
}

JNIEXPORT jbyteArray JNICALL
Java_com_sylatro_usbandroidplayer_BleUSBDongle_AnalysePSData(JNIEnv *env, jobject self,
                                                             jbyteArray data, jint len) {
    return copy_range(env, data, 0, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_sylatro_usbandroidplayer_BleUSBDongle_CalcUSBPWD(JNIEnv *env, jobject self,
                                                          jbyteArray sn, jbyteArray mac,
                                                          jbyteArray data, jint len) {
    return copy_range(env, data, 0, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_sylatro_usbandroidplayer_GestureJSData_AnalyseGSData(JNIEnv *env, jobject self,
                                                              jbyteArray data, jint len) {
    return copy_range(env, data, 1, len - 2);
}
