/*
 * Native side of com.example.introclickchord.audio:
 *   Mp3Encoder          - MP3 encoding with LAME
 *   NativeAudioScanner  - tempo detection with libsndfile + aubio
 * Both are Kotlin objects, so every function receives the object as `thiz`.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <math.h>
#include <lame/lame.h>
#include <sndfile.h>
#include <aubio/aubio.h>

#define MP3_FLUSH_BYTES 7200

static void throw_state(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Copies n bytes into a new byte[] (NULL with a pending exception on failure). */
static jbyteArray to_byte_array(JNIEnv *env, const unsigned char *buf, int n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out && n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)buf);
    return out;
}

/* ── Mp3Encoder ─────────────────────────────────────────────────────────── */

JNIEXPORT jlong JNICALL
Java_com_example_introclickchord_audio_Mp3Encoder_nativeInit(JNIEnv *env, jobject thiz,
                                                             jint sampleRate, jint bitrate) {
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_out_samplerate(gf, sampleRate);
    lame_set_num_channels(gf, 2);
    lame_set_brate(gf, bitrate);
    lame_set_VBR(gf, vbr_off);
    lame_set_mode(gf, JOINT_STEREO);
    lame_set_bWriteVbrTag(gf, 0); /* output is a stream: no Xing header can be written back */
    if (lame_init_params(gf) < 0) { lame_close(gf); return 0; }
    return (jlong)(intptr_t)gf;
}

/* Encodes `frames` interleaved L/R frames starting at pcm[offset]. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_introclickchord_audio_Mp3Encoder_nativeEncode(JNIEnv *env, jobject thiz,
                                                               jlong handle, jshortArray pcm,
                                                               jint offset, jint frames) {
    lame_global_flags *gf = (lame_global_flags *)(intptr_t)handle;
    if (!gf) { throw_state(env, "MP3 encoder not initialised"); return NULL; }
    if (frames <= 0) return (*env)->NewByteArray(env, 0);

    int cap = (int)(1.25 * frames) + 7200;
    short *in = malloc(sizeof(short) * 2 * (size_t)frames);
    unsigned char *mp3 = malloc((size_t)cap);
    jbyteArray out = NULL;
    if (!in || !mp3) { throw_state(env, "out of memory"); goto done; }

    /* Throws ArrayIndexOutOfBoundsException itself if the range is outside pcm. */
    (*env)->GetShortArrayRegion(env, pcm, offset, 2 * frames, in);
    if ((*env)->ExceptionCheck(env)) goto done;

    int n = lame_encode_buffer_interleaved(gf, in, frames, mp3, cap);
    if (n < 0) throw_state(env, "lame_encode_buffer_interleaved failed");
    else out = to_byte_array(env, mp3, n);
done:
    free(in);
    free(mp3);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_example_introclickchord_audio_Mp3Encoder_nativeFlush(JNIEnv *env, jobject thiz,
                                                              jlong handle) {
    lame_global_flags *gf = (lame_global_flags *)(intptr_t)handle;
    if (!gf) { throw_state(env, "MP3 encoder not initialised"); return NULL; }
    unsigned char mp3[MP3_FLUSH_BYTES];
    int n = lame_encode_flush(gf, mp3, sizeof mp3);
    if (n < 0) { throw_state(env, "lame_encode_flush failed"); return NULL; }
    return to_byte_array(env, mp3, n);
}

JNIEXPORT void JNICALL
Java_com_example_introclickchord_audio_Mp3Encoder_nativeClose(JNIEnv *env, jobject thiz,
                                                              jlong handle) {
    if (handle) lame_close((lame_global_flags *)(intptr_t)handle);
}

/* ── NativeAudioScanner ─────────────────────────────────────────────────── */

#define TEMPO_WIN 1024
#define TEMPO_HOP 256

