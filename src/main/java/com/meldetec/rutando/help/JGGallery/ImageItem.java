/*
 * A parcelable description of one gallery image whose pixels come either from a numeric resource
 * id or from a file, chosen by the constructor used. Optional title, subtitle, description, link
 * and size metadata are set afterwards through setters. writeToParcel and the Parcel constructor
 * must agree field by field, because the reading side depends on the exact order and the leading
 * source flag.
 */
package com.meldetec.rutando.help.JGGallery;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.rutando.help.JGUtilManager.BitmapManager;

import java.io.File;

public class ImageItem implements Parcelable {
	/**
	 * True for the id constructor and false for the file constructor. It decides which of
	 * resourceId or file is meaningful and which one is parceled.
	 */
	private boolean usesId;
	private long resourceId;
	private File file;
	private String title;	
	private String subtitle;
	private String description;
	private String link;
	/**
	 * Not written to the Parcel, so an item rebuilt through CREATOR always has null metadata until
	 * setMetadata is called again.
	 */
	private BitmapManager.ImageSize metadata;
	
	public ImageItem(long resourceId) {
		usesId = true;
		this.resourceId = resourceId;
		this.file = null;
	}
	
	public ImageItem(File file) {
		usesId = false;
		this.file = file;
		this.resourceId = 0;
	}
	
	public void setMetadata(BitmapManager.ImageSize metadata) {
		this.metadata = metadata;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isUsesId() {
		return usesId;
	}

	public long getResourceId() {
		return resourceId;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public File getFile() {
		return file;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	/**
	 * Treats both null and "" as empty.
	 */
	private boolean isNonEmpty(String s) {
		return s != null && s.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getDescription() {
		return description;
	}
	
	public BitmapManager.ImageSize getMetadata() {
		return metadata;
	}

	/**
	 * Subtitle is not checked, so an item with only a subtitle reports false.
	 */
	public boolean hasAnyText() {
		return isNonEmpty(title) || isNonEmpty(description) || isNonEmpty(link);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout is an int source flag, then either a long id or the file's absolute path (or
		// null), then the four strings in a fixed order. Absolute paths keep the file usable after
		// unparceling regardless of the working directory.
		dest.writeInt(usesId ? 1 : 0);
		if (usesId)
			dest.writeLong(resourceId);
		else
			dest.writeValue(file != null ? file.getAbsolutePath() : null);
		dest.writeValue(title);
		dest.writeValue(subtitle);
		dest.writeValue(description);
		dest.writeValue(link);
	}
	
    /**
     * Reads in exactly the order writeToParcel wrote. A null path becomes a null File, and
     * resourceId stays 0 for file items.
     */
    public ImageItem(Parcel p) {
        usesId = (p.readInt() != 0);
        if (usesId)
        	resourceId = p.readLong();
        else {
        	String s = (String)p.readValue(String.class.getClassLoader());
        	file = s != null ? new File(s) : null; 
        }
        title = (String)p.readValue(String.class.getClassLoader());
        subtitle = (String)p.readValue(String.class.getClassLoader());
        description = (String)p.readValue(String.class.getClassLoader());
        link = (String)p.readValue(String.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
