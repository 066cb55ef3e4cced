/*
 * Static helpers for the UI. They read text from raw resources or assets, decode bitmaps, vibrate,
 * hash strings to MD5 hex, save a PNG and share it through the media scanner, and fetch a URL's
 * text with an HTTP GET. The loaders report failure by returning null, and some also print a stack
 * trace. loadUrl instead throws on a failed DNS lookup, a status other than 200, or a missing
 * body.
 */
package com.syrodex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import com.syrodex.math.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {

	public static File getShareFolder(Context context) {
		// Demo builds get their own folder name inside the public Pictures directory.
		String name = (Setting.isDemo(context)) ? "NewtonDemo" : "Newton";
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		// mkdir returns false when the folder already exists; that result is ignored, so an
		// existing folder is simply reused.
		folder.mkdir();
		return folder;
	}
	
	/**
	 * Reads the resource line by line and adds '\n' after each line, so the result always ends
	 * with a newline and CRLF line endings become LF. An IOException is swallowed and the method
	 * returns null.
	 */
	public static String loadFile(Context context, int id)
	{
		String ret = null;
		try {
			InputStream istr = context.getResources().openRawResource(id);
			InputStreamReader isr = new InputStreamReader(istr);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				builder.append(line);
				builder.append('\n');
			}
			ret = builder.toString();
		}
		catch (IOException e) {}
		return ret;
	}
	
	/**
	 * Same line-by-line read as the resource version, but from an asset path; on failure it prints
	 * the stack trace and returns null.
	 */
	public static String loadFile(Context context, String name)
	{
		String ret = null;
		try {
			InputStream istr = context.getAssets().open(name);
			InputStreamReader isr = new InputStreamReader(istr);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				builder.append(line);
				builder.append('\n');
			}
			ret = builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Bitmap loadBitmap(Context context, String name) {
		Bitmap ret = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			// Returns null if the asset cannot be opened.
			ret = BitmapFactory.decodeStream(context.getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Bitmap loadBitmap(Context context, int id) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inScaled off, the decoded bitmap keeps the resource's pixel size instead of being
		// scaled for screen density.
		opts.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), id, opts);
	}
	
	public static Bitmap loadBitmap(Context context, int id, int factor) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = true;
		// The sample size shrinks each dimension, so a factor of 4 gives 1/4 of the width and
		// height (1/16 of the pixels). The decoder rounds the factor down to a power of two.
		opts.inSampleSize = factor;
		return BitmapFactory.decodeResource(context.getResources(), id, opts);
	}	
	
	/**
	 * Needs the VIBRATE permission; duration is in milliseconds.
	 */
	public static void vibrate(Context context, long duration) {
		((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
	}
	
	/**
	 * getBytes() uses the platform default charset, so the same text can hash differently under
	 * another charset. The 16 digest bytes become 32 lowercase hex characters. If MD5 is not
	 * available, it returns an empty string.
	 */
	public static final String md5(final String s) {
	    try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	        	// Masking with 0xFF turns a signed byte such as -1 into 255, which gives "ff"
	        	// rather than "ffffffff".
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        	// Pads single-digit values, so byte 0x0a gives "0a" and every byte adds exactly
	        	// two characters.
	        	while (h.length() < 2)
	        		h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();;
	    }
	    return "";
	}
	
	public static void shareImage(final Context context, Bitmap image) {
		// With a null context or image it returns quietly, without writing or sharing anything.
		if (context == null || image == null) return;
		
		try {
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Setting.isDemo(context) ? "Newton" : "NewtonPro" );
			folder.mkdir();

			final ArrayList<String> fileNames = new ArrayList<String>();
			final ArrayList<Uri>    fileUris = new ArrayList<Uri>();
			// The scanner calls this once per scanned file, and the share intent starts only when
			// every listed file has a URI; with the single file here, that happens on the first
			// callback.
			MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener( ) {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ResultPanel", "path=" + path + "  uri=" + uri);
					fileUris.add(uri);
					if (fileUris.size() == fileNames.size()) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType("image/png");
						shareIntent.putExtra(Intent.EXTRA_TEXT, "Newton");
						shareIntent.putExtra(Intent.EXTRA_TITLE, "Newton");
						// ACTION_SEND_MULTIPLE expects the files as a list of URIs in
						// EXTRA_STREAM.
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
						context.startActivity(shareIntent);
					}
				}
			};

			// Naming by the current time in milliseconds keeps successive shares from overwriting
			// each other.
			File imageFile = new File(folder, System.currentTimeMillis() + ".png");
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(imageFile));
			// Added before the scan starts, so the callback counts it whenever it arrives.
			fileNames.add(imageFile.toString());
			MediaScannerConnection.scanFile(context, new String[] { imageFile.toString() }, null, listener);
		} catch (Exception ex) {
			Log.e("Main", "cannot write file", ex);
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * load text content from URL
	 */
	public static String loadUrl(String s) throws Exception
	{
		final String GS_HOST  = "finance.google.com";
		final String GS_IP    = "172.217.25.110";
		
		final String GN_HOST  = "feeds.reuters.com";
		final String GN_IP    = "172.217.26.19";
		
		// Each lookup throws UnknownHostException if its host cannot be resolved, which ends the
		// method before any request is sent; the resolved addresses are not used.
		InetAddress.getByName(GS_HOST);
		InetAddress.getByName(GN_HOST);
		
		// results are discarded, so the URL is requested unchanged
		s.replaceAll(GS_HOST, GS_IP);
		s.replaceAll(GN_HOST, GN_IP);
		
		HttpGet go  = new HttpGet(s);
	    HttpClient client = new DefaultHttpClient();
	    HttpResponse response = client.execute(go);
	    int code = response.getStatusLine().getStatusCode();
	    // Any status other than 200 becomes an exception carrying the code, for example "HTTP
	    // 404".
	    if (code!=200) {
	    	throw new Exception("HTTP " + code);
	    }
	    HttpEntity entity = response.getEntity();
	    if (entity == null) {
	    	throw new Exception("no response");
	    }
	    
	    StringBuilder content = new StringBuilder();
		// try-with-resources closes the reader even if reading fails, and each line is
		// re-terminated with '\n'.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
		    String line;
		    while ((line = reader.readLine()) != null) {
		        content.append(line + "\n");
		    }
		}
	    return content.toString();
	}
}
