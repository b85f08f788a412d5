package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.XmlAttributeReader;

public class TrackPoint {

  protected double x, y; // World coordinates of the actual point
  protected float elevation; // Point elevation
  /**
   * scale is the position along the track used for breaking and interpolation.
   */
  protected float scale;
  protected float width;
  protected float pitch;
  protected float angle; // Angle in radians

  public TrackPoint() {
    
  }

  public TrackPoint(XmlAttributeReader attributes) {
    this.x = attributes.getDouble("x", 0.0);
    this.y = attributes.getDouble("y", 0.0);
    this.elevation = attributes.getFloat("z", 0.0f);
    // A missing dh or d attribute gives -1.
    this.scale = attributes.getFloat("dh", -1.0f);
    this.width = attributes.getFloat("d", -1.0f);
    this.pitch = attributes.getFloat("p", 0.0f);
    // Converts degrees to radians (π/180).
    this.angle = (float)(attributes.getDouble("a", 0.0)*0.017453292519943295);
  }
  
  /**
   * Creates a new point interpolated between a start and an end point by scale.
   * Coordinates, elevation and width are interpolated linearly; pitch and angle
   * are taken from the end point.
   */
  public static TrackPoint interpolate(TrackPoint ini, TrackPoint end, float scale) {
    return interpolate(ini,end,scale,new TrackPoint());
  }
  
  /**
   * t = (scale-ini.scale)/(end.scale-ini.scale), so scales 10, 20 and 15 give t = 0.5. Equal end
   * scales give a NaN or infinite t. Passing reuse avoids an allocation.
   */
  public static TrackPoint interpolate(TrackPoint ini, TrackPoint end, float scale, TrackPoint reuse) {
    TrackPoint out = (reuse != null) ? reuse : new TrackPoint();
    float t = (scale-ini.scale)/(end.scale-ini.scale);
    out.x = ini.x+t*(end.x-ini.x);
    out.y = ini.y+t*(end.y-ini.y);
    out.elevation = ini.elevation+t*(end.elevation-ini.elevation);
    out.scale = scale;
    // Interpolate metrics
    out.width = ini.width+t*(end.width-ini.width);
    out.pitch = end.pitch;
    out.angle = end.angle;
    return out;
  }
  
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public float getElevation() {
		return elevation;
	}

	public float getScale() {
		return scale;
	}
	
	public float getWidth() {
		return width;
	}
}