/*
 * Refines aubio's tempo estimate from the beat times it reported (in samples). The tracker
 * skips some beats and its single positions are quantised to the hop, so its own BPM reads
 * about 0.5-1 % high; but it stays phase-locked, so the total span of the beats divided by
 * the number of periods it covers (each gap rounded to whole periods of the estimate) is
 * accurate. Falls back to the estimate when there are too few beats.
 */
static float refine_bpm(const double *beats, int n, float est, int samplerate) {
    if (!(est > 0.f)) return 0.f;
    double period = 60.0 * samplerate / est, span = 0, periods = 0;
    for (int i = 1; i < n; i++) {
        double d = beats[i] - beats[i - 1];
        double k = floor(d / period + 0.5);
        if (k >= 1 && fabs(d / k - period) < 0.1 * period) { span += d; periods += k; }
    }
    return periods >= 8 ? (float)(60.0 * samplerate * periods / span) : est;
}

/*
 * Reads up to limitMs of audio from startMs of the file open on fd (libsndfile takes
 * ownership of fd and closes it) and returns its tempo in BPM, or 0 if none is found.
 */
JNIEXPORT jfloat JNICALL
Java_com_example_introclickchord_audio_NativeAudioScanner_detectBpmNatively(
        JNIEnv *env, jobject thiz, jint fd, jlong fileLength,
        jlong startMs, jlong limitMs) {
    (void)fileLength;
    SF_INFO info = {0};
    SNDFILE *sf = sf_open_fd(fd, SFM_READ, &info, 1);
    if (!sf) { close(fd); return 0.f; }

    float bpm = 0.f;
    int ch = info.channels;
    sf_count_t start = (sf_count_t)(startMs < 0 ? 0 : startMs) * info.samplerate / 1000;
    sf_count_t left  = limitMs > 0 ? (sf_count_t)limitMs * info.samplerate / 1000
                                   : info.frames; /* no limit: rest of the file */
    float *buf = NULL;
    double *beats = NULL; /* beat positions in samples */
    int nbeats = 0, cap = 0;
    aubio_tempo_t *tempo = NULL;
    fvec_t *in = NULL, *out = NULL;

    if (ch <= 0 || info.samplerate <= 0) goto done;
    if (start > 0 && sf_seek(sf, start, SEEK_SET) < 0) goto done;

    buf   = malloc(sizeof(float) * TEMPO_HOP * (size_t)ch);
    tempo = new_aubio_tempo("default", TEMPO_WIN, TEMPO_HOP, (uint_t)info.samplerate);
    in    = new_fvec(TEMPO_HOP);
    out   = new_fvec(1);
    if (!buf || !tempo || !in || !out) goto done;

    /* Feed hop-sized blocks of the mono mix; a short last block is zero-padded. */
    while (left > 0) {
        sf_count_t want = left < TEMPO_HOP ? left : TEMPO_HOP;
        sf_count_t got  = sf_readf_float(sf, buf, want);
        if (got <= 0) break;
        for (sf_count_t i = 0; i < TEMPO_HOP; i++) {
            float s = 0.f;
            if (i < got) {
                for (int c = 0; c < ch; c++) s += buf[i * ch + c];
                s /= ch;
            }
            in->data[i] = s;
        }
        aubio_tempo_do(tempo, in, out);
        if (out->data[0] != 0) { /* a beat in this block */
            if (nbeats == cap) {
                double *p = realloc(beats, sizeof(double) * (cap = cap ? 2 * cap : 256));
                if (!p) goto done;
                beats = p;
            }
            beats[nbeats++] = aubio_tempo_get_last(tempo);
        }
        left -= got;
        if (got < want) break;
    }
    /* Silence or too little audio: aubio still reports its default period, but no beats. */
    if (nbeats >= 4 && aubio_tempo_get_confidence(tempo) > 0.f)
        bpm = refine_bpm(beats, nbeats, aubio_tempo_get_bpm(tempo), info.samplerate);

done:
    if (out) del_fvec(out);
    if (in) del_fvec(in);
    if (tempo) del_aubio_tempo(tempo);
    free(buf);
    free(beats);
    sf_close(sf); /* also closes fd */
    return bpm;
}
