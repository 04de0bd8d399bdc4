/*
 * The natives of com.media.tool.MediaExtractor: a demuxing thread over libavformat that hands
 * every packet to MediaExtractor.onExtractorMsg through the direct output buffer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/bsf.h>

#define AUDIO_PACKET 1
#define VIDEO_PACKET 2
#define GPS_PACKET 3
#define AUDIO_CONFIG_DATA 100000
#define VIDEO_CONFIG_DATA 100001
#define META_DURATION 100002
#define META_END_OF_FILE 100003
#define OPEN_ERROR -1
#define READ_ERROR -2

typedef struct {
	char *url;
	int isStream;
	jobject object;
	jmethodID onMsg;
	uint8_t *out;
	int outSize;
	pthread_t thread;
	int started;
	pthread_mutex_t mutex;
	pthread_cond_t cond;
	uint8_t *queue;
	int queued, queueSize;
	int stopping;
	int seekMs;
	int seekPending;
	int duration;
	AVFormatContext *format;
	AVIOContext *io;
	AVBSFContext *annexb;
	uint8_t *frame;
	int frameSize;
} Extractor;

static JavaVM *sVm;

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	sVm = vm;
	return JNI_VERSION_1_6;
}

static jfieldID contextField(JNIEnv *env, jobject thiz) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
}

static Extractor *getExtractor(JNIEnv *env, jobject thiz) {
	return (Extractor *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
}

static void sendMsg(JNIEnv *env, Extractor *ex, int type, int value, const uint8_t *data, int length) {
	if (length > ex->outSize) return;
	if (length > 0) memcpy(ex->out, data, length);
	(*env)->CallVoidMethod(env, ex->object, ex->onMsg, type, value, length);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Reads the stream bytes that writeBuffer queued; blocks until some come or stop is called. */
static int readQueue(void *opaque, uint8_t *buf, int size) {
	Extractor *ex = opaque;
	pthread_mutex_lock(&ex->mutex);
	while (ex->queued == 0 && !ex->stopping) pthread_cond_wait(&ex->cond, &ex->mutex);
	if (ex->stopping) {
		pthread_mutex_unlock(&ex->mutex);
		return AVERROR_EXIT;
	}
	int n = FFMIN(size, ex->queued);
	memcpy(buf, ex->queue, n);
	memmove(ex->queue, ex->queue + n, ex->queued - n);
	ex->queued -= n;
	pthread_mutex_unlock(&ex->mutex);
	return n;
}

static int openInput(Extractor *ex) {
	if (!ex->isStream) return avformat_open_input(&ex->format, ex->url, NULL, NULL);
	ex->format = avformat_alloc_context();
	ex->format->pb = ex->io = avio_alloc_context(av_malloc(32768), 32768, 0, ex, readQueue, NULL, NULL);
	return avformat_open_input(&ex->format, NULL, av_find_input_format("mpegts"), NULL);
}

/* Writes the 7-byte ADTS header of a raw AAC frame of the given length. */
static void makeAdtsHeader(uint8_t *header, int profile, int sampleRate, int channels, int length) {
	static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
			12000, 11025, 8000, 7350};
	int index = 4;
	for (int i = 0; i < 13; i++) {
		if (rates[i] == sampleRate) index = i;
	}
	length += 7;
	header[0] = 0xFF;
	header[1] = 0xF1;
	header[2] = (profile << 6) | (index << 2) | (channels >> 2);
	header[3] = ((channels & 3) << 6) | (length >> 11);
	header[4] = (length >> 3) & 0xFF;
	header[5] = ((length & 7) << 5) | 0x1F;
	header[6] = 0xFC;
}

static void appendNal(Extractor *ex, int *size, const uint8_t *nal, int length) {
	static const uint8_t startCode[] = {0, 0, 0, 1};
	if (*size + length + 4 > ex->frameSize) {
		ex->frameSize = 2 * (*size + length + 4);
		ex->frame = realloc(ex->frame, ex->frameSize);
	}
	memcpy(ex->frame + *size, startCode, 4);
	memcpy(ex->frame + *size + 4, nal, length);
	*size += length + 4;
}

/* Finds the next NAL unit of an Annex-B buffer from *pos: its start, and its length in *size. */
static int nextNal(const uint8_t *data, int length, int *pos, int *size) {
	int i = *pos;
	while (i + 2 < length && !(data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)) i++;
	if (i + 2 >= length) return -1;
	int start = i + 3, end = start;
	while (end + 2 < length && !(data[end] == 0 && data[end + 1] == 0 && data[end + 2] == 1)) end++;
	if (end + 2 >= length) end = length;
	*pos = end;
	while (end > start && data[end - 1] == 0) end--;
	*size = end - start;
	return start;
}

/*
 * Sends an Annex-B H.264 access unit as VideoDecoder.feedFrame takes it: its SPS and PPS in a
 * packet of their own first, then the other units, each behind a 4-byte start code, with no
 * access unit delimiter.
 */
