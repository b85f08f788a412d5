/*
 * Callbacks the gallery fires while sliding, when its slide-show mode changes among the three
 * constants, and on selecting a position.
 */
package com.meldetec.library.extensions.gallery;

public interface GalleryListener {


  int MODE_PAUSED = 1;
  int MODE_SHOWING = 2;
  int MODE_STOPPED = 0;

  void onScroll(float relativeOffset, Object previousItem, Object currentItem, Object nextItem);

  void onModeChanged(int mode);

  void onPositionSelected(int position, Object item);
}
