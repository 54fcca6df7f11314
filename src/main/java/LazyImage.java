/*
 * Wraps an image resource path. With preload the image is loaded once and kept; without it, each
 * draw loads it and drops it afterwards. Only an IOException marks a failure, and draw then skips
 * the image until load is called again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LazyImage {

	private boolean preload;
	private boolean loadFailed = false;
	private String path;
	
	private Image image;

	public LazyImage (String path,boolean preload) {
		this.preload = preload;
		this.path = path;
		image = null;
		
		if (preload)
			load ();
	}
	
	public void unload () {
		image = null;
		
		System.gc ();
	}
	
	public void load () {
		loadFailed = false;
		
		try {
			image = Image.createImage ( path );
		} catch (IOException e) {
			loadFailed = true;
		}
	}
	
	public void draw (Graphics g,int x,int y) {
		if (image == null && !loadFailed)
			load ();
		
		if (!loadFailed)
			g.drawImage (image,x,y,Graphics.TOP | Graphics.LEFT);
		
		if (!preload)
			// No preload, just unload
			image = null;
	}
		  			
}
