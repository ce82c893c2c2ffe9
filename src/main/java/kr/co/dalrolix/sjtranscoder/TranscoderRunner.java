/*
 * Builds and starts the ffmpeg command lines for a job: encode() turns one input entry into an
 * intermediate file under the job's temporary folder, and merge() joins the intermediate files of
 * all entries into the output file. Each instance holds one argument list, seeded in the
 * constructor and appended to by the call that follows. Calling both methods on one instance would
 * therefore put both sets of arguments into a single command. merge() reads each entry's
 * intermFileName, which encode() sets, so every entry must be encoded first. Both calls return the
 * started process, or null when it could not be started.
 */
package kr.co.dalrolix.sjtranscoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderRunner {

	protected final Logger	Log =
	    LoggerFactory.getLogger( getClass() );

	TransInfo transinfo;
	/**
	 * Picks the entry in transinfo.entry and also names its intermediate file.
	 */
	int index;
	List<String> command;

	TranscoderRunner(TransInfo transinfo, int index) {
		this.transinfo = transinfo;
		this.index = index;
		// -nostdin keeps ffmpeg off the standard input it would share through inheritIO, -y
		// overwrites an existing output, and -v error limits its log to errors.
		command = new ArrayList<String>(Arrays.asList(Settings.exe_path + "/ffmpeg", "-nostdin", "-y", "-v", "error"));
	}

	//starts ffmpeg on the entry at index, writing its intermediate file; the caller waits for it
	Process encode() {
		TransInfoEntry e = transinfo.entry.get(index);
		// For example, index 2, folder /w and extension mp4 give /w/2.mp4.
		e.intermFileName = transinfo.outputTemporaryFolder + "/" + index + "." + transinfo.outputExt;

		// The cut is passed to ffmpeg as written in the job.
		if (e.startTime != null)
			Collections.addAll(command, "-ss", e.startTime);
		// Placed before -i, -ss and -to act as input options.
		if (e.endTime != null)
			Collections.addAll(command, "-to", e.endTime);
		Collections.addAll(command, "-i", e.inputFileName);

		// Video is mapped only when the job is not audio-only and a video codec is set; otherwise
		// -vn drops it.
		boolean video = transinfo.jobType != SystemConstants.JOB_TYPE_AUDIO && transinfo.vcodec != SystemConstants.VCODEC_NONE;
		if (video)
			Collections.addAll(command, "-map", "0:" + e.video_stream_index);
		else
			command.add("-vn");
		// Selected tracks count from 0 among the entry's audio streams.
		if (transinfo.nSelectedAudioTracks > 0) {
			// A track number indexes audio_stream_index, so with audio_stream_index {1, 2} track 1
			// maps stream 0:2.
			for (int track : transinfo.audioTracks)
				Collections.addAll(command, "-map", "0:" + e.audio_stream_index[track]);
		} else {
			// With no selection, every audio stream of the entry is mapped.
			for (int i=0; i<e.audio_stream_num; i++)
				Collections.addAll(command, "-map", "0:" + e.audio_stream_index[i]);
		}

		// TRIM copies all mapped streams, so no codec, filter or audio option is added and the cut
		// falls on whole packets.
		if (transinfo.vcodec == SystemConstants.VCODEC_TRIM) {
			Collections.addAll(command, "-c", "copy");
		} else {
			if (video)
				addVideoOptions();
			// Audio options are added whether or not video is mapped, so an audio-only job still
			// gets them.
			addAudioOptions(e);
		}
		// The output path must come last; ffmpeg picks the container from its extension.
		command.add(e.intermFileName);
		return start();
	}

	private void addVideoOptions() {
		if (transinfo.vcodec == SystemConstants.VCODEC_XDCAM) {
			Collections.addAll(command, "-c:v", "mpeg2video", "-pix_fmt", "yuv422p");
		} else if (transinfo.vcodec == SystemConstants.VCODEC_FFV1) {
			Collections.addAll(command, "-c:v", "ffv1");
		} else {
			Collections.addAll(command, "-c:v", "libx264");
			if (transinfo.vcodec == SystemConstants.VCODEC_IFRAME_ONLY_H264)
				Collections.addAll(command, "-g", "1");
			// Zero means unset for crf, preset, bitrate and scale, which is what
			// Util.getIntFromJson returns for a missing key.
			if (transinfo.crf != 0)
				Collections.addAll(command, "-crf", "" + transinfo.crf);
			// x264 takes its presets by number, 1 superfast to 8 veryslow.
			if (transinfo.preset != 0)
				Collections.addAll(command, "-preset", "" + transinfo.preset);
		}
		if (transinfo.vBitrate != 0)
			Collections.addAll(command, "-b:v", transinfo.vBitrate + "k");

		List<String> filters = new ArrayList<String>();
		if (Settings.deinterlace != 0)
			filters.add("yadif");
		if (transinfo.scale != 0)
			filters.add("scale=" + transinfo.width + ":" + transinfo.height);
		// Filters run in list order, so deinterlacing comes before scaling, as in
		// "yadif,scale=80:60".
		if (!filters.isEmpty())
			Collections.addAll(command, "-vf", String.join(",", filters));
	}

	private void addAudioOptions(TransInfoEntry e) {
		// The joined parts of an XDCAM output carry one pcm codec, at 48 kHz as MXF takes it.
		if (transinfo.vcodec == SystemConstants.VCODEC_XDCAM) {
			// The pcm depth follows only the entry's first audio stream.
			Collections.addAll(command, "-c:a", e.audio_codec_type[0] == SystemConstants.STREAM_AUDIO_CODEC_SPCM24LE ? "pcm_s24le" : "pcm_s16le");
			// Only when no rate is set; otherwise the set rate is added below instead, so -ar
			// appears once.
			if (transinfo.aSamplingRate == 0)
				Collections.addAll(command, "-ar", "48000");
		}
		if (transinfo.aBitrate != 0)
			Collections.addAll(command, "-b:a", transinfo.aBitrate + "k");
		if (transinfo.aSamplingRate != 0)
			Collections.addAll(command, "-ar", "" + transinfo.aSamplingRate);
		if (transinfo.volume != 0)
			Collections.addAll(command, "-af", "volume=" + transinfo.volume + "dB");
	}

	//starts ffmpeg joining the intermediate files of all entries into the output file
	Process merge() {
		String list = transinfo.outputTemporaryFolder + "/concat.txt";
		// The list is written in UTF-8 so that non-ASCII paths reach the concat demuxer intact.
		try (PrintWriter writer = new PrintWriter(list, StandardCharsets.UTF_8)) {
			for (TransInfoEntry e : transinfo.entry)
				writer.println("file '" + new File(e.intermFileName).getAbsolutePath() + "'");
		} catch (IOException e) {
			Log.error("writing concat list \"" + list + "\" failed.", e);
			// On failure the method returns null, as start() does.
			return null;
		}
		// -map 0 with -c copy joins all streams without re-encoding, so the parts must share
		// codecs and parameters.
		Collections.addAll(command, "-f", "concat", "-safe", "0", "-i", list, "-map", "0", "-c", "copy", transinfo.outputFileName);
		return start();
	}

	private Process start() {
		Log.info(String.join(" ", command));
		try {
			// inheritIO sends ffmpeg's error output to this process's streams; the caller waits on
			// the returned process.
			return new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			Log.error("executing ffmpeg failed.", e);
			return null;
		}
	}

}
