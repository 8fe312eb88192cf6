// Stand-in for the device's media store, which cannot be had here: a ContentProvider for "media" that holds the
// JPEG and PNG pictures below one folder, and makes a picture's MINI_KIND thumbnail when it is asked for.
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	SQLiteDatabase db;
	File thumbnails;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
				+ " width INTEGER, height INTEGER, datetaken INTEGER)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER,"
				+ " width INTEGER, height INTEGER)");
		return true;
	}

	/** Takes in the pictures below the folder; their thumbnails go to its folder .thumbnails. */
	public void load(File folder) {
		thumbnails = new File(folder, ".thumbnails");
		scan(folder);
	}

	void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (name.startsWith(".")) continue;
			if (file.isDirectory()) {
				scan(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				ContentValues row = new ContentValues();
				row.put("_data", file.getAbsolutePath());
				// as on a device, pictures at the top of the volume are in no album
				row.put("bucket_display_name", dir.equals(thumbnails.getParentFile()) ? null : dir.getName());
				row.put("width", options.outWidth);
				row.put("height", options.outHeight);
				row.put("datetaken", file.lastModified());
				db.insert("images", null, row);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any other uri, even one ending in a row id, reads the whole images table, where the
		// device's media store picks the table and row from the uri.
		String table = Thumbnails.EXTERNAL_CONTENT_URI.equals(uri) ? "thumbnails" : "images";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Thumbnails.getThumbnail's request for an image: makes its thumbnail; no bitmap goes back. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String[] id = {String.valueOf(ContentUris.parseId(uri))};
		try (Cursor image = db.query("images", new String[] {"_data"}, "_id = ?", id, null, null, null)) {
			if (image.moveToFirst()) makeThumbnail(id, image.getString(0));
		}
		throw new FileNotFoundException("the media store stand-in hands back no bitmap: " + uri);
	}

	/** Scales the picture to fit 512 x 384 and writes it as a JPEG. */
	void makeThumbnail(String[] id, String picture) {
		Bitmap bitmap = BitmapFactory.decodeFile(picture);
		if (bitmap == null) return;
		float scale = Math.min(1f, Math.min(512f / bitmap.getWidth(), 384f / bitmap.getHeight()));
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		thumbnails.mkdirs();
		File file = new File(thumbnails, id[0] + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createScaledBitmap(bitmap, w, h, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return;
		}
		db.delete("thumbnails", "image_id = ?", id);
		ContentValues row = new ContentValues();
		row.put("image_id", id[0]);
		row.put("_data", file.getAbsolutePath());
		row.put("kind", Thumbnails.MINI_KIND);
		row.put("width", w);
		row.put("height", h);
		db.insert("thumbnails", null, row);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert, delete and update change nothing here, unlike the device's media store.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
