package com.meldetec.library.extensions.map.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.PixelPoint;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRect;
import com.meldetec.library.extensions.map.MapItem;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.map.cache.TileCache;
import com.meldetec.library.extensions.map.sources.TileSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

public class TileMapLayer extends Layer {

	// Serial worker that loads and decodes the tiles one after another
	
	private static SerialExecutor log = new SerialExecutor("TileMapLayerQueue");
	
	private class Slot {
		public int tileIndex;
		public boolean visible;
		public boolean ready; 
		
		public Slot() { reset(); }
		
		public void reset() {
			tileIndex = -1;
			visible = false;
			ready = false;
		}
		
		public void clearTile() {
			tileIndex = -1;
			ready = false;
		}
	}
	
	private TileSource loader;
	private TileCache cache;
	private ArrayList<MapItem> sources;
	private Bitmap placeholderBitmap;
	private int textureId;
	// State
	private boolean forceRefresh;
	// Grid slots of the tile rect
	private ArrayList<Slot> slots;
	private TileRect viewRect, tileRect, nextRect;
	private final ArrayList<Tile> activeTiles;
	private int columns;
	private int rows;
	private int tileCount;
	// Per slot coverage filled by the sources (-1: uncovered)
	private byte[] coverage;
	// Tiles claiming each slot, indexed by Slot.tileIndex
	private final ArrayList<ArrayList<Tile>> slotLists;
	// Tiles to be drawn, in level increasing order
	private final ArrayList<Tile> drawList;
	private int pendingCount;
	// Whether a tile load is in progress
	private boolean loading;
	private Bitmap reusableBitmap;
	private int zoom;
	private boolean overflow;
	private boolean covered;
	private boolean drawPending;
	private final ArrayDeque<Tile> pendingQueue;
	
	public TileMapLayer(TileSource loader, ArrayList<MapItem> sources, Bitmap placeholder, 
			TileCache cache) {
		
		super();
		
		// This runs before cache and mapView are assigned, so the cache branch is skipped and only
		// textureId and forceRefresh are set.
		onActiveChanged(false);
		this.forceRefresh = true;
		this.placeholderBitmap = placeholder;
		this.loader = loader;
		this.loading = false;
		this.zoom = -1;

		if(sources != null && sources.size() > 0) {
			this.sources = new ArrayList<MapItem>(sources);
			// Sort by priority, highest first
			if(this.sources.size() > 1) {
				Collections.sort(this.sources, new Comparator<MapItem>() {
					// Highest priority first, so refreshSlots lets higher-priority sources fill
					// coverage and keys before lower ones, and the overflow break skips the lowest
					// ones.
					public int compare(MapItem a, MapItem b) { return b.getMaxZoom() - a.getMaxZoom(); }
				});
			}
		} else {
			this.sources = new ArrayList<MapItem>(1);
		}
		
		this.cache = cache;
		
		this.viewRect = new TileRect();
		this.tileRect = new TileRect();
		this.nextRect = new TileRect();
		this.pendingQueue = new ArrayDeque<Tile>();
		this.slotLists = new ArrayList<ArrayList<Tile>>();
		this.drawList = new ArrayList<Tile>();
		this.coverage = new byte[64];
		this.slots = new ArrayList<Slot>();
		this.activeTiles = new ArrayList<Tile>();
		this.pendingCount = 0;
	}
	
	@Override
	public int getType() { return 0; }
		
	@Override
	public MapOverlay hitTest(Point p, MapRenderer r) { return null; }

