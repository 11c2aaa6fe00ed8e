/*
 * Converts a tree of JSON layer objects into nested HTML divs with absolute positioning.
 * convertToHtml starts the recursion at depth 0, whose element is relatively positioned, so each
 * descendant's left and top pixels are measured from it. Each layer becomes an HtmlElement whose
 * head, rendered children, inner image markup and tail are joined in that order. The children are
 * the text span first, then the non-ignored sub-layers in array order. Text, image and link values
 * pass through placeholder, which emits a {{name}} template token when no sample data is given and
 * the sample value otherwise.
 */
package galvitro.html;

import java.util.ArrayList;
import java.util.List;

import selrario.DietSketch;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuiSketchHtml {
	public static String convertToHtml(String key, String revision, JSONObject layer, JSONObject sampleData) {
		return convertToHtmlRecursive(key,revision,layer, 0, sampleData);
	}
	
	/**
	 * Example: content "title" with no data gives "{{title}}". With data, a missing key yields ""
	 * because optString defaults to an empty string.
	 */
	public static String placeholder(String content, JSONObject sampleData) {
		if(sampleData == null) {
			return "{{"+content+"}}";
		} else {
			return sampleData.optString(content);
		}
	}
	
	/**
	 * Uses the same entity mapping as HtmlElement's attribute escaping; here it is applied to text
	 * content and image sources.
	 */
	private static String escapeHtml(String value) {
		if(value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for(int i=0;i<value.length();i++) {
			char c = value.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * For strings of nine or more characters, expects "#AARRGGBB" and keeps only the RGB part,
	 * e.g. "#80FF0000" becomes "#FF0000". Shorter strings pass through unchanged.
	 */
	public static String getColor(String color) {
		if(color.length()>=9) {
			color = "#"+color.substring(3,9);
		}
		return color;
	}
	
	/**
	 * Reads the two hex digits after the leading character as alpha, e.g. "#80FF0000" gives 128.
	 * Shorter strings give -1, and non-hex digits throw NumberFormatException.
	 */
	public static int getAlpha(String color) {
		if(color.length()>=9) {
			String alphaHex = color.substring(1,3);
			return Integer.parseInt(alphaHex.trim(), 16);
		}
		return -1;
	}
	
	private static String convertToHtmlRecursive(String key, String revision, JSONObject layer, int depth, JSONObject sampleData) {
		List<String> childElements = new ArrayList<String>();
		
		// Every layer needs frame and layers, and text layers also need textSpec. A missing object
		// comes back as null from optJSONObject or optJSONArray, and the later calls then throw
		// NullPointerException. Missing frame numbers default to 0.
		JSONObject frame = layer.optJSONObject("frame");
		int x = frame.optInt("x");
		int y = frame.optInt("y");
		int w = frame.optInt("width");
		int h = frame.optInt("height");
		
		String _class = layer.optString("_class");
		String name = layer.optString("name");
		HtmlElement element = new HtmlElement();
		if(depth == 0) {
			element.setStyle("position", "relative");
		} else {
			element.setStyle("position", "absolute");
		}
		
		
		element.setStyle("left", x+"px");
		element.setStyle("top", y+"px");
		element.setStyle("width", w+"px");
		element.setStyle("height", h+"px");
		element.setStyle("white-space", "nowrap");
		element.setStyle("line-height", "normal");
		
		element.setDepth(depth);
		element.setAttribute("class", "cl");
		element.setAttribute("cl-name", name);
		element.setAttribute("cl-depth", depth+"");
		
		if(layer.has("backgroundColor")) {
			String bg = layer.optString("backgroundColor");
			
			// Reorders "#AARRGGBB" into the CSS form "#RRGGBBAA", e.g. "#80FF0000" becomes
			// "#FF000080". An alpha of 00 sets no background at all, and shorter values are used
			// unchanged.
			if(bg.length()>=9) {
				String alphaHex = bg.substring(1,3);
				bg = bg.substring(3,9);
				int opacity = Integer.parseInt(alphaHex.trim(), 16);
				if(opacity > 0) {
					element.setStyle("background-color", "#"+bg+alphaHex);
				}
			} else {
				element.setStyle("background-color", layer.optString("backgroundColor"));
			}
		}
		if(_class.equals("text")) {
			JSONObject textSpec = layer.optJSONObject("textSpec");
			int alignment = textSpec.optInt("alignment", DietSketch.LAYOUT_ALIGNMENT_LEFT);
			HtmlElement textElement = new HtmlElement("span");
			textElement.setLineBreak(false);
			textElement.setStyle("color", textSpec.optString("textColor"));
			textElement.setStyle("font-size", textSpec.optString("textSize")+"px");
			textElement.setDepth(depth+1);
			textElement.setStyle("line-height", "normal");
			textElement.setStyle("position", "absolute");
			textElement.setStyle("font-family", "Apple SD Gothic Neo");
			// Setting top and left to 50% puts the span's corner at the parent's centre. The -50%
			// translate then shifts the span back by half its own size, which centres it both
			// ways.
			if(alignment == DietSketch.LAYOUT_ALIGNMENT_CENTER) {
				//center and middle
				textElement.setStyle("text-align", "center");
				textElement.removeStyle("width");
				textElement.removeStyle("height");
				
				textElement.setStyle("transform", "translateX(-50%) translateY(-50%)");
				textElement.setStyle("top", "50%");
				textElement.setStyle("left", "50%");
			}
			// textContent names a data field that is resolved through placeholder; otherwise the
			// literal textSpec text is used. Both paths are escaped because inner text is emitted
			// raw.
			if(layer.has("textContent")) {
				textElement.setInnerText(escapeHtml(placeholder(layer.optString("textContent"), sampleData)));
			} else {
				textElement.setInnerText(escapeHtml(textSpec.optString("text")));
			}
			childElements.add(textElement.toString());
		}
		if(layer.has("borderWidth")) {
			int borderWidth = layer.optInt("borderWidth");
			String color = getColor(layer.optString("borderColor"));
			element.setStyle("outline", borderWidth+"px solid "+color);
			// The negative offset draws the outline inside the frame. For example, width 2 gives
			// "2px solid #RRGGBB" with offset "-2px".
			element.setStyle("outline-offset", "-"+borderWidth+"px");
		}
		
		// The three keys are checked in this order and only one of them applies. An image layer
		// never gets a link, and clickContent is used only when neither image key exists.
		if(layer.has("imageContent")) {
			element.setInnerText("<img style='position:absolute;height:"+h+"px;width:"+w+"px;' src='"+escapeHtml(placeholder(layer.optString("imageContent"), sampleData))+"' >");
		} else if(layer.has("localImageContent")) {
			String url = "/file/"+key+"/"+revision+"/"+layer.optString("localImageContent");
			element.setInnerText("<img style='position:absolute;height:"+h+"px;width:"+w+"px;' src='"+escapeHtml(url)+"' >");
		} else if(layer.has("clickContent")) {
			element.setHref(placeholder(layer.optString("clickContent"), sampleData));
		}

		
		JSONArray layers = layer.optJSONArray("layers");
		for(int i=0;i<layers.length();i++) {
			// A layer whose ignore flag is true is skipped together with its whole subtree; a
			// missing flag counts as false.
			if(layers.optJSONObject(i).optBoolean("ignore") == false) {
				childElements.add(convertToHtmlRecursive(key,revision,layers.optJSONObject(i), depth+1, sampleData));
			}
		}
		
		String childrenHtml = "";
		for(int i=0;i<childElements.size();i++) {
			childrenHtml +=childElements.get(i);
		}
		
		
		// The inner image markup comes after the children, so the absolutely positioned img is
		// later in document order and paints above the child layers.
		return element.toStringHead()+childrenHtml+element.toStringInner()+element.toStringTail();
	}
}
