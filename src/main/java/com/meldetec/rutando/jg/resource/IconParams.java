package com.meldetec.rutando.jg.resource;

import java.util.Locale;

/**
 * Key of a shared resource: the resource id, the collection it is read from (a guide or map id, or
 * -1 - builtinDb for the built-in databases) and the resource type. Used as the key of the instance
 * cache and of the memory cache.
 */
public final class IconParams
{
	private final long id;
	private final int collectionId;
	private final int type;

	public IconParams(long id, int collectionId, int type)
	{
		this.id = id;
		this.collectionId = collectionId;
		this.type = type;
	}

	public long getId() { return id; }
	public int getCollectionId() { return collectionId; }
	public int getType() { return type; }

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof IconParams)) return false;
		IconParams other = (IconParams) o;
		return id == other.id && collectionId == other.collectionId && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return (Long.hashCode(id) * 31 + collectionId) * 31 + type;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.ENGLISH, "%d/%d/%d", id, collectionId, type);
	}
}