	private void markCoord(TileKey k) {
		
		// Marks a coordinate tile as loaded in the viewport slot (based on the zoom level)
		// Only coordinates at the viewport zoom or lower are marked
		
		if (this.zoom == k.zoom) {
			if(this.viewRect.containsPoint(k)) {
				// Slot index is the column offset plus the row offset times columns. With tileRect
				// left 10, top 20 and 4 columns, key (12,21) maps to 2 + 1*4 = 6.
				this.markSlotReady((k.x - this.tileRect.left) + (k.y - this.tileRect.top) * this.columns);
			}
		} else if(this.zoom > k.zoom) {

			// In this case, we must mark all the slots covered by this lower level key in the viewport as ready
			
			int blockSize = 1 << (this.zoom - k.zoom);
			TileKey upperLeftTile =  new TileKey(k, this.zoom);
			TileKey floater = new TileKey(upperLeftTile);

			for (int y = 0; y < blockSize; y++) {
				floater.y = upperLeftTile.y + y;
				for (int x = 0; x < blockSize; x++) {
					floater.x = upperLeftTile.x + x;
					if (!this.viewRect.containsPoint(floater)) {
						continue;
					}
					this.markSlotReady((floater.x - this.tileRect.left) + (floater.y - this.tileRect.top) * this.columns);							
				}
			}
		}
		
	}
	
	private void updateRect(PixelPoint ul, PixelPoint br) {

		boolean extraColumnLeft, extraColumnRight, extraRowUp, extraRowDown;
		
		//
		// skirts: an extra row or column is added on each side where the view
		//         edge lies in the near half of the border tile
		//
		
		extraColumnLeft = ul.x - this.viewRect.left <= 0.5;
		extraRowUp = ul.y - this.viewRect.top <= 0.5;
		
		extraColumnRight = br.x - this.viewRect.right >= 0.5;
		extraRowDown = br.y - this.viewRect.bottom >= 0.5;
		
		this.nextRect.left =  this.viewRect.left + (extraColumnLeft ? -1 : 0);
		this.nextRect.top = this.viewRect.top + (extraRowUp ? -1 : 0);
		
		this.nextRect.right = this.viewRect.right + (extraColumnRight ? 1 : 0);
		this.nextRect.bottom = this.viewRect.bottom + (extraRowDown ? 1 : 0);
		
		this.nextRect.zoom = this.viewRect.zoom;
	}
	
