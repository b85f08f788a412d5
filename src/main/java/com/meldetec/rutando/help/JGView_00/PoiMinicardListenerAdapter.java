package com.meldetec.rutando.help.JGView_00;

import com.meldetec.rutando.jg.map.Poi;

/**
 * Clase adapter para PoiMinicard.
 *
 */
public abstract class PoiMinicardListenerAdapter implements PoiMinicardListener
{
//region LISTENER EVENTS

    /**
     * Se genera cuando se pulsa el botón de cerrar de la minificha.
     */
    @Override
    public void onClose(PoiMinicardView poiMinicardView) {}

    /**
     * Se genera cuando se selecciona un POI.
     */
    @Override
    public void onPoiSelected(PoiMinicardView poiMinicardView, Poi poi) {}


    /**
     * Empty; subclasses override only the events they need.
     */
    @Override
    public void onNavigationItemSelected(PoiMinicardView poiMinicardView, String id) {}

//endregion
}
