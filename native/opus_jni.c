/*
 * opus_jni: the native methods of OpusEncoder and OpusDecoder
 * (net.jalrimex.ptt.core.android.service.opus) over libopus.
 * Handles are the libopus state pointers as jlong; 0 means creation failed.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

/* Largest Opus packet libopus recommends for one encode call. */
#define MAX_PACKET_BYTES 4000

JNIEXPORT jlong JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeCreate(
        JNIEnv *env, jclass cls, jint sampleRate, jint channels, jint application)
{
    int err;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

/* maxFrames is the frame size in samples per channel (AudioTask passes 160: 20 ms at 8 kHz).
 * Returns the packet, or null when libopus reports an error. */
JNIEXPORT jbyteArray JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeEncode(
        JNIEnv *env, jclass cls, jlong handle, jshortArray frame, jint offset, jint maxFrames)
{
    unsigned char packet[MAX_PACKET_BYTES];
    jshort *pcm = (*env)->GetShortArrayElements(env, frame, NULL);
    opus_int32 n = opus_encode((OpusEncoder *) (intptr_t) handle, pcm + offset, maxFrames,
                               packet, MAX_PACKET_BYTES);
    (*env)->ReleaseShortArrayElements(env, frame, pcm, JNI_ABORT);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) packet);
    return out;
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeSetDtx(
        JNIEnv *env, jclass cls, jlong handle, jboolean enabled)
{
    opus_encoder_ctl((OpusEncoder *) (intptr_t) handle, OPUS_SET_DTX(enabled ? 1 : 0));
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusEncoder_nativeRelease(
        JNIEnv *env, jclass cls, jlong handle)
{
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeCreate(
        JNIEnv *env, jclass cls, jint sampleRate, jint channels)
{
    int err;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

/* A null opusData is a lost frame: libopus conceals it (maxFrameSize then sets its length).
 * Returns the samples per channel written at pcm[pcmOffset], or a negative libopus error. */
JNIEXPORT jint JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeDecode(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray opusData, jint offset, jint length,
        jshortArray pcm, jint pcmOffset, jint maxFrameSize, jboolean fec)
{
    jbyte *data = opusData != NULL ? (*env)->GetByteArrayElements(env, opusData, NULL) : NULL;
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) handle,
                        data != NULL ? (const unsigned char *) data + offset : NULL,
                        data != NULL ? length : 0, out + pcmOffset, maxFrameSize, fec ? 1 : 0);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    if (data != NULL) (*env)->ReleaseByteArrayElements(env, opusData, data, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL
Java_net_jalrimex_ptt_core_android_service_opus_OpusDecoder_nativeRelease(
        JNIEnv *env, jclass cls, jlong handle)
{
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}
