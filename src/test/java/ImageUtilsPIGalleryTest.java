import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shell.AppShell;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsPIGalleryTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	AppShell shell;

	void picture(String album, String name, int w, int h, long time) throws Exception {
		File file = new File(folder.getRoot(), album + "/" + name);
		file.getParentFile().mkdirs();
		ImageUtilsPITest.jpeg(file, w, h).setLastModified(time);
	}

	/** Pictures 1 (album a), 2 (album b, older), 3 (album b, newer) and 4 (in no album). */
	@Before
	public void pictures() throws Exception {
		picture("b", "x.jpg", 1024, 512, 1000000000000L);
		picture("b", "y.jpg", 40, 30, 1600000000000L);
		picture("a", "z.jpg", 30, 40, 1300000000000L);
		picture(".", "n.jpg", 20, 20, 1300000000000L);
		shell = AppShell.start(folder.getRoot().getPath());
	}

	JSONObject call(String action, String args) throws Exception {
		return new JSONObject(shell.call("ImageUtilsPI", action, args).getMessage());
	}

	@Test
	public void getImgLstGroupsThePicturesByAlbum() throws Exception {
		JSONObject ret = call("get_img_lst", "[]");
		JSONArray el = ret.getJSONArray("el");
		assertEquals(4, el.length());
		String order = "";
		for (int i = 0; i < el.length(); i++) order += el.getJSONObject(i).optString("g") + el.getJSONObject(i).getLong("id") + " ";
		// The no-album picture comes first, then the albums by name, and within b the newer
		// picture 3 comes before the older 2.
		assertEquals("4 a1 b3 b2 ", order);
		JSONObject first = el.getJSONObject(1);
		assertEquals(new File(folder.getRoot(), "a/z.jpg").getAbsolutePath(), first.getString("p"));
		assertEquals("30x40", first.getInt("w") + "x" + first.getInt("h"));
		// Each group's ps is the position in el of its first picture, and its id is that picture's
		// id: 4 at 0, 1 at 1, 3 at 2.
		assertEquals("[{\"id\":4,\"ps\":0},{\"n\":\"a\",\"id\":1,\"ps\":1},{\"n\":\"b\",\"id\":3,\"ps\":2}]",
				ret.getJSONArray("gp").toString());
	}

	@Test
	public void createThumbsAnswersTheThumbnailOfEachPicture() throws Exception {
		// an id that is no number is left out, the others still answer
		JSONObject ret = call("create_thumbs", "[\"2-x-3\"]");
		assertEquals(2, ret.length());
		JSONObject big = ret.getJSONObject("_2");
		assertEquals("512x256", big.getInt("w") + "x" + big.getInt("h"));
		assertTrue(new File(big.getString("p")).exists());
		// 40 x 30 already fits, so the scale is capped at 1 and the size stays the same.
		assertEquals("40x30", ret.getJSONObject("_3").getInt("w") + "x" + ret.getJSONObject("_3").getInt("h"));
	}

	@Test
	public void getThumbsLstWithCheckLeavesOutDeletedFiles() throws Exception {
		JSONObject made = call("create_thumbs", "[\"1-2\"]");
		JSONObject ret = call("get_thumbs_lst", "[0]");
		assertEquals(2, ret.getInt("len"));
		assertEquals(made.getJSONObject("_1").toString(), ret.getJSONObject("_1").toString());

		assertTrue(new File(made.getJSONObject("_1").getString("p")).delete());
		// Without the check (0), the deleted thumbnail is still counted; with 1 it is dropped and
		// only _2 remains.
		assertEquals(2, call("get_thumbs_lst", "[0]").getInt("len"));
		ret = call("get_thumbs_lst", "[1]");
		assertEquals(1, ret.getInt("len"));
		assertFalse(ret.has("_1"));
		assertTrue(ret.has("_2"));
	}
}
