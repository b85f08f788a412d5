package com.meldetec.rutando.help.JGView_00;

import com.meldetec.rutando.jg.map.Poi;

/**
 * Define los metodos necesarios para recibir eventos de la tarjeta minificha de POIs.
 *
 */
public interface PoiMinicardListener
{
//region LISTENER EVENTS

    /**
     * Se genera cuando se pulsa el botón de cerrar de la minificha.
     */
    void onClose(PoiMinicardView poiMinicardView);

    /**
     * Se genera cuando se hace click sobre la tarjeta minificha de POIs.
     */
    void onPoiSelected(PoiMinicardView poiMinicardView, Poi poi);


    /**
     * Se genera al pasar al elemento siguiente o anterior de la lista de navegación.
     */
    void onNavigationItemSelected(PoiMinicardView poiMinicardView, String id);

//endregion
}
