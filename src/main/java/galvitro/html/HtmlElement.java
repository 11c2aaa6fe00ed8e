/*
 * Renders one HTML element as three separate strings: the opening tag, the inner text and the
 * closing tag. A caller can therefore put child markup between them, while toString simply joins
 * all three. The setters fill the style and attribute maps and the depth, line-break and link
 * settings before rendering. Both maps are HashMaps, so style declarations and attributes appear
 * in hash iteration order, not in the order they were set.
 */
package galvitro.html;

import java.util.HashMap;
import java.util.Map;

public class HtmlElement {
	Map<String, String> style = new HashMap<String, String>();
	Map<String, String> attribute = new HashMap<String, String>();
	/**
	 * When this is non-null, the element is wrapped in an anchor: the head opens the anchor before
	 * the tag and the tail closes it after the tag.
	 */
	String href = null;
	String elementName = "div";
	/**
	 * Controls the trailing newlines. When it is false, the tail and the inner text also drop
	 * their tab indentation.
	 */
	boolean lineBreak = true;
	public HtmlElement() {
	}
	
	public void setLineBreak(boolean lineBreak) {
		this.lineBreak = lineBreak;
	}
	
	public HtmlElement(String elementName) {
		this.elementName = elementName;
	}
	
	public void setHref(String href) {
		this.href = href;
	}
	
	public void setStyle(String property, String value) {
		this.style.put(property, value);
	}
	
	public void removeStyle(String property) {
		this.style.remove(property);
	}
	
	public void setAttribute(String property, String value) {
		this.attribute.put(property, value);
	}
	
	/**
	 * Example: style {width:10px}, attribute {class:cl} and depth 1 give "\t<div class='cl'
	 * style='width:10px;'>\n". Only the values are escaped; keys are written out as given.
	 */
	public String toStringHead() {
		String newline = "\n";
		if(!lineBreak) newline = "";
		String styleValue = "";
		for(Object key:style.keySet().toArray()) {
			styleValue +=key+":"+escapeAttribute(style.get(key.toString()))+";";
		}
		
		String attributeValue = "";
		for(Object key:attribute.keySet().toArray()) {
			attributeValue +=key+"='"+escapeAttribute(attribute.get(key.toString()))+"' ";
		}
		
		String depthTab = "";
		for(int i=0;i<depth;i++) {
			depthTab+='\t';
		}
		String head = depthTab+"<"+elementName+" "+attributeValue+" style='"+styleValue+"'>"+newline;
		if(href!=null) {
			head = depthTab+"<a href='"+escapeAttribute(href)+"'>"+newline+head;
		}
		return head;
	}
	
	/**
	 * Replaces the five characters that could end a quoted attribute or start markup with
	 * entities, so a value cannot close its surrounding single quotes. A null value becomes an
	 * empty string.
	 */
	private static String escapeAttribute(String value) {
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
	
	public String toStringTail() {
		String depthTab = "";
		if(lineBreak) {
			for(int i=0;i<depth;i++) {
				depthTab+='\t';
			}
		}
		String newline = "\n";
		if(!lineBreak) newline = "";
		String tail = depthTab+"</"+elementName+">"+newline;
		if(href!=null) {
			tail += depthTab+"</a>"+newline;
		}
		return tail;
	}
	
	
	/**
	 * Emitted exactly as stored, without escaping. Callers escape plain text before setting it,
	 * and PuiSketchHtml also stores ready-made img markup here.
	 */
	String innerText = null;
	/**
	 * Inner text is indented one tab deeper than the element's own tags. Returns "" when no text
	 * has been set.
	 */
	public String toStringInner() {
		if(innerText!=null) {
			String newline = "\n";
			if(!lineBreak) newline = "";
			String depthTab = "";
			if(lineBreak) {
				for(int i=0;i<depth+1;i++) {
					depthTab+='\t';
				}
			}
			return depthTab+innerText+newline;
		}
		return "";
	}
	
	public void setInnerText(String string) {
		this.innerText = string;
	}
	
	int depth = 0;
	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	@Override
	public String toString() {
		return toStringHead()+toStringInner()+toStringTail();
	}
}
