/*
 * Keeps its own copy of the last MapState it was given and, on each update, records whether zoom,
 * rotation or the visible area changed since the previous one, and whether zooming further in or
 * out is still possible. It caches a resolution factor, which getResolution multiplies by the
 * current scale.
 */
package com.meldetec.library.extensions.map;

public class MapStateTracker {

    private MapState state = null;
    private boolean zoomInPossible = false;
    private boolean zoomOutPossible = false;
    private boolean gestureActive = false;
    private boolean viewChanged = true;
    private boolean zoomChanged = true;
    private boolean rotationChanged = true;
    private double resolutionFactor = 1;
    private float screenDensity;

    public MapStateTracker() {
        this(1);
    }

    public MapStateTracker(float screenDensity) {
        this.screenDensity = screenDensity;
    }


    /**
     * The flags are computed before copyFrom because they compare the old copy with the new state.
     * The first call only copies and sets the factor; the change flags keep their initial true and
     * both zoom-possible flags stay false.
     */
    public void update(MapState newState) {
        if (state==null) {
            state = new MapState();
            state.copyFrom(newState);
            resolutionFactor = state.getCenter().scaleFactor()/screenDensity;
        } else {
            zoomChanged = !state.hasSameZoom(newState);
            rotationChanged = !state.hasSameRotation(newState);
            viewChanged = rotationChanged || !state.isSameView(newState);
            state.copyFrom(newState);

            if (zoomChanged || viewChanged) {
                resolutionFactor = state.getCenter().scaleFactor()/screenDensity;
            }
            // Needs more than 0.001 of headroom; e.g. maxZoom 18 at zoom 17.9995 reports no zoom
            // in.
            zoomInPossible = newState.getMaxZoom()-newState.getZoom()>0.001;
            zoomOutPossible = newState.getZoom()-newState.getMinZoom()>0.001;
        }
    }

    public boolean isViewChanged() {
        return viewChanged;
    }

    public boolean isZoomChanged() {
        return zoomChanged;
    }

    public boolean isRotationChanged() {
        return rotationChanged;
    }

    /**
     * state is null until the first update, so this and the rotation accessors need update to have
     * run.
     */
    public double getResolution() {
        return resolutionFactor*state.getScale();
    }

    public double getCosRotation() {
        return state.getCosRotation();
    }

    public double getSinRotation() {
        return state.getSinRotation();
    }


    public MapState getState() {
        return state;
    }

    public boolean isZoomInPossible() {
        return zoomInPossible;
    }

    public boolean isZoomOutPossible() {
        return zoomOutPossible;
    }
}
