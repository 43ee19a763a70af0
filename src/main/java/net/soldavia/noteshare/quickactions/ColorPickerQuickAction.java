/*
 * A popup color chooser with two tabs: a palette of ColorButtons, including up to six recent
 * colors, and an HSV mixer made of a hue strip and a saturation/value square. The chosen color
 * lives in currentColorHsv, and its alpha lives in alphaBar's 0–100 progress. Touches on the strip
 * or square write into that array, move the cursor or target marker, and report the color through
 * OnColorListener. On dismiss, a color not already among the recent ones is written into a
 * six-slot ring that PrefHandler persists. The constructor calls setColor last, so the listener is
 * already notified while the popup is being built.
 */
package net.soldavia.noteshare.quickactions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.preferences.PrefHandler;
import net.soldavia.tools.widgets.BetterPopupWindow;
import net.soldavia.tools.widgets.ColorButton;
import net.soldavia.tools.widgets.SeekbarWithIntervals;

public class ColorPickerQuickAction extends BetterPopupWindow {

    public ColorPickerQuickAction(View parent, Context context, int initialColor, boolean useFillColor,
            boolean usePipette, String title, OnColorListener listener) {
        super(parent);
        this.c = context;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.colorpicker, null);
        this.useFillColor = useFillColor;

        viewHue = root.findViewById(R.id.viewHue);
        viewSatVal = (HsvView) root.findViewById(R.id.viewSatBri);
        viewCursor = (ImageView) root.findViewById(R.id.cursor);
        viewTarget = (ImageView) root.findViewById(R.id.target);
        colorPickerContainer = (ViewGroup) root.findViewById(R.id.colorPickerContainer);
        colorsContainer = (ViewGroup) root.findViewById(R.id.colorsContainer);
        paletteButton = (RadioButton) root.findViewById(R.id.paletteButton);
        mixerButton = (RadioButton) root.findViewById(R.id.mixerButton);

