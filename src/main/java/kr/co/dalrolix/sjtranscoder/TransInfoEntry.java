/*
 * Holds one input of a job. The constructor copies seq, starttime, endtime and uri from its JSON
 * object. The stream fields are filled afterwards by TransInfo while it parses probe output.
 */
package kr.co.dalrolix.sjtranscoder;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransInfoEntry {

	protected final Logger	Log =
	    LoggerFactory.getLogger( getClass() );

	int seq_num;
	String startTime;
	String endTime;
	String inputFileName;
	String intermFileName;
    int video_stream_index;	//index of the video stream
    int video_codec_type;		//1:mpeg2video 2:h264
    int video_pix_fmt;			//1:yuv422p
    int video_codec_tag;		//1:mp4v 
    int video_width;
    int video_height;
    
    /**
     * Capacity of the per-input audio arrays, which are filled by slot in stream order.
     */
    private final static int AUDIO_STREAM_MAX = 30;
    
    int[] audio_stream_index = new int[AUDIO_STREAM_MAX];
    int[] audio_codec_type = new int[AUDIO_STREAM_MAX];
    int[] audio_channel_num = new int[AUDIO_STREAM_MAX];
	/**
	 * Next free slot in the audio arrays, incremented once per audio stream found.
	 */
	int audio_stream_num;
	 
	TransInfoEntry(JSONObject jsonObject) throws ParseException {
		seq_num = Util.getIntFromJson(jsonObject, "seq");
		startTime = (String)jsonObject.get("starttime");
		endTime = (String)jsonObject.get("endtime");
		inputFileName = (String)jsonObject.get("uri"); 
	}
	
}
