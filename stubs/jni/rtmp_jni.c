/*
 * Stand-in for the native side of com.lib.rtmp.RtmpClient (librtmp.so, not in the project): its
 * five JNI functions over Debian's librtmp, which does the RTMP work. Built by Maven (pom.xml,
 * antrun) into target/native/librtmp.so for the tests.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

JNIEXPORT jlong JNICALL Java_com_lib_rtmp_RtmpClient_open(JNIEnv *env, jclass cls, jstring url, jboolean publish) {
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    RTMP *r = RTMP_Alloc();
    RTMP_Init(r);
    r->Link.timeout = 5;
    /* librtmp keeps pointers into the URL: the copy lives as long as the handle */
    if (!RTMP_SetupURL(r, copy)) {
        RTMP_Free(r);
        free(copy);
        return 0;
    }
    if (publish)
        RTMP_EnableWrite(r);
    if (!RTMP_Connect(r, NULL) || !RTMP_ConnectStream(r, 0)) {
        RTMP_Close(r);
        RTMP_Free(r);
        free(copy);
        return 0;
    }
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_lib_rtmp_RtmpClient_read(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint offset, jint size) {
    RTMP *r = (RTMP *) (intptr_t) handle;
    char *buffer = malloc(size);
    int n = RTMP_Read(r, buffer, size);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, data, offset, n, (jbyte *) buffer);
    free(buffer);
    return n;
}

/* One packet of the given message type (9 video, 8 audio): 0 when sent, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_lib_rtmp_RtmpClient_write(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint size, jint type, jint ts) {
    RTMP *r = (RTMP *) (intptr_t) handle;
    if (r == NULL || !RTMP_IsConnected(r))
        return -1;
    RTMPPacket packet;
    RTMPPacket_Reset(&packet);
    if (!RTMPPacket_Alloc(&packet, size))
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) packet.m_body);
    packet.m_packetType = type;
    packet.m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x05 : 0x04;
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_nTimeStamp = ts;
    packet.m_hasAbsTimestamp = 0;
    packet.m_nInfoField2 = r->m_stream_id;
    packet.m_nBodySize = size;
    int sent = RTMP_SendPacket(r, &packet, 0);
    RTMPPacket_Free(&packet);
    return sent ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lib_rtmp_RtmpClient_close(JNIEnv *env, jclass cls, jlong handle) {
    RTMP *r = (RTMP *) (intptr_t) handle;
    if (r == NULL)
        return -1;
    RTMP_Close(r);
    RTMP_Free(r);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_lib_rtmp_RtmpClient_getIpAddr(JNIEnv *env, jclass cls, jlong handle) {
    RTMP *r = (RTMP *) (intptr_t) handle;
    char host[256] = "";
    if (r != NULL && r->Link.hostname.av_len > 0 && r->Link.hostname.av_len < (int) sizeof(host))
        memcpy(host, r->Link.hostname.av_val, r->Link.hostname.av_len);
    return (*env)->NewStringUTF(env, host);
}