        pipetteButton = (ImageButton) root.findViewById(R.id.pipetteButton);
        paletteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshTabs();
            }
        });
        mixerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshTabs();
            }
        });
        alphaBar = (SeekBar) root.findViewById(R.id.alphaBar);
        mixerAlphaBar = (SeekBar) root.findViewById(R.id.alphaBar2);

        // currentColorHsv is still all zeros here, so the square is first shaded for hue 0;
        // setColor at the end of the constructor sets the real hue.
        viewSatVal.setHue(getHue());

        ButtonFlat stopFillButton = (ButtonFlat) root.findViewById(R.id.stopFillButton);
        if (!useFillColor) {
            stopFillButton.setVisibility(View.GONE);
        }
        stopFillButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onStopFillMode();
                dismiss();
            }
        });

        if (title != null && title.length() > 0) {
            TextView view = (TextView) root.findViewById(R.id.title);
            view.setText(title);
            view.setVisibility(View.VISIBLE);
        }

        View.OnTouchListener listenerTouchHue = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Down, move and up are all handled, so a single tap also picks a hue; other
                // actions fall through and return false.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {

                    float y = event.getY();

                    if (y < 0.f) {
                        y = 0.f;
                    }

                    // Clamping to just under the height keeps the bottom edge at a hue slightly
                    // above 0 instead of exactly 0.
                    if (y > viewHue.getMeasuredHeight()) {
                        y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                    }

                    // Hue runs from 360 at the top to 0 at the bottom, for example a height of 360
                    // with y = 90 gives 360 - 1 × 90 = 270.
                    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;

                    // The top edge gives 360, which is the same hue as 0, so it is stored as 0 to
                    // keep the hue in [0, 360).
                    if (hue == 360.f) {
                        hue = 0.f;
                    }

                    setHue(hue);

                    // update view
                    viewSatVal.setHue(getHue());
                    moveCursor();

                    return true;

                }

                return false;
            }

        };

        viewHue.setOnTouchListener(listenerTouchHue);

        View.OnTouchListener listenerTouchSatVal = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0.f) {
                        x = 0.f;
                    }

                    if (x > viewSatVal.getMeasuredWidth()) {
                        x = viewSatVal.getMeasuredWidth();
                    }

                    if (y < 0.f) {
                        y = 0.f;
                    }

                    if (y > viewSatVal.getMeasuredHeight()) {
                        y = viewSatVal.getMeasuredHeight();
                    }

                    // Saturation rises left to right and value falls top to bottom, for example a
                    // 200×200 square touched at x = 50, y = 50 gives sat 0.25 and val 0.75.
                    float sat = 1.f / viewSatVal.getMeasuredWidth() * x;
                    float val = 1.f - 1.f / viewSatVal.getMeasuredHeight() * y;

                    // Hue is unchanged here, so only the target marker moves, and moveTarget
                    // reports the new color.
                    setSat(sat);
                    setVal(val);

                    // update view
                    moveTarget();

                    return true;

                }

                return false;
            }

        };

        viewSatVal.setOnTouchListener(listenerTouchSatVal);

        final ColorPickerQuickAction instance = this;
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    // Progress 0–100 is scaled to 0–255 and truncated, so 100 gives 255 and 50
                    // gives 127.
                    listener.onChangeAlpha(instance, (int) (progress * 2.55f), useFillColor);
                }

            }
        });
        mixerAlphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    // alphaBar is updated before the listener runs, so a getColor call made inside
                    // onChangeAlpha already carries the new alpha.
                    alphaBar.setProgress(progress);
                    listener.onChangeAlpha(instance, (int) (progress * 2.55f), useFillColor);
                }

            }
        });

        // Any ColorButton that is given this callback, palette or recent, makes its color the
        // picker's current color.
        ColorButton.ToolCallback callback = new ColorButton.ToolCallback() {
            @Override
            public void setColor(ColorButton me, int newColor) {
                instance.setColor(newColor);
            }
        };
        // Each of the six slots that has a stored color is shown, and lastRecentColor ends one
        // past the highest filled slot, for example stored slots 0–2 give 3, so the next new color
        // goes to slot 3.
        for (int i = 0; i < recentColors.length; i++) {
            recentColors[i] = ((ColorButton) root.findViewById(colorButtonIds[i]));
            Integer recentColor = PrefHandler.getRecentColor(i, context);
            if (recentColor != null) {
                recentColors[i].setColor(recentColor);
                recentColors[i].setVisibility(View.VISIBLE);
                lastRecentColor = i + 1;
            }
        }
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The slot index wraps modulo six, so with lastRecentColor at 6 the color
                // overwrites slot 0 and the counter moves to 7.
                if (!colorAlreadyInRecent(getColor())) {
                    recentColors[lastRecentColor % recentColors.length].setColor(getColor());
                    recentColors[lastRecentColor % recentColors.length].setVisibility(View.VISIBLE);
                    PrefHandler.setRecentColor(lastRecentColor % recentColors.length, getColor(), context);
                    lastRecentColor++;
                }
            }
        });

        // Each ColorButton that descend reaches gets the shared callback, which covers the recent
        // slots as well as any palette buttons in the layout.
        ColorButton.descend((ViewGroup) root, new ColorButton.ViewFunc() {
            @Override
            public void apply(View v) {
                if (v instanceof ColorButton) {
                    ((ColorButton) v).setCallback(callback);
                }
            }
        });

        pipetteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onPickColor(instance, useFillColor);
            }
        });
        // A disabled pipette stays visible but stops responding to clicks.
        if (!usePipette) {
            pipetteButton.setClickable(false);
        }
        // This runs last so that the alpha bars, markers and listener are ready before the first
        // color is applied and reported.
        setColor(initialColor);
    }

    /**
     * Shows the mixer when its radio button is checked, otherwise the palette, and copies alpha
     * from the tab being left into the tab being shown.
     */
    public void refreshTabs() {
        if (mixerButton.isChecked()) {
            colorPickerContainer.setVisibility(View.VISIBLE);
            colorsContainer.setVisibility(View.GONE);
            // The markers are placed from measured sizes, which the newly visible container has
            // only after layout, so the update is posted to run afterwards.
            colorPickerContainer.post(new Runnable() {

                @Override
                public void run() {
                    // update view
                    viewSatVal.setHue(getHue());
                    moveCursor();
                    moveTarget();

                }
            });
            mixerAlphaBar.setProgress(alphaBar.getProgress());
        } else {
            colorPickerContainer.setVisibility(View.GONE);
            colorsContainer.setVisibility(View.VISIBLE);
            alphaBar.setProgress(mixerAlphaBar.getProgress());
        }
    }

    /**
     * The whole ARGB value is compared, so the same RGB with a different alpha counts as a new
     * color.
     */
    public boolean colorAlreadyInRecent(int color) {
        boolean colorAlreadyInRecent = false;
        for (ColorButton colorButton : recentColors) {
            if (colorButton.getColor() == color) {
                colorAlreadyInRecent = true;
                break;
            }
        }
        return colorAlreadyInRecent;
    }

    public void setColor(int color) {

        // Alpha is scaled into progress and truncated, for example 255 gives 100 and 128 gives 50;
        // getColor later turns 50 back into 128.
        alphaBar.setProgress((int) (Color.alpha(color) / 2.55f));
        mixerAlphaBar.setProgress((int) (Color.alpha(color) / 2.55f));

        // colorToHSV keeps only the RGB part, so the alpha survives solely in the two bars set
        // above.
        Color.colorToHSV(color, currentColorHsv);

        viewSatVal.setHue(getHue());
        moveCursor();
        moveTarget();
    }

    protected void moveCursor() {

        // This is the inverse of the hue touch mapping, for example hue 90 on a height of 360
        // gives y = 270; hue 0 would give the bottom edge, so it is placed at the top instead.
        float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);

        if (y == viewHue.getMeasuredHeight()) {
            y = 0.f;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
        layoutParams.leftMargin = viewHue.getLeft() - colorPickerContainer.getPaddingLeft();
        // The cursor's vertical centre is placed on y, and the margins are measured from inside
        // the container's padding.
        layoutParams.topMargin = (int) (y + viewHue.getTop() - Math.floor(viewCursor.getMeasuredHeight() / 2) - colorPickerContainer.getPaddingTop());
        viewCursor.setLayoutParams(layoutParams);

        viewCursor.invalidate();
        // Every cursor move reports the current color, including moves caused by setColor.
        listener.onChangeColor(this, getColor(), useFillColor);

    }

    protected void moveTarget() {

        // The target is centred at (sat × width, (1 − val) × height) in the square, mirroring the
        // touch mapping.
        float x = getSat() * viewSatVal.getMeasuredWidth();
        float y = (1.f - getVal()) * viewSatVal.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
        layoutParams.leftMargin = (int) (x + viewSatVal.getLeft() - Math.floor(viewTarget.getMeasuredWidth() / 2) - colorPickerContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (y
                + viewSatVal.getTop() - Math.floor(viewTarget.getMeasuredHeight() / 2)
                - colorPickerContainer.getPaddingTop());
        viewTarget.setLayoutParams(layoutParams);
        viewTarget.invalidate();
        listener.onChangeColor(this, getColor(), useFillColor);
    }

    /**
     * Get the argb value of the currently selected color.
     *
     * @return the argb value of the currently selected color.
     */
    public int getColor() {
        // HSVToColor gives an opaque color, so only its RGB channels are kept; alpha is rounded
        // rather than truncated, for example progress 50 becomes 128.
        int rgb = Color.HSVToColor(currentColorHsv);
        // Alpha is read only from alphaBar; a move of mixerAlphaBar is copied into it.
        return Color.argb(Math.round(alphaBar.getProgress() * 2.55f), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /**
     * Index 0 holds hue in degrees, index 1 saturation and index 2 value, both in [0, 1].
     */
    private float getHue() {
        return currentColorHsv[0];
    }

    private float getSat() {
        return currentColorHsv[1];
    }

    private float getVal() {
        return currentColorHsv[2];
    }

    private void setHue(float hue) {
        currentColorHsv[0] = hue;
    }

    private void setSat(float sat) {
        currentColorHsv[1] = sat;
    }

    private void setVal(float val) {
        currentColorHsv[2] = val;
    }

    protected final Context c;
    protected final View viewHue;
    protected final HsvView viewSatVal;
    protected final ImageView viewCursor;
    protected final ImageView viewTarget;
    final ViewGroup colorPickerContainer;
    final ViewGroup colorsContainer;
    final RadioButton paletteButton;
    final RadioButton mixerButton;
    protected final ImageView pipetteButton;
    protected SeekbarWithIntervals widthBar = null;
    protected final SeekBar alphaBar;
    protected final SeekBar mixerAlphaBar;
    protected final OnColorListener listener;
    /**
     * Passed unchanged to each listener call, so the receiver can tell a fill color from a stroke
     * color.
     */
    boolean useFillColor = false;
    View v;
    /**
     * Holds the hue, saturation and value of the current color.
     */
    float[] currentColorHsv = new float[3];

    /**
     * Interface used to allow the creator of a color dialog to run some code when a color is chosen.
     */
    public interface OnColorListener {

        /**
         * Called when the selected color changes.
         */
        public void onChangeColor(ColorPickerQuickAction dialog, int color, boolean toStroke);

        /**
         * Called when the pipette button is clicked.
         */
        public void onPickColor(ColorPickerQuickAction dialog, boolean toStroke);

        /**
         * alpha is in 0–255, scaled from the seek bar's 0–100 progress.
         */
        public void onChangeAlpha(ColorPickerQuickAction dialog, int alpha, boolean useFillColor);

        /**
         * Called from the stop-fill button, which dismisses the popup right afterwards.
         */
        public void onStopFillMode();
    }

    /**
     * The six recent-color slots, in ring order.
     */
    final static int colorButtonIds[] = { R.id.recent1, R.id.recent2, R.id.recent3, R.id.recent4,
            R.id.recent5, R.id.recent6 };
    protected ColorButton[] recentColors = new ColorButton[colorButtonIds.length];
    /**
     * Only ever used modulo the slot count, so it names the next slot to overwrite.
     */
    protected int lastRecentColor = 0;

}
