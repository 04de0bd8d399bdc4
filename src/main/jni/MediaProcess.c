/*
 * The natives of com.media.tool.MediaProcess: CONVERT copies or codes again the streams of the
 * input file into the output file, THUMBNAIL hands decoded frames to the listener as ARGB pixels.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define CONVERT 1
#define THUMBNAIL 2
#define MSG_CONVERT_PROGRESS 1
#define MSG_THUMBNAIL 2

typedef struct {
	int type;
	jobject object;
	jmethodID callback;
	char *input, *output;
	int width, height;
	int audio; /* -1 copies the audio, 0 leaves it out, 1 codes it again */
	char sampleFmt[8];
	int sampleRate, channels;
	int clipStart, clipDuration;
	int frameCount, interval;
	volatile int stopping;
} Process;

/* One output stream that is coded again. */
typedef struct {
	int outIndex;
	AVCodecContext *decoder, *encoder;
	struct SwsContext *sws;
	SwrContext *swr;
	AVAudioFifo *fifo;
	int64_t nextPts;
} Output;

static jfieldID processField(JNIEnv *env, jobject thiz) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mMediaProcess", "J");
}

static Process *getProcess(JNIEnv *env, jobject thiz) {
	return (Process *) (intptr_t) (*env)->GetLongField(env, thiz, processField(env, thiz));
}

