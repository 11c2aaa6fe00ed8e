package galvitro.batch;

import galvitro.html.PuiSketchHtml;
import selrario.DietSketch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads what the file store holds for one Sketch file at one revision:
 * /Users/designer/Documents/sketch-loader/file/<key>/<revision>/
 */
public class CollectBlocks {

	/**
	 * The deploy settings of that revision, text specs by layer name, as the "c" command takes them.
	 */
	public static JSONObject getDeployJson(String key, String revision) throws Exception {
		return DietSketch.getJsonFromFile("/Users/designer/Documents/sketch-loader/file/" + key + "/" + revision + "/deploy.json");
	}

	/**
	 * Renders the reduced tree read from the url as HTML. The key and revision are the two
	 * folders above the file, as in /file/<key>/<revision>/<name>.json.
	 */
	public static String puiconvert(String url) throws Exception {
		// Key and revision come from the URL path alone, so the tree may be read from any URL
		// whose last folders follow the /file/key/revision/ layout.
		URL u = new URL(url);
		InputStream in = u.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[64 * 1024];
		int len;
		while((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		JSONObject r = new JSONObject(new String(out.toByteArray(), "utf-8"));
		
		String[] path = u.getPath().split("/");
		// For /file/K2/R2/pui.json this gives K2 and R2; a path with fewer than three segments
		// throws.
		String key = path[path.length - 3];
		String revision = path[path.length - 2];
		return PuiSketchHtml.convertToHtml(key, revision, r, null);
	}
}
