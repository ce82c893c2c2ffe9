package kr.co.dalrolix.sjtranscoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Start folders, clips and probes shared by the tests; ffmpeg and ffprobe are the installed ones.
 */
class TestJobs {

	//writes a settings file with its folders inside dir, and links the named programs into dir
	static void prepare(Path dir, String... programs) throws Exception {
		// Both folders live inside dir so the temporary directory removes them.
		Files.writeString(dir.resolve(SystemConstants.CONFIG_FILE),
				"{\"temporary_output_folder\":\"" + dir + "/work\", \"log_folder\":\"" + dir + "/log\"}");
		// A program not named is absent from dir, which missingFfmpegGives0016 relies on.
		for (String program : programs)
			Files.createSymbolicLink(dir.resolve(program), installed(program));
	}

	static Path installed(String program) {
		// The first PATH entry with an executable program wins.
		for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
			if (Files.isExecutable(Paths.get(folder, program)))
				return Paths.get(folder, program);
		}
		throw new IllegalStateException(program + " is not installed");
	}

	//runs a job written with ' for "
	static String run(Path dir, String job) {
		// Swapping quotes keeps jobs readable, so no value or path may contain '.
		return new SjTranscoder(job.replace('\'', '"'), dir.toString()).RunTranscoder();
	}

	//makes a 2 s clip of testsrc at 160x120, with the inputs and options that args add
	static String clip(Path dir, String name, String... args) throws Exception {
		// testsrc is input 0; args add further inputs and options, and the file name picks the
		// container.
		List<String> command = new ArrayList<String>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=25"));
		Collections.addAll(command, args);
		command.add(dir.resolve(name).toString());
		// A non-zero ffmpeg exit fails the test.
		assertEquals(0, exec(command).waitFor());
		return dir.resolve(name).toString();
	}

	//ffprobe's streams and duration of a file, one key=value a line
	static String probe(String file) throws Exception {
		// nw=1 drops section wrappers, printing stream lines before format's duration.
		return new String(exec(List.of("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,codec_name,width,height,channels:format=duration", "-of", "default=nw=1", file)).getInputStream().readAllBytes());
	}

	static double duration(String file) throws Exception {
		String probed = probe(file);
		// 9 is the length of "duration=", so "duration=4.000000\n" gives 4.0; duration must be the
		// last line.
		return Double.parseDouble(probed.substring(probed.indexOf("duration=") + 9).trim());
	}

	private static Process exec(List<String> command) throws Exception {
		// Stdout stays piped so probe can read it.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}
}
