/*
 * Extends Android's Paint and keeps its own copies of color, flags, alpha, stroke width, style and
 * text size, written on every overridden setter. The overridden getters return those copies rather
 * than querying the native paint. setPenStyle turns a PenStyle into a mask filter or transfer
 * mode. setMaskFilter records which kind of filter is set, so setStrokeWidth can rebuild a blur or
 * emboss filter when the width changes. The copy constructor and the SVG style builders read this
 * mirrored state, together with the dash settings and an optional Gradient.
 */
package net.soldavia.scribmasterlib.primitives;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.Serializable;

import net.soldavia.scribmasterlib.svgexport.SVGTool;
import net.soldavia.scribmasterlib.utils.BitmapHelper;

public class SMPaint extends Paint implements Serializable {

	private static final long serialVersionUID = -7958457299685653767L;
	public static final float STANDARD_BLUR_RADIUS = 5f;
	public final static int STANDARD_STROKEWIDTH=5;
	
	private Gradient gradient=null;
	private int  color = 0;
	private int  flags = ANTI_ALIAS_FLAG;
	private int alpha=255;
	private float strokeWidth = 1.0f;
	/**
	 * Starts at -1 and is changed only through its setter; nothing else in this class reads it.
	 */
	private float transformedStrokeWidth = -1.0f;
	private boolean dashed = false;
	/**
	 * Intervals last passed to setDashEffect, kept so the copy constructor and getSVGStrikeStyle
	 * can reuse them; null after clearDashEffect.
	 */
	protected float[] dashValues;
	private Style style = Style.STROKE;
	private PenStyle penStyle=PenStyle.DRAW;
	/**
	 * Kind of the current mask filter, kept by setMaskFilter; setStrokeWidth uses it to rebuild
	 * the filter.
	 */
	private MaskFilterType maskFilterType=MaskFilterType.NORMAL;
	private XferModeType xferModeType = XferModeType.NORMAL;
	float textSize=12;
	public Gradient getGradient() {
		return gradient;
	}

	public void setGradient(Gradient gradient) {
		this.gradient = gradient;
	}

	/**
	 * Reads back the native paint's defaults so the mirrored style, flags and width start in step
	 * with it.
	 */
	public SMPaint() {
		style = super.getStyle();
		flags = super.getFlags();
		strokeWidth = super.getStrokeWidth();
	}

	public SMPaint(int i) {
		super(i);
		this.flags = super.getFlags();
	}

	/**
	 * Copies the mirrored fields from the source after super(paint). Dashing is reapplied with the
	 * same intervals array, and the gradient comes from createChild on the source's gradient.
	 */
	@SuppressWarnings("deprecation")
	public SMPaint(SMPaint paint) {
		super(paint);
		this.color = paint.getColor();
		this.flags = paint.getFlags();
		this.strokeWidth = paint.getStrokeWidth();
		this.style = paint.getStyle();
		this.xferModeType=paint.xferModeType;
		this.maskFilterType = paint.maskFilterType;
		this.alpha = paint.alpha;
		this.penStyle=paint.getPenStyle();
		this.dashed=paint.dashed;
		this.setTextSize(paint.getTextSize());
		if(dashed) {
			this.setDashEffect(paint.dashValues);
		}
		if(paint.gradient!=null) {
			this.gradient=paint.gradient.createChild(paint.gradient);
		}
	}

	/**
	 * The dash pattern starts at phase 0.
	 */
	public void setDashEffect(float[] intervals) {
		dashed=true;
		this.dashValues=intervals;
		this.setPathEffect(new DashPathEffect(intervals, 0));
	}
	public void clearDashEffect() {
		dashed=false;
		dashValues=null;
		this.setPathEffect(null);
	}


	public float getTransformedStrokeWidth() {
		return transformedStrokeWidth;
	}

	public void setTransformedStrokeWidth(float transformedStrokeWidth) {
		this.transformedStrokeWidth = transformedStrokeWidth;
	}

	protected MaskFilter getEmbossFilter() {
		float[] direction = new float[] { 1, 1, 1 };
		float light = 0.5f;
		float specular = 6;
		float blur = 3.5f;
		return new EmbossMaskFilter(direction, light, specular, blur);
	}
	
	/**
	 * The blur radius equals the stroke width, floored at 1: width 0.5 gives radius 1, and width 8
	 * gives radius 8.
	 */
	protected MaskFilter getBlurFilter() {
		float newStrokeWidth = this.strokeWidth < 1 ? 1 : this.strokeWidth;
		return new BlurMaskFilter(newStrokeWidth, BlurMaskFilter.Blur.NORMAL);
	}

