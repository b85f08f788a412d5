/*
 * BaseAdapter base for the gallery view that reports stable ids and adds empty hooks for
 * recycling, detaching and item count.
 */
package com.meldetec.library.extensions.gallery;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class GalleryAdapter extends BaseAdapter {

  public int getItemCount() {
    return 0;
  }

  public void recycleView(View view, int viewType) {

  }

  public void onDetached() {

  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
