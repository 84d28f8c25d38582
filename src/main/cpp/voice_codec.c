/* JNI side of com.norveria.voice.VoiceCodec: Opus at 48 kHz mono, 960-sample frames. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define RATE 48000
#define SAMPLES 960
#define MAX_PACKET 400

typedef struct {
    OpusEncoder *encoder;
    OpusDecoder *decoder;
} Codec;

JNIEXPORT jlong JNICALL Java_com_norveria_voice_VoiceCodec_create(JNIEnv *env, jclass type, jboolean encoder) {
    int error = OPUS_OK;
    Codec *codec = calloc(1, sizeof(Codec));
    if (codec == NULL) return 0;
    if (encoder) codec->encoder = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &error);
    else codec->decoder = opus_decoder_create(RATE, 1, &error);
    if (error != OPUS_OK || (codec->encoder == NULL && codec->decoder == NULL)) {
        free(codec);
        return 0;
    }
    return (jlong) (intptr_t) codec;
}

JNIEXPORT void JNICALL Java_com_norveria_voice_VoiceCodec_destroy(JNIEnv *env, jclass type, jlong handle) {
    Codec *codec = (Codec *) (intptr_t) handle;
    if (codec->encoder != NULL) opus_encoder_destroy(codec->encoder);
    if (codec->decoder != NULL) opus_decoder_destroy(codec->decoder);
    free(codec);
}

JNIEXPORT jbyteArray JNICALL Java_com_norveria_voice_VoiceCodec_encode(JNIEnv *env, jclass type, jlong handle, jshortArray frame) {
    Codec *codec = (Codec *) (intptr_t) handle;
    jshort pcm[SAMPLES];
    unsigned char packet[MAX_PACKET];
    if (codec->encoder == NULL) return NULL;
    (*env)->GetShortArrayRegion(env, frame, 0, SAMPLES, pcm);
    int length = opus_encode(codec->encoder, pcm, SAMPLES, packet, MAX_PACKET);
    if (length < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, length);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) packet);
    return out;
}

JNIEXPORT jshortArray JNICALL Java_com_norveria_voice_VoiceCodec_decode(JNIEnv *env, jclass type, jlong handle, jbyteArray packet) {
    Codec *codec = (Codec *) (intptr_t) handle;
    unsigned char data[MAX_PACKET];
    jshort pcm[SAMPLES];
    if (codec->decoder == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, packet);
    (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *) data);
    int samples = opus_decode(codec->decoder, data, length, pcm, SAMPLES, 0);
    if (samples < 0) return NULL;
    jshortArray out = (*env)->NewShortArray(env, samples);
    if (out != NULL) (*env)->SetShortArrayRegion(env, out, 0, samples, pcm);
    return out;
}
