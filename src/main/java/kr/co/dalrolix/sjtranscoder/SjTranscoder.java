/*
 * Runs one transcoding job and reports the outcome as a JSON string holding the job sequence
 * number and a four-digit status code. RunTranscoder loads Settings, creates the working and log
 * folders and rebuilds logging from a template, then calls run. run parses the job into transinfo,
 * validates and probes the inputs, encodes them in batches, and then either renames the single
 * result or merges several results.
 */
package kr.co.dalrolix.sjtranscoder;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SjTranscoder {
	
	protected final Logger	Log =
	    LoggerFactory.getLogger( getClass() ); 

	
	static String readFile(String path, Charset encoding) 
			  throws IOException 
			{
			  byte[] encoded = Files.readAllBytes(Paths.get(path));
			  return new String(encoded, encoding);
			}
	/**
	 * Set only once the job JSON parses. Until then, makeReturnString reports jobSeq 0.
	 */
	TransInfo transinfo;
	String jsonArg;
	String jsonOut;
		
	/**
	 * Builds the reply by string concatenation. For example, jobSeq 7 and code 0000 give
	 * {"jobSeq":7, "code":"0000"}.
	 */
	private String makeReturnString(String code) {
		return "{\"jobSeq\":"+ (transinfo != null ? transinfo.jobSeq : 0) +", \"code\":\"" + code + "\"}";
	}
	
	/**
	 * config_path goes into the static Settings.exe_path, which readSetting and the ffprobe launch
	 * both use as their base folder.
	 */
	public SjTranscoder(String jsonarg, String config_path) {
		jsonArg = jsonarg; 
		Settings.exe_path = config_path;
	} 
	public String RunTranscoder() {
		Settings settings = new Settings();
		try {
			settings.readSetting();
		} catch (IOException e) {
			System.out.println("error - check configuration file");
			return makeReturnString("0005");
		} catch (ParseException e) {
			System.out.println("configuration file parsing error");
			return makeReturnString("0005");
		} catch (Exception e) {
			System.out.println("illegal configuration file");
			return makeReturnString("0005");
		}		
		//check temporary folder(working folder)......
		if (Util.prepareFolder(Settings.working_folder) == false) {
			System.out.println("can not create working folder : " + Settings.working_folder);
			return makeReturnString("0004");
		}
		
		if (Util.prepareFolder(Settings.log_output_folder) == false) {
			System.out.println("can not create log folder : " + Settings.log_output_folder);
			return makeReturnString("0004");			
		}
		
		
		//setup logback......
		try {
			// The template is looked up under /resources first. If that is absent, the copy at the
			// class-loader root is read as a plain file path.
			URL url = getClass().getResource("/resources/logback_template.xml");
			String	strText	= "";
			
			if ( url == null ) {
			    ClassLoader classLoader = getClass().getClassLoader();
			    File file = new File(classLoader.getResource("logback_template.xml").getFile());
			    strText = readFile( file.getPath(), StandardCharsets.UTF_8);
			} else {
				InputStream input = getClass().getResourceAsStream("/resources/logback_template.xml");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException e) {
					Log.error("error - log preparation");
					return makeReturnString("0004");			
				}				
				strText	= text.toString();
			}
			// Both placeholders are literal text substitutions applied before logback parses the
			// XML.
			String foldered_str = strText.replace("${LOG_FOLDER}", Settings.log_output_folder);
			String logConfString = foldered_str.replace("${LOG_FILE}", SystemConstants.LOG_FILE);

			LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
			try {
			  JoranConfigurator configurator = new JoranConfigurator();
			  configurator.setContext(context);
			  // reset drops the current logging configuration so only the template's applies. A
			  // JoranException is swallowed and surfaces through the status printout below.
			  context.reset();
			  configurator.doConfigure( new ByteArrayInputStream( logConfString.getBytes() ) );
			} catch (JoranException je) {}
			StatusPrinter.printInCaseOfErrorsOrWarnings(context);
		}catch (Exception e) {
			Log.error("error - log preparation");
		}		
		
		run(jsonArg);
		
		return jsonOut;
	}
	/**
	 * Each failed check stores its code in jsonOut and returns at once. The final folder cleanup
	 * is reached only after transcoding has been attempted.
	 */
	void run(String json) {
		long startTime = System.currentTimeMillis();
		
		Log.info("job defintion received ......");
		Log.debug(json);
		
		try {
			transinfo = new TransInfo(json);
		}catch (Exception e) {
			Log.error("error in job definition json", e);
			jsonOut=makeReturnString("0005");
			return;
		}
		
		// check existence of all input files......
		//    if any file does not exist : return "0001"
		if (transinfo.CheckInputFileExistence() == false) {
			Log.error("cannot find input file");
			jsonOut=makeReturnString("0001");
			return;
		}
		// make temporary folder for this job and clean up 
		//cleaning work folder (if exists)
		Log.info("directory cleanup(" + transinfo.outputTemporaryFolder + ")");
		// The per-job folder (working folder plus jobSeq) is emptied first, so probe output from
		// an earlier job with the same jobSeq is not reused.
		Util.deleteFolder(transinfo.outputTemporaryFolder);
		//creating work folder (again)......
		if (Util.prepareFolder(transinfo.outputTemporaryFolder) == false) {
			Log.error("can not create temporary folder : " + transinfo.outputTemporaryFolder);
			jsonOut=makeReturnString("0004");
			return;
		}
		if (Util.prepareFolder(transinfo.outputFolder) == false) {
			Log.error("can not create output folder : " + transinfo.outputFolder);
			jsonOut=makeReturnString("0004");
			return;
		}		
				
		if (transinfo.GetStreamInfoOfInputFile() == false) {
			Log.error("cannot get input file information");
			jsonOut=makeReturnString("0013");
			return;
		}				
		if (transinfo.CheckAudioFormatCompatibility() == false) {
			Log.error("audio file mismatch");
			jsonOut=makeReturnString("0014");
			return;
		}		
		
		Log.info("start transcoding files......");
		
		// 0000 is set first and is overwritten if the rename (0015) or the merge (0008) fails.
		if ( TranscodeFiles() == true ) {
			jsonOut=makeReturnString("0000");
			if (transinfo.entryNum == 1) {
				try {
					Files.move(Paths.get(transinfo.entry.get(0).intermFileName), Paths.get(transinfo.outputFileName), StandardCopyOption.REPLACE_EXISTING);
				}catch ( IOException e ) {
					Log.error("rename output file failed");
					jsonOut=makeReturnString("0015");
				}
			} else {
				if ( MergeFiles() == false ) {
					jsonOut=makeReturnString("0008");
				}
			}
		}
		else {
			jsonOut=makeReturnString("0016");			
		}		

		//clean up......
		Util.deleteFolder(transinfo.outputTemporaryFolder);
		Log.info("clean up temporary folder - "+ transinfo.outputTemporaryFolder);
		
		long endTime = System.currentTimeMillis();
		Log.info("job has finished - (" + ((endTime-startTime) / 1000.0) + " secs)");
		
	}

	/**
	 * Starts encodes in batches of Settings.parallel_excecutions and waits before starting the
	 * next batch. For example, with 2 in parallel and 3 inputs, batch one starts entries 0 and 1
	 * and waits on both; batch two starts entry 2, breaks at i == entryNum, and waits on processes
	 * 2 and 1.
	 */
	boolean TranscodeFiles() {
		int i = 0;
		boolean ok = true;

		List<Process> processes = new ArrayList<Process>();
		
		// A batch with a failed encode ends the job; no further batch is started.
		while ( ok && i<transinfo.entryNum ) {
			for ( int j=0; j<Settings.parallel_excecutions; j++ ) {
				TranscoderRunner runner = new TranscoderRunner ( transinfo, i++ );
				Process p = runner.encode();
				// A failed start returns once the processes already started in this batch have
				// exited, so the job folder is not removed under them.
				if ( p == null ) {
					processes.forEach( q -> q.onExit().join() );
					return (false);
				}
				processes.add( p );
				if ( i == transinfo.entryNum )
					break;
			}
			// processes holds every started process in start order, so index i-1 is the newest.
			// The waits walk back from there for at most parallel_excecutions processes and stop
			// at index 0.
			int top_running = i;
			for ( int j=0; j<Settings.parallel_excecutions; j++ ) {
				try {
					// A non-zero exit marks the job failed, but the remaining waits still run, so
					// every process of the batch has exited before the loop checks ok.
					if ( processes.get( --top_running ).waitFor() != 0 ) {
						Log.error("transcoding failed : input " + top_running);
						ok = false;
					}
					if ( top_running == 0 )
						break;
				} catch (InterruptedException e) {
					Log.error("transcoding interrupted", e);
				}
			}			
		}
		
		return (ok);
	}
	
	/**
	 * One merge process is launched through a runner built for entry 0. A failed start or a
	 * non-zero exit returns false.
	 */
	boolean MergeFiles() {
		TranscoderRunner runner = new TranscoderRunner ( transinfo, 0 );
		Process process = runner.merge();
		if ( process == null )
			return (false);
		try {
			if ( process.waitFor() != 0 ) {
				Log.error("transcoding(merging) failed");
				return (false);
			}
		} catch (InterruptedException e) {
			Log.error("transcoding(merging) interrupted", e);
		}
		
		return (true);
	}
	
		
	public static void main(String[] args) { 
		SjTranscoder transcoder;
		
		if (args.length > 0 ) {

			// The job JSON is the first argument, and the configuration file is looked up in the
			// current directory.
			transcoder = new SjTranscoder( args[0] , Paths.get(".").toAbsolutePath().normalize().toString() );
			System.out.println(transcoder.RunTranscoder());
					
		} else {
			System.out.println("no argument.");
						
		}
		
	}


}
