import javax.microedition.lcdui.Graphics;

/**
 * Seven layers of fixed slots. Layer 6 (popups) is painted first. Layers 0-5 are painted next,
 * with inactive sprites only repaired under queued rectangles. Layer 5 is then painted again on
 * top.
 */
public class SpriteManager {

	private static final int LAYER_MAIN = 5;
	private static final int LAYER_POPUPS = 6;

	public static int screenWidth;
	public static int screenHeight;


	private LazyImage [] images; // Array of loaded images.

	// The layers for the sprites are below.

	private Sprite [][] layers = new Sprite [][] {
		null,null,null,null,
			new Sprite [6],
			new Sprite [19],
			new Sprite [] {
				null
			}
	};

	// The positions that should be loaded from an array, row = placementId,
	// values = left, top, width, height.
	private int [][] positions;


	// the rectangles that need to be cleared
	private int [][] rects;

	// How many objects are there for layer
	private int [] layerCounts =
		new int [] {0,0,0,0,0,0,0};

	private boolean ready = false; // Am I functioning yet?

	// Redraw every inactive sprite in full on the next frame
	private boolean redrawPending = false;

	// Camera offset
	private int cameraX = 0,cameraY = 0;

	// How many rectangles there are
	private int rectCount = 1;

	private boolean clearPending = false;

	public SpriteManager (int w,int h) {
		screenWidth = w;
		screenHeight = h;

		// Set layer lengths
		layers [ 0 ] = new Sprite [32];
		layers [ 1 ] = new Sprite [50];
		layers [ 2 ] = new Sprite [ 64];
		layers [ 3 ] = new Sprite [64];
		

		// Up to 250 dirty rectangles. Rectangle 0 is a whole-screen sentinel (32767 square), and
		// real entries start at index 1.
		rects = new int [250] [4];
		rects [ 0 ] [ 0 ] = 0;
		rects [ 0 ] [ 1 ] = 0;
		rects [ 0 ] [ 2 ] = 32767;
		rects [ 0 ] [ 3 ] = 32767;
		rectCount = 1;


		// Clear all layers.
		int i = 0;
		while (i < layers.length) {
			int j = 0;
			while (j < layers [ i ].length) {
				layers [ i ] [ j ] = null;
				++j;
			}
			++i;
		}



		// No images yet.
		images = new LazyImage [32];
		i = 0;
		while (i < images.length) {
			images [ i ] = null;
			++i;
		}


		ready = true;
	}

	public void setCamera (int x,int y) {
		cameraX = x;
		cameraY = y;
	}

	public void setPositions (int [][] pos) {
		positions = pos;
	}


	/**
	 * Takes the first free slot of 32 and returns null when all are used. preload loads the image
	 * now and keeps it.
	 */
	public LazyImage loadImage (String location,boolean preload) {
		int i = 0;
		while (i < images.length) {
			if (images [ i ] == null) {

				images [ i ] = new LazyImage (location,preload);

				return images [ i ];
			}
			++i;
		}

		// No freespace?
		return null;
	}

	/**
	 * Takes the first empty slot and returns null when the layer is full. setPositions must have
	 * been called, since the placement row supplies anchor and size.
	 */
	public Sprite addSprite (LazyImage img,int layer,int placement) {
		// Find a free spot in the layer
		int j = 0;
		while (j < layers [ layer ].length) {
			if (layers [ layer ] [ j ] == null) {
				// Ok, free spot found.
				layerCounts [ layer ]++;

				// New
				layers [ layer ] [ j ] = new Sprite (img,
						positions [ placement ] [ 0 ],
						positions [ placement ] [ 1 ],
						positions [ placement ] [ 2 ],
						positions [ placement ] [ 3 ],layer);

				return layers [ layer ] [ j ];
			}
			++j;
		}
		return null;
	}

	public Sprite addSprite (LazyImage img,int layer,int width,int height,
		boolean looping,int [][]frameTable) {
		// Find a free spot in the layer
		int j = 0;
		while (j < layers [ layer ].length) {
			if (layers [ layer ] [ j ] == null) {
				// Ok, free spot found.
				layerCounts [ layer ]++;

				// New
				layers [ layer ] [ j ] = new Sprite (img,
				width,height,looping,frameTable,layer);

				return layers [ layer ] [ j ];
			}
			++j;
		}
		return null;
	}

	
	/**
	 * Matched by identity in the sprite's own layer; a sprite that is not found leaves everything
	 * unchanged.
	 */
	public void removeSprite (Sprite spr) {
		if (spr == null)
			return;

		// Find the sprite
		int i = spr.getLayer ();
		int j = 0;

		// Now find it.
		while (j < layers [ i ].length) {
			if (layers [ i ] [ j ] == spr) {
				// We found it, so remove it!
				layerCounts [ i ]--;
				layers [ i ] [ j ] = null;
				break;
			}
			++j;
		}
	}

