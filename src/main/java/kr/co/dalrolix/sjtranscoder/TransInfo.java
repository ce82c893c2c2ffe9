package kr.co.dalrolix.sjtranscoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransInfo {
	protected final Logger	Log =
	    LoggerFactory.getLogger( getClass() );
	
	int jobSeq; //job sequence number
	String contentId;
	String fileId;
	
	int entryNum;
	ArrayList<TransInfoEntry> entry;
	
	String outputFileName;
	int scale;
	int width;
	int height;
	int vcodec;
	int vBitrate;		//video bitrate
	int jobType;
	int volume;
	int aBitrate;		//audio bitrate
	int aSamplingRate;	//audio samplerate
	int crf;
	int preset;

	int nSelectedAudioTracks;
	List<Integer> audioTracks;
	
	String outputTemporaryFolder;	//path to output tem folder
	String outputFolder;
	String outputExt;
		
	int processed;
	
	private int ParseStringVCodec(JSONObject obj)
	{
		String Codec  = (String)obj.get("vcodec");

		if (Codec == null) {
			Log.error("vcodec does not defined");
			return (-1);
		}
		if (Codec.equalsIgnoreCase("XDCAM")) {
			return SystemConstants.VCODEC_XDCAM;
		} else if (Codec.equalsIgnoreCase("H.264")) {
			return SystemConstants.VCODEC_H264;
		} else if (Codec.equalsIgnoreCase("IFO_H264")) {
			return SystemConstants.VCODEC_IFRAME_ONLY_H264;		
		} else if (Codec.equalsIgnoreCase("CUT") || Codec.equalsIgnoreCase("TRIM")) {
			return SystemConstants.VCODEC_TRIM;		
		} else if (Codec.equalsIgnoreCase("FFV1")) {
			return SystemConstants.VCODEC_FFV1;		
		} else if (Codec.equalsIgnoreCase("NONE")) {
			return SystemConstants.VCODEC_NONE;					
		}
		return (-1);
	}
	
	//parses the job definition json
	TransInfo(String json) throws Exception {
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;	
		
		jsonObject = (JSONObject)jsonParser.parse (json);
		jobSeq = Util.getIntFromJson(jsonObject,"jobSeq");
		contentId = (String)jsonObject.get("contentId");
		fileId = (String)jsonObject.get("fileId");
	
		entry = new ArrayList<TransInfoEntry> ();
		JSONArray inputs  = (JSONArray)jsonObject.get("inputs");
        Iterator<JSONObject> iterator = inputs.iterator();
        while (iterator.hasNext()) {
        	TransInfoEntry e = new TransInfoEntry( iterator.next() );
        	entry.add( e );
        }
        entryNum = inputs.size();
		if (entryNum == 0) {
			throw new Exception();
		}

		JSONObject outputObj = (JSONObject)jsonObject.get("output");		
		outputFileName = (String)outputObj.get("uri");
		if (outputFileName == null) {
			throw new Exception();
		}
			
		width = Util.getIntFromJson(outputObj, "width" );
		scale = Util.getIntFromJson(outputObj, "scale" );

		height = Util.getIntFromJson(outputObj, "height" );
		aBitrate = Util.getIntFromJson(outputObj, "bitrate" );
		aSamplingRate = Util.getIntFromJson(outputObj, "samplerate" );
		volume = Util.getIntFromJson(outputObj, "volume" );
		vBitrate = Util.getIntFromJson(outputObj, "vbitrate" );
		crf = Util.getIntFromJson(outputObj, "crf" );
		preset = Util.getIntFromJson(outputObj, "preset" );
		vcodec = ParseStringVCodec(outputObj);
		if (vcodec < 0 ) {
			throw new Exception();
		}
		//read the selected audio tracks (optional)
		try {
			JSONArray	audiotrack  = (JSONArray)outputObj.get("audiotrack");

			Iterator<Long> trackIterator = audiotrack.iterator();			
			audioTracks = new ArrayList<Integer>();
			
			while (trackIterator.hasNext()) {
				Long val = trackIterator.next();				
				audioTracks.add( val.intValue() );				
			}			
			nSelectedAudioTracks = audioTracks.size();

		}catch (Exception e) {
			nSelectedAudioTracks = 0;
		}
				
		//default : video
		jobType = SystemConstants.JOB_TYPE_VIDEO;
		
		String type  = (String)jsonObject.get("type"); 
		if (type != null && type.equals("AUDIO")) {
			jobType = SystemConstants.JOB_TYPE_AUDIO;
		}
			
		//setup output directory of ffmpeg 
            outputTemporaryFolder = Settings.working_folder + "/" + jobSeq ;

            Path path = Paths.get(this.outputFileName);
			outputFolder = path.toAbsolutePath().getParent().toString();
            
			outputExt = "";		//extension of output file
			int i = outputFileName.lastIndexOf('.');
			int p = Math.max(outputFileName.lastIndexOf('/'), outputFileName.lastIndexOf('\\'));
			if (i > p) {
				outputExt = outputFileName.substring(i+1);
			}
			
	}
	
	//verify existence of all input files
	public boolean CheckInputFileExistence() {
		boolean ok = true;
 		
		for (TransInfoEntry e : entry) {
			//check null
			boolean bExists;
			
			if (e.inputFileName == null)	{
				Log.error("input file is null");				
				return false;
			}
			File checkFile = new File(e.inputFileName);			
			bExists = checkFile.exists();
			if ( !bExists )
				Log.error("input file can not be found : " +e.inputFileName);
			ok &= bExists;
		}
		return ok;
	}

/*
	{
	   "streams": [
	      {
	         "index": 0,
	         "codec_name": "mpeg2video",
	         "codec_long_name": "MPEG-2 video",
	         "profile": "Main",
	         "codec_type": "video",
	         "codec_time_base": "1/59",
	         "codec_tag_string": "tmcd",
	         "codec_tag": "0x64636d74",
	         "width": 1280,
	         "height": 720,
	         "coded_width": 1280,
	         "coded_height": 720,
	         "has_b_frames": 1,
	         "sample_aspect_ratio": "0:1",
	         "display_aspect_ratio": "0:1",
	         "pix_fmt": "yuv422p",
	         "level": 72,
	         "timecode": "20:58:45;16",
	         "r_frame_rate": "18/1",
	         "avg_frame_rate": "18/1",
	         "time_base": "1/60000",
	         "start_pts": 62701312,
	         "start_time": "1045.021867",
	         "bit_rate": "18000000",
	         "tags": {
	            "timecode": "20:58:45;16"
	         }
	      },
	      {
	         "index": 1,
	         "codec_name": "mpeg2video",
	         "codec_long_name": "MPEG-2 video",
	         "profile": "Main",
	         "codec_type": "video",
	         "codec_time_base": "1/59",
	         "codec_tag_string": "cdvc",
	         "codec_tag": "0x63766463",
	         "width": 1280,
	         "height": 720,
	         "coded_width": 1280,
	         "coded_height": 720,
	         "has_b_frames": 1,
	         "sample_aspect_ratio": "0:1",
	         "display_aspect_ratio": "0:1",
	         "pix_fmt": "yuv422p",
	         "level": 72,
	         "r_frame_rate": "18/1",
	         "avg_frame_rate": "18/1",
	         "time_base": "2/120000",
	         "start_pts": 417208,
	         "start_time": "6.953467",
	         "bit_rate": "42000000"
	      },
	      {
	         "index": 2,
	         "codec_name": "pcm_s16le",
	         "codec_long_name": "PCM signed 16-bit little-endian",
	         "codec_type": "audio",
	         "codec_time_base": "1/48000",
	         "codec_tag_string": "P\u0000CM",
	         "codec_tag": "0x004d4350",
	         "sample_fmt": "s16",
	         "sample_rate": "48000",
	         "channels": 2,
	         "bits_per_sample": 16,
	         "r_frame_rate": "0/0",
	         "avg_frame_rate": "0/0",
	         "time_base": "1/48000",
	         "start_pts": 50179072,
	         "start_time": "1045.814000",
	         "duration_ts": 3960320,
	         "duration": "82.506667",
	         "bit_rate": "1536000"
	      },
	      {
	         "index": 3,
	         "codec_name": "pcm_s16le",
	         "codec_long_name": "PCM signed 16-bit little-endian",
	         "codec_type": "audio",
	         "codec_time_base": "1/48000",
	         "codec_tag_string": "P\u0000CM",
	         "codec_tag": "0x004d4350",
	         "sample_fmt": "s16",
	         "sample_rate": "48000",
	         "channels": 2,
	         "bits_per_sample": 16,
	         "r_frame_rate": "0/0",
	         "avg_frame_rate": "0/0",
	         "time_base": "1/48000",
	         "start_pts": 50179072,
	         "start_time": "1045.814000",
	         "duration_ts": 3960320,
	         "duration": "82.506667",
	         "bit_rate": "1536000"
	      }
	   ]
	}
*/
	private void json_parse_ffprobe_streams( JSONObject jsonObject, int entryIndex ) throws ParseException {

		String codec_type = (String) jsonObject.get("codec_type");
		int stream_type = -1;
		int audio_codec_type = -1;
		if (codec_type != null) {
			if (codec_type.equalsIgnoreCase("audio") ) {
				stream_type = SystemConstants.JOB_TYPE_AUDIO;
			}else if (codec_type.equalsIgnoreCase("video") ) {
				stream_type = SystemConstants.JOB_TYPE_VIDEO;
			}
		}
		
		//set video_codec_type
		String codec_name = (String) jsonObject.get("codec_name");		
		if (codec_name != null) {
			if (codec_name.equalsIgnoreCase("mpeg2video")) {
				entry.get(entryIndex).video_codec_type = SystemConstants.STREAM_VIDEO_CODEC_MPEG2VIDEO;
			} else if (codec_name.equalsIgnoreCase("h264") ) {
				entry.get(entryIndex).video_codec_type = SystemConstants.STREAM_VIDEO_CODEC_H264;
			} else if (codec_name.equalsIgnoreCase("pcm_s24le")) {
				audio_codec_type = SystemConstants.STREAM_AUDIO_CODEC_SPCM24LE;
			} else if (codec_name.equalsIgnoreCase("pcm_s16le")) {
				audio_codec_type = SystemConstants.STREAM_AUDIO_CODEC_SPCM16LE;
			}
		}

		//set video_codec_tag
		String codec_tag_string = (String) jsonObject.get("codec_tag_string");		
		if (codec_tag_string != null &&  codec_tag_string.equalsIgnoreCase("mp4v")) 
			entry.get(entryIndex).video_codec_tag = SystemConstants.STREAM_VIDEO_CODEC_TAG_MP4V;
		
		//set video_pix_fmt
		String pix_fmt = (String) jsonObject.get("pix_fmt");
		if (pix_fmt != null && pix_fmt.equalsIgnoreCase("yuv422p") )
			entry.get(entryIndex).video_pix_fmt = SystemConstants.STREAM_VIDEO_PIX_FMT_YUV422P;

		// get stream_index as ffmpeg index
        int stream_index = Util.getIntFromJson( jsonObject, "index" );
		if (stream_type == SystemConstants.JOB_TYPE_AUDIO) {
			int audio_channel_num = Util.getIntFromJson( jsonObject, "channels" );
			
			entry.get(entryIndex).audio_stream_index[ entry.get(entryIndex).audio_stream_num ] = stream_index;
			entry.get(entryIndex).audio_codec_type[ entry.get(entryIndex).audio_stream_num ] = audio_codec_type;
			entry.get(entryIndex).audio_channel_num[ entry.get(entryIndex).audio_stream_num ] = audio_channel_num;

			entry.get(entryIndex).audio_stream_num ++;
		} else if (stream_type == SystemConstants.JOB_TYPE_VIDEO) {
			entry.get(entryIndex).video_stream_index = stream_index;
			entry.get(entryIndex).video_width =
					Util.getIntFromJson( jsonObject, "width" );
			entry.get(entryIndex).video_height =
					Util.getIntFromJson( jsonObject, "height" );
		}
	}

	
	
	private boolean ffprobe_input_file(int index ) {
		String json_path = outputTemporaryFolder + "/" + index + ".json";
		
		ProcessBuilder pb = new ProcessBuilder(Settings.exe_path + "/ffprobe", "-v", "quiet", "-print_format", "json", "-show_streams", entry.get(index).inputFileName);

		File file = new File(json_path);
		pb.redirectOutput(file);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);

		Process p;
		try {
			p = pb.start();
			p.waitFor(); 
		} catch (IOException e) {
			Log.error("executing ffprobe failed.", e);
			return false;
		} catch (InterruptedException e) {
			Log.error("executing ffprobe interrupted.", e);
			return false;
		}
 		
		StringBuilder text = new StringBuilder();
		String line;
		
	    try (BufferedReader br = new BufferedReader(new FileReader(file))) {	    	
	        while ((line = br.readLine()) != null) {
	        	text.append(line);
	    		text.append('\n');
	        }
	        br.close();
	    } catch (IOException e) {
	    	Log.error("reading file \"" + json_path + "\" failed.", e);
	    	return false;
	    }
	    		
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;
		
		try {
			jsonObject = (JSONObject)jsonParser.parse(text.toString());
			JSONArray streams  = (JSONArray)jsonObject.get("streams");

	        Iterator it = streams.iterator();
	        while ( it.hasNext() ) {
	        	json_parse_ffprobe_streams ( (JSONObject)it.next(), index );  
	        }
		} catch (ParseException e) {
			Log.error("getting stream info from \"" + json_path + "\" failed.", e);
			return false;
		} catch (Exception e) {
			Log.error("no asset stream found at " + entry.get(index).inputFileName, e);
			return false;
		}
		return true;

	}
	
	//get stream info of all input files
	public boolean GetStreamInfoOfInputFile() {

		for(int i=0; i<entryNum; i++) {
			if (ffprobe_input_file( i ) == false)
				return false;
		}

		return true;
	}
	
	public boolean CheckAudioFormatCompatibility() {
		int audio_stream_num = 0, audio_channel_num = 0;
		
		for ( TransInfoEntry en : entry ) {
			if ( audio_stream_num < en.audio_stream_num )
				audio_stream_num = en.audio_stream_num;
		}
		
		//only the first audio stream of each entry is compared
		
		audio_channel_num = entry.get(0).audio_channel_num[0];

		for ( TransInfoEntry en : entry ) {
			if ( audio_channel_num != en.audio_channel_num[0] ) {
				Log.error( "audio channel number mismatch " + audio_channel_num + ":" + en.audio_channel_num[0] );
				return false;
			}
		}
		//for XDCAM mxf output, the first audio streams must use compatible codecs
		if ( vcodec == SystemConstants.VCODEC_XDCAM && outputExt.equalsIgnoreCase("mxf")) {
			int audio_codec_type;
			
			audio_codec_type = entry.get(0).audio_codec_type[0];
			
			for ( TransInfoEntry en : entry ) {
				if ( en.audio_codec_type[0] != audio_codec_type ) {
					if ( audio_codec_type == -1 ) {
						if ( en.audio_codec_type[0] == SystemConstants.STREAM_AUDIO_CODEC_SPCM16LE )
							continue;
						Log.error("audio code type mismatch 1");
						return false;
					} else if ( audio_codec_type == SystemConstants.STREAM_AUDIO_CODEC_SPCM16LE ) {
						if ( en.audio_codec_type[0] == -1 ) {
							continue;
						}
					}
					Log.error("audio code type mismatch 2");
					return false;
				}
			}
		}
		return true;
	}
	


}
