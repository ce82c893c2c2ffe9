/*
 * Checks the codes SjTranscoder returns before any transcoding starts, each test in a fresh
 * temporary folder that holds the settings file and logs. Missing settings or an unreadable job
 * give 0005, a missing input gives 0001, and a working folder that cannot be made gives 0004.
 */
package kr.co.dalrolix.sjtranscoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SjTranscoderTest {

	@TempDir
	Path dir;

	@Test
	void missingSettingsFileGives0005() {
		// No settings file is written, and the job is never read, so jobSeq stays 0.
		assertEquals("{\"jobSeq\":0, \"code\":\"0005\"}", TestJobs.run(dir, "{}"));
	}

	@Test
	void settingsWithoutTemporaryFolderGive0005() throws Exception {
		Files.writeString(dir.resolve(SystemConstants.CONFIG_FILE), "{\"log_folder\":\"" + dir + "/log\"}");
		assertEquals("{\"jobSeq\":0, \"code\":\"0005\"}", TestJobs.run(dir, "{}"));
	}

	@Test
	void badJobsGive0005() throws Exception {
		TestJobs.prepare(dir);
		assertEquals("{\"jobSeq\":0, \"code\":\"0005\"}", TestJobs.run(dir, "not json"));
		// An unknown vcodec and a width that is not a number both fail the job parse, so jobSeq 3
		// is not echoed.
		assertEquals("{\"jobSeq\":0, \"code\":\"0005\"}", TestJobs.run(dir,
				"{'jobSeq':3, 'inputs':[{'uri':'a.mp4'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'VP9'}}"));
		assertEquals("{\"jobSeq\":0, \"code\":\"0005\"}", TestJobs.run(dir,
				"{'jobSeq':3, 'inputs':[{'uri':'a.mp4'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'H.264', 'width':'wide'}}"));
	}

	@Test
	void missingInputGives0001WithJobSeq() throws Exception {
		TestJobs.prepare(dir);
		// Here the job parses, so its jobSeq 7 comes back with the code.
		assertEquals("{\"jobSeq\":7, \"code\":\"0001\"}", TestJobs.run(dir,
				"{'jobSeq':7, 'inputs':[{'uri':'" + dir + "/none.mp4'}], 'output':{'uri':'" + dir + "/o.mp4', 'vcodec':'H.264'}}"));
	}

	@Test
	void workingFolderThatCannotBeMadeGives0004() throws Exception {
		// A plain file takes the place of the temporary folder, so the folder cannot be created.
		Files.writeString(dir.resolve("file"), "");
		Files.writeString(dir.resolve(SystemConstants.CONFIG_FILE),
				"{\"temporary_output_folder\":\"" + dir + "/file\", \"log_folder\":\"" + dir + "/log\"}");
		assertEquals("{\"jobSeq\":0, \"code\":\"0004\"}", TestJobs.run(dir, "{}"));
	}
}
