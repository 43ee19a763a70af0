/*
 * Maps a pen style to a drawing strategy: DRAW_SPEED, DRAW_PRESSURE and DRAW_SPEEDCAL get filled
 * outlines, DRAW_ART calligraphy ovals, DRAW_WETBRUSH and DRAW_PENCIL a bitmap stamp, and any
 * other style plain path drawing. The two stamp bitmaps are decoded from resources on first use
 * and then shared by every strategy that needs them. initFactory must run before the first
 * createDrawPathStrategy, since resources are read from the stored Context.
 */
package net.soldavia.scribmasterlib.strategies;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.soldavia.scribmasterlib.R;
import net.soldavia.scribmasterlib.primitives.PenStyle;
import net.soldavia.scribmasterlib.primitives.SMPath;

public class DrawPathStrategyFactory {

	protected static Context context = null;

	protected static Bitmap bArt = null;

	protected static Bitmap bWetbrush = null;

	protected static Bitmap bPencil = null;

	protected static BitmapFactory.Options bOptions = null;

	public static void initFactory(Context context) {
		DrawPathStrategyFactory.context = context;
	}

	public static IDrawPathStrategy createDrawPathStrategy(SMPath path,
			PenStyle pen) {

		if (bOptions == null) {
			bOptions = new BitmapFactory.Options();
			// Alpha-only bitmaps carry just the stamp shape; the color comes from the SRC_IN
			// filter the marker strategy applies.
			bOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
		}

		Resources res = context.getResources();

		if (pen == PenStyle.DRAW_SPEED || pen == PenStyle.DRAW_PRESSURE
				|| pen == PenStyle.DRAW_SPEEDCAL) {
			return new DrawPressureFilledPathStrategy(path);
		} else if (pen == PenStyle.DRAW_ART) {
			return new DrawCalliPathStrategy(path);
		} else if (pen == PenStyle.DRAW_WETBRUSH) {
			DrawPressureBitmapPathStrategy drawStrat = new DrawPressureBitmapPathStrategy(
					path);
			if (bWetbrush == null) {
				bWetbrush = BitmapFactory.decodeResource(res, R.drawable.brush,
						bOptions);
			}
			drawStrat.setPenBitmap(bWetbrush);
			return drawStrat;
		} else if (pen == PenStyle.DRAW_PENCIL) {
			DrawPressureBitmapPathStrategy drawStrat = new DrawPressureBitmapPathStrategy(
					path);
			if (bPencil == null) {
				bPencil = BitmapFactory.decodeResource(res, R.drawable.pencil,
						bOptions);
			}
			drawStrat.setPenBitmap(bPencil);
			return drawStrat;
		}

		return new DrawSimplePathStrategy(path);
	}

}
