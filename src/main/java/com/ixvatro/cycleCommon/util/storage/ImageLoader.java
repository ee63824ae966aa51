/*
 * Loads bitmaps into ImageViews off the UI thread. displayImage first checks the soft-reference
 * memory cache keyed by URL. On a miss it shows a placeholder and pushes a task onto a shared
 * stack, so the newest request is served first. One background thread pops tasks and takes each
 * bitmap from the file cache, keyed by the URL's last path segment, or downloads it. It then
 * caches the bitmap in memory and posts a BitmapDisplayer to the view, but only if that view's
 * most recent URL still matches the task. Failed downloads are retried no sooner than five minutes
 * later. The thread starts on the first queued task and ends with stopThread.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.acra.ErrorReporter;
import org.apache.http.util.ByteArrayBuffer;

public class ImageLoader {

	private static final String LOG_TAG = "ImageLoader";
	
    /**
     * Filled by the loader thread and read in displayImage. The key is the full URL.
     */
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let discarded views drop out of the map. Each value is the last URL requested for
     * that view, which decides whether a finished load may still be shown.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Keyed by file name rather than full URL, so URLs that end in the same segment share one
     * retry wait.
     */
    private Map<String, Long> lastDownloadAttempt = Collections.synchronizedMap(new HashMap<String, Long>());
    
    final int defaultStubID = R.anim.progressbar_rotation;
    
    /**
     * May be null, in which case getBitmap skips disk lookups and writes.
     */
    ICache fileCache;
    
    /**
     * Field initializers run before this body, so photoLoaderThread already exists here and gets
     * its priority before it is started.
     */
    public ImageLoader(Context context, ICache cache){
        //Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        fileCache = cache;
    }

    /**
     * Returns true only when a background load was queued. It returns false for a null view or a
     * memory-cache hit. pleaseWait is an optional separate view that shows the spinner while
     * imageView is hidden.
     */
    public boolean displayImage(String url, ImageView imageView, int stubID, ImageView pleaseWait) {
    	boolean needsLoading = false;
    	if (imageView == null) {
    		return false;
    	}

        // Recorded before the lookup, so any earlier load still pending for this view fails the
        // loader's URL check and is not shown.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            if (pleaseWait != null) {
                pleaseWait.setVisibility(View.GONE);
            }
        }
        else {
        	needsLoading = true;
        	
            queuePhoto(url, imageView, pleaseWait);

            // Holds the same view monitor that BitmapDisplayer.run takes, so the placeholder setup
            // and the final display do not interleave.
            synchronized (imageView) {
                // A stubID of -1 selects the default rotating placeholder. Any other value is
                // shown directly in imageView.
                if (stubID == -1)
                {
                	if (pleaseWait != null) {
	                    pleaseWait.setImageResource(defaultStubID);
	                    // Keeps the image view's scale type in pleaseWait's tag before centering
	                    // the spinner.
	                    pleaseWait.setTag(imageView.getScaleType());
	                    pleaseWait.setScaleType(ImageView.ScaleType.CENTER);
                		
	                    pleaseWait.setVisibility(View.VISIBLE);
	                    imageView.setVisibility(View.GONE);
	                    
	                    if (pleaseWait.getBackground() instanceof AnimationDrawable) {
	                    	AnimationDrawable anim = (AnimationDrawable) pleaseWait.getBackground();
	                    	anim.start();
	                    }
	                    else {
		                    if (imageView.getDrawable() instanceof AnimationDrawable) {
		                    	// Turns 0 to 350 degrees every 700 ms, repeating forever, around
		                    	// the view's centre. Before layout the width and height are 0, so
		                    	// the pivot sits at the top-left.
		                    	RotateAnimation anim = new RotateAnimation(0.f, 350.f, pleaseWait.getWidth() / 2, pleaseWait.getHeight() / 2);
				                anim.setInterpolator(new LinearInterpolator());
				                anim.setRepeatCount(Animation.INFINITE);
				                anim.setDuration(700);
		                    	
				                pleaseWait.startAnimation(anim);
		                    }
	                    }
                	}
                }
                else {
                	if (imageView != null) {
                		imageView.setImageResource(stubID);
                	}
                }
            }
        }
        return needsLoading;
    }
    
    /**
     * Same flow without a separate wait view. The spinner goes into imageView itself, and
     * imageView's own tag keeps the scale type that BitmapDisplayer restores.
     */
    public boolean displayImage(String url, ImageView imageView, int stubID) {
    	boolean needsLoading = false;
        
        if (imageView == null) {
        	return false;
        }
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
        }
        else {
        	needsLoading = true;
            queuePhoto(url, imageView, null);
            
            synchronized (imageView) {
                if (stubID == -1)
                {
	                    imageView.setImageResource(defaultStubID);
	                    imageView.setTag(imageView.getScaleType());
	                    imageView.setScaleType(ImageView.ScaleType.CENTER);
	                    
	                    if (imageView.getBackground() instanceof AnimationDrawable) {
	                    	AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
	                    	anim.start();
	                    }
	                    else {
		                    // Unlike the other overload, the rotation here does not depend on the
		                    // current drawable.
		                    RotateAnimation anim = new RotateAnimation(0.f, 350.f, imageView.getWidth() / 2, imageView.getHeight() / 2);
			                anim.setInterpolator(new LinearInterpolator());
			                anim.setRepeatCount(Animation.INFINITE);
			                anim.setDuration(700);
	                    	
			                imageView.startAnimation(anim);
	                    }
                }
                else {
                	if (imageView != null) {
                		imageView.setImageResource(stubID);
                	}
                }
            }
        }
        return needsLoading;
    }
       
    
    private void queuePhoto(String url, ImageView imageView, ImageView pleaseWait)
    {
    	try {
	        //This ImageView might have been used for other images, so we clear 
	        //the queue of old tasks before starting.
	        picturesQueue.clean(imageView);
	        PhotoToLoad p=new PhotoToLoad(url, imageView, pleaseWait);
	        synchronized(picturesQueue.picturesToLoad){
	            picturesQueue.picturesToLoad.push(p);
	            // Wakes the loader thread if it is waiting on the empty stack.
	            picturesQueue.picturesToLoad.notifyAll();
	        }
	
	        //start thread if it's not started yet
	        if(photoLoaderThread.getState() == Thread.State.NEW){
	            photoLoaderThread.start();
	        }
    	}
    	catch (Exception e) {
    		MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
    		ErrorReporter.getInstance().handleException(e);
		}
    }
    
    /**
     * Tries the file cache first and then the network. An OutOfMemoryError while decoding the
     * cached file returns null at once, with no download.
     */
    private Bitmap getBitmap(String file) {
    	MDVLogger.d(LOG_TAG, "getBitmap: " + file);
    	String absFile = file;
    	String[] components = file.split("/");
    	
    	if (components.length > 0) {
    		absFile = components[components.length - 1];
    	}
                
        Bitmap b = null;
        try {
        	if (fileCache != null) {
		        byte[] data = fileCache.loadFile(absFile);            
		        if (data != null) {
		        	b = BitmapFactory.decodeByteArray(data, 0, data.length);
		        }
        	}
        }
		catch (IOException e) {
			e.printStackTrace();
		}
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	return null;
        }

        if (b != null) {
        	return b;
        }
        else {
        	try {
        		if (!lastDownloadAttempt.containsKey(absFile)
        				|| System.currentTimeMillis() - lastDownloadAttempt.get(absFile) >= 5 * 60 * 1000) {
	        		if (lastDownloadAttempt.containsKey(absFile)) {
	        			// The old failure time is dropped before retrying. It is recorded again
	        			// only on a 404 status or an exception.
	        			lastDownloadAttempt.remove(absFile);
	        		}
	        		
	        		URL url = new URL(file);
	        		
	        		MDVLogger.v(LOG_TAG, "Loading from www: "+url.toString());
	        		
	        		HttpURLConnection con = (HttpURLConnection) url.openConnection();
	        		try {
	        		con.setDoInput(true);
	        		con.connect();
	        		InputStream is = con.getInputStream();
	
	        		BufferedInputStream bis = new BufferedInputStream(is, 8190);
	
	        		ByteArrayBuffer baf = new ByteArrayBuffer(50);
	        		int current = 0;
	        		while ((current = bis.read()) != -1) {
	        			baf.append((byte) current);
	        		}
	        		byte[] data = baf.toByteArray();
	
	        		try {
	        			b = BitmapFactory.decodeByteArray(data, 0, data.length);
	        		}
	        		catch (OutOfMemoryError e) {
	        			e.printStackTrace();
	        		}
	            
	        		// Bytes are written to the file cache only when they decoded into a bitmap.
	        		if (b != null && fileCache != null) {
	        			fileCache.writeFile(absFile, data);
	        		}
	        		bis.close();
	        		is.close();
	        		if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
	        			lastDownloadAttempt.put(absFile, System.currentTimeMillis());
	        		}
	        		} finally {
	        			con.disconnect();
	        		}
        		}
            }
            catch (Exception e){
            	// Any failure, including connection and read errors, starts the five-minute wait
            	// for this file name.
            	lastDownloadAttempt.put(absFile, System.currentTimeMillis());
            	e.printStackTrace();
            }
        }
        return b;
    }
    
    /**
     * Decodes with a power-of-two sample size, halving while both halved sides stay at least 70.
     * Example: 500×300 becomes 250×150 (scale 2), then 125×75 (scale 4), then stops because 62 <
     * 70. A missing file or an I/O error returns null.
     */
    private Bitmap decodeFile(File f) {
    	Bitmap bitmap = null;
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream,null,o);
            stream.close();

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 70;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                	break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();
        }
        catch (FileNotFoundException e){
        }
        catch (IOException e){
        }
        return bitmap;
    }
    
    //Task for the queue
    private class PhotoToLoad 
    {
        public String url;
        public ImageView imageView;
        public ImageView pleaseWait;
        
        /**
         * The two-argument form leaves pleaseWait null, so the displayer does not touch any wait
         * view.
         */
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
        
        public PhotoToLoad(String u, ImageView i, ImageView pw){
        	url=u; 
            imageView=i;
            pleaseWait = pw;
        }
    }
    
    /**
     * Shared by displayImage on the caller's thread and by the loader thread.
     */
    PhotosQueue picturesQueue=new PhotosQueue();
    
    class PhotosQueue
    {
        /**
         * A stack makes loading last-in, first-out.
         */
        private Stack<PhotoToLoad> picturesToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public synchronized void clean(ImageView image)
        {
            // j advances only when nothing is removed, because removal shifts the later elements
            // down.
            for( int j=0; j < picturesToLoad.size() ; ){
            	try {
	                if(picturesToLoad.get(j).imageView==image)
	                	picturesToLoad.remove(j);
	                else
	                	++j;
            	}
            	catch (ArrayIndexOutOfBoundsException e) {
            		ErrorReporter.getInstance().handleException(new ArrayIndexOutOfBoundsException("Shouldn't happen."+e.getLocalizedMessage()));
            		// If the stack shrank under the loop, the error is reported. The loop stops
            		// once j passes the size and otherwise retries at the same j.
            		if (j > picturesToLoad.size()) {
            			break;
            		}
            	}
            }
        }
        
    }
    
    class PictureLoader extends Thread {
        public void run() {
            try {
                while(true) {
                    //thread waits until there are any images to load in the queue
                    synchronized(picturesQueue.picturesToLoad){
                        if(picturesQueue.picturesToLoad.size()==0) {
                            picturesQueue.picturesToLoad.wait();
                        }
                    }
                    PhotoToLoad photoToLoad = null;
                    synchronized(picturesQueue.picturesToLoad){
                        if(picturesQueue.picturesToLoad.size()!=0)
                            photoToLoad = picturesQueue.picturesToLoad.pop();
                    }
                    if(photoToLoad != null){
                        // Loading happens outside the lock, so callers can push tasks during a
                        // slow download.
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        
                        // A null result is stored as a soft reference to null, which
                        // memoryCache.get reports as a miss.
                        memoryCache.put(photoToLoad.url, bmp);
                        String tag = imageViews.get(photoToLoad.imageView);
                        // Only the task whose URL matches the view's latest request is displayed.
                        // A stale result is cached but never shown.
                        if(tag!=null && tag.equals(photoToLoad.url)){
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, tag, photoToLoad.pleaseWait);
                            photoToLoad.imageView.post(bd);
                        }
                    }
                    // Checking the flag clears it and ends the loop. An interrupt during wait()
                    // ends the thread through the catch instead.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {}
        }
    }
    
    PictureLoader photoLoaderThread=new PictureLoader();
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        String url = "";
        ImageView pleaseWait;
        
        public BitmapDisplayer(Bitmap b, ImageView i, String url){
            bitmap=b;
            imageView=i;
            this.url = url;
        }
        
        public BitmapDisplayer(Bitmap b, ImageView i, String url, ImageView pw){
        	bitmap=b;
            imageView=i;
            this.url = url;
            pleaseWait = pw;
        }
        /**
         * On the UI thread, it shows the image view and restores the saved scale type. It then
         * stops the frame animation or clears the rotation, and finally sets the bitmap with
         * CENTER_CROP. With a null bitmap, the placeholder is removed only in the two animation
         * cases.
         */
        public void run() {
        	synchronized(imageView){
        		if (pleaseWait != null) {
        			pleaseWait.setVisibility(View.GONE);
        			imageView.setVisibility(View.VISIBLE);
            	} 
        		
        		if (imageView.getTag() != null) {
        			imageView.setScaleType((ImageView.ScaleType)imageView.getTag());
        		}
        		
        		if (imageView.getBackground() instanceof AnimationDrawable) {
                	AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
                	anim.stop();
                	imageView.setImageBitmap(null);
                }
        		else
        		if (imageView.getAnimation() != null) {
			    	imageView.setAnimation(null);
			    	imageView.setImageBitmap(null);
	            }
                if(bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            		
                    if (pleaseWait != null) {
                		pleaseWait.setVisibility(View.GONE);
	            	}
                }
            }
        }
    }

    /**
     * An interrupted loader cannot be restarted by this instance.
     */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Clears only memory. Files in fileCache remain.
     */
    public void clearCache() {
        memoryCache.clear();
    }

}
