/*
 * Holds one package row from paquetes: localized title and texts, a product id, parsed
 * subscriptions and two images. These are retained in three levels: bit 1 for the row, bit 2 for
 * the small image and bit 4 for the large image. Each image has its own LoadTask, so both can be
 * pending at once, and onTaskComplete tells them apart by identity. pendingMask keeps bit 1 for
 * the small image and bit 2 for the large one, and each release clears only its own bit.
 */
package com.meldetec.rutando.jg.catalog;

import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;
import com.meldetec.rutando.jg.user.SubscriptionList;

import java.util.ArrayDeque;

public class ProductPackage extends RetainableItem<String> {
	
	private SubscriptionList subscriptions;

	private String productId, title, shortText, largeText;
	private boolean hidden;

	/**
	 * Running async loads, one per image; each is null when none is pending.
	 */
	private LoadTask smallImageLoad, imageLoad;
	private ImageResource smallImage, image;
	
	/**
	 * Bit 1 is the small image and bit 2 the large image; both loaders OR into it so they don't
	 * overwrite each other.
	 */
	private int pendingMask;
	
	
	public ProductPackage(String item) {
		super(item);
	}


	////////////////////////////
	//		Loading
	////////////////////////////


	/**
	 * Internal use only.
	 */
	private boolean loadImage(RetainListener listener) {
		
		ArrayDeque<CachedResource> loadMap = new ArrayDeque<CachedResource>();
		
		this.pendingMask |= queueIfNeeded(image, loadMap,
				2);

		if (loadMap.size() > 0) {
			imageLoad = new LoadTask(1, this, listener);
			imageLoad.start(loadMap);
		}

		// True means onTaskComplete will notify the listener.
		return loadMap.size() > 0;
		
	}
	
	
	/**
	 * Internal use only.
	 */
	private boolean loadSmallImage(RetainListener listener) {
		
		ArrayDeque<CachedResource> loadMap = new ArrayDeque<CachedResource>();
		
		this.pendingMask |= queueIfNeeded(smallImage, loadMap,
				1);

		if (loadMap.size() > 0) {
			this.smallImageLoad = new LoadTask(1, this, listener);
			this.smallImageLoad.start(loadMap);
		}

		return loadMap.size() > 0;
		
	}

	////////////////////////////
	//		Loading
	////////////////////////////


	private void loadFromDb(JGDatabase database) {
		CursorReader rs = database.select("SELECT * FROM paquetes WHERE paqueteId = ?",
				new String[] { item });

		if (rs.moveToNext()) {
			readRow(rs);
		}
		
		rs.close();
	}
		

	private void readRow(CursorReader rs) {
		JGTextManager textManager = JGTextManager.getInstance();
		
		// hidden is reset to false on every read; only setHidden changes it afterwards.
		hidden = false;
		title = rs.getStringOrEmpty(
				textManager.appendSecondaryLanguage("title"));
		
		shortText = rs.getStringOrEmpty(
				textManager.appendSecondaryLanguage("shortText"));
		
		largeText = rs.getStringOrEmpty(
				textManager.appendSecondaryLanguage("largeText"));
		
		productId = rs.getStringOrEmpty("productId");

		// An empty suscriptions value leaves subscriptions null; otherwise SubscriptionList parses
		// the column.
		String subString = rs.getStringOrDefault("suscriptions", "");
		subscriptions = (subString.length() > 0)
				? new SubscriptionList(rs.getStringOrEmpty("suscriptions"), true)
				:null;
		
		// Image ids are read from fixed columns, with no secondary-language variant.
		smallImage = (ImageResource) CachedResource.obtain(rs
				.getLong("smallImage_res"), 0, 0, true);
	
		image = (ImageResource) CachedResource.obtain(rs
				.getLong("image_res"), 0, 0, true);
	}
	
	private void applyImage(JGDatabase database) {
		this.pendingMask |= loadIfNeeded(this.image, database,
				2);
	}

	private void applySmallImage(JGDatabase database) {
		this.pendingMask |= loadIfNeeded(this.smallImage, database,
				1);
	}

	private void loadProductFromDb() {
		JGDatabase database = DatabaseManager.getInstance()
				.getDatabase(1);
		
		if (database != null && database.open()) {
			loadFromDb(database);
			database.release();
		}
	}
	
