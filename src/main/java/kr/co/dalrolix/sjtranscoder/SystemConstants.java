/*
 * Holds the shared constants: the config and log file names, plus integer codes for output codecs,
 * job types and the stream properties recorded from probing.
 */
package kr.co.dalrolix.sjtranscoder;

public class SystemConstants {
	public static final String TAG = "Example.Studio";
	
	public static final String CONFIG_FILE = "sjtranscoder-config.json";
	public static final String LOG_FILE = "sjtranscoder.log";
	
	/**
	 * These are the values TransInfo maps the output vcodec string to.
	 */
	public static final int VCODEC_XDCAM = 1;	//mpeg2video
	public static final int VCODEC_H264 = 2;
	public static final int VCODEC_IFRAME_ONLY_H264 = 3;
	public static final int VCODEC_TRIM = 4;			
	public static final int VCODEC_FFV1 = 5;			

	/**
	 * 0 is a valid choice, distinct from the -1 that TransInfo treats as an unknown codec.
	 */
	public static final int VCODEC_NONE = 0;

	
	public static final int JOB_TYPE_VIDEO = 1;
	public static final int JOB_TYPE_AUDIO = 2;
	
	public static final int STREAM_VIDEO_CODEC_MPEG2VIDEO = 1;
	public static final int STREAM_VIDEO_CODEC_H264 = 2;

	public static final int STREAM_VIDEO_PIX_FMT_YUV422P = 1;

	public static final int STREAM_VIDEO_CODEC_TAG_MP4V = 1;
	
	public static final int STREAM_AUDIO_CODEC_SPCM16LE = 1;
	public static final int STREAM_AUDIO_CODEC_SPCM24LE = 2;

	
}