static void sendH264(JNIEnv *env, Extractor *ex, const uint8_t *data, int length, int pts) {
	for (int config = 1; config >= 0; config--) {
		int pos = 0, start, nalSize, size = 0;
		while ((start = nextNal(data, length, &pos, &nalSize)) >= 0) {
			int type = data[start] & 0x1F;
			if (type != 9 && (type == 7 || type == 8) == config) appendNal(ex, &size, data + start, nalSize);
		}
		if (size > 0) sendMsg(env, ex, VIDEO_PACKET, pts, ex->frame, size);
	}
}

static void sendConfig(JNIEnv *env, Extractor *ex, int audio, int video) {
	if (ex->format->duration != AV_NOPTS_VALUE) {
		ex->duration = ex->format->duration / 1000;
		sendMsg(env, ex, META_DURATION, 0, (uint8_t *) &ex->duration, 4);
	}
	if (audio >= 0) {
		AVCodecParameters *par = ex->format->streams[audio]->codecpar;
		char config[128];
		int n = snprintf(config, sizeof(config), "codec_id:%d,samplerate:%d,channel:%d",
				par->codec_id, par->sample_rate, par->ch_layout.nb_channels);
		sendMsg(env, ex, AUDIO_CONFIG_DATA, 0, (uint8_t *) config, n);
	}
	if (video >= 0) {
		AVStream *stream = ex->format->streams[video];
		AVCodecParameters *par = stream->codecpar;
		if (par->extradata_size > 0)
			sendMsg(env, ex, VIDEO_CONFIG_DATA, 0, par->extradata, par->extradata_size);
		if (par->codec_id == AV_CODEC_ID_H264 && par->extradata_size > 0 && par->extradata[0] == 1) {
			av_bsf_alloc(av_bsf_get_by_name("h264_mp4toannexb"), &ex->annexb);
			avcodec_parameters_copy(ex->annexb->par_in, par);
			ex->annexb->time_base_in = stream->time_base;
			av_bsf_init(ex->annexb);
		}
	}
}

static void sendPacket(JNIEnv *env, Extractor *ex, AVPacket *packet, int audio, int video, int *headerSent) {
	AVStream *stream = ex->format->streams[packet->stream_index];
	AVCodecParameters *par = stream->codecpar;
	int64_t ts = packet->pts != AV_NOPTS_VALUE ? packet->pts : packet->dts;
	int64_t start = ex->format->start_time != AV_NOPTS_VALUE ? ex->format->start_time : 0;
	int pts = ts == AV_NOPTS_VALUE ? 0 : av_rescale_q(ts, stream->time_base, (AVRational) {1, 1000}) - start / 1000;
	if (packet->stream_index == audio) {
		if (par->codec_id == AV_CODEC_ID_AAC && (packet->size < 2 || packet->data[0] != 0xFF)) {
			uint8_t *data = av_malloc(packet->size + 7);
			makeAdtsHeader(data, par->profile >= 0 ? par->profile : 1, par->sample_rate,
					par->ch_layout.nb_channels, packet->size);
			memcpy(data + 7, packet->data, packet->size);
			sendMsg(env, ex, AUDIO_PACKET, pts, data, packet->size + 7);
			av_free(data);
		} else {
			sendMsg(env, ex, AUDIO_PACKET, pts, packet->data, packet->size);
		}
	} else if (packet->stream_index == video) {
		if (par->codec_id == AV_CODEC_ID_H264) {
			if (ex->annexb != NULL) {
				av_bsf_send_packet(ex->annexb, packet);
				while (av_bsf_receive_packet(ex->annexb, packet) == 0) {
					sendH264(env, ex, packet->data, packet->size, pts);
					av_packet_unref(packet);
				}
			} else {
				sendH264(env, ex, packet->data, packet->size, pts);
			}
		} else {
			if (!*headerSent && par->codec_id == AV_CODEC_ID_MPEG4 && par->extradata_size > 0)
				sendMsg(env, ex, VIDEO_PACKET, pts, par->extradata, par->extradata_size);
			*headerSent = 1;
			sendMsg(env, ex, VIDEO_PACKET, pts, packet->data, packet->size);
		}
	} else if (par->codec_type == AVMEDIA_TYPE_DATA) {
		sendMsg(env, ex, GPS_PACKET, pts, packet->data, packet->size);
	}
}

