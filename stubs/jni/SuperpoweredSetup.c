/*
 * Stand-in for libSuperpoweredSetup, the app's glue to the Superpowered audio SDK and the
 * microphone, neither of which can be had here.
 *
 * The microphone is a file of 16-bit signed little-endian mono PCM at 44100 Hz, named by the Java
 * system property musicstrobe.audio; each getVolumes call takes its next 20 ms (882 samples). No
 * property, a file that can't be opened, or the end of the file is silence.
 * The SDK's band analysis is a Goertzel filter at each of 8 band centres an octave apart (55 Hz to
 * 7040 Hz), scaled so that a full-scale sine at a band's centre gives about 1.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define WINDOW 882
#define BANDS 8

static FILE *audio;
static char *audioName;

/* (Re)opens the file that musicstrobe.audio names whenever the name changes. */
static void followAudioProperty(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "musicstrobe.audio"));
    const char *chars = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    if (chars ? !audioName || strcmp(chars, audioName) : audioName != NULL) {
        if (audio) fclose(audio);
        free(audioName);
        audio = chars ? fopen(chars, "rb") : NULL;
        audioName = chars ? strdup(chars) : NULL;
    }
    if (chars) (*env)->ReleaseStringUTFChars(env, name, chars);
}

static jfloatArray getVolumes(JNIEnv *env) {
    unsigned char bytes[2 * WINDOW];
    float samples[WINDOW];
    jfloat levels[BANDS];
    size_t read = 0;
    followAudioProperty(env);
    if (audio) read = fread(bytes, 2, WINDOW, audio);
    for (size_t i = 0; i < WINDOW; i++) {
        samples[i] = i < read ? (short) (bytes[2 * i] | bytes[2 * i + 1] << 8) / 32768.0f : 0;
    }
    for (int band = 0; band < BANDS; band++) {
        double coeff = 2 * cos(2 * M_PI * (55 << band) / RATE), s1 = 0, s2 = 0;
        for (int i = 0; i < WINDOW; i++) {
            double s0 = samples[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        levels[band] = (jfloat) (2 * sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2) / WINDOW);
    }
    jfloatArray result = (*env)->NewFloatArray(env, BANDS);
    (*env)->SetFloatArrayRegion(env, result, 0, BANDS, levels);
    return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_zenletro_musicstrobe_MainActivity_getVolumes(JNIEnv *env, jobject thiz) {
    return getVolumes(env);
}

JNIEXPORT jfloatArray JNICALL Java_com_zenletro_musicstrobe_SettingsActivity_getVolumes(JNIEnv *env, jobject thiz) {
    return getVolumes(env);
}
