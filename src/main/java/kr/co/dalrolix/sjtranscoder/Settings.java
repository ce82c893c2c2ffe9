/*
 * Loads the transcoder configuration from a JSON file in the folder held by exe_path into static
 * fields that the rest of the program reads directly. exe_path must be set before readSetting
 * runs, and each field stays unset until that call succeeds.
 */
package kr.co.dalrolix.sjtranscoder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {
	
	protected final Logger	Log =
	    LoggerFactory.getLogger( getClass() ); 

	public static String	working_folder;
	public static String	log_output_folder;
	public static int		parallel_excecutions;
	public  static String	exe_path;
	public  static int		deinterlace;

	public void readSetting() throws Exception {

		// Any read or parse failure propagates to the caller. A missing folder entry is logged and
		// raised as a plain Exception.
		byte[] encoded = Files.readAllBytes(Paths.get(this.exe_path + "/" + SystemConstants.CONFIG_FILE));
		String textRead = new String(encoded, StandardCharsets.UTF_8);

		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;	

		jsonObject = (JSONObject)jsonParser.parse (textRead);
		working_folder = (String)jsonObject.get("temporary_output_folder");
		if (working_folder == null) {
			Log.error("\"temporary_output_folder\" entry missing.");
			throw new Exception();
		}
		log_output_folder = (String)jsonObject.get("log_folder");
		if (log_output_folder == null) {
			Log.error("\"log_output_folder\" entry missing.");
			throw new Exception();
		}
		
		this.deinterlace = Util.getIntFromJson( jsonObject, "deinterlace" );
		this.parallel_excecutions = Util.getIntFromJson( jsonObject, "parallel_excecutions" );
		// A parsed value of 0 is replaced by 2, so at least two encodes run per batch unless a
		// positive value is configured.
		if ( this.parallel_excecutions == 0 )
			this.parallel_excecutions = 2;
	}

}
