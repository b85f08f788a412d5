package com.meldetec.library.extensions.geo;

/**
 * Numeric constants and per-zoom resolutions for web mercator
 */

public class WebMercator {
    // Constants
    public static double pi = Math.PI;
    public static double twoPi = Math.PI*2.0;
    public static double halfPi = Math.PI*0.5;
    public static double quarterPi = Math.PI*0.25;
    public static double invLn2 = 1.0/Math.log(2.0);
    public static double[] resolutions;

    /**
     * Computes the resolution of every zoom level
     */
    public static double[] computeResolutions(){
        // There is one entry per zoom from 0 to 27. res[z] is 2^z divided by the mercator world
        // width, e.g. 1 / 40075016.69 at zoom 0.
        double[] res= new double[28];
        for (int i = 0; i < 28; i++) {
            res[i]= Math.pow(2, i) / 4.007501668557849E07;
        }
        return res;
    }


    static{
        // Filled once when the class loads, before any static use of resolutions.
        resolutions= computeResolutions();
    }

}