	/**
	 * The second setStrokeWidth(5.0f) runs after the density-based width, so the resulting width
	 * is 5 pixels.
	 */
	public static SMPaint getDefaultPaint(Context context) {
		SMPaint paint = new SMPaint();
        paint.setPenStyle(PenStyle.DRAW);
        paint.setStrokeWidth(BitmapHelper.getPixelsForDP(context,STANDARD_STROKEWIDTH));
        paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5.0f);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextSize(12);
		return paint;
	}	
	public static SMPaint getDefaultFillPaint() {
		SMPaint paint = new SMPaint();
        paint.setPenStyle(PenStyle.DRAW);
        paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(5.0f);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		return paint;
	}

	/**
	 * Builds an inline SVG stroke style from the mirrored color, width, alpha and dashes. Alpha
	 * 128 becomes 128 / 255 ≈ 0.502 for stroke-opacity. Intervals {10, 5} become
	 * "stroke-dasharray:10.0,5.0;".
	 */
	public String getSVGStrikeStyle() {
		StringBuilder style = new StringBuilder();
		int c = this.getColor();
		float alpha = this.getAlpha() / 255.0f;
		style.append("stroke:").append(SVGTool.getHexColor(c));
		style.append(";stroke-width:");
		style.append(this.getStrokeWidth() + "");
		style.append(";stroke-linejoin:round;stroke-linecap:round;stroke-opacity:").append(alpha).append(";");
		if(dashed && dashValues!=null) {
			style.append("stroke-dasharray:");
			for (int i=0;i<dashValues.length;i++) {
				style.append(dashValues[i]);
				if(i<dashValues.length-1) {
					style.append(',');
				}
			}
			style.append(';');
		}
		return style.toString();
	}

	/**
	 * With a gradient, the fill points to it by id and no fill-opacity is written. Otherwise the
	 * fill uses the hex color plus an opacity of alpha / 255.
	 */
	public String getSVGFillStyle() {
		StringBuilder style = new StringBuilder();
		int c = this.getColor();
		float alpha = this.getAlpha() / 255.0f;
		style.append("fill:");
		if(gradient!=null) {
			style.append("url(#").append(gradient.id).append(")");
		} else {
			style.append(SVGTool.getHexColor(c));
			style.append(";fill-opacity:").append(alpha);
		}
		return style.toString();
	}

	
	public static enum MaskFilterType implements Serializable {
		NORMAL, BLUR, EMBOSS
	}
	public static enum XferModeType implements Serializable {
		NORMAL, ERASER
	}
	/**
	 * BLUR and EMBOSS go to normal style and then get their own filter. ERASE sets CLEAR mode and
	 * keeps the current join and cap. Every variable-width mode goes to art mode, which also drops
	 * any dash effect. The style is recorded only after the paint has been set up.
	 */
	public void setPenStyle(PenStyle style) {
		switch (style) {
		case BLUR:
			this.setNormalStyle();
			this.setXfermode(null);
			this.setMaskFilter(this.getBlurFilter());
			break;
		case EMBOSS:
			this.setNormalStyle();
			this.setXfermode(null);
			this.setMaskFilter(this.getEmbossFilter());
			break;
		case ERASE:
			this.setEraserMode();
			break;
		case DRAW:
			this.setNormalStyle();
			break;
        default:
            setArtMode();
		}
		this.penStyle=style;
	}
	public PenStyle getPenStyle() {
		return penStyle;
	}
	
	@Override
	public void setDither(boolean value) {
		super.setDither(value);
		this.flags = super.getFlags();
	}

	@Override
	public MaskFilter getMaskFilter() {
		return super.getMaskFilter();
	}

	public void setEmbossStyle() {
		this.setNormalStyle();
		this.setMaskFilter(this.getEmbossFilter());
	}
	public void setBlurStyle() {
		this.setNormalStyle();
		this.setMaskFilter(this.getBlurFilter());
	}

	public void setTextSize(float textSize) {
		super.setTextSize(textSize);
		this.textSize=textSize;
	}

	/**
	 * Resets join, cap, mask filter and transfer mode, but keeps any dash effect, unlike
	 * setArtMode.
	 */
	public void setNormalStyle() {
		this.xferModeType = XferModeType.NORMAL;
		this.setStrokeJoin(Paint.Join.ROUND);
		this.setStrokeCap(Paint.Cap.ROUND);
		this.setMaskFilter(null);
		this.setXfermode(null);
	}
    public void setArtMode() {
        this.xferModeType = XferModeType.NORMAL;
        this.setStrokeJoin(Paint.Join.ROUND);
		this.setStrokeCap(Paint.Cap.ROUND);
        this.clearDashEffect();
		this.setMaskFilter(null);
		this.setXfermode(null);
    }
    /**
     * PorterDuff CLEAR makes drawn pixels transparent, which erases wherever the stroke lands.
     */
    public void setEraserMode() {
		this.xferModeType = XferModeType.ERASER;
		this.setMaskFilter(null);
		this.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

	/**
	 * Sets maskFilterType from the filter's class. A filter that is neither blur nor emboss leaves
	 * the previous type unchanged.
	 */
	@Override
	public MaskFilter setMaskFilter(MaskFilter maskfilter) {
		super.setMaskFilter(maskfilter);
		if(maskfilter==null) {
			maskFilterType = MaskFilterType.NORMAL;
		} else if(maskfilter instanceof BlurMaskFilter) {
			maskFilterType = MaskFilterType.BLUR;
		}else if(maskfilter instanceof EmbossMaskFilter) {
			maskFilterType = MaskFilterType.EMBOSS;
		}
		return maskfilter;
	}

	
	@Override
	public void setAntiAlias(boolean aa) {
		super.setAntiAlias(aa);
		this.flags = super.getFlags();
	}

	/**
	 * Reads the mirrored flags, which setFlags, setAntiAlias and setDither refresh from the native
	 * paint.
	 */
	public boolean getAntiAlias() {
		return (flags & Paint.ANTI_ALIAS_FLAG) != 0;
	}
	
	@Override
	public int getFlags() {
		return this.flags;
	}
	public void setAlpha(int a) {
		super.setAlpha(a);
		this.alpha=a;
		
	}
	@Override
	public void setFlags(int flags) {
		super.setFlags(flags);
		this.flags = super.getFlags();
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public void setStyle(Style style) {
		super.setStyle(style);
		this.style = style;
	}

	@Override
	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * A blur's radius depends on the width, so an active blur or emboss filter is rebuilt after
	 * the width changes. Going from width 2 to 10 under BLUR gives a new blur radius of 10.
	 */
	@Override
	public void setStrokeWidth(float width) {
		super.setStrokeWidth(width);
		this.strokeWidth = width;
		switch(maskFilterType) {
		case BLUR:
			setBlurStyle();
			break;
		case EMBOSS:
			setEmbossStyle();
			break;
		default:
		}
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		this.color=color;
	}
	
}
