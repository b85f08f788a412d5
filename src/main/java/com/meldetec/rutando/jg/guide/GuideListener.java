/*
 * Callbacks by which GuideAdapter reports package clicks, link clicks and package expand or
 * collapse.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.jg.map.Route;

interface GuideListener
{
    void onPackageClicked(GuideAdapter adapter, Route info, int viewId);
    void onLinkClicked(GuideAdapter adapter, LinkLevel link, int viewId);
    void onSelectionChanged(GuideAdapter adapter, int column, boolean expanded);
}
