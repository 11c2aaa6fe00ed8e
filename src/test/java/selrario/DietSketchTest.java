/*
 * Tests run DietSketch.main through run, which points System.out at a UTF-8 buffer, restores it
 * and returns what was printed. convert passes a command with key K1, revision R1, the test sketch
 * folder and the rules and deploy JSON texts, and tree parses the "c" output as the reduced layer
 * tree. The tests check that tree through find_target, the HTML from "cw" and from
 * PuiSketchHtml.convertToHtml, the "puiconvert" command on a file URL, and the no-argument run
 * against the fixed store folder.
 */
package selrario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvitro.html.PuiSketchHtml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DietSketchTest {

	/**
	 * System.out is restored in finally, so output from later tests is not captured even when main
	 * throws.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "utf-8"));
		try {
			DietSketch.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("utf-8");
	}

	/**
	 * Relative names resolve against the working directory, so these tests expect to run from the
	 * project root.
	 */
	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(name).toPath()), "utf-8");
	}

	/**
	 * The arguments go in this order: command, key, revision, sketch folder, rules JSON text,
	 * deploy JSON text.
	 */
	static String convert(String command) throws Exception {
		return run(command, "K1", "R1", "src/test/resources/sketch",
				read("src/test/resources/rules.json"), read("src/test/resources/deploy.json"));
	}

	/**
	 * Parsing succeeds only if "c" prints exactly one JSON object.
	 */
	static JSONObject tree() throws Exception {
		return new JSONObject(convert("c"));
	}

	@Test
	public void cPrintsReducedTree(@TempDir Path dir) throws Exception {
		JSONObject r = tree();
		assertEquals("card", r.getString("name"));
		assertEquals(0, r.getJSONObject("frame").getInt("x"));
		JSONObject title = DietSketch.find_target(r, "title");
		// Empty fills and borders give no colours.
		assertFalse(title.has("backgroundColor") || title.has("borderColor"));
		assertEquals("column", title.getString("textContent"));
		assertEquals("#333333", title.getJSONObject("textSpec").getString("textColor"));
		assertFalse(title.getJSONObject("textSpec").has("text"));
		assertEquals("1,000", DietSketch.find_target(r, "price").getJSONObject("textSpec").getString("text"));
		assertEquals("avatarUrl", DietSketch.find_target(r, "avatar").getString("imageContent"));
		assertEquals("images/photo.png", DietSketch.find_target(r, "photo").getString("localImageContent"));
		assertEquals("iconShape", DietSketch.find_target(r, "icon").getJSONArray("layers").getJSONObject(0).getString("name"));

		JSONObject button = DietSketch.find_target(r, "button");
		assertEquals("link", button.getString("clickContent"));
		// The button width is the wrap-content marker rather than a pixel count, while its height
		// stays at 30.
		assertEquals(DietSketch.LAYOUT_WRAP_CONTENT, button.getJSONObject("frame").getInt("width"));
		assertEquals(30, button.getJSONObject("frame").getInt("height"));
		assertEquals(DietSketch.LAYOUT_ALIGNMENT_CENTER, button.getJSONObject("frame").getInt("alignment"));
		// select7 alone names the vertical predecessor, select8 its margin.
		assertEquals("price", button.getString("vNextTo"));
		assertEquals(8, button.getInt("vNextToMargin"));
		assertFalse(button.has("hNextTo"));

		// A page over 2 MB is read whole.
		StringBuilder pad = new StringBuilder();
		// 3 * 1024 * 1024 = 3,145,728 spaces sit inside the object, so the file is larger than 2
		// MB (2,097,152 bytes).
		for(int i=0; i<3 * 1024 * 1024; i++)
			pad.append(' ');
		dir.resolve("pages").toFile().mkdirs();
		Files.write(dir.resolve("pages/big.json"), ("{\"_class\":\"page\",\"name\":\"big\"," + pad
				+ "\"frame\":{\"x\":0,\"y\":0,\"width\":9,\"height\":9},\"layers\":[]}").getBytes("utf-8"));
		// Empty rules and deploy texts are enough for "c" to read the page from the pages folder.
		assertEquals("big", new JSONObject(run("c", "K1", "R1", dir.toString(), "[]", "{}")).getString("name"));
	}

	@Test
	public void cwPrintsHtml() throws Exception {
		String html = convert("cw");
		// "cw" wraps text content in {{ }} placeholders and prefixes local images with
		// /file/K1/R1/.
		assertTrue(html.contains(">{{column}}</span>"), html);
		assertTrue(html.contains(">1,000</span>"), html);
		assertTrue(html.contains("src='/file/K1/R1/images/photo.png'"), html);
		assertTrue(html.contains("src='{{avatarUrl}}'"), html);
		assertTrue(html.contains("<a href='{{link}}'>"), html);
	}

	@Test
	public void puiconvertRendersTreeFromUrl(@TempDir Path dir) throws Exception {
		// puiconvert splits the URL path, so for .../file/K2/R2/pui.json the key is path[length-3]
		// = K2 and the revision is path[length-2] = R2.
		File f = dir.resolve("file/K2/R2/pui.json").toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("{\"_class\":\"bitmap\",\"name\":\"p\",\"layers\":[],\"localImageContent\":\"images/a.png\","
				+ "\"frame\":{\"x\":0,\"y\":0,\"width\":10,\"height\":10}}").getBytes("utf-8"));
		String html = run("puiconvert", f.toURI().toString());
		assertTrue(html.contains("src='/file/K2/R2/images/a.png'"), html);
	}

	@Test
	public void noArgumentsWritesTestHtml() throws Exception {
		// With no arguments, main reads a fixed key and revision under this store and writes
		// test.html there, so the test creates those files and removes them afterwards.
		String store = "/Users/designer/Documents/sketch-loader";
		File rev = new File(store + "/file/938F528D-12D4-4865-98FF-F6389661CE5F/10000");
		File page = new File(rev, "pages/938F528D-12D4-4865-98FF-F6389661CE5F.json");
		File deploy = new File(rev, "deploy.json");
		File html = new File(store + "/test.html");
		page.getParentFile().mkdirs();
		try {
			Files.write(page.toPath(), ("{\"_class\":\"page\",\"name\":\"p\",\"frame\":{\"x\":0,\"y\":0,\"width\":9,\"height\":9},\"layers\":["
					+ "{\"_class\":\"text\",\"name\":\"text\",\"isVisible\":true,\"frame\":{\"x\":5,\"y\":5,\"width\":50,\"height\":20}}]}").getBytes("utf-8"));
			Files.write(deploy.toPath(), "{\"text\":{\"text\":\"Hello\",\"textColor\":\"#000000\",\"textSize\":\"14\"}}".getBytes("utf-8"));
			String printed = run();
			assertEquals("text", new JSONObject(printed).getString("name"));
			// The deploy entry for the layer named "text" supplies the "Hello" text.
			assertTrue(read(html.getPath()).contains(">Hello</span>"));
		} finally {
			// The files go first because File.delete removes a directory only when it is empty.
			page.delete();
			deploy.delete();
			html.delete();
			// Removes only the folders that are left empty.
			for(File d = page.getParentFile(); d != null; d = d.getParentFile())
				d.delete();
		}
	}

	@Test
	public void sampleDataFillsPlaceholders() throws Exception {
		// Sample values replace placeholders; avatarUrl is missing from the sample and becomes an
		// empty src.
		String html = PuiSketchHtml.convertToHtml("K1", "R1", tree(),
				new JSONObject("{\"column\":\"Coffee\",\"link\":\"/buy\"}"));
		assertTrue(html.contains(">Coffee</span>"), html);
		assertTrue(html.contains("<a href='/buy'>"), html);
		assertTrue(html.contains("src=''"), html);
		assertFalse(html.contains("{{"), html);
	}

	@Test
	public void colours() throws Exception {
		JSONObject r = tree();
		// alpha 1, red 0.5, green 0, blue 1
		assertEquals("#ff7f00ff", DietSketch.find_target(r, "bg").getString("backgroundColor"));
		// Channels are written alpha first, so this is opaque white.
		assertEquals("#ffffffff", DietSketch.find_target(r, "price").getString("backgroundColor"));
		// The one-rectangle group covering the card hands its colours to the card, with its opacity.
		assertEquals("#7f7f00ff", r.getString("backgroundColor"));
		assertEquals("#ff000000", r.getString("borderColor"));
		assertEquals(2, r.getInt("borderWidth"));
		assertTrue(r.getBoolean("borderRound"));
	}

	@Test
	public void layerTreeRules() throws Exception {
		JSONObject r = tree();
		// find_target returns null for the hidden layer, so that layer is left out of the tree.
		assertNull(DietSketch.find_target(r, "hidden"));
		JSONObject iconShape = DietSketch.find_target(r, "iconShape");
		assertEquals("#ff000000", iconShape.getString("pathColor"));
		assertTrue(iconShape.getJSONObject("path").getBoolean("isClosed"));
		assertFalse(iconShape.has("backgroundColor"));
		// Its path stays on the layer, while its children list ends up empty.
		assertEquals(0, iconShape.getJSONArray("layers").length());
		// The last visible path rectangle takes the group's colour, though a hidden sibling comes before it.
		assertEquals("#ffff0000", DietSketch.find_target(r, "starPath").getString("pathColor"));
		assertFalse(DietSketch.find_target(r, "star").has("backgroundColor"));

		String html = convert("cw");
		// bg exists in the tree (see colours) but gets no element in the HTML.
		assertFalse(html.contains("cl-name='bg'"), html);
		assertTrue(html.contains("cl-name='card'"), html);
		// Cutting from price's cl-name to its first </span> keeps the transform check inside that
		// one element; title's element has no transform.
		String price = html.substring(html.indexOf("cl-name='price'"));
		price = price.substring(0, price.indexOf("</span>"));
		assertTrue(price.contains("translateX(-50%) translateY(-50%)"), price);
		assertFalse(html.substring(html.indexOf("cl-name='title'")).split("</span>")[0].contains("translateX"));
	}

	@Test
	public void utilIsEmpty() {
		// Literal "null" and whitespace count as empty, but "0" does not.
		assertTrue(Util.isEmpty(null));
		assertTrue(Util.isEmpty("null"));
		assertTrue(Util.isEmpty(" \t"));
		assertFalse(Util.isEmpty("0"));
	}
}