static void *readThread(void *arg) {
	Extractor *ex = arg;
	JNIEnv *env;
	(*sVm)->AttachCurrentThread(sVm, (void **) &env, NULL);
	if (openInput(ex) < 0 || avformat_find_stream_info(ex->format, NULL) < 0) {
		if (!ex->stopping) sendMsg(env, ex, OPEN_ERROR, 0, NULL, 0);
	} else {
		int audio = av_find_best_stream(ex->format, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
		int video = av_find_best_stream(ex->format, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
		int headerSent = 0;
		sendConfig(env, ex, audio, video);
		AVPacket *packet = av_packet_alloc();
		while (!ex->stopping) {
			pthread_mutex_lock(&ex->mutex);
			/* A seek waits for flush(), so what the players clear is never the new place's. */
			while (ex->seekPending && !ex->stopping) pthread_cond_wait(&ex->cond, &ex->mutex);
			int seekMs = ex->seekMs;
			ex->seekMs = -1;
			pthread_mutex_unlock(&ex->mutex);
			if (seekMs >= 0) {
				int64_t ts = (int64_t) seekMs * 1000;
				if (ex->format->start_time != AV_NOPTS_VALUE) ts += ex->format->start_time;
				avformat_seek_file(ex->format, -1, INT64_MIN, ts, ts, 0);
				if (ex->annexb != NULL) av_bsf_flush(ex->annexb);
			}
			int ret = av_read_frame(ex->format, packet);
			if (ex->seekPending) {
				av_packet_unref(packet);
				continue;
			}
			if (ret < 0) {
				if (ex->stopping) break;
				if (ret == AVERROR_EOF || avio_feof(ex->format->pb)) {
					uint8_t end = 1;
					sendMsg(env, ex, META_END_OF_FILE, 0, &end, 1);
				} else {
					sendMsg(env, ex, READ_ERROR, 0, NULL, 0);
				}
				pthread_mutex_lock(&ex->mutex);
				while (ex->seekMs < 0 && !ex->stopping) pthread_cond_wait(&ex->cond, &ex->mutex);
				pthread_mutex_unlock(&ex->mutex);
				continue;
			}
			sendPacket(env, ex, packet, audio, video, &headerSent);
			av_packet_unref(packet);
		}
		av_packet_free(&packet);
	}
	(*sVm)->DetachCurrentThread(sVm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_setDataSource(JNIEnv *env, jobject thiz, jstring url) {
	Extractor *ex = calloc(1, sizeof(Extractor));
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	ex->url = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	ex->isStream = strncmp(ex->url, "cb://", 5) == 0 || strncmp(ex->url, "p2p://", 6) == 0;
	ex->seekMs = -1;
	pthread_mutex_init(&ex->mutex, NULL);
	pthread_cond_init(&ex->cond, NULL);
	(*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong) (intptr_t) ex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_nativeSetOutputBuffer(JNIEnv *env, jobject thiz, jobject buffer, jint size) {
	Extractor *ex = getExtractor(env, thiz);
	ex->out = (*env)->GetDirectBufferAddress(env, buffer);
	ex->outSize = size;
	return ex->out == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_writeBuffer(JNIEnv *env, jobject thiz, jbyteArray buffer) {
	Extractor *ex = getExtractor(env, thiz);
	if (ex == NULL || !ex->isStream) return -1;
	int length = (*env)->GetArrayLength(env, buffer);
	pthread_mutex_lock(&ex->mutex);
	if (ex->queued + length > ex->queueSize) {
		ex->queueSize = 2 * (ex->queued + length);
		ex->queue = realloc(ex->queue, ex->queueSize);
	}
	(*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) ex->queue + ex->queued);
	ex->queued += length;
	pthread_cond_broadcast(&ex->cond);
	pthread_mutex_unlock(&ex->mutex);
	return length;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_start(JNIEnv *env, jobject thiz) {
	Extractor *ex = getExtractor(env, thiz);
	if (ex == NULL || ex->started) return -1;
	ex->object = (*env)->NewGlobalRef(env, thiz);
	ex->onMsg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onExtractorMsg", "(III)V");
	if (pthread_create(&ex->thread, NULL, readThread, ex) != 0) return -1;
	ex->started = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_seek(JNIEnv *env, jobject thiz, jint msec) {
	Extractor *ex = getExtractor(env, thiz);
	if (ex == NULL) return -1;
	pthread_mutex_lock(&ex->mutex);
	ex->seekMs = msec < 0 ? 0 : msec;
	ex->seekPending = 1;
	pthread_cond_broadcast(&ex->cond);
	pthread_mutex_unlock(&ex->mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_getDuration(JNIEnv *env, jobject thiz) {
	Extractor *ex = getExtractor(env, thiz);
	return ex == NULL ? -1 : ex->duration;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_flush(JNIEnv *env, jobject thiz) {
	Extractor *ex = getExtractor(env, thiz);
	if (ex == NULL) return -1;
	pthread_mutex_lock(&ex->mutex);
	ex->queued = 0;
	ex->seekPending = 0;
	pthread_cond_broadcast(&ex->cond);
	pthread_mutex_unlock(&ex->mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaExtractor_stop(JNIEnv *env, jobject thiz) {
	Extractor *ex = getExtractor(env, thiz);
	if (ex == NULL) return -1;
	pthread_mutex_lock(&ex->mutex);
	ex->stopping = 1;
	pthread_cond_broadcast(&ex->cond);
	pthread_mutex_unlock(&ex->mutex);
	if (ex->started) pthread_join(ex->thread, NULL);
	avformat_close_input(&ex->format);
	if (ex->io != NULL) {
		av_freep(&ex->io->buffer);
		avio_context_free(&ex->io);
	}
	av_bsf_free(&ex->annexb);
	if (ex->object != NULL) (*env)->DeleteGlobalRef(env, ex->object);
	(*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
	free(ex->queue);
	free(ex->frame);
	free(ex->url);
	free(ex);
	return 0;
}
