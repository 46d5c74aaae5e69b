/*
 * Supplies JSONLoaderTask with file text read from the app's assets: the whole asset is read into
 * one buffer and decoded as UTF-8, and any I/O failure gives null.
 */
package co.elnolix.json;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class AssetsJSONLoaderTask extends JSONLoaderTask {
	private final AssetManager assetManager;

	public AssetsJSONLoaderTask(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	@Override
	protected String loadJSONFile(String filename) {
		String json;
		try {
			InputStream is = assetManager.open(filename);
			// The buffer is sized from available() and filled by one read; a negative read result
			// gives null rather than an empty string.
			int size = is.available();
			byte[] buffer = new byte[size];
			int readReturn = is.read(buffer);
			is.close();
			if (readReturn < 0)
				json = null;
			else
				json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			json = null;
		}
		return json;
	}

}
