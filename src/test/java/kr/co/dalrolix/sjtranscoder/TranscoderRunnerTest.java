/*
 * Runs whole jobs through the installed ffmpeg and ffprobe, linked into each test's temporary
 * folder, and checks the reply code and then the output as ffprobe sees it. The tests cover
 * scaling, joining two XDCAM parts, a copied cut, picking one audio track, and the failure codes
 * for unusable or mismatched inputs and a missing ffmpeg.
 */
package kr.co.dalrolix.sjtranscoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscoderRunnerTest {

	@TempDir
	Path dir;

	@Test
	void h264WithScale() throws Exception {
		// The run finds both programs through these links in dir, which is what
		// missingFfmpegGives0016 relies on.
		TestJobs.prepare(dir, "ffmpeg", "ffprobe");
		String in = TestJobs.clip(dir, "in.mp4");
		assertEquals("{\"jobSeq\":7, \"code\":\"0000\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + in
				+ "'}], 'output':{'uri':'" + dir + "/out/o.mp4', 'vcodec':'H.264', 'scale':1, 'width':80, 'height':60}}"));
		String probed = TestJobs.probe(dir + "/out/o.mp4");
		// ffprobe prints each stream's keys in a fixed order, so the block can be matched as one
		// string.
		assertTrue(probed.contains("codec_name=h264\ncodec_type=video\nwidth=80\nheight=60"), probed);
		// The job's working folder, named by its jobSeq, is gone after a successful run.
		assertFalse(Files.exists(dir.resolve("work/7")));
	}

	@Test
	void xdcamJoinsTwoInputs() throws Exception {
		TestJobs.prepare(dir, "ffmpeg", "ffprobe");
		// Each part gets a sine track, so the XDCAM output carries pcm audio as well.
		String a = TestJobs.clip(dir, "a.mp4", "-f", "lavfi", "-i", "sine=d=2");
		String b = TestJobs.clip(dir, "b.mp4", "-f", "lavfi", "-i", "sine=d=2");
		assertEquals("{\"jobSeq\":7, \"code\":\"0000\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + a + "'}, {'uri':'" + b
				+ "'}], 'output':{'uri':'" + dir + "/o.mxf', 'vcodec':'XDCAM'}}"));
		assertTrue(TestJobs.probe(dir + "/o.mxf").contains("codec_name=mpeg2video"));
		// Two 2 s parts joined give about 4 s.
		assertEquals(4.0, TestJobs.duration(dir + "/o.mxf"), 0.2);

		// A folder sits at the output path, so the final output cannot be written and the run
		// gives 0008.
		Files.createDirectory(dir.resolve("folder.mxf"));
		assertEquals("{\"jobSeq\":7, \"code\":\"0008\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + a + "'}, {'uri':'" + b
				+ "'}], 'output':{'uri':'" + dir + "/folder.mxf', 'vcodec':'XDCAM'}}"));
	}

	@Test
	void trimCopiesTheCut() throws Exception {
		TestJobs.prepare(dir, "ffmpeg", "ffprobe");
		// A keyframe every 5 frames at 25 fps, one each 0.2 s, lets the copied cut from 0.5 to 1.5
		// land close to the asked times, within 0.25 s of 1.0 s.
		String in = TestJobs.clip(dir, "in.mp4", "-g", "5");
		assertEquals("{\"jobSeq\":7, \"code\":\"0000\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + in
				+ "', 'starttime':'0.5', 'endtime':'1.5'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'TRIM'}}"));
		assertTrue(TestJobs.probe(dir + "/o.mp4").contains("codec_name=h264"));
		assertEquals(1.0, TestJobs.duration(dir + "/o.mp4"), 0.25);
	}

	@Test
	void audioJobTakesTheSelectedTrack() throws Exception {
		TestJobs.prepare(dir, "ffmpeg", "ffprobe");
		// Streams are video, a mono sine and a second sine set to 2 channels, so track 1 is the
		// stereo one.
		String in = TestJobs.clip(dir, "in.mkv", "-f", "lavfi", "-i", "sine=d=2", "-f", "lavfi", "-i", "sine=d=2",
				"-map", "0", "-map", "1", "-map", "2", "-ac:a:1", "2");
		assertEquals("{\"jobSeq\":7, \"code\":\"0000\"}", TestJobs.run(dir, "{'jobSeq':7, 'type':'AUDIO', 'inputs':[{'uri':'" + in
				+ "'}], 'output':{'uri':'" + dir + "/o.wav', 'vcodec':'H.264', 'audiotrack':[1]}}"));
		// The duration line is dropped before comparing; the AUDIO job leaves no video stream, and
		// the wav output holds 16-bit pcm.
		assertEquals("codec_name=pcm_s16le\ncodec_type=audio\nchannels=2\n", TestJobs.probe(dir + "/o.wav").replaceAll("duration=.*\n", ""));
	}

	@Test
	void inputsThatCannotBeTranscoded() throws Exception {
		TestJobs.prepare(dir, "ffmpeg", "ffprobe");
		// A text file gives 0013.
		Files.writeString(dir.resolve("notes.txt"), "not a clip");
		assertEquals("{\"jobSeq\":7, \"code\":\"0013\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + dir
				+ "/notes.txt'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'H.264'}}"));

		String mono = TestJobs.clip(dir, "mono.mkv", "-f", "lavfi", "-i", "sine=d=2");
		// mp4 takes no pcm audio, so ffmpeg fails on an XDCAM input with sound.
		assertEquals("{\"jobSeq\":7, \"code\":\"0016\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + mono
				+ "'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'XDCAM'}}"));
		// Joining a mono and a stereo input gives 0014.
		String stereo = TestJobs.clip(dir, "stereo.mkv", "-f", "lavfi", "-i", "sine=d=2", "-ac", "2");
		assertEquals("{\"jobSeq\":7, \"code\":\"0014\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + mono + "'}, {'uri':'" + stereo
				+ "'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'H.264'}}"));

		// Two XDCAM parts whose pcm depths differ also give 0014.
		String s16 = TestJobs.clip(dir, "s16.mkv", "-f", "lavfi", "-i", "sine=d=2", "-c:a", "pcm_s16le");
		String s24 = TestJobs.clip(dir, "s24.mkv", "-f", "lavfi", "-i", "sine=d=2", "-c:a", "pcm_s24le");
		assertEquals("{\"jobSeq\":7, \"code\":\"0014\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + s16 + "'}, {'uri':'" + s24
				+ "'}], 'output':{'uri':'" + dir + "/o.mxf', 'vcodec':'XDCAM'}}"));
	}

	@Test
	void missingFfmpegGives0016() throws Exception {
		TestJobs.prepare(dir, "ffprobe");
		String in = TestJobs.clip(dir, "in.mp4");
		// Only ffprobe is linked, so ffmpeg cannot be run and the job gives the same 0016 as a
		// failing ffmpeg.
		assertEquals("{\"jobSeq\":7, \"code\":\"0016\"}", TestJobs.run(dir, "{'jobSeq':7, 'inputs':[{'uri':'" + in
				+ "'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'H.264'}}"));
	}
}
