/*
 * Holds a set of color-adjustment parameters and tone curves, converts them to and from a
 * property-list dictionary, and passes them to native code that edits bitmap pixels. Pixel work
 * uses a long handle: lockBitmap produces it, calcAutoExposureAndContrast and apply take it, and
 * unlockBitmap takes it last. reset is native and is called by the constructor and at the start of
 * every load, so the default values come from the native side.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public final class ColorAdjuster 
{
	static { _setupNative(); }
	private native static void _setupNative();

	public static final class RGBAColor implements Cloneable {
		public double r;
		public double g;
		public double b;
		public double a;

		@Override
		public RGBAColor clone() {
			RGBAColor color = null;
			try {
				color = (RGBAColor)super.clone();
			} catch(Exception ignore) {}
			return color;
		}
	};

	/**
	 * Static initializers run in textual order, so the native setup block above has run before
	 * this count is read. Every CurvesControlPoints array is sized from it.
	 */
	public static final int MAX_CURVES_CONTROL_POINTS = getMaxCurvesControlPoints();
	public static native int getMaxCurvesControlPoints();


	public static final class Point {
		public double x;
		public double y;
	};

	/**
	 * A fixed-capacity list: every Point is allocated once in the constructor and reused, and
	 * mSize says how many are in use. get checks the index against mSize, not against the
	 * capacity.
	 */
	public static final class CurvesControlPoints {
		private Point mPoints[] = new Point[MAX_CURVES_CONTROL_POINTS];
		private int mSize;

		public int size() { return mSize; }
		public Point get(int idx) {
			if(idx < 0 || idx >= mSize) {
				throw new IndexOutOfBoundsException();
			}

			return mPoints[idx];
		}

		/**
		 * A request above capacity is cut to capacity. Shrinking and regrowing reuses the same
		 * Point objects, so slots past an earlier size keep their old values until overwritten.
		 */
		public void setSize(int size) {
			mSize = Math.min(MAX_CURVES_CONTROL_POINTS, size);
		}

		public CurvesControlPoints() {
			for(int i = 0; i < mPoints.length; i++) {
				mPoints[i] = new Point();
			}
		}
	}

	public double Contrast;
	public double Brightness;
    public double RangeStart;
    public double RangeEnd;
	public double Gamma;
	public double Highlights;
	public double Shadows;
	public double Saturation;
	public double WhiteBalance;
	public double Tint;
	public double Vibrance;
	public double AutoBrightness;
	public double AutoContrast;
	public double AutoLevel;
	public double AutoTintLevel;
	public RGBAColor AutoTint = new RGBAColor();
	public double OffsetRed;
	public double OffsetGreen;
	public double OffsetBlue;

	public CurvesControlPoints CurvesControlPoints = new CurvesControlPoints();
	public CurvesControlPoints CurvesControlPointsRGB[] = new CurvesControlPoints[3];

	/**
	 * The three per-channel curve sets are allocated before reset runs, so no slot of
	 * CurvesControlPointsRGB is null by then.
	 */
	public ColorAdjuster() {
		for(int i = 0;i < CurvesControlPointsRGB.length;i++) {
			CurvesControlPointsRGB[i] = new CurvesControlPoints();
		}

		reset();
	}
	
	/**
	 * Both keys are required: a missing one makes objectForKey return null and the unboxing
	 * throws.
	 */
	void deserializePoint(NSDictionary dic,Point pnt)
	{
		pnt.x = ((NSNumber)dic.objectForKey("X")).doubleValue();
		pnt.y = ((NSNumber)dic.objectForKey("Y")).doubleValue();
	}

	private NSDictionary serializePoint(Point p)
	{
		NSDictionary res = new NSDictionary();
		res.put("X",new NSNumber(p.x));
		res.put("Y",new NSNumber(p.y));
		return res;
	}
	
	/**
	 * Every scalar key is mandatory, while the Curves entry is optional. A count outside 1 to
	 * MAX_CURVES_CONTROL_POINTS skips that curve and leaves it as reset set it. A null dictionary
	 * returns right after reset, so it yields pure defaults.
	 */
	public void loadFromNSDictionary(NSDictionary dic)
	{
		reset();
		
		if(dic==null)
			return;
		
		AutoBrightness = ((NSNumber)dic.objectForKey("AutoBrightness")).doubleValue();
		AutoContrast = ((NSNumber)dic.objectForKey("AutoContrast")).doubleValue();
		AutoLevel = ((NSNumber)dic.objectForKey("AutoLevel")).doubleValue();
		AutoTintLevel = ((NSNumber)dic.objectForKey("AutoTintLevel")).doubleValue();
		Contrast = ((NSNumber)dic.objectForKey("Contrast")).doubleValue();
		Brightness = ((NSNumber)dic.objectForKey("Brightness")).doubleValue();

        RangeStart = ((NSNumber)dic.objectForKey("RangeStart")).doubleValue();
        RangeEnd = ((NSNumber)dic.objectForKey("RangeEnd")).doubleValue();
		
		Gamma = ((NSNumber)dic.objectForKey("Gamma")).doubleValue();
		Highlights = ((NSNumber)dic.objectForKey("Highlights")).doubleValue();
		Shadows = ((NSNumber)dic.objectForKey("Shadows")).doubleValue();
		Saturation = ((NSNumber)dic.objectForKey("Saturation")).doubleValue();
		WhiteBalance = ((NSNumber)dic.objectForKey("WhiteBalance")).doubleValue();
		Tint = ((NSNumber)dic.objectForKey("Tint")).doubleValue();
		Vibrance = ((NSNumber)dic.objectForKey("Vibrance")).doubleValue();
		OffsetRed = ((NSNumber)dic.objectForKey("OffsetRed")).doubleValue();
		OffsetGreen = ((NSNumber)dic.objectForKey("OffsetGreen")).doubleValue();
		OffsetBlue = ((NSNumber)dic.objectForKey("OffsetBlue")).doubleValue();
		
		NSDictionary curves = (NSDictionary)dic.objectForKey("Curves");		
		
		if(curves!=null)
		{
			int curvesCount = ((NSNumber)curves.objectForKey("ControlPointsCount")).intValue();

			if(curvesCount>0 && curvesCount<=MAX_CURVES_CONTROL_POINTS)
			{
				CurvesControlPoints.setSize(curvesCount);
				
				for (int i = 0; i < curvesCount; i++) 
				{
					String pointKey = String.format("Point%d", i);
					deserializePoint((NSDictionary)curves.objectForKey(pointKey), CurvesControlPoints.get(i));
				}				
			}
			
			for (int j = 0; j < CurvesControlPointsRGB.length; j++)
			{
				curvesCount = ((NSNumber)curves.objectForKey(String.format("ControlPointsRGBCount%d",j))).intValue();

				if (curvesCount>0 && curvesCount<=MAX_CURVES_CONTROL_POINTS)
				{
					CurvesControlPointsRGB[j].setSize(curvesCount);					
					
					for (int i = 0; i < curvesCount; i++) 
					{
						// The channel index is one digit, 0 to 2, and the point index follows with
						// no separator: channel 2, point 5 gives "PointRGB25". Because the channel
						// is always one digit, "PointRGB112" can only be channel 1, point 12.
						String pointKey = String.format("PointRGB%d%d", j, i);
						deserializePoint((NSDictionary)curves.objectForKey(pointKey), CurvesControlPointsRGB[j].get(i));
					}					
				}
			}
		}
	}
	
	/**
	 * Writes the keys that loadFromNSDictionary reads, including curves with zero points; on
	 * reload a zero count fails the range check and that curve keeps its reset value.
	 */
	public NSDictionary toNSDictionary()
	{
		NSDictionary res = new NSDictionary();
		NSDictionary curves = new NSDictionary();
		
		curves.put("ControlPointsCount", new NSNumber(CurvesControlPoints.size()));
		
		for (int i = 0; i < CurvesControlPoints.size(); i++) 
		{
			Point pnt = CurvesControlPoints.get(i);
			curves.put(String.format("Point%d", i), serializePoint(pnt));
		}
		
		for (int j = 0; j < CurvesControlPointsRGB.length; j++) 
		{
			curves.put(String.format("ControlPointsRGBCount%d",j), Integer.valueOf(CurvesControlPointsRGB[j].size()));

			for (int i = 0; i < CurvesControlPointsRGB[j].size(); i++) 
			{
				Point pnt = CurvesControlPointsRGB[j].get(i);
				curves.put(String.format("PointRGB%d%d", j, i), serializePoint(pnt));
			}
		}

		res.put("AutoContrast", new NSNumber(AutoContrast));
		res.put("AutoBrightness", new NSNumber(AutoBrightness));
		res.put("AutoLevel", new NSNumber(AutoLevel));
		res.put("AutoTintLevel", new NSNumber(AutoTintLevel));
		res.put("Contrast", new NSNumber(Contrast));
		res.put("Brightness", new NSNumber(Brightness));

        res.put("RangeStart", new NSNumber(RangeStart));
        res.put("RangeEnd", new NSNumber(RangeEnd));

		res.put("Gamma", new NSNumber(Gamma));
		res.put("Highlights", new NSNumber(Highlights));
		res.put("Shadows", new NSNumber(Shadows));
		res.put("Saturation", new NSNumber(Saturation));
		res.put("WhiteBalance", new NSNumber(WhiteBalance));
		res.put("Tint", new NSNumber(Tint));
		res.put("Vibrance", new NSNumber(Vibrance));
		res.put("OffsetRed", new NSNumber(OffsetRed));
		res.put("OffsetGreen", new NSNumber(OffsetGreen));
		res.put("OffsetBlue", new NSNumber(OffsetBlue));
		
		res.put("Curves", curves);
		
		return res;		
	}
	
	public native long lockBitmap(@NonNull Bitmap bitmap);
	public native boolean unlockBitmap(long bitmapData);
	public native boolean calcAutoExposureAndContrast(long bitmapData);
	public native void reset();
	private native boolean apply(long bitmapData,boolean localThumb);
	/**
	 * The public overload always passes false for the native method's localThumb flag.
	 */
	public boolean apply(long bitmapData)
	{
		return apply(bitmapData,false);
	}
}
