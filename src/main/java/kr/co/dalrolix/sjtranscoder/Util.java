package kr.co.dalrolix.sjtranscoder;

import java.io.File;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class Util {

	/**
	 * A missing key gives 0; a value that is not a number throws.
	 */
	static int getIntFromJson(JSONObject obj, String key) throws ParseException {
		Object value = obj.get(key);
		if (value == null)
			return 0;
		// intValue truncates, so 2.9 gives 2.
		if (value instanceof Number)
			return ((Number)value).intValue();
		throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, value);
	}

	//true when the folder exists or could be created with its parents
	static boolean prepareFolder(String path) {
		File folder = new File(path);
		// mkdirs returns false for an existing folder, hence the isDirectory check; a plain file
		// at path gives false.
		return folder.isDirectory() || folder.mkdirs();
	}

	//removes the folder and all it holds
	static void deleteFolder(String path) {
		File folder = new File(path);
		// listFiles is null for a plain file or missing path, which ends the recursion.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files)
				deleteFolder(f.getPath());
		}
		folder.delete();
	}

}