	private void loadImageFromDb() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			applyImage(database);
			database.release();
		}
		
	}
	
	private void loadSmallImageFromDb() {
		JGDatabase database = DatabaseManager.getInstance()
				.getDatabase(1);
		
		if (database != null && database.open()) {
			applySmallImage(database);
			database.release();
		}
		
	}

	private void reset3() {
		// Texts and subscriptions are cleared and both images released with flag 1; hidden keeps
		// its value.
		title = shortText = largeText = productId =null;
		subscriptions = null;
		
		releaseItem(this.image, 1);
		releaseItem(this.smallImage, 1);
	}
	
	private void releaseSmallImage() {
		releaseItemIf(this.smallImage, 2,
				this.pendingMask,
				1);
		
		// Only bit 1 is cleared, so the large image's state is untouched.
		this.pendingMask &= ~1;
	}
	
	private void releaseImage() {
		releaseItemIf(this.image, 2,
				this.pendingMask,
				2);
		
		this.pendingMask &= ~2;
	}

	////////////////////////////////
	//		Public methods
	////////////////////////////////

	@Override
	public void retainLevel(int levels, RetainListener listener) {
		// For example, with levels = 7 the row loads first, then the small image. If an async
		// small-image load starts, the method returns there, and the large-image block is not
		// reached in that call.
		if ((levels & 1) != 0) {
			if (retainLevelChecked(0)) {
				loadProductFromDb();
			}
			
			notifyRetained(listener, 0);
		}
		
		if ((levels & 2) != 0) {
			if (retainLevelChecked(1)) {
				//Load inside current thread if not listener
				if (listener != null) {
					if (loadSmallImage(listener)) {	//Return true if it have to wait the load to notify retained
						//Callback onTaskComplete will notify after finish
						return;
					}
				} else {
					// With no listener, the small image loads on this thread.
					loadSmallImageFromDb();
				}
			} else if (smallImageLoad != null) {
				if (listener != null) {
					// Joins the running small-image task, which notifies this listener on
					// completion.
					smallImageLoad.getListeners().add(listener);
					return;	//Will notify retained when the image load is complete.
				} else {
					Log.e("AppLog", getClass().getSimpleName() + " - " + item + " - Try to load level while image load pending");
				}
			}
			
			//Notify level retained if has resources or task in charge has notified it
			notifyRetained(listener, 1);
		}

		//Notificar carga de imagen completa si estaba en marcha
		if ((levels & 4) != 0) {
			// Unlike the small-image block, each branch here sends or defers its own notification.
			if (retainLevelChecked(2)) {
				if (listener == null) {
					loadImageFromDb();
				} else if (loadImage(listener)) {
					return;	//espera a onTaskComplete para notificar retained
				}
				
				//Notificar con image load
				notifyRetained(listener, 2);
			} else if (imageLoad == null) {
				//Se notifica directamente si la imagen que esta cargada
				notifyRetained(listener, 2);
			} else if (listener != null) {
				//Espera a que se complete la carga de imagen para notificar retained
				imageLoad.getListeners().add(listener);
			} else {
				//Warn carga de imagen para cargador sincrono mientras se cargaba asincrono
				Log.e("AppLog", getClass()
						.getSimpleName() + " - " + item + " - Try to load level while image load pending");
				
				// A synchronous caller is not made to wait for the running async load: it is
				// warned and notified at once with no listener.
				notifyRetained(null, 2);
			}
		}
	}

	
	@Override
	public void loadDatabase(JGDatabase database, int levels) {
		// Loads the selected levels straight from the given database and notifies no one.
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			loadFromDb(database);
		}
		
		if ((levels & 2) != 0 && retainLevelChecked(1)) {
			applySmallImage(database);
		}
		
		if ((levels & 4) != 0 && retainLevelChecked(2)) {
			applyImage(database);
		}
		
	}
	
	
	@Override
	public void loadCache(CursorReader rs, int levels) {
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			// Only the row level is read from the cursor; image bits are not handled here.
			readRow(rs);
		}
		
	}
	
	
	@Override
	public synchronized void onTaskComplete(LoadTask task) {
		// Identity decides which image finished; a task matching neither field, such as one
		// already cancelled, is ignored.
		if (task == imageLoad) {
			pendingMask |= 2;
			
			for (RetainListener listener : task.getListeners()) {
				listener.onRetain(this, 2);
			}
			
			imageLoad = null;
		} else if (task == smallImageLoad) {
			pendingMask |= 1;
			
			for (RetainListener listener : task.getListeners()) {
				listener.onRetain(this, 1);
			}
			
			smallImageLoad = null;
		}
		
	}

	
	@Override
	public void unloadLevel(int levels, RetainListener listener) {
		// Release runs large image, small image, then the row, the reverse of retainLevel.
		levels = freeLevels(levels);
		
		//Unload detailed data
		if ((levels & 4) != 0) {
			if (tryReleaseLevel(2)) {
				//Stop pending load if any
				if (this.imageLoad != null) {
					// The task is cancelled and dropped first, so its completion no longer matches
					// imageLoad.
					this.imageLoad.cancelLoad();
					imageLoad = null;
				}

				//Destroy
				releaseImage();
			} else if (imageLoad != null && listener != null) {
				// The large-image level is still held elsewhere, so only this listener leaves the
				// pending task.
				this.imageLoad.getListeners().remove(listener);
			}
			
			notifyReleased(listener, 2);
		}

		//Unload small image data
		if ((levels & 2) != 0) {
			if (tryReleaseLevel(1)) {
				//Stop pending load if any
				if (this.smallImageLoad != null) {
					this.smallImageLoad.cancelLoad();
					smallImageLoad = null;
				}
				
				//Destroy
				releaseSmallImage();
			} else if (smallImageLoad != null && listener != null) {
				// The small-image level is still held elsewhere, so only this listener leaves the
				// pending task.
				smallImageLoad.getListeners().remove(listener);
			}
			
			notifyReleased(listener, 1);
		}
		
		//Unload basic data
		if ((levels & 1) != 0) {
			if (tryReleaseLevel(0)) {
				reset3();
			}
			
			notifyReleased(listener, 0);
		}
	}

	@Override
	public int getLevelCount() {
		// Three levels, matching the mask 7 = 1 | 2 | 4.
		return 3;
	}

	@Override
	public int getLevelMask() {
		return 7;
	}

	
	public String getProductId() {
		return this.productId;
	}


	public SubscriptionList getSubscriptions() {
		// Null when the row's suscriptions value was empty or the row is not loaded.
		return this.subscriptions;
	}


	public boolean isHidden() {
		return this.hidden;
	}


	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


}
