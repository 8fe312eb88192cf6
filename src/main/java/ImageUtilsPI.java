/*
 * Exposes image tools to a Cordova web page: reading picture dimensions, resizing and rotating
 * JPEG files, capturing part of the WebView to a file, and listing media-store images and their
 * mini thumbnails. execute maps each action name to one private worker and passes along its
 * arguments, which arrive as strings and are parsed to ints where needed. Work that touches the
 * WebView or is quick runs on the UI thread; decoding, encoding and content queries run on
 * Cordova's thread pool. Each worker ends with exactly one success or error callback, reporting
 * failures as the error value 1.
 */
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtilsPI extends CordovaPlugin {

		/**
		 * Action names matched in execute; each one selects a worker method and fixes the order of
		 * its arguments.
		 */
		public final String ACTION_RESIZE_PIC="resize";
		public final String ACTION_GET_SIZE="get_size";
		public final String ACTION_ROTATE="rotate";
		public final String ACTION_PRINT_SCREEN="print_screen";
		public final String ACTION_GET_IMG_LST="get_img_lst";
		public final String ACTION_GET_THUMBS_LST="get_thumbs_lst";
		public final String ACTION_CREATE_GALLERY_THUMBS="create_thumbs";

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)throws JSONException {
	    // Stays false only when the action matches none of the names below, which tells Cordova
	    // the action is unknown.
	    boolean launched = false;

	    Log.w("img_utils", "start !");

	    if (action.equals(ACTION_GET_SIZE)) {
	    		try{
	   			final String file_name =args.getString(0);
		   		Runnable fct = new Runnable(){
	  	        @Override
	  	        public void run(){
	  	        			get_pic_size(file_name,callbackContext);
	  	        }
	  	    	};
	  	    	// Runs on the UI thread rather than the pool; only the file header is read, so the
	  	    	// work is short.
	  	    	cordova.getActivity().runOnUiThread(fct);
			   		launched=true;
	    	   }catch (JSONException je){throw je;}
	   }
	   else if (action.equals(ACTION_RESIZE_PIC)) {
	    	   try{
		   		final String src =args.getString(0);
		   		final String dst =args.getString(1);
		   		// Arguments are read as strings and converted, so the page may send "800" or 800
		   		// alike.
		   		final int maxw =Integer.parseInt(args.getString(2));
		   		final int maxh =Integer.parseInt(args.getString(3));
		   		Runnable fct = new Runnable(){
	  	        @Override
	  	        public void run(){
	  	        			resize_pic(src,dst,maxw,maxh,callbackContext);
	  	        }
	  	    	};
   	        		// Decoding and re-encoding can be slow, so this runs on the pool to keep the
   	        		// UI thread free.
   	        		cordova.getThreadPool().execute(fct);
			   		launched=true;
	    	   }catch (JSONException je){throw je;}
	    }
	    else if (action.equals(ACTION_ROTATE)) {
	    	   try{
	   			final String src =args.getString(0);
	   			final String dst =args.getString(1);
	  	    		final int deg =Integer.parseInt(args.getString(2));
	  	    		Runnable fct = new Runnable(){
	  	        @Override
	  	        public void run(){
	  	        			rotate_pic(src,dst,deg,callbackContext);
	  	        }
	  	    	};
	  	    	cordova.getThreadPool().execute(fct);
	  	    	launched=true;
	    	   }catch (JSONException je){throw je;}
	   }
	   else if (action.equals(ACTION_PRINT_SCREEN)) {
	    	   try{
		   		final String dst =args.getString(0);
		   		final int sx =Integer.parseInt(args.getString(1));
		   		final int sy =Integer.parseInt(args.getString(2));
		   		final int w =Integer.parseInt(args.getString(3));
		   		final int h=Integer.parseInt(args.getString(4));
		   		final int tw =Integer.parseInt(args.getString(5));
		   		final int th =Integer.parseInt(args.getString(6));
		   		Runnable fct = new Runnable(){
	  	        @Override
	  	        public void run(){	Log.w("img_utils", "print screen...");
	  	        				print_screen(dst,sx,sy,w,h,tw,th,callbackContext);
	  	        }
	  	    	};
   	        		// Captures the WebView, whose view methods must be called on the UI thread.
   	        		cordova.getActivity().runOnUiThread(fct);
			   		launched=true;
	    	   }catch (JSONException je){throw je;}
	    }	    
	   else if (action.equals(ACTION_GET_IMG_LST)) {
	    	   	Runnable fct = new Runnable(){
  	        @Override
  	        public void run(){	Log.w("img_utils", "get images lst...");
  	        				get_images_list(callbackContext);
	  	        }
   	    	};
   	    	cordova.getThreadPool().execute(fct);
	   		launched=true;
	    }	    
	   else if (action.equals(ACTION_GET_THUMBS_LST)) {
		   	// A value above zero makes the worker drop thumbnails whose file no longer exists.
		   	final int check_file =Integer.parseInt(args.getString(0));
		   	Runnable fct = new Runnable(){
	        @Override
	        public void run(){	Log.w("img_utils", "get thumbs lst...");
	        				get_images_thumbs_list(check_file,callbackContext);
		      }
 	    	};
 	    	cordova.getThreadPool().execute(fct);
	   		launched=true;
	    }	    
	   else if (action.equals(ACTION_CREATE_GALLERY_THUMBS)) {
		   	// The ids arrive as a single dash-separated string, for example "12-34".
		   	final String lst =args.getString(0);
		   	Runnable fct = new Runnable(){
	        @Override
	        public void run(){	Log.w("img_utils", "create thumbs...");
	        				create_thumbs(lst,callbackContext);
		      }
 	    	};
 	    	cordova.getThreadPool().execute(fct);
	   		launched=true;
	    }	    

	    return launched;
	}

	/**
	 * Reports width and height as {"w","h"}; BitmapFactory reports -1 for both when the file
	 * cannot be decoded, and that still reaches the success callback.
	 */
	private void get_pic_size(String picture,CallbackContext cb){
		try{
				   Log.w("img_utils","get_size");
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the header is parsed, so no pixel memory is allocated and decodeFile
					// returns no bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picture, options);
					int h=options.outHeight;
					int w=options.outWidth;
		  	        JSONObject ret=new JSONObject();
		  	        		ret.put("w",w);
		  	        		ret.put("h",h);
			  	        Log.w("img_utils", w+","+h);
		  	        cb.success(ret);
		}catch (Exception e){cb.error(1);}
	}
	
	
	/**
	 * Two passes: the first reads only the size to choose a power-of-two sample factor, the second
	 * decodes a reduced bitmap, which is then scaled exactly to fit inside maxw by maxh while
	 * keeping its aspect ratio. Example: a 2000x1000 source with max 500x400 samples by 2 to
	 * 1000x500, then rx=2.0, 400*2=800 exceeds 500, so the output is 500x250. Replies
	 * {"w","h","size"} with size in bytes of the written JPEG.
	 */
	private void resize_pic(String src,String dst,int maxw,int maxh,CallbackContext cb){
		try{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(src, options);
					int ph = options.outHeight;
					int pw = options.outWidth;
					int sample_size=1;
					// largest power of two that keeps both sides above the requested maximum
					while((ph/(sample_size*2)) > maxh && (pw/(sample_size*2)) > maxw){sample_size*=2;}
					Log.w("sample value",Integer.toString(sample_size));
					// Decoding at the sample factor keeps memory down before the exact scale
					// below.
					options.inSampleSize = sample_size;
					// Stops density scaling, so the decoded size depends only on the sample
					// factor.
					options.inScaled = false;
					options.inJustDecodeBounds=false;

					Bitmap bitmap=BitmapFactory.decodeFile(src,options);
		  	        // ph is reused for the decoded height, which differs from the header height
		  	        // once sampling applies.
		  	        ph=bitmap.getHeight();
		  	        float rx=bitmap.getWidth()*1f/ph;
		  	        int nh; int nw;
		  	        // Height-limited when the width implied by maxh still fits; otherwise
		  	        // width-limited. Rounding up keeps a side from shrinking to zero for very thin
		  	        // images.
		  	        if((maxh*rx)<=maxw){
		  	        		nh=maxh;
		  	        		nw=(int)Math.ceil((maxh*rx));
		  	        }else{
		  	        		nw=maxw;
		  	        		nh=(int)Math.ceil(((double)maxw/rx));
		  	        }
		  	        Bitmap  resized = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
				FileOutputStream fos = new FileOutputStream(dst);
				resized.compress(Bitmap.CompressFormat.JPEG,90,fos);
			    	    fos.flush();
			    	    fos.close();

				// The size is read back from the file written above, so it counts the compressed
				// bytes.
				File file = new File(dst);
				long size = file.length();
		  	        JSONObject ret=new JSONObject();
		  	        	ret.put("w", nw);
		  	        	ret.put("h", nh);
		  	        	ret.put("size", size);
		  	        	Log.w("img_utils",nw+","+nh+","+size);
		  	        cb.success(ret);
		}catch(FileNotFoundException e){cb.error(1);
		}catch(Exception e){cb.error(1);}
	}

	/**
	 * Decodes the full image, rotates it about the origin by deg degrees and writes it as JPEG
	 * quality 90. Width and height swap for quarter turns, for example 400x300 at 90 becomes
	 * 300x400; other angles give a bounding box large enough for the rotated image.
	 */
	private void rotate_pic(String src,String dst,int deg,CallbackContext cb){
		Bitmap bitmap;
		FileOutputStream fos;
		try{
				Log.w("rotate","1");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds=false;
				options.inScaled = false;
				bitmap=BitmapFactory.decodeFile(src,options);
				int ph=bitmap.getHeight();
				int pw=bitmap.getWidth();
				Matrix mat = new Matrix();
			        mat.postRotate(deg);
			        // The last argument enables filtering, which smooths pixels for angles that
			        // are not multiples of 90.
			        Bitmap rbitmap = Bitmap.createBitmap(bitmap , 0, 0, pw,ph,mat,true);
			        fos = new FileOutputStream(dst);
		            rbitmap.compress(Bitmap.CompressFormat.JPEG,90,fos);
		            fos.flush();
		            fos.close();
			        cb.success(1);
				}catch(FileNotFoundException e){cb.error(1);
				}catch(Exception e){cb.error(1);}
	}

	/**
	 * Draws the whole WebView content into a bitmap, converts the requested rectangle from page
	 * coordinates to bitmap pixels by the ratio of bitmap size to tw/th, crops it and saves it as
	 * JPEG.
	 */
	private void print_screen(String dst,int sx,int sy,int w,int h,int tw,int th,CallbackContext cb){
			//sx/sy/w/h=cord client, tw/th taille ecran
		try {
				WebView area = (WebView) webView.getView();
				// The picture holds the full page content, so its size may differ from the
				// rectangle given in tw/th.
				Picture picture = area.capturePicture();	
		        int scrw = picture.getWidth();
		        int scrh = picture.getHeight();
		        Bitmap bm1 = Bitmap.createBitmap(scrw, scrh, Bitmap.Config.ARGB_8888);
		        Canvas c = new Canvas(bm1);
		        picture.draw(c);
			    Log.w("print_screen",  "cb:" +sx+","+sy+","+w+","+h);
		    	    // Each coordinate is scaled by bitmap size over the given size; for example
		    	    // sx=90, tw=360 and scrw=1080 give rsx=270.
		    	    int rsx=(int)(sx*1f/tw*scrw);int rsy=(int)(sy*1f/th*scrh);
		    	    int rw=(int)(w*1f/tw*scrw);int rh=(int)(h*1f/th*scrh);
			    // createBitmap throws if the scaled rectangle leaves the captured bitmap; that is
			    // caught below and reported as error 1.
			    Bitmap bm = Bitmap.createBitmap(bm1, rsx, rsy, rw, rh);
			    Log.w("print_screen",  "cbr:" +rsx+","+rsy+","+rw+","+rh);
			    FileOutputStream stream = new FileOutputStream(dst);
			    bm.compress(Bitmap.CompressFormat.JPEG,90,stream);
			    stream.flush();
			    stream.close();
			    cb.success(1);
			    }catch(FileNotFoundException e){
		        Log.w("img_utils", "ex1");
    	            cb.error(1);
			    }catch(Exception e){
		        Log.w("img_utils", "ex2");
    	            cb.error(1);}
	}
	
	/**
	 * For each id in the dash-separated list, asks the media store for its mini thumbnail, which
	 * makes it generate one if missing, then reads back that thumbnail's path and size. Replies
	 * with an object keyed "_"+id, such as {"_12":{"p","w","h"}}.
	 */
	private void create_thumbs(String lst,CallbackContext cb){
		  	try{
		  		Log.w("img_utils", "create_thumbs");
		  	        	long id;
		  	        	JSONObject lth=new JSONObject();
		  	        	String[] parts=lst.split("-");
					for (int i=0;i<parts.length;i++){
						Cursor cursor = null;
						// Failures are caught per id, so an unparseable id or a missing thumbnail
						// leaves that key out instead of ending the whole call.
						try{
			  		    id=Long.parseLong(parts[i]);
			  		    // The returned bitmap is not kept; the call is made so the thumbnail row
			  		    // and file exist before the query below.
			  		    Thumbnails.getThumbnail(cordova.getActivity().getApplicationContext().getContentResolver(),id,Images.Thumbnails.MINI_KIND, null);
			  		    cursor = Thumbnails.queryMiniThumbnail(cordova.getActivity().getApplicationContext().getContentResolver(),
			  		    														id,Images.Thumbnails.MINI_KIND,null);					
					        if ((cursor != null) && (cursor.getCount()  > 0)){
					        		cursor.moveToFirst();
			  		    		String path=cursor.getString(cursor.getColumnIndex(Images.Thumbnails.DATA));
					        	int w= Integer.parseInt(cursor.getString(cursor.getColumnIndex(Images.Thumbnails.WIDTH)));
					        	int h= Integer.parseInt(cursor.getString(cursor.getColumnIndex(Images.Thumbnails.HEIGHT)));
					        	String ename="_"+id;
					        	JSONObject el=new JSONObject();
					        		el.put("p",path);
					  	        	el.put("w",w);
					  	        	el.put("h",h);
					        	lth.put(ename, el);
		 		  	        	Log.w("img_utils", path);
				        }
						}catch (Exception e){
						}finally{ if (cursor != null) cursor.close();}
					}
			  	        cb.success(lth);
		  	 }catch (Exception e){ cb.error(1);}
	}

	/**
	 * Reads every mini thumbnail in external storage and replies with one "_"+imageId entry per
	 * kept row plus a "len" count of entries added. A second thumbnail row for the same image
	 * replaces the first under the same key, but len still counts both.
	 */
	private void get_images_thumbs_list(int ck,CallbackContext cb){
	  	try{
	  		Log.w("img_utils", "get_images_thumbs_list");
	        	long id;
	        	JSONObject lth=new JSONObject();
	        	int nth=0;
	        		        		
			    String[] projection = {
    	            Thumbnails.IMAGE_ID,
    	            Thumbnails.DATA,
    	            Thumbnails.WIDTH,
    	            Thumbnails.HEIGHT
    	            };
			    Uri images= Thumbnails.EXTERNAL_CONTENT_URI;
			    // The selection is built by concatenating constants, not user input, so no
			    // selection arguments are passed.
			    Cursor cur = cordova.getActivity().getApplicationContext().getContentResolver().query(
			       images,
			       projection,
			       Thumbnails.KIND+"="+Thumbnails.MINI_KIND,
			       null, 
			       null);

			try{
			if (cur.moveToFirst()) {
			      String imageLocation;
			      int idw,idh;
				int imageIdColumn = cur.getColumnIndex(Images.Thumbnails.IMAGE_ID);
				int dataColumn = cur.getColumnIndex(Images.Thumbnails.DATA);
			    	int wColumn = cur.getColumnIndex(Images.Thumbnails.WIDTH);
				int hColumn = cur.getColumnIndex(Images.Thumbnails.HEIGHT);
				do{
					id=Long.parseLong(cur.getString(imageIdColumn));
		          imageLocation = cur.getString(dataColumn);
		          idw=Integer.parseInt(cur.getString(wColumn));
		          idh=Integer.parseInt(cur.getString(hColumn));
					boolean add=false;
					// when ck>0, only keep thumbnails whose file is still on disk
					if(ck>0){File file=new File(imageLocation);if(file.exists()){add=true;}
					}else{add=true;}
					if(add==true){
						nth++;
			  	        	String ename="_"+id;
					  	        JSONObject el=new JSONObject();
					  	        	el.put("p",imageLocation);
					  	        	el.put("w",idw);
					  	        	el.put("h",idh);
					  	        lth.put(ename,el);
					}
				}while (cur.moveToNext()); 	
			}
			}finally{cur.close();}
			lth.put("len",nth);
	  	        cb.success(lth);
	  	 }catch (Exception e){ cb.error(1);}
	}

	/**
	 * Lists external images sorted by bucket name, then newest first, into "el" (one entry per
	 * image with group, path, size and id) and "gp" (one entry per group with its name, first
	 * image id and the index "ps" of that image in "el"). For buckets A, A, B the groups are {n:A,
	 * ps:0} and {n:B, ps:2}.
	 */
	private void get_images_list(CallbackContext cb){
	  	try{
	  		JSONObject ret=new JSONObject();
		    JSONArray lel=new JSONArray();
	    		    ret.put("el", lel);
		    JSONArray lgp=new JSONArray();
		    	ret.put("gp", lgp);
			
	        	long id;
		    String old="";
		    int idw,idh;
	        	int nel=0;
			Uri images;
			Cursor cur;

			{
	        		        		
				    String[] projection = {
	   	            Images.ImageColumns._ID,
	   	            Images.ImageColumns.BUCKET_DISPLAY_NAME,Images.ImageColumns.DATA,
	   	            Images.ImageColumns.HEIGHT,
	   	            Images.ImageColumns.WIDTH
	   	            };

				    images=Images.Media.EXTERNAL_CONTENT_URI;
				    cur = cordova.getActivity().getApplicationContext().getContentResolver().query(
				       images,
				       projection,
				       null,
				       null, 
				       Images.ImageColumns.BUCKET_DISPLAY_NAME+" ASC,"+Images.ImageColumns.DATE_TAKEN+" DESC");
	
			Log.w("ListingImages"," query count="+cur.getCount());
	
				try{
				if (cur.moveToFirst()) {
				      String imageLocation="";
				    String bucket="";
				    // Starts at -1 so a row that fails before its id is read cannot reuse an unset
				    // value.
				    id=-1;
					int bucketColumn = cur.getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME);
					int dataColumn = cur.getColumnIndex(Images.ImageColumns.DATA);
				    int idColumn = cur.getColumnIndex(Images.ImageColumns._ID);
				    int widthColumn = cur.getColumnIndex(Images.ImageColumns.WIDTH);
				    int heightColumn = cur.getColumnIndex(Images.ImageColumns.HEIGHT);
	
	
					do{
			          	// A row with an unreadable width, height or id is marked with zero size
			          	// and skipped, rather than failing the whole listing.
			          	try{
					    bucket = cur.getString(bucketColumn);
					    imageLocation = cur.getString(dataColumn);
				     idw=Integer.parseInt(cur.getString(widthColumn));
				     idh=Integer.parseInt(cur.getString(heightColumn));
					  id=Long.parseLong(cur.getString(idColumn));
			          	}catch(Exception e){idw=0;idh=0;
			          	    Log.w("ListingImages","ERROR !!!");Log.w("ListingImages",imageLocation);}
			          // Only rows with a positive size are listed, so images whose size the store
			          // has not recorded are left out, and a group starts at its first kept row.
			          if(idw>0 && idh>0){
						nel++;		
					  JSONObject el=new JSONObject();
					    el.put("g",bucket);
					    el.put("p",imageLocation);
					    el.put("w",idw);
					    el.put("h",idh);
					    el.put("id",id);
					    lel.put(el);
					 // rows are sorted by bucket, so a new name starts a new group
					 if(!Objects.equals(bucket,old)){
						 old=bucket;
					 	 Log.w("ListingImages"," g="+bucket+"  old="+old);
					 	 JSONObject gp=new JSONObject();
					  	     gp.put("n",old);
					  	     gp.put("id",id);
					  	     gp.put("ps",(lel.length()-1));
					  	     lgp.put(gp);
						// Makes sure the first image of each group has a mini thumbnail,
						// presumably for use as a cover.
						Thumbnails.getThumbnail(cordova.getActivity().getApplicationContext().getContentResolver(),id,Images.Thumbnails.MINI_KIND, null);
					 }
			          }
					}while (cur.moveToNext());}
			    Log.w("ListingImages","terminating_1");
				}finally{cur.close();}
				Log.w("ListingImages","terminating_2");
			}
			
	  	        cb.success(ret);
	  	 }catch (Exception e){ cb.error(1);}

	}
	
  	/**
  	 * Builds the same image and group lists as get_images_list without sizes and without skipping
  	 * rows, then adds every mini thumbnail under "th" keyed "_"+imageId, with totals "nel" and
  	 * "nth".
  	 */
  	private void _old_get_images(CallbackContext cb){
	  	try{
	  		JSONObject ret=new JSONObject();
		    JSONArray lel=new JSONArray();
	    		    ret.put("el", lel);
		    JSONObject lth=new JSONObject();
		    	ret.put("th", lth);
		    JSONArray lgp=new JSONArray();
		    	ret.put("gp", lgp);
			
	        	long id;
		    String old="";
	        	int nel=0;int nth=0;
			Uri images;
			Cursor cur;

			{
	        		        		
				    String[] projection2 = {
	   	            Images.ImageColumns._ID,
	   	            Images.ImageColumns.BUCKET_DISPLAY_NAME,Images.ImageColumns.DATA
	   	            };

				    images=Images.Media.EXTERNAL_CONTENT_URI;
				    cur = cordova.getActivity().getApplicationContext().getContentResolver().query(
				       images,
				       projection2,
				       null,
				       null, 
				       Images.ImageColumns.BUCKET_DISPLAY_NAME+" ASC,"+Images.ImageColumns.DATE_TAKEN+" DESC");
	
			Log.w("ListingImages"," query count="+cur.getCount());
	
				if (cur.moveToFirst()) {
				      String imageLocation="";
				    String bucket="";
					int bucketColumn = cur.getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME);
					int dataColumn = cur.getColumnIndex(Images.ImageColumns.DATA);
				    int idColumn = cur.getColumnIndex(Images.ImageColumns._ID);
					do{
					    bucket = cur.getString(bucketColumn);
					    imageLocation = cur.getString(dataColumn);
					  id=Long.parseLong(cur.getString(idColumn));
					nel++;		
				  JSONObject el=new JSONObject();
				    el.put("g",bucket);
				    el.put("p",imageLocation);
				    el.put("id",id);
				    lel.put(el);
				 // Unlike the newer listing, this comparison calls equals on bucket, so a null
				 // bucket name throws and the call ends in error 1.
				 if(!bucket.equals(old)){
					 old=bucket;
				 	 Log.w("ListingImages"," g="+bucket+"  old="+old);
				 	 JSONObject gp=new JSONObject();
				  	     gp.put("n",old);
				  	     gp.put("id",id);
				  	     gp.put("ps",(lel.length()-1));
				  	     lgp.put(gp);
					Thumbnails.getThumbnail(cordova.getActivity().getApplicationContext().getContentResolver(),id,Images.Thumbnails.MINI_KIND, null);
				 }
					}while (cur.moveToNext());}

				cur.close();
			}

		    
			{
				    String[] projection = {
	  	            Thumbnails.IMAGE_ID,
	  	            Thumbnails.DATA,
	  	            Thumbnails.WIDTH,
	  	            Thumbnails.HEIGHT
	  	            };
				    images= Thumbnails.EXTERNAL_CONTENT_URI;
				    cur = cordova.getActivity().getApplicationContext().getContentResolver().query(
				       images,
				       projection,
				       Thumbnails.KIND+"="+Thumbnails.MINI_KIND,
				       null, 
				       null);
	
			Log.w("ListingImages"," query count="+cur.getCount());

			if (cur.moveToFirst()) {
				int idw,idh;
		        String imageLocation;
				int imageIdColumn = cur.getColumnIndex(Images.Thumbnails.IMAGE_ID);
				int dataColumn = cur.getColumnIndex(Images.Thumbnails.DATA);
			    int wColumn = cur.getColumnIndex(Images.Thumbnails.WIDTH);
				int hColumn = cur.getColumnIndex(Images.Thumbnails.HEIGHT);

					do{
						nth++;
						long imageId = Long.parseLong(cur.getString(imageIdColumn));
			          imageLocation = cur.getString(dataColumn);
			          idw=Integer.parseInt(cur.getString(wColumn));
			          idh=Integer.parseInt(cur.getString(hColumn));
					id=imageId;
					String ename="_"+id;
		  	        	JSONObject el=new JSONObject();
		  	        		el.put("p",imageLocation);
		  	        		el.put("w",idw);
		  	        		el.put("h",idh);
		  	        	lth.put(ename, el);
			          Log.w("ListingThumbImages","  path="+imageLocation+"  id="+String.valueOf(id));
					}while (cur.moveToNext());}
		            
		        Log.w("ListingImages","0");

			cur.close();
			}
			
		  	        ret.put("nel",nel);
		  	        ret.put("nth",nth);
	  	        cb.success(ret);
	  	 }catch (Exception e){ cb.error(1);}

	}
	
	/**
	 * Generates mini thumbnails for the dash-separated ids, then replies with all mini thumbnails
	 * in the store, not only the requested ones, keyed "_"+imageId.
	 */
	private void _old_create_gallery_thumbs(String lst,CallbackContext cb){
		  	try{
		  		Log.w("img_utils", "create_thumbs");
		  	        	long id;
		  	        	JSONObject lth=new JSONObject();
		  	        	String[] parts=lst.split("-");
					for (int i=0;i<parts.length;i++){
					try{
			  		    id=Long.parseLong(parts[i]);
	  		 		    Thumbnails.getThumbnail(cordova.getActivity().getApplicationContext().getContentResolver(),id,Images.Thumbnails.MINI_KIND, null);
					}catch(Exception e){cb.error(1);}
					}

				    String[] projection = {
	  		            Thumbnails.IMAGE_ID,
	  		            Thumbnails.DATA,
	  		            Thumbnails.WIDTH,
	  		            Thumbnails.HEIGHT
	  		            };
				    Uri images= Thumbnails.EXTERNAL_CONTENT_URI;
				    Cursor cur = cordova.getActivity().getApplicationContext().getContentResolver().query(
				       images,
				       projection,
				       Thumbnails.KIND+"="+Thumbnails.MINI_KIND,
				       null, 
				       null);
	
				if (cur.moveToFirst()) {
					int idw,idh;
			        String imageLocation;
					int imageIdColumn = cur.getColumnIndex(Images.Thumbnails.IMAGE_ID);
					int dataColumn = cur.getColumnIndex(Images.Thumbnails.DATA);
				    int wColumn = cur.getColumnIndex(Images.Thumbnails.WIDTH);
					int hColumn = cur.getColumnIndex(Images.Thumbnails.HEIGHT);
				  	        	
					do{
							long imageId = Long.parseLong(cur.getString(imageIdColumn));
				          imageLocation = cur.getString(dataColumn);
				          idw=Integer.parseInt(cur.getString(wColumn));
				          idh=Integer.parseInt(cur.getString(hColumn));
						id=imageId;
						String ename="_"+id;
			  	        	JSONObject el=new JSONObject();
			  	        		el.put("p",imageLocation);
			  	        		el.put("w",idw);
			  	        		el.put("h",idh);
			  	        	lth.put(ename, el);
						}while (cur.moveToNext());
				    }               

	  	        cb.success(lth);
	  	 }catch (Exception e){ cb.error(1);}

	}

}
