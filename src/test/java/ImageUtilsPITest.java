/*
 * Checks ImageUtilsPI's calls on single pictures: get_size, resize into a box, rotate, and
 * print_screen of a region of the web view. The pictures are blank JPEGs written to a temporary
 * folder. Each result is checked in the plugin's answer and again by reading the bounds of the
 * file it wrote.
 */
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shell.AppShell;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsPITest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	AppShell shell = AppShell.start();

	/**
	 * Static so that the gallery test can reuse it; a new ARGB_8888 bitmap is blank, so only its
	 * size matters.
	 */
	static File jpeg(File file, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	String picture(String name, int w, int h) throws Exception {
		return jpeg(new File(folder.getRoot(), name), w, h).getPath();
	}

	String out(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	static String size(String file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		return options.outWidth + "x" + options.outHeight;
	}

	String call(String action, Object... args) throws Exception {
		// JSONArray over the varargs turns the Java strings and numbers into the argument text the
		// bridge passes.
		return shell.call("ImageUtilsPI", action, new org.json.JSONArray(args).toString()).getMessage();
	}

	@Test
	public void getSizeAnswersTheSizeOfThePicture() throws Exception {
		JSONObject ret = new JSONObject(call("get_size", picture("a.jpg", 40, 30)));
		assertEquals(40, ret.getInt("w"));
		assertEquals(30, ret.getInt("h"));
	}

	@Test
	public void resizeFitsThePictureInTheBox() throws Exception {
		String wide = picture("wide.jpg", 1000, 500);
		// 1000 x 500 in a 100 x 100 box: the width limits, giving a scale of 0.1 and 100 x 50.
		JSONObject ret = new JSONObject(call("resize", wide, out("w.jpg"), 100, 100));
		assertEquals("100x50", ret.getInt("w") + "x" + ret.getInt("h"));
		assertEquals("100x50", size(out("w.jpg")));
		// size is expected to be the byte length of the written file.
		assertEquals(new File(out("w.jpg")).length(), ret.getLong("size"));

		// 200 x 400 is limited by its height: a scale of 0.25 gives 50 x 100.
		ret = new JSONObject(call("resize", picture("tall.jpg", 200, 400), out("t.jpg"), 100, 100));
		assertEquals("50x100", ret.getInt("w") + "x" + ret.getInt("h"));
		assertEquals("50x100", size(out("t.jpg")));
	}

	@Test
	public void resizeOfAMissingFileAnswersError1() throws Exception {
		// With invalid image data disallowed in AppShell, the missing file decodes to null, and
		// the plugin answers ERROR 1.
		PluginResult r = shell.call("ImageUtilsPI", "resize", "[\"" + out("none.jpg") + "\",\"" + out("x.jpg") + "\",10,10]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		assertEquals("1", r.getMessage());
	}

	@Test
	public void rotateBy90SwapsWidthAndHeight() throws Exception {
		assertEquals("1", call("rotate", picture("a.jpg", 40, 30), out("r.jpg"), 90));
		assertEquals("30x40", size(out("r.jpg")));
	}

	@Test
	public void printScreenWritesTheRegionScaledToThePicture() throws Exception {
		// a 160 x 235 client area on the 320 x 470 web view: the region is twice as large in the picture
		assertEquals("1", call("print_screen", out("s.jpg"), 40, 0, 80, 100, 160, 235));
		// The 80 x 100 region at x 40, doubled by 320/160, gives 160 x 200. This depends on
		// AppShell sizing the web view to the screen.
		assertEquals("160x200", size(out("s.jpg")));
	}
}