static void callback(JNIEnv *env, Process *p, int what, int param1, int param2, jobject obj) {
	(*env)->CallVoidMethod(env, p->object, p->callback, what, param1, param2, obj);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static char *newString(JNIEnv *env, jstring string) {
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static AVCodecContext *openDecoder(AVStream *stream) {
	const AVCodec *codec = avcodec_find_decoder(stream->codecpar->codec_id);
	AVCodecContext *decoder = avcodec_alloc_context3(codec);
	avcodec_parameters_to_context(decoder, stream->codecpar);
	decoder->pkt_timebase = stream->time_base;
	if (codec == NULL || avcodec_open2(decoder, codec, NULL) < 0) avcodec_free_context(&decoder);
	else if (decoder->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
		av_channel_layout_default(&decoder->ch_layout, decoder->ch_layout.nb_channels);
	return decoder;
}

static int64_t startOf(AVFormatContext *in) {
	return in->start_time != AV_NOPTS_VALUE ? in->start_time : 0;
}

/* Opens the encoder of a stream that is coded again: video at the asked size, audio as asked. */
static int openEncoder(Process *p, Output *o, AVFormatContext *in, AVStream *is, AVFormatContext *out) {
	enum AVCodecID id = is->codecpar->codec_id;
	int video = is->codecpar->codec_type == AVMEDIA_TYPE_VIDEO;
	if (!video && strcmp(p->sampleFmt, "u8") == 0) id = AV_CODEC_ID_PCM_U8;
	else if (!video && strcmp(p->sampleFmt, "s16") == 0) id = AV_CODEC_ID_PCM_S16LE;
	const AVCodec *codec = avcodec_find_encoder(id);
	if ((o->decoder = openDecoder(is)) == NULL || codec == NULL) return -1;
	AVCodecContext *enc = o->encoder = avcodec_alloc_context3(codec);
	if (video) {
		enc->width = p->width;
		enc->height = p->height;
		enc->pix_fmt = codec->pix_fmts != NULL ? codec->pix_fmts[0] : AV_PIX_FMT_YUV420P;
		enc->time_base = is->time_base;
		enc->framerate = av_guess_frame_rate(in, is, NULL);
	} else {
		enc->sample_fmt = codec->sample_fmts[0];
		enc->sample_rate = p->sampleRate > 0 ? p->sampleRate : o->decoder->sample_rate;
		av_channel_layout_default(&enc->ch_layout, p->channels > 0 ? p->channels : o->decoder->ch_layout.nb_channels);
		enc->time_base = (AVRational) {1, enc->sample_rate};
	}
	if (out->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(enc, codec, NULL) < 0) return -1;
	if (!video) {
		swr_alloc_set_opts2(&o->swr, &enc->ch_layout, enc->sample_fmt, enc->sample_rate,
				&o->decoder->ch_layout, o->decoder->sample_fmt, o->decoder->sample_rate, 0, NULL);
		if (swr_init(o->swr) < 0) return -1;
		o->fifo = av_audio_fifo_alloc(enc->sample_fmt, enc->ch_layout.nb_channels, 1024);
		o->nextPts = AV_NOPTS_VALUE;
	}
	AVStream *os = out->streams[o->outIndex];
	os->time_base = enc->time_base;
	return avcodec_parameters_from_context(os->codecpar, enc);
}

static void writePacket(AVFormatContext *out, AVPacket *packet, AVRational timeBase, int index) {
	packet->stream_index = index;
	packet->pos = -1;
	av_packet_rescale_ts(packet, timeBase, out->streams[index]->time_base);
	av_interleaved_write_frame(out, packet);
}

static void encode(AVFormatContext *out, Output *o, AVFrame *frame) {
	AVPacket *packet = av_packet_alloc();
	avcodec_send_frame(o->encoder, frame);
	while (avcodec_receive_packet(o->encoder, packet) == 0)
		writePacket(out, packet, o->encoder->time_base, o->outIndex);
	av_packet_free(&packet);
}

/* Encodes the audio samples held in the fifo, in frames of the encoder's size; all with drain. */
static void encodeFifo(AVFormatContext *out, Output *o, int drain) {
	AVCodecContext *enc = o->encoder;
	int size = enc->frame_size > 0 ? enc->frame_size : 1024;
	while (av_audio_fifo_size(o->fifo) >= size || (drain && av_audio_fifo_size(o->fifo) > 0)) {
		AVFrame *frame = av_frame_alloc();
		frame->nb_samples = FFMIN(size, av_audio_fifo_size(o->fifo));
		frame->format = enc->sample_fmt;
		frame->sample_rate = enc->sample_rate;
		av_channel_layout_copy(&frame->ch_layout, &enc->ch_layout);
		av_frame_get_buffer(frame, 0);
		av_audio_fifo_read(o->fifo, (void **) frame->data, frame->nb_samples);
		frame->pts = o->nextPts;
		o->nextPts += frame->nb_samples;
		encode(out, o, frame);
		av_frame_free(&frame);
	}
}

/* Decodes a packet, or drains the decoder with NULL, and encodes its frames again. */
static void transcode(AVFormatContext *out, Output *o, AVStream *is, AVPacket *packet) {
	AVCodecContext *enc = o->encoder;
	AVFrame *frame = av_frame_alloc();
	avcodec_send_packet(o->decoder, packet);
	while (avcodec_receive_frame(o->decoder, frame) == 0) {
		if (o->fifo == NULL) {
			AVFrame *scaled = av_frame_alloc();
			scaled->width = enc->width;
			scaled->height = enc->height;
			scaled->format = enc->pix_fmt;
			av_frame_get_buffer(scaled, 0);
			o->sws = sws_getCachedContext(o->sws, frame->width, frame->height, frame->format,
					enc->width, enc->height, enc->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
			sws_scale(o->sws, (const uint8_t **) frame->data, frame->linesize, 0, frame->height,
					scaled->data, scaled->linesize);
			scaled->pts = frame->best_effort_timestamp;
			encode(out, o, scaled);
			av_frame_free(&scaled);
		} else {
			if (o->nextPts == AV_NOPTS_VALUE)
				o->nextPts = av_rescale_q(frame->best_effort_timestamp, is->time_base, enc->time_base);
			uint8_t **samples;
			int count = swr_get_out_samples(o->swr, frame->nb_samples);
			av_samples_alloc_array_and_samples(&samples, NULL, enc->ch_layout.nb_channels, count, enc->sample_fmt, 0);
			count = swr_convert(o->swr, samples, count, (const uint8_t **) frame->extended_data, frame->nb_samples);
			av_audio_fifo_write(o->fifo, (void **) samples, count);
			av_freep(&samples[0]);
			av_freep(&samples);
			encodeFifo(out, o, 0);
		}
		av_frame_unref(frame);
	}
	av_frame_free(&frame);
	if (packet == NULL) {
		if (o->fifo != NULL) encodeFifo(out, o, 1);
		encode(out, o, NULL);
	}
}

static int convert(JNIEnv *env, Process *p) {
	AVFormatContext *in = NULL, *out = NULL;
	if (p->input == NULL || p->output == NULL || avformat_open_input(&in, p->input, NULL, NULL) < 0) return -1;
	Output *streams = calloc(in->nb_streams, sizeof(Output));
	int ret = -1;
	if (avformat_find_stream_info(in, NULL) < 0 || avformat_alloc_output_context2(&out, NULL, NULL, p->output) < 0)
		goto end;
	int video = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	for (unsigned i = 0; i < in->nb_streams; i++) {
		AVStream *is = in->streams[i];
		enum AVMediaType type = is->codecpar->codec_type;
		streams[i].outIndex = -1;
		if ((type != AVMEDIA_TYPE_VIDEO && type != AVMEDIA_TYPE_AUDIO) || (type == AVMEDIA_TYPE_AUDIO && p->audio == 0))
			continue;
		AVStream *os = avformat_new_stream(out, NULL);
		streams[i].outIndex = os->index;
		if ((type == AVMEDIA_TYPE_VIDEO && p->width > 0) || (type == AVMEDIA_TYPE_AUDIO && p->audio == 1)) {
			if (openEncoder(p, &streams[i], in, is, out) < 0) goto end;
		} else {
			avcodec_parameters_copy(os->codecpar, is->codecpar);
			os->codecpar->codec_tag = 0;
			os->time_base = is->time_base;
		}
	}
	out->avoid_negative_ts = AVFMT_AVOID_NEG_TS_MAKE_ZERO;
	if (((out->oformat->flags & AVFMT_NOFILE) == 0 && avio_open(&out->pb, p->output, AVIO_FLAG_WRITE) < 0)
			|| avformat_write_header(out, NULL) < 0)
		goto end;

	int64_t clipStart = p->clipStart > 0 ? p->clipStart * 1000LL : 0;
	int64_t clipEnd = p->clipDuration > 0 ? clipStart + p->clipDuration * 1000LL : INT64_MAX;
	int64_t total = p->clipDuration > 0 ? p->clipDuration * 1000LL : in->duration - clipStart;
	if (clipStart > 0) avformat_seek_file(in, -1, INT64_MIN, clipStart + startOf(in), clipStart + startOf(in), 0);
	int keySeen = p->clipStart >= 0, percent = 0;
	AVPacket *packet = av_packet_alloc();
	while (!p->stopping && av_read_frame(in, packet) >= 0) {
		AVStream *is = in->streams[packet->stream_index];
		Output *o = &streams[packet->stream_index];
		int64_t ts = packet->pts != AV_NOPTS_VALUE ? packet->pts : packet->dts;
		int64_t time = av_rescale_q(ts, is->time_base, AV_TIME_BASE_Q) - startOf(in);
		if (!keySeen) keySeen = (packet->flags & AV_PKT_FLAG_KEY) && (video < 0 || packet->stream_index == video);
		if (ts != AV_NOPTS_VALUE && time >= clipEnd) break;
		if (o->outIndex >= 0 && keySeen) {
			if (o->encoder != NULL) transcode(out, o, is, packet);
			else writePacket(out, packet, is->time_base, o->outIndex);
		}
		av_packet_unref(packet);
		int now = total > 0 && ts != AV_NOPTS_VALUE ? (time - clipStart) * 100 / total : 0;
		if (now > percent && now < 100) {
			percent = now;
			callback(env, p, MSG_CONVERT_PROGRESS, percent, 0, NULL);
		}
	}
	av_packet_free(&packet);
	for (unsigned i = 0; i < in->nb_streams; i++) {
		if (streams[i].encoder != NULL) transcode(out, &streams[i], in->streams[i], NULL);
	}
	ret = av_write_trailer(out);
	if (ret == 0) callback(env, p, MSG_CONVERT_PROGRESS, 100, 0, NULL);
end:
	for (unsigned i = 0; i < in->nb_streams; i++) {
		avcodec_free_context(&streams[i].decoder);
		avcodec_free_context(&streams[i].encoder);
		sws_freeContext(streams[i].sws);
		swr_free(&streams[i].swr);
		if (streams[i].fifo != NULL) av_audio_fifo_free(streams[i].fifo);
	}
	free(streams);
	if (out != NULL && (out->oformat->flags & AVFMT_NOFILE) == 0) avio_closep(&out->pb);
	avformat_free_context(out);
	avformat_close_input(&in);
	return ret < 0 ? -1 : 0;
}

/* Hands a frame to the listener as 0xAARRGGBB ints, at the asked size or its own. */
static void sendThumbnail(JNIEnv *env, Process *p, AVFrame *frame, int time) {
	int width = p->width > 0 ? p->width : frame->width;
	int height = p->height > 0 ? p->height : frame->height;
	struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format, width, height,
			AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
	jintArray pixels = (*env)->NewIntArray(env, width * height);
	jint *data = (*env)->GetIntArrayElements(env, pixels, NULL);
	uint8_t *planes[4] = {(uint8_t *) data};
	int strides[4] = {width * 4};
	sws_scale(sws, (const uint8_t **) frame->data, frame->linesize, 0, frame->height, planes, strides);
	(*env)->ReleaseIntArrayElements(env, pixels, data, 0);
	sws_freeContext(sws);
	callback(env, p, MSG_THUMBNAIL, time, (height << 16) | width, pixels);
	(*env)->DeleteLocalRef(env, pixels);
}

static int thumbnail(JNIEnv *env, Process *p) {
	AVFormatContext *in = NULL;
	if (p->input == NULL || avformat_open_input(&in, p->input, NULL, NULL) < 0) return -1;
	int video = -1;
	AVCodecContext *decoder = NULL;
	if (avformat_find_stream_info(in, NULL) < 0 || (video = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0
			|| (decoder = openDecoder(in->streams[video])) == NULL) {
		avformat_close_input(&in);
		return -1;
	}
	AVStream *is = in->streams[video];
	AVPacket *packet = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	for (int i = 0; i < p->frameCount && !p->stopping; i++) {
		int64_t target = (p->clipStart > 0 ? p->clipStart : 0) + (int64_t) i * p->interval;
		int64_t ts = target * 1000 + startOf(in);
		avformat_seek_file(in, -1, INT64_MIN, ts, ts, 0);
		avcodec_flush_buffers(decoder);
		int got = 0, read = 0;
		while (!got && read >= 0 && !p->stopping) {
			read = av_read_frame(in, packet);
			if (read >= 0 && packet->stream_index != video) {
				av_packet_unref(packet);
				continue;
			}
			avcodec_send_packet(decoder, read >= 0 ? packet : NULL);
			av_packet_unref(packet);
			while (!got && avcodec_receive_frame(decoder, frame) == 0) {
				int time = av_rescale_q(frame->best_effort_timestamp, is->time_base, (AVRational) {1, 1000}) - startOf(in) / 1000;
				if (time >= target || read < 0) {
					sendThumbnail(env, p, frame, time);
					got = 1;
				}
				av_frame_unref(frame);
			}
		}
	}
	av_frame_free(&frame);
	av_packet_free(&packet);
	avcodec_free_context(&decoder);
	avformat_close_input(&in);
	return 0;
}

JNIEXPORT void JNICALL Java_com_media_tool_MediaProcess_create(JNIEnv *env, jobject thiz, jint type) {
	Process *p = calloc(1, sizeof(Process));
	p->type = type;
	p->object = (*env)->NewGlobalRef(env, thiz);
	p->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "nativeCallback", "(IIILjava/lang/Object;)V");
	p->audio = -1;
	p->frameCount = 1;
	(*env)->SetLongField(env, thiz, processField(env, thiz), (jlong) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_media_tool_MediaProcess_destroy(JNIEnv *env, jobject thiz) {
	Process *p = getProcess(env, thiz);
	if (p == NULL) return;
	(*env)->DeleteGlobalRef(env, p->object);
	free(p->input);
	free(p->output);
	free(p);
	(*env)->SetLongField(env, thiz, processField(env, thiz), 0);
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setInputFile(JNIEnv *env, jobject thiz, jstring name) {
	Process *p = getProcess(env, thiz);
	free(p->input);
	p->input = newString(env, name);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutFile(JNIEnv *env, jobject thiz, jstring name) {
	Process *p = getProcess(env, thiz);
	free(p->output);
	p->output = newString(env, name);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_writeInput(JNIEnv *env, jobject thiz, jbyteArray buffer, jint offset, jint size) {
	Process *p = getProcess(env, thiz);
	FILE *file = p->input != NULL ? fopen(p->input, "ab") : NULL;
	if (file == NULL) return -1;
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	int written = fwrite(data + offset, 1, size, file);
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	fclose(file);
	return written;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutResolution(JNIEnv *env, jobject thiz, jint width, jint height) {
	Process *p = getProcess(env, thiz);
	if (width == 0 || height == 0) return -1;
	p->width = width;
	p->height = height;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutAudio(JNIEnv *env, jobject thiz, jboolean enable, jstring sampleFmt, jint sampleRate, jint channel) {
	Process *p = getProcess(env, thiz);
	p->audio = enable ? 1 : 0;
	p->sampleFmt[0] = 0;
	if (sampleFmt != NULL) {
		char *format = newString(env, sampleFmt);
		snprintf(p->sampleFmt, sizeof(p->sampleFmt), "%s", format);
		free(format);
	}
	p->sampleRate = sampleRate;
	p->channels = channel;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setThumbnailInfo(JNIEnv *env, jobject thiz, jint frameCount, jint interval) {
	Process *p = getProcess(env, thiz);
	p->frameCount = frameCount;
	p->interval = interval;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_setOutClip(JNIEnv *env, jobject thiz, jint startTime, jint duration) {
	Process *p = getProcess(env, thiz);
	p->clipStart = startTime;
	p->clipDuration = duration;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_start(JNIEnv *env, jobject thiz) {
	Process *p = getProcess(env, thiz);
	p->stopping = 0;
	return p->type == THUMBNAIL ? thumbnail(env, p) : convert(env, p);
}

JNIEXPORT jint JNICALL Java_com_media_tool_MediaProcess_stop(JNIEnv *env, jobject thiz) {
	getProcess(env, thiz)->stopping = 1;
	return 0;
}
