/*
 * Loads a JSON asset through AssetsJSONLoaderTask and turns it into lesson maps with
 * LessonsJsonParser, one map per lesson.
 */
package cz.lorvebex.only4;

import android.content.res.AssetManager;

import co.elnolix.json.AssetsJSONLoaderTask;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LessonsListLoaderTask extends AssetsJSONLoaderTask {
	public LessonsListLoaderTask(AssetManager assets) {
		super(assets);
	}

	@Override
	protected List<HashMap<String, String>> parse(JSONObject json) {
		return new LessonsJsonParser().parseLessons(json);
	}
}