	/**
	 * Frees the slot for reuse. A sprite still holding this image reloads it on its next draw,
	 * since LazyImage reloads when its image is null.
	 */
	public void removeImage (LazyImage img) {
		if (img == null)
			return;

		int i = 0;
		while (i < images.length) {
			if (images [ i ] == img) {

				// Ok, unload it, so that we can reuse it.
				img.unload ();
				images [ i ] = null;

				return;
			}
			++i;
		}
	}

	public void placeSprite (Sprite spr,int placement) {
		if (spr != null)
			spr.setGeometry (positions [ placement ] [ 0 ],
			positions [ placement ] [ 1 ],positions [ placement ] [ 2 ],
			positions [ placement ] [ 3 ]);
	}

	public void requestRedraw () {
		redrawPending = true;
	}


	/**
	 * When an inactive sprite is activated, its current rectangle is queued so that inactive
	 * sprites under it are repaired on the next frame.
	 */
	public void activateSprite (Sprite spr,boolean set,boolean state) {
		if (spr != null) {
			// If we deactivate -> activate, draw it!
			if (set == true && state == true) {
				if (spr.updateActive (false,false) == false) {
					// Reset background area			
					rects [ rectCount ] [ 0 ] = spr.getX ();
					rects [ rectCount ] [ 1 ] = spr.getY ();
					rects [ rectCount ] [ 2 ] = spr.getWidth ();
					rects [ rectCount ] [ 3 ] = spr.getHeight ();
					rectCount++;
				}
			}

			spr.updateActive (set,state);
		}
	}

	public void requestClear () {
		clearPending = true;
	}


	public void draw (Graphics g) {
		if (!ready)
			return;

		g.setColor (0);


		// A clear frame fills a fixed 176x208 area and draws no sprites. It returns early, so
		// queued rectangles carry over to the next frame.
		if (clearPending) {
			clearPending = false;
			g.fillRect (0,0,176,208);
			return;
		}

		int i = LAYER_POPUPS;
		int j = 0;


		// First paint the popups.
		while (j < layers [ i ].length) {
			if (layers [ i ] [ j ] != null) {
				Sprite spr = layers [ i ] [ j ];

				if (!spr.updateActive (false,false))
					// Not active
					j++;
				else {
					spr.snapToTarget ();

					spr.draw (g);
					j++;
				}
			} else
				// Empty slot
				j++;
		}

		// Now redraw the inactive sprites, clipped to the queued rectangles.
		// Rectangle 0 covers the whole screen and is only used on a full redraw.
		int p;
		int q = 1;

		// A full redraw starts at the sentinel rectangle 0, so every inactive sprite is redrawn in
		// full.
		if (redrawPending) {
			q = 0;
			redrawPending = false;
		}


		i = 0;
		while (i < layers.length - 1) {
			j = 0;
			while (j < layers [ i ].length) {

				// Draw each layer.
				if (layers [ i ] [ j ] == null) {
					j++;
					continue;
				}

				// Inactive sprites are repaired under every queued rectangle. Active ones are
				// snapped, drawn in full and then deactivated, so a full draw happens once per
				// activation. Layer 5 is also visited here, so an active sprite there is drawn and
				// deactivated before the top-layer pass sees it.
				if (layers [ i ] [ j ].updateActive (false,false) == false) {
					p = q;

					while (p < rectCount) {
						// Clip new element
						if (layers [ i ] [ j ].collidesWith (rects [ p ] [ 0 ],
							rects [ p ] [ 1 ],rects [ p ] [ 2 ],
							rects [ p ] [ 3 ]))
							layers [ i ] [ j ].drawClipped (g,rects [ p ] [ 0 ],
							rects [ p ] [ 1 ],rects [ p ] [ 2 ],
							rects [ p ] [ 3 ]);


						++p;
					}
					j++;
				} else {
					Sprite spr = layers [ i ] [ j ];

					spr.snapToTarget ();
					spr.updateActive (true,false);
					spr.draw (g);
					j++;
				}
			}
			i++;
		}

		// Draw then the always on top layer
		i = LAYER_MAIN;
		j = 0;
		while (j < layers [ i ].length) {
			if (layers [ i ] [ j ] != null) {
				Sprite spr = layers [ i ] [ j ];

				if (!spr.updateActive (false,false))
					// Not active
					j++;
				else {
					spr.snapToTarget ();

					spr.draw (g);


					j++;
				}
			} else
				// Empty slot
				j++;
		}



		// Empty the queue but keep the sentinel at index 0.
		rectCount = 1;
	}
}