	private void decodeTile(TileCache.CachedTile t) {
		
		// Checks for tile data and tile presence, decodes
		// the bitmap, and uploads it as a texture
		
		int sampleSize = 0;
		byte buffer[] = t.getData();
		if(buffer != null && t.isPinned()) {
			this.reusableBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, this.createDecodeOptions());
			if(this.reusableBitmap != null && !dirty) {
				sampleSize = this.mapView.loadTexture(this.reusableBitmap, this.cache.takeFreeId());
			}
		}
		t.setLoadToken(sampleSize);
	}

	private void queueTiles(ArrayList<Tile> tiles) {
		
		if(tiles == null || tiles.size() == 0) {
			return;
		}

		final ArrayDeque<Tile> queued = new ArrayDeque<Tile>(tiles.size());
		
		// The loop walks backwards and push adds at the front, so queued keeps the list's
		// level-increasing order. The merge below relies on that order.
		ListIterator<Tile> it = tiles.listIterator(tiles.size());
		
		Tile t;
		int x, y, xx, yy;
		TileKey k;
		final TileRect covered = this.viewRect;

		while(it.hasPrevious()) {
		
			t = it.previous();

			// Only tiles kept from the previous draw list
			if(!t.isEvictable()) {
				continue;
			}
			
			// Cleared here so a tile is considered only once, even when it is skipped below.
			t.setEvictable(false);
			
			// State 4: texture ready
			if(t.getState() != 4) {
				continue;
			}
			
			if(t.getLevel() == this.zoom) {
				continue;
			}

			// Priority becomes the number of slots this tile claims. releaseSlot counts it down
			// and drops the tile from drawList at zero.
			t.setPriority(0);

			boolean visible = false;

			if(this.zoom <= t.getLevel()) {
				
				// Tile of a higher level: claim the slot that contains it

				k = new TileKey(t.getSource(), this.zoom);
			
				if (covered.containsPoint(k)) {
					visible = this.tryClaimSlot(t, k.y - this.tileRect.top, k.x - this.tileRect.left);
				}			
				
			} else {

				// Entire level segment should be used (but only if some area is visible)
				
				int dimension = (1 << (this.zoom - t.getLevel())) - 1;
	
				k = new TileKey(t.getSource(), this.zoom);
				TileRect block = new TileRect(k.x, k.y, k.x + dimension, k.y + dimension, this.zoom);
	
				if(block.intersects(this.viewRect)) {
					
					TileRect intersection = block.intersect(this.viewRect);
					
					xx = intersection.right - this.tileRect.left;
					y = intersection.top - this.tileRect.top;
					yy = intersection.bottom - this.tileRect.top;
					
					while (y <= yy) {
						for (x = intersection.left - this.tileRect.left; x <= xx; x++) {
							if (this.tryClaimSlot(t, y, x)) {
								visible = true;
							}
						}
						y++;
					}
				}
			
			}

			if(visible) {
				queued.push(t);
			}
		}

		if (queued.size() > 0) {
			// Merge the reused tiles into the draw list, keeping it ordered by level
			ArrayList<Tile> previous = new ArrayList<Tile>(this.drawList);
			this.drawList.ensureCapacity(previous.size() + queued.size());
			this.drawList.clear();
			for (Tile drawn : previous) {
				// Queued tiles go before the first drawn tile of a strictly higher level. On equal
				// levels the drawn tile stays first.
				while (queued.size() > 0 && drawn.getLevel() > queued.getFirst().getLevel()) {
					this.drawList.add(queued.poll());
				}
				this.drawList.add(drawn);
			}
			if (queued.size() > 0) {
				this.drawList.addAll(queued);
			}
		}
	
	}
	
	private boolean hasLoadedAncestor(Tile t) {
		
		if(this.zoom ==  t.getLevel()) {
			return (t.getHeight() - this.tileRect.top) * this.columns + t.getWidth() - this.tileRect.left >= 0 && this.slots.get((t.getHeight() - this.tileRect.top) * this.columns + t.getWidth() - this.tileRect.left).visible;	
		} else if (this.zoom < t.getLevel()) {

			TileKey k = new TileKey(t.getSource(), this.zoom);
			return this.slots.get((k.y - this.tileRect.top) * this.columns + k.x - this.tileRect.left).visible;
			
		} else {
			int blockSize = 1 << (this.zoom - t.getLevel());
			TileKey upperLeftTile =  new TileKey(t.getSource(), this.zoom);
			TileKey floater = new TileKey(upperLeftTile);

			for (int y = 0; y < blockSize; y++) {
				floater.y = upperLeftTile.y + y;
				for (int x = 0; x < blockSize; x++) {
					floater.x = upperLeftTile.x + x;
					if (!this.viewRect.containsPoint(floater)) {
						continue;
					}
					if(this.slots.get((floater.y - this.tileRect.top) * this.columns + floater.x - this.tileRect.left).visible) {
						return true;	
					}			
				}
			}
		}
		
		return false;
	}

	private boolean tryClaimSlot(Tile t, int y, int x) {
		Slot s = this.slots.get(x + y * this.columns);
		// Ready slots already hold a tile at the current zoom or lower, so they take no claims.
		if (!s.ready) {
			ArrayList<Tile> list;
			if (s.tileIndex == -1) {
				s.tileIndex = this.slotLists.size();
				list = new ArrayList<Tile>(1);
				this.slotLists.add(list);
			} else {
				list = this.slotLists.get(s.tileIndex);
				// A slot whose latest claimant is below the current zoom refuses further claims.
				if (list.get(list.size() - 1).getLevel() < this.zoom) {
					return false;
				}
			}
			t.setPriority(t.getPriority() + 1);
			list.add(t);
			return true;
		}
		return false;
	}
		
	private void ensureSlots(int tileCount) {
		
		int missing;
		
		missing = tileCount - this.slots.size();
		if(missing > 0) {
			// Slots only grow. Entries past tileCount stay allocated and are ignored.
			this.slots.ensureCapacity(tileCount);
			for(int i = 0; i < missing; i++) {
				this.slots.add(new Slot());
			}
		}
	}
	
	private void applySampleSize(TileCache.CachedTile t) {
		int sampleSize = 0;
		byte buffer[] = t.getData();
		if(buffer != null && t.isPinned() && this.reusableBitmap != null &&
				!this.dirty) {
			sampleSize = this.mapView.loadTexture(this.reusableBitmap, this.cache.takeFreeId());
		}
		t.setLoadToken(sampleSize);
	}
	
	private void loadTileAsync(final Tile tile) {

		// Enqueues a task that:
		// - loads the tile data if needed and decodes the bitmap
		// - asks the GL thread to create the texture
		// 
		// Finally, the request is queued for drawing with the ready textures
		
		this.loading = true;
		// The serial executor runs one load at a time. finishTile then runs on the GL thread
		// through queueEvent and starts the next load through drainQueue.
		log.execute(new Runnable() {
			@Override
			public void run() {
				if(tile != null) {
					if(tile.getState() < 2) {
						loader.fetchTile(tile, 0);
					}
					if(tile.getData() != null) {
						synchronized(TileMapLayer.this) {
							reusableBitmap = BitmapFactory.decodeByteArray(tile.getData(), 0, tile.getData().length,
										createDecodeOptions());
						}
					}
				}
				
				// Same monitor as draw and notifyListener, so mapView is read under the lock draw
				// holds.
				synchronized(TileMapLayer.this) {
					if(mapView != null) {
						mapView.getSurfaceView().queueEvent(new Runnable() {
							@Override
							public void run() {
								finishTile(tile);
							}
						});
					}
				}
			}
		});

	}
	
	private void classifyTiles(int phase) {

		// Updates the draw list of active tiles.
		// Also populates a queue of loads (only needed if something is still to be drawn).

		// Loading queues for used and unused tiles, split into loaded tiles and tiles still to be fetched
		final ArrayList<Tile> uncategorizedCache = new ArrayList<Tile>();
		// In this bucket, tiles with loader priority 0 go to the tail and the others to the head.
		// pendingQueue then holds, in order: loaded visible tiles, unloaded visible tiles, loaded
		// hidden tiles, unloaded hidden tiles.
		final ArrayDeque<Tile> uncategorizedUncache = new ArrayDeque<Tile>();
		final ArrayList<Tile> freshUncache = new ArrayList<Tile>();
		final ArrayDeque<Tile> staleUncache =  new ArrayDeque<Tile>();
		
		final boolean phaseCautious = phase == 0;
		
		this.pendingCount = 0;
		
		// Keep the previously drawn tiles in the later phases
		ArrayList<Tile> oldDrawList = null;
		
		// Only phases above 2 keep the previous draw list for reuse.
		if(phase > 2) {
			oldDrawList = new ArrayList<Tile>(this.drawList);
		}

		// Mark the old tiles as candidates for reuse
		int oldVisibles = 0;
		
		if(oldDrawList != null) {
			oldVisibles = oldDrawList.size();
			for(Tile t: oldDrawList) {
				t.setEvictable(true);
			}
		}

		this.drawList.clear();

		Tile t;

		ListIterator<Tile> it = this.activeTiles.listIterator(this.activeTiles.size());
		
		boolean sourceOpened = false;
		
		while(it.hasPrevious()) {

			t = it.previous(); 
			// Dirty marks a tile whose slot is visible at the current grid.
			t.setDirty(this.hasLoadedAncestor(t));

			// States: below 2 not loaded, 4 texture ready
			if(t.getState() < 4) {
				// Tile has no texture yet
				if (t.isDirty()) {
					if (phase <= 1) {
						// Fetch only in phase 0 or 1
						if(t.getState() < 2) {
							// The source is opened at most once per pass and closed below only if
							// it was opened.
							if(!sourceOpened) {
								this.loader.open();
								sourceOpened = true;
							}
							loader.fetchTile(t,  phaseCautious ? 0 : 1);
						}
					}
					boolean pending = true;
					if (t.getState() >= 2) {
						// Decoding happens only in phases up to 2.
						if(phase <= 2 && t.getState() <= 4) {
							this.decodeTile((TileCache.CachedTile) t);
						}
						if (t.getState() == 4) {
							this.drawList.add(t);
							pending = false;
						}
					}

					if (pending) {
						if(t.getState() < 2) {
							// ..and it is not loaded: use separate buckets
							if(loader.getPriority(t) == 0) {
								uncategorizedUncache.add(t);
							} else {
								uncategorizedUncache.push(t);
							}
						} else {
							uncategorizedCache.add(t);
						}
						this.pendingCount += 1;
					} else {
						this.markCoord(t.getSource());
					}
					
				} else {
					// Tile is not used for drawing, just enqueue it
					if(t.getState() < 2) {
						if(loader.getPriority(t) == 0) {
							staleUncache.add(t);							
						} else {
							staleUncache.push(t);
						}
					} else {
						freshUncache.add(t);
					}
				}
				
			} else {
				if (t.isDirty()) {
					this.drawList.add(t);
					// The tile is drawn again, so it is no longer a reuse candidate. oldVisibles
					// ends up counting old tiles that were not redrawn.
					if (t.isEvictable()) {
						t.setEvictable(false);
						oldVisibles--;
					}
				}
			}
		}

		if(sourceOpened) {
			this.loader.close();
		}
		
		this.pendingQueue.addAll(uncategorizedCache);
		this.pendingQueue.addAll(uncategorizedUncache);
		this.pendingQueue.addAll(freshUncache);
		this.pendingQueue.addAll(staleUncache);
		
		this.covered = this.overflow || this.isFullyCovered();
		
		// Old tiles fill gaps only while visible tiles are still pending.
		if(this.pendingCount > 0 && oldVisibles > 0) {
			this.queueTiles(oldDrawList);	
		}
		
		if(this.pendingQueue.size() > 0) {
			// A redraw is requested later only if visible tiles are waiting.
			this.drawPending = this.pendingCount > 0;
			this.flushPending();
		}
	}
	
	private void finishTile(Tile tile) {
		
		// Apply the new texture and insert the tile into the draw list by level

		int insertionPoint;
		
		// Tiles that already reached state 4 get no new texture, but the queue still advances.
		if(tile != null && tile.getState() < 4) {
			
			this.applySampleSize((TileCache.CachedTile) tile);
			
			if(tile.isDirty()) {
				
				// Insert before the first tile of a higher level
				
				insertionPoint = this.drawList.size();
				for(int i = 0; i < this.drawList.size(); i++) {
					if(this.drawList.get(i).getLevel() > tile.getLevel()) {
						insertionPoint = i;
						break;
					}
				}
				// pendingCount only counts dirty tiles, so only those decrement it.
				this.pendingCount--;
				this.drawList.add(insertionPoint, tile);
				this.markCoord(tile.getSource());										
			} 
			
		}
		
		this.drainQueue();		
	}
	
	private void notifyListener(boolean done) {
		// drawPending makes this fire once per batch.
		if(this.drawPending && done) {
			this.drawPending = false;
			synchronized(this) {
				if(this.mapView != null) {
					this.mapView.notifyInteractive();
				}	
			}
		}
	}
	
	private void noop() {
	}
	
	private void markSlotReady(int slot) {
		Slot s = this.slots.get(slot);
		s.ready = true;
		if (s.tileIndex != -1) {
			// Release the tiles that claimed this slot
			releaseSlot(slot);
		}
	}
	
	private int refreshSlots() {
		
		this.columns = this.tileRect.getWidth();
		this.rows = this.tileRect.getHeight();
		this.tileCount = this.tileRect.getTileCount();
		if(this.tileCount > this.coverage.length) {
			this.coverage = new byte[this.tileCount];
		}
		this.ensureSlots(this.tileCount);

		// Only the first tileCount cells are reset. The array grows but never shrinks.
		Arrays.fill(this.coverage, 0, this.tileCount, (byte)-1);

		for(int i = 0; i < this.tileCount; i++) {
			this.slots.get(i).reset();
		}
		
		int updates = 0;
		int guess = 0;

		final ArrayList<TileKey> tiles = new ArrayList<TileKey>(this.tileCount);
		
		this.overflow = false;

		for(MapItem src: this.sources) {
			if(this.zoom >= src.getMinZoom()) {
				if(src.intersects(this.tileRect)) {
					guess += src.fillTiles(this.coverage, this.tileRect, tiles);
					// Once the key count reaches the grid size, the remaining sources are skipped
					// and classifyTiles treats the view as covered.
					if(guess >= this.tileCount) {
						// Enough keys for the whole grid
						this.overflow = true;
						break;
					}
				}
			}
		}

		this.cache.advanceClock();
		
		// Tiles dropped from the active set must not stay dirty.
		for(Tile t: this.activeTiles) {
			t.setDirty(false);
		}
		this.activeTiles.clear();
		
		for (TileKey k: tiles) {
			TileCache.CachedTile retrieved = this.cache.get(k.packed());
			if(retrieved == null) {
				retrieved = this.cache.createEntry(k);
				this.cache.add(retrieved);
				// updates counts keys without a texture. draw uses it as the pinned reserve.
				updates++;
			} else if(retrieved.getState() < 4) {
				updates++;	
			}				
			retrieved.setPinned(true);
			this.activeTiles.add(retrieved);
		}

		return updates;
	}
	
	private void releaseSlot(int slotIndex) {
		// The bounds check makes indexes outside the current grid a no-op.
		if (slotIndex < 0 || slotIndex >= this.tileCount) {
			return;
		}
		Slot s = this.slots.get(slotIndex);
		if (s.tileIndex == -1) {
			return;
		}
		ArrayList<Tile> l = this.slotLists.get(s.tileIndex);
		for (Tile t : l) {
			t.setPriority(t.getPriority() - 1);
			if (t.getPriority() == 0) {
				this.drawList.remove(t);
			}
		}
		s.tileIndex = -1;
		l.clear();
	}
	
	private boolean updateVisibility() {
		
		// Update the visibility of the slots, returns whether any of them changed
		
		boolean currentVisibility;
		boolean changed = false;
		TileKey k = new TileKey(this.tileRect.left, this.tileRect.top, this.tileRect.zoom);
		
		int slotIndex, y, x, xx;
		
		for(y = 0; y < this.rows; y++) {
			k.x = this.tileRect.left;
			xx = this.columns * y;
			for(x = 0; x < this.columns; x++) {
				slotIndex = xx + x;
				currentVisibility = (k.x >= this.viewRect.left && k.x <= this.viewRect.right &&
						k.y >= this.viewRect.top && k.y <= this.viewRect.bottom);	
				if(this.slots.get(slotIndex).visible != currentVisibility) {
					this.slots.get(slotIndex).visible = currentVisibility;					
					changed = true;
				}
				k.x++;
			}
			k.y++;
		}
		return changed;
	}
		
	private boolean isFullyCovered() {
		
		// Check every visible coordinate is covered (to check if other layers need drawing or
		// textures from old tiles must be used instead)
		
		int x, y;
		int xx, yy;
		
		x = this.viewRect.left - this.tileRect.left;
		y = this.viewRect.top - this.tileRect.top;
		
		xx = this.viewRect.getWidth();
		yy = this.viewRect.getHeight();
		
		for(int j = 0; j < yy; j++) {
			for(int i = 0; i < xx; i++) {		
				int cell = (y + j) * this.columns + (x + i);
				if(cell < 0 || cell >= this.tileCount) {
					// An out-of-range cell is checked as cell 0.
					cell = 0;
				}
				if(this.slots.get(cell).visible && this.coverage[cell] == -1) {
					return false;
				}					
			}
		}
		
		return true;
	}

	private void resetSlots() {
		
		// Reset slots for the grid (no layer changed)
		this.slotLists.clear();
		for (int i = 0; i < this.tileCount; i++) {
			this.slots.get(i).clearTile();
		}
	}
	
	private BitmapFactory.Options createDecodeOptions() {
		
		BitmapFactory.Options ret = new BitmapFactory.Options();
		// BitmapFactory only reuses inBitmap for mutable decodes. Sample size 1 decodes at full
		// size.
		ret.inMutable = true;
		ret.inSampleSize = 1;
		if (this.reusableBitmap != null) {
			ret.inBitmap = this.reusableBitmap;
		}

		return ret;
	}

	@Override
	public synchronized boolean draw(int phase) {
	
		if(!ready && this.mapView != null) {

			if(this.dirty) {
				this.dirty = false;
			}

			if(this.textureId == 0 && this.placeholderBitmap != null) {
				this.noop();
			}
			
			BoundingBox requested;
			PixelPoint ul, br;
			boolean updatePending = false;

			// The zoom level changes only on the first draw or when the view can zoom out.
			if (this.zoom < 0 || this.mapView.canZoomOut()) {
				// The level switches once the zoom passes an integer by 0.2: 5.1 gives ceil(4.9) =
				// 5, while 5.3 gives ceil(5.1) = 6.
				int newZoom = (int) Math.ceil(this.mapView.getZoomLevel() - 0.2);
				if (this.zoom != newZoom) {
					updatePending = true;
					this.zoom = newZoom;
				}
			}

			// Calculate tile grid based on zoom level
			requested = this.mapView.getProjectionSettings();
			// The upper-left corner takes maxY because it is the top edge.
			ul = PixelPoint.fromMercator(requested.minX, requested.maxY, this.zoom);
			br = PixelPoint.fromMercator(requested.maxX, requested.minY, this.zoom);

			this.viewRect.setBounds(ul.x, ul.y, br.x, br.y, this.zoom);
			this.updateRect(ul, br);
			
			if(!updatePending) {
				updatePending = !(this.tileRect.equals(this.nextRect));
			}
			
			int updates = 0;

			// updateVisibility runs here only when nothing else forced a refresh. After
			// refreshSlots resets the slots, it runs again below.
			if(this.forceRefresh || updatePending || this.updateVisibility()) {
				// Use the grid bounds to get the keys and paint the grid
				this.tileRect.copyFrom(this.nextRect);
				this.clearPending();
				if(updatePending) {
					updates = this.refreshSlots();
					this.updateVisibility();
					this.slotLists.clear();				
				} else {
					this.resetSlots();
				}
				
				this.classifyTiles(phase);

				this.forceRefresh = false;
			} 

			// Advance the cache clock and mark the drawn tiles as used
			this.cache.advanceClock();
			
			for(Tile t: this.drawList) {
				this.cache.use((TileCache.CachedTile) t); 
			}
			
			if(updatePending) {
				// Sets the pinned reserve to the number of tiles still to be loaded.
				this.cache.setPinnedReserve(updates);
			} 

			this.mapView.drawTileLayer(this.drawList);

			if(this.pendingCount != 0) {
				// False while visible tiles are still loading. True when done, already ready, or
				// without a mapView.
				return false;
			}
		}
		
		return true;
	}
	
	private void flushPending() {
		
		// Asks for the next tile in the loading queue, (if not loading)

		if(!this.loading) {
			if(this.pendingQueue.size() > 0) {
				this.drainQueue();
			}
		}
		
	}
	
	private void drainQueue() {

		Tile tile;
		
		// Pop tiles until one without a texture is found and load it,
		// otherwise notify that the loading is done
		
		while (this.pendingQueue.size() > 0) {
			tile = this.pendingQueue.pop();
			if (tile.getState() < 4) {
				// Reaching a hidden tile means every visible one is done, so the redraw fires
				// before that load.
				this.notifyListener(tile.isDirty() == false);
				this.loadTileAsync(tile); // This must be handled in another thread							
				return;
			}
		}
		
		this.notifyListener(true);
		
		// loading is cleared only when the queue is empty.
		this.loading = false;
	}

	private void clearPending() {
		// Clear all pending tiles
		this.pendingQueue.clear();
	}
	
	@Override
	public void onActiveChanged(boolean active) {
		if(this.cache != null) {
			ArrayList<Integer> toDrop = this.cache.releaseAll();
			// Textures are deleted only when becoming active. The cache is released in both cases.
			if(active && toDrop.size() > 0) {
				this.mapView.deleteTextures(toDrop);
			}
		}
		if (active && this.textureId != 0) {
			this.mapView.deleteTexture(this.textureId);
		}
		this.textureId = 0;
		this.forceRefresh = true;
	}
	
}
