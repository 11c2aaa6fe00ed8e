/*
 * Turns a design document's layer JSON into a reduced tree for one named component. Each output
 * node carries its layer's name, frame and class, plus layout, color, path and content keys chosen
 * by rules keyed on layer name. Callers fill the name-keyed maps and set symbolJson and the
 * target, then call diet. diet locates the target, walks it with dietRecursive, and finally
 * base64-decodes every "_archive" value in the result. dietRecursive writes into both its own
 * output node and its parent's, so a child can move colors or borders up, attach repeat data, or
 * clear the parent's background.
 */
package selrario;

import galvitro.batch.CollectBlocks;
import galvitro.html.PuiSketchHtml;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DietSketch {

	/**
	 * Tree searched by findSymbol when a symbolInstance is met. It must be set before diet
	 * whenever the target contains one, since a null here or a missing symbol ends in
	 * NullPointerException.
	 */
	JSONObject symbolJson = null;
	/**
	 * Layer name diet starts from; find_target takes the first depth-first match.
	 */
	String targetComponent = null;
	/**
	 * Every mapping below is keyed by layer "name", so all layers sharing a name receive the same
	 * annotations.
	 */
	Map<String, String> textMapping = new HashMap<String, String>();
	/**
	 * The stored spec object is written into the output as is. Its "text" key is removed from that
	 * same object when a text mapping exists for the name.
	 */
	Map<String, JSONObject> textMappingViewSpec = new HashMap<String, JSONObject>();
	Map<String, String> imageMapping = new HashMap<String, String>();
	/**
	 * Only presence matters; the image reference is read from the layer itself.
	 */
	Map<String, String>	localImageMapping = new HashMap<String, String>();
	Map<String, String>	clickMapping = new HashMap<String, String>();
	
	/**
	 * Width and height markers. Only the negative ones are stored, so LAYOUT_ABSOLUTE keeps the
	 * frame size.
	 */
	static public final int LAYOUT_ABSOLUTE = 0;
	static public final int LAYOUT_WRAP_CONTENT = -2;
	static public final int LAYOUT_MATCH_PARENT= -1;
	
	
	/**
	 * Written to frame.alignment. main picks CENTER for rule value 1 and RIGHT for 2, and never
	 * chooses LEFT.
	 */
	static public final int LAYOUT_ALIGNMENT_LEFT = 3;
	static public final int LAYOUT_ALIGNMENT_RIGHT = 5;
	static public final int LAYOUT_ALIGNMENT_CENTER = 17;
	
	/**
	 * Selects which next-to map addLinearLayoutFixed fills.
	 */
	static public final int HORIZONTAL = 0;
	static public final int VERTICAL = 1;
	/**
	 * Sibling a node is placed after, plus the gap, emitted as hNextTo/hNextToMargin or
	 * vNextTo/vNextToMargin.
	 */
	public class NextTo {
		public NextTo(String target, int margin) {
			this.target = target;
			this.margin = margin;
		}
		public String target;
		public int margin;
	}
	
	
	Map<String, Integer> layoutWidthMapping = new HashMap<String, Integer>();
	Map<String, Integer> layoutHeightMapping = new HashMap<String, Integer>();
	Map<String, Integer> layoutAlignmentMapping = new HashMap<String, Integer>();
	/**
	 * Keyed by the following layer; the value names the layer it comes after.
	 */
	Map<String, NextTo> layoutHNextToMapping = new HashMap<String, NextTo>();
	Map<String, NextTo> layoutVNextToMapping = new HashMap<String, NextTo>();
	
	Map<String, JSONObject> linearLayoutSimpleMapping = new HashMap<String, JSONObject>();
	/**
	 * An entry is written into the parent's output as "arrayContent", not into the mapped node's
	 * own output.
	 */
	Map<String, JSONObject> linearLayoutRepeatMapping = new HashMap<String, JSONObject>();
	public void setSymbolJson(JSONObject symbolJson) {
		this.symbolJson = symbolJson;
	}
	
	public void setTargetComponent(String targetComponent) {
		this.targetComponent = targetComponent;
	}
	
	/**
	 * The target's frame x and y are set to 0 on the input object, and output frames are the same
	 * objects as the input's, so the input tree changes too. An absent target name makes
	 * find_target return null, and the next line throws NullPointerException.
	 */
	public JSONObject diet(JSONObject j) {
		JSONObject r = new JSONObject();
		
		JSONObject root = find_target(j, targetComponent);
		root.optJSONObject("frame").put("x", 0);
		root.optJSONObject("frame").put("y", 0);
		// The root has no parent, so it gets null parents and depth and sibling index 0.
		dietRecursive(root, null, r, null, 0, 0);
		archive_decode(r);
		return r;
	}
	
	public void addTextMapping(String targetComponent, String jsonNode) {
		textMapping.put(targetComponent, jsonNode);
	}
	
	public void addTextViewSpec(String targetComponent, JSONObject jsonNode) {
		textMappingViewSpec.put(targetComponent, jsonNode);
	}
	
	public void addImageMapping(String targetComponent, String jsonNode) {
		imageMapping.put(targetComponent, jsonNode);
	}
	
	public void addLocalImageMapping(String targetComponent, String jsonNode) {
		localImageMapping.put(targetComponent, jsonNode);
	}
	
	public void addClickMapping(String targetComponent, String jsonNode) {
		clickMapping.put(targetComponent, jsonNode);
	}
	
	/**
	 * Example: addLayout("btn", LAYOUT_WRAP_CONTENT, LAYOUT_ABSOLUTE) records width -2 and no
	 * height, so only the width is overridden.
	 */
	public void addLayout(String targetComponent, int width, int height) {
		if(width < 0)
			layoutWidthMapping.put(targetComponent, width);
		if(height < 0)
			layoutHeightMapping.put(targetComponent, height);
	}
	public void addAlignment(String targetComponent, int align) {
		layoutAlignmentMapping.put(targetComponent, align);
	}
	
	
	/**
	 * Records one repeat entry, then routes each content node into the text, image or click map by
	 * its type. The three arrays are matched by index, so contentTypes and contentJsonColumns need
	 * at least as many entries as contentNodes. Unknown types are skipped.
	 */
	private void linearLayoutRepeat(String repeatNode, int margin, 
			int orientation, 
			String targetJsonArray, String[] contentNodes, String[] contentTypes,
			String[] contentJsonColumns) {
		JSONObject arrayContent = new JSONObject();
		arrayContent.put("targetJson", targetJsonArray);
		arrayContent.put("targetNode", repeatNode);
		arrayContent.put("margin", margin);
		arrayContent.put("orientation", orientation);
		linearLayoutRepeatMapping.put(repeatNode, arrayContent);
		
		for(int i=0; i<contentNodes.length; i++) {
			if(contentTypes[i].equals("textContent"))
				textMapping.put(contentNodes[i], contentJsonColumns[i]);
			else if(contentTypes[i].equals("imageContent"))
				imageMapping.put(contentNodes[i], contentJsonColumns[i]);
			else if(contentTypes[i].equals("clickContent"))
				clickMapping.put(contentNodes[i], contentJsonColumns[i]);
		}
	}
	
	/**
	 * Any value other than HORIZONTAL is treated as vertical.
	 */
	private void addLinearLayoutFixed(String prevTarget, String nextTarget
			, int margin, int horizontal) {
		if(horizontal == DietSketch.HORIZONTAL)
			layoutHNextToMapping.put(nextTarget, new NextTo(prevTarget, margin));
		else
			layoutVNextToMapping.put(nextTarget, new NextTo(prevTarget, margin));
	}
	
	private void addLinearLayoutFixedSimple(String target, JSONObject json) {
		linearLayoutSimpleMapping.put(target, json);
	}
	
	/**
	 * Shared by all instances. count is the number of printDecode calls so far and indexes
	 * decodedStrings, which holds 100 entries.
	 */
	static int count = 0;
	static String decodedStrings[] = new String[100];
	/**
	 * Base64-decodes the input into readable text. A byte 10 followed by 13 becomes a newline, and
	 * the 13 is then written as "_13_". Any byte below 32 becomes "_n_" with its signed value;
	 * this includes every byte at or above 128, since Java bytes are signed. Example: bytes 65,
	 * 10, 13 give "A\n_13_".
	 */
	public static void printDecode(String encoded) {
		byte[] b = Base64.decodeBase64(encoded);
		String decoded = "";
		for(int i=0; i<b.length; i++) {
			if(b[i] == 10 && i + 1 < b.length && b[i+1] == 13) 
				decoded += "\n";
			else if(b[i] < 32)
				decoded += "_" + b[i] + "_";
			else
				decoded += (char)b[i];
		}
		
		decodedStrings[count] = decoded;
		// From the eighth call on, it prints the entry from four calls earlier and the current
		// one. Each is first shown as a window from 50 characters before to 135 after the first
		// "NSColorSpace", so the marker must sit that far from both ends or substring throws. Each
		// is then shown in full with "_16__19_" turned into line breaks.
		if(count >= 7) {
			String before = decodedStrings[count-4];
			String after = decodedStrings[count];
			
			int q1 = before.indexOf("NSColorSpace");
			int q2 = after.indexOf("NSColorSpace");
			int k = 135; 
			int kb = 50;
			System.out.println(before.substring(q1 - kb, q1 + k));
			System.out.println();
			System.out.println(after.substring(q2- kb, q2+ k));
			
			System.out.println();
			System.out.println(decodedStrings[count-4].replaceAll("_16__19_", "\n"));
			System.out.println();
			System.out.println();
			System.out.println("-----------------");
			System.out.println();
			System.out.println();
			System.out.println(decodedStrings[count].replaceAll("_16__19_", "\n"));
			System.out.println();
		}
		
		count++;
	}
	
	/**
	 * Depth-first pre-order search that returns the first node, possibly j itself, whose name
	 * equals target, or null when none does. Nodes without a layers array end their branch.
	 */
	public static JSONObject find_target(JSONObject j, String target) {
		if(j.optString("name").equals(target)) {
			return j;
		}
		JSONArray layers = j.optJSONArray("layers");
		for(int i=0; layers != null && i<layers.length(); i++) {
			JSONObject r = find_target(layers.optJSONObject(i), target);
			if(r != null)
				return r;
		}
		return null;
	}
	
	/**
	 * Walks objects and arrays nested in objects, replacing each "_archive" string with the UTF-8
	 * text of its base64 decoding. Non-objects return at once, so arrays directly inside arrays
	 * are not descended.
	 */
	public static void archive_decode(Object input) {
		if(input instanceof JSONObject == false)
			return;
		JSONObject r = (JSONObject)input;
		Iterator<String> k = r.keys();
		
		while(k.hasNext()) {
			String key = k.next();
			if(key.equals("_archive")) {
				r.put(key, StringUtils.newStringUtf8(Base64.decodeBase64(r.getString("_archive"))));
			} else if(r.get(key) instanceof JSONObject) {
				archive_decode(r.optJSONObject(key));
			} else if(r.get(key) instanceof JSONArray) {
				JSONArray ar = r.optJSONArray(key);
				for(Object a : ar)
					archive_decode(a);
			}
		}
	}
	
	/**
	 * Same depth-first walk as find_target, but a match also needs a "layers" key. A node carrying
	 * the id without one is passed over and the search goes on.
	 */
	public JSONObject findSymbol(JSONObject thisJson, String symbolID) {
		String thisSymbolID = thisJson.optString("symbolID");
		if(symbolID.equals(thisSymbolID) && thisJson.has("layers")) {
			return thisJson;
		}
		JSONArray layers = thisJson.optJSONArray("layers");
		for(int i=0; layers != null && i<layers.length(); i++) {
			JSONObject r = findSymbol(layers.optJSONObject(i), symbolID);
			if(r != null)
				return r;
		}
		return null;
	}
	
	/**
	 * Product of width and height. A missing one gives NaN, which makes any comparison against it
	 * false.
	 */
	public static double getAreaSize(JSONObject frame) {
		return frame.optDouble("width") * frame.optDouble("height");
	}
	
	/**
	 * Lowercase hex padded to two digits: 5 gives "05", 255 gives "ff". Values above 255 or below
	 * 0 give longer strings.
	 */
	public static String convert(int n) {
		String r = Integer.toHexString(n);
		if(r.length() < 2)
			r = "0" + r;
		return r;
	}
	
	/**
	 * Prints signed byte values back to back with no separator, then a newline.
	 */
	public void print(byte[] b) {
		for(int i=0; i<b.length; i++) {
			System.out.print(b[i]);
		}
		System.out.println("");
	}
	
	/**
	 * Fills r from src. parentR is the parent's output node, which this call may also change.
	 * hindex is src's position among its visible siblings.
	 */
	public void dietRecursive(JSONObject src, JSONObject parentSrc, JSONObject r, JSONObject parentR, int depth, int hindex) {
		String name = src.optString("name");
		String _class = src.optString("_class");
		
		r.put("_class", _class);
		
		// The master's layers replace the instance's on the input node, so the instance is then
		// walked like a group.
		if(_class.equals("symbolInstance")) {
			String symbolID = src.optString("symbolID");
			JSONObject symbol = findSymbol(symbolJson, symbolID);
			src.put("layers", symbol.optJSONArray("layers"));
		}
		
		r.put("name", src.get("name"));
		r.put("frame", src.get("frame"));
		
		// Only one flip is recorded; horizontal wins when both are set.
		if(src.optBoolean("isFlippedHorizontal", false)) {
			r.put("isFlippedHorizontal", true);
		} else if(src.optBoolean("isFlippedVertical", false)) {
			r.put("isFlippedVertical", true);
		}

		// These overrides change the frame object shared with the input tree.
		if(layoutWidthMapping.get(name) != null) {
			r.optJSONObject("frame").put("width", layoutWidthMapping.get(name));
		}
		
		if(layoutHeightMapping.get(name) != null) {
			r.optJSONObject("frame").put("height", layoutHeightMapping.get(name));
		}
		
		if(layoutAlignmentMapping.get(name) != null) {
			r.optJSONObject("frame").put("alignment", layoutAlignmentMapping.get(name));
		}
		
		if(layoutHNextToMapping.get(name) != null) {
			r.put("hNextTo", layoutHNextToMapping.get(name).target);
			r.put("hNextToMargin", layoutHNextToMapping.get(name).margin);
		}
		
		if(layoutVNextToMapping.get(name) != null) {
			r.put("vNextTo", layoutVNextToMapping.get(name).target);
			r.put("vNextToMargin", layoutVNextToMapping.get(name).margin);
		}
		
		if(linearLayoutSimpleMapping.get(name) != null) {
			r.put("linearLayout", linearLayoutSimpleMapping.get(name));
		}
		
		// Rounded when the first child has a fixedRadius of at least 10 or is an oval.
		if(_class.equals("shapeGroup")
				|| _class.equals("symbolInstance")) {
			JSONArray layers = src.optJSONArray("layers");
			if(layers.length() > 0) {
				JSONObject firstLayer = layers.optJSONObject(0);
				if(firstLayer.optInt("fixedRadius") >= 10
						|| firstLayer.optString("_class").equals("oval")
						) {
					r.put("borderRound", true);
				}
			}
		}
		
		
		if(src.has("style")) {
			JSONObject style = src.optJSONObject("style");
			if(style.has("fills")) {
				JSONArray fills = style.optJSONArray("fills");
				// Only the first fill is used, and only when it is enabled and has a color.
				JSONObject f = fills.optJSONObject(0);
				if(f != null && f.optBoolean("isEnabled") && f.has("color")) {
					JSONObject color = f.optJSONObject("color");
					// Channels become "#AARRGGBB" by truncating 255 times each value. Example:
					// alpha 1, red 1, green 0.5, blue 0 give 255, 255, 127, 0 and "#ffff7f00".
					int al = (int)(255. * color.optDouble("alpha"));
					int red = (int)(255. * color.optDouble("red"));		
					int green = (int)(255. * color.optDouble("green"));		
					int blue = (int)(255. * color.optDouble("blue"));
					String bgcolor = "#" + convert(al) + convert(red) + convert(green) + convert(blue);
					
					// This one fill color is emitted as opaque white instead.
					if(bgcolor.equals("#ffb2ebf2")) {
						bgcolor = "#ffffffff";
					}
					
					r.put("backgroundColor", bgcolor);
					
					
				}
			}
			
			if(style.has("borders")) {
				JSONArray borders = style.optJSONArray("borders");
				// Only the first enabled border counts, and its thickness becomes borderWidth.
				JSONObject b = borders.optJSONObject(0);
				if(b != null && b.optBoolean("isEnabled")) {
					JSONObject color = b.optJSONObject("color");
					int al = (int)(255. * color.optDouble("alpha"));
					int red = (int)(255. * color.optDouble("red"));		
					int green = (int)(255. * color.optDouble("green"));		
					int blue = (int)(255. * color.optDouble("blue"));
					r.put("borderColor", "#" + convert(al) + convert(red) + convert(green) + convert(blue));
					
					r.put("borderWidth", b.optDouble("thickness"));
				}
			}
			
			if(style.has("contextSettings")) {
				JSONObject contextSettings = style.optJSONObject("contextSettings");
				// Opacity defaults to 1 when absent and is emitted as a float.
				float alpha = (float)contextSettings.optDouble("opacity", 1);
				r.put("alpha", alpha);
			}
			
		}
		
		if(textMapping.get(name) != null)
			r.put("textContent", textMapping.get(name));
		
		//custom text spec
		if(textMappingViewSpec.get(name) != null) {
			// The spec object from the map is both edited and placed in the output, so all nodes
			// with this name share it.
			JSONObject textSpec = textMappingViewSpec.get(name);
			if(textMapping.get(name) != null) { //Delete content
				textSpec.remove("text");
			}
					r.put("textSpec", textSpec);
		}
		
		if(imageMapping.get(name) != null)
			r.put("imageContent", imageMapping.get(name));
		
		if(localImageMapping.get(name) != null) {
			
			// A mapped node must carry either image._ref or an image on its first fill, or this
			// throws.
			if(src.has("image")) {
				r.put("localImageContent", src.optJSONObject("image").optString("_ref"));
			} else {
				r.put("localImageContent", src.optJSONObject("style").optJSONArray("fills").optJSONObject(0)
						.optJSONObject("image").optString("_ref"));
			}
		}
		
		if(clickMapping.get(name) != null)
			r.put("clickContent", clickMapping.get(name));
		
		if(src.has("attributedString")) {
			
		}
		
		if(linearLayoutRepeatMapping.get(name) != null) {
			// Goes into the parent's output, so the repeat data describes the container holding
			// the mapped node.
			JSONObject arrayContent = linearLayoutRepeatMapping.get(name);
			parentR.put("arrayContent", arrayContent);
		}
		
		JSONArray layers = src.optJSONArray("layers");
		
		// Attached before the children are added; the same array gains them later.
		JSONArray new_layers = new JSONArray();
		r.put("layers", new_layers);
		
		// A shape group whose only child is a rectangle is not recursed into. With image content
		// its children are dropped. Otherwise, when it covers more than half the parent's area,
		// its border and background move to the parent's output and it is marked ignored. Example:
		// 60x40 is 2400, doubled 4800, which is above a 100x40 parent's 4000, so it rolls up.
		if(_class.equals("shapeGroup") && layers.length() == 1
				&& layers.optJSONObject(0).optString("_class").equals("rectangle")) {
			if(r.has("imageContent") || r.has("localImageContent")) {
				layers = new JSONArray();
			} else if( getAreaSize(src.optJSONObject("frame")) * 2. > getAreaSize(parentSrc.optJSONObject("frame"))  ) {
				//NOTE r의 border관련것들을 전부 parentR로 롤링함
				if(r.has("borderRound"))
					parentR.put("borderRound", r.opt("borderRound"));
				if(r.has("borderWidth"))
					parentR.put("borderWidth", r.opt("borderWidth"));
				if(r.has("borderColor"))
					parentR.put("borderColor", r.opt("borderColor"));
				
				if(r.has("backgroundColor")) {
					if(r.has("alpha")) {
						int al = (int)(255. * r.optDouble("alpha"));
						String alHex = convert(al);
						String backgroundColor = r.optString("backgroundColor");
						// The alpha from opacity replaces the first hex pair. Example: "#ff336699"
						// with alpha 0.5 gives 127, "7f" and "#7f336699".
						backgroundColor = "#" + alHex + backgroundColor.substring(3);
						parentR.put("backgroundColor", backgroundColor);
					} else {
						parentR.put("backgroundColor", r.opt("backgroundColor"));
					}
					
				}
				// Unlike dontPut, ignored nodes are still added to the parent's layers.
				r.put("ignore", true);
				
			}
		} else if(src.has("path") 
				&& _class.equals("rectangle")) {	
			// A rectangle with a path is painted with the parent's background, read now, before
			// any removal below.
			r.put("path", src.opt("path"));
			r.put("pathColor", parentR.optString("backgroundColor"));
			
			//NOTE background를 이용해 색을 칠한 후 없앰
			// hindex counts visible siblings only, so the last one is counted the same way.
			JSONArray siblings = parentSrc.optJSONArray("layers");
			// Starts at -1 so it ends as the index of the last visible sibling. For visible,
			// hidden, visible it is 1, matching the third child's hindex of 2 - 1.
			int last = -1;
			for(int i=0; i<siblings.length(); i++) {
				if(siblings.optJSONObject(i).optBoolean("isVisible"))
					last++;
			}
			// Only when this path rectangle is the last visible sibling is the parent's background
			// dropped; earlier siblings have already copied it.
			if(hindex == last) {
				parentR.remove("backgroundColor");
			}
			
		} else if(layers != null && layers.length() == 1
				&& layers.optJSONObject(0).optString("_class").equals("shapePath")	) {
			//삭제하고 shapePath를 들어올림
			r.put("path", layers.optJSONObject(0).opt("path"));
			// This branch lifts a single shapePath child into this node. Its path, fill and border
			// width become path keys, fill and border are removed, and the children are not
			// walked.
			if(r.has("backgroundColor"))
				r.put("pathColor", r.optString("backgroundColor"));
			// pathWidth is stored as the string form of the number.
			if(r.has("borderWidth"))
				r.put("pathWidth", r.optString("borderWidth"));
			r.remove("backgroundColor");
			r.remove("borderColor");
			r.remove("borderWidth");
			layers = new JSONArray();
		} else if( (layers == null || layers.length() == 0) 
				&& _class.equals("rectangle")
				&& !src.has("path")) {
			// Leaf rectangles without a path are flagged so the parent's loop leaves them out.
			r.put("dontPut", true);
		} else {
			// Hidden children are skipped and counted, so each visible child gets its
			// visible-order index. For visible, hidden, visible the indexes are 0 and 1.
			int invisibleCount = 0;
			for(int i=0; layers != null && i<layers.length(); i++) {
				JSONObject r2 = new JSONObject();
				if(layers.optJSONObject(i).optBoolean("isVisible")) {
					dietRecursive(layers.optJSONObject(i), src, r2, r, depth+1, i - invisibleCount);
					// A dontPut child is not added, but anything it wrote into r, such as
					// arrayContent, stays.
					if(r2.optBoolean("dontPut", false))
						continue;
					
					new_layers.put(r2);
				} else {
					invisibleCount++;
				}
			}
		}
	}
	
	/**
	 * With at most one argument it runs a fixed local sample and writes HTML to a file, so
	 * "puiconvert" without a URL also lands there. Otherwise args[0] picks the command.
	 */
	public static void main(String[] args) {
		try {
			if(args.length <= 1) {
				File f    = new File("/Users/designer/Documents/sketch-loader/file/938F528D-12D4-4865-98FF-F6389661CE5F/10000/pages/938F528D-12D4-4865-98FF-F6389661CE5F.json");
				String srcJson = new String(Files.readAllBytes(f.toPath()), "utf-8");
				JSONObject j = new JSONObject(srcJson);
				
				DietSketch dietSketch = new DietSketch();
				dietSketch.setTargetComponent("text");
				// Each key of the deploy JSON is used as a layer name. Its four fields become that
				// layer's text spec, stored as strings.
				JSONObject deployJson = CollectBlocks.getDeployJson("938F528D-12D4-4865-98FF-F6389661CE5F", "10000");
				Object[] ks = deployJson.keySet().toArray();
				for(int i=0; i<ks.length; i++) {
					JSONObject textSpec = new JSONObject();
					JSONObject item = deployJson.optJSONObject(ks[i].toString());
					textSpec.put("textColor", item.optString("textColor"));
					textSpec.put("text", item.optString("text"));
					textSpec.put("textSize", item.optString("textSize"));
					textSpec.put("alignment", item.optString("alignment"));
					dietSketch.addTextViewSpec(ks[i].toString(), textSpec);
				}
				JSONObject r = dietSketch.diet(j);
				String puiSketchHtml = PuiSketchHtml.convertToHtml("938F528D-12D4-4865-98FF-F6389661CE5F", "10000", r, null);
				System.out.println(r);
				
				FileOutputStream htmlOut = new FileOutputStream(new File("/Users/designer/Documents/sketch-loader/test.html"));
				htmlOut.write(puiSketchHtml.getBytes("utf-8"));
				htmlOut.close();
				return;
			}
			
			String command = args[0];
			// "puiconvert" needs args[1]. Any other command starting with "c" needs args[1]
			// through args[5].
			if( command.startsWith("puiconvert")) {
				String url = args[1];
				System.out.println(CollectBlocks.puiconvert(url));
			} else if(command.startsWith("c")) {
				String key = args[1];
				String revision = args[2];
				String sketchDir = args[3];
				String ruleJsonString = args[4];
				JSONObject deployJson = new JSONObject(args[5]);
				
				JSONArray ruleJson = new JSONArray(ruleJsonString);
				
				DietSketch dietSketch = new DietSketch();
				
				// A page named "Symbols" supplies the symbols, and every other page overwrites j.
				// With several pages the last one listed wins, and File.listFiles guarantees no
				// order.
				File dir = new File(sketchDir + "/pages");
				File[] list = dir.listFiles();
				JSONObject j = null;
				for(int i=0; i<list.length; i++) {
					byte[] b = Files.readAllBytes(list[i].toPath());
					JSONObject thisJson = new JSONObject(new String(b, "utf-8"));
					if(thisJson.optString("name").equals("Symbols")) {
						dietSketch.setSymbolJson(getJsonFromFile(sketchDir + "/pages/" + list[i].getName()));
					} else {
						j = getJsonFromFile(sketchDir + "/pages/" + list[i].getName());
					}
				}
				
				Object[] ks = deployJson.keySet().toArray();
				for(int i=0; i<ks.length; i++) {
					JSONObject textSpec = new JSONObject();
					JSONObject item = deployJson.optJSONObject(ks[i].toString());
					textSpec.put("textColor", item.optString("textColor"));
					textSpec.put("text", item.optString("text"));
					textSpec.put("textSize", item.optString("textSize"));
					textSpec.put("alignment", item.optString("alignment"));
					dietSketch.addTextViewSpec(ks[i].toString(), textSpec);
				}
				// Defaults to the whole page, whose root find_target matches by name. A
				// targetComponent rule later replaces it.
				dietSketch.setTargetComponent(j.optString("name"));
				for(int i=0; i<ruleJson.length(); i++) {
					JSONObject rule = ruleJson.optJSONObject(i);
					String type = rule.optString("type");
					// Every rule carries a value object of string fields. select1 is always the
					// layer name, or the target for targetComponent.
					String select1 = rule.optJSONObject("value").optString("select1");
					String select2 = rule.optJSONObject("value").optString("select2");
					String select3 = rule.optJSONObject("value").optString("select3");
					String select4 = rule.optJSONObject("value").optString("select4");
					String select5 = rule.optJSONObject("value").optString("select5");
					String select6 = rule.optJSONObject("value").optString("select6");
					String select7 = rule.optJSONObject("value").optString("select7");
					String select8 = rule.optJSONObject("value").optString("select8");
					String select9 = rule.optJSONObject("value").optString("select9");
					String select10 = rule.optJSONObject("value").optString("select10");
					String select11 = rule.optJSONObject("value").optString("select11");
					
					if(type.equals("targetComponent")) 
						dietSketch.setTargetComponent(select1);
					else if(type.equals("mappingText"))
						dietSketch.addTextMapping(select1, select2);
					else if(type.equals("mappingImage"))
						dietSketch.addImageMapping(select1, select2);
					else if(type.equals("mappingLocalImage"))
						dietSketch.addLocalImageMapping(select1, "true");
					else if(type.equals("mappingClick"))
						dietSketch.addClickMapping(select1, select2);
					else if(type.equals("layout")) {
						// select4 and select5 set to "on" mark wrap-content width and height;
						// anything else leaves the frame size.
						int w = DietSketch.LAYOUT_ABSOLUTE, h= DietSketch.LAYOUT_ABSOLUTE;
						
						if("on".equals(select4)) {
							w = DietSketch.LAYOUT_WRAP_CONTENT;
						} 
						if("on".equals(select5)) {
							h = DietSketch.LAYOUT_WRAP_CONTENT;
						}
						dietSketch.addLayout(select1, w, h);
						
						if(!Util.isEmpty(select2)) {
							// "1" centers and "2" right-aligns. A non-numeric value throws
							// NumberFormatException, ending main in the catch below.
							int hAl = Integer.parseInt(select2);
							if(hAl == 1) {
								dietSketch.addAlignment(select1, DietSketch.LAYOUT_ALIGNMENT_CENTER);
							} else if(hAl == 2) {
								dietSketch.addAlignment(select1, DietSketch.LAYOUT_ALIGNMENT_RIGHT);
							}
						}
						
						// select8 is the margin, defaulting to 0. select6 names the horizontal
						// predecessor and select7 the vertical one. Example: select1 "b", select6
						// "a", select8 "8" make b's output carry hNextTo "a" and hNextToMargin 8.
						if(Util.isEmpty(select8))
							select8 = "0";
							
						if(!Util.isEmpty(select6)) {
							dietSketch.addLinearLayoutFixed(select6, select1, Integer.parseInt(select8)
									, DietSketch.HORIZONTAL);
						}
						if(!Util.isEmpty(select7)) {
							dietSketch.addLinearLayoutFixed(select7, select1, Integer.parseInt(select8)
									, DietSketch.VERTICAL);
						}
					}
						
				}
				
				JSONObject r = dietSketch.diet(j);
				
				// Other commands starting with "c" build the result but print nothing.
				if("c".equals(command)) {
					System.out.println(r);
				} else if("cw".equals(command)) {
					System.out.println(PuiSketchHtml.convertToHtml(key, revision, r, null));
				}
				
			} 
		} catch (Exception e) {
			// Any failure, including bad arguments or unreadable files, is reported as a stack
			// trace instead of propagating.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole file as UTF-8 JSON.
	 */
	public static JSONObject getJsonFromFile(String fileName) throws Exception {
		File f    = new File(fileName);
		String jsonString = new String(Files.readAllBytes(f.toPath()), "utf-8");
		
		return new JSONObject(jsonString);
	}
}
