package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.layers.Layer;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Under Robolectric a GLSurfaceView never gets a surface, so its GL thread never calls the
 * renderer. Tests call the renderer's own entry points here, on the main thread, the way the GL
 * thread would (the GL calls themselves do nothing), and read what a frame drew.
 */
public final class MapFrames {
    private MapFrames() {
    }

    /** onSurfaceCreated and onSurfaceChanged with the view's size, as when the surface appears. */
    public static void surface(JGMapView view) {
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
    }

    public static void frame(JGMapView view) {
        view.renderer.onDrawFrame(null);
    }

    public static MapRenderer renderer(JGMapView view) {
        return view.renderer;
    }

    /** The layers of one draw list: 0 tiles, 1 routes, 2 labels. */
    public static ArrayList<Layer> layers(JGMapView view, int type) {
        ArrayList<Layer>[] lists = field(view.renderer, "layerLists");
        return lists[type];
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }
}
