/*
 * Empty implementations of every GalleryListener callback, so a subclass overrides only the
 * callbacks it needs.
 */
package com.meldetec.library.extensions.gallery;

abstract public class GalleryListenerAdapter implements GalleryListener{
  @Override
  public void onScroll(float relativeOffset, Object previousItem, Object currentItem, Object nextItem) {

  }

  @Override
  public void onModeChanged(int mode) {

  }

  @Override
  public void onPositionSelected(int position, Object item) {

  }
}
