/*
 * Draws a rotating compass dial as an ImageView and reports taps on markers placed around its rim.
 * Callers set the dial rotation in degrees, the sensor accuracy and a list of bearing markers.
 * onSizeChanged derives the center and a set of nested radii from the view size. onDraw uses them
 * to paint fixed indicators in screen space, then hash marks, markers and cardinal labels in the
 * rotated dial frame, storing each marker's position as it goes. onTouchEvent undoes the rotation
 * on the touch point, compares it with those stored positions and passes the tag of the marker
 * under the finger to the SelectedMarkerListener.
 */
package com.brarano.cabin.compass;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brarano.cabin.R;
import com.brarano.utils.BuildUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A compass widget that draws a dial with markers on it.
 */
public class CompassView extends ImageView {

    private static final String TAG = CompassView.class.getSimpleName();

    /**
     * When true, the top indicator is red only for unreliable accuracy; when false it is always
     * red.
     */
    private static final boolean TOP_INDICATES_ACCURACY = true;


    /**
     * Static, so every CompassView shares one array and each init overwrites it with the same
     * resource; onDraw spaces its entries evenly around the dial.
     */
    private static String[] mLabels;

    /**
     * Kept in insertion order; a marker's x and y stay 0 until the first draw after it is added.
     */
    private List<CompassMarker> compassPoints = new ArrayList<>();

    // X, Y coordinates for the center of the dial. This will be set during onSizeChanged().
    float mDialCenterX;
    float mDialCenterY;

    // Radius of the compass dial
    float mDialRadius;

    //Radius of drawing the outer ring
    float mDialMarkerDrawRadius;

    // Various elements of the dial that are common to all modes.
    float mDialInnerHashRadius;
    float mDialCardinalLabelRadius; // NSEW labels
    private float labelFontSize;

    /**
     * Length of the grey indicator lines drawn above and below the shaded center circle.
     */
    private float verticalMiddleLength;
    /**
     * Radius of the shaded center circle and the offset where the grey indicators start; it is
     * clamped in onSizeChanged.
     */
    private float verticalMiddleDistance;
    /**
     * onMeasure and onSizeChanged reserve exactly this much height above the dial so the top
     * indicator fits.
     */
    private float verticalTopLength;
    /**
     * Marker circle radius in pixels; it also sets the marker label text size and the touch hit
     * radius.
     */
    private float markerSizeRadius;
    /**
     * Length of each arm of the center plus sign, measured from the center.
     */
    private float centerPlusRadius;

    // Paint objects.
    private int mGroupMarkerBackgroundColor;
    private Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mGroupMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCompassCardinalLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint halfMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markCardinalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Outer dial marks/numbers.
    float mDialCardinalMarkLength;
    float mDialSmallMarkLength;

    // Dial rotation, in degrees.
    private float mDialRotation = 0;

    /**
     * May be null, in which case a release over a marker selects nothing.
     */
    private SelectedMarkerListener mSelectedMarkerListener = null;

    /**
     * Receives every touch event; its listener claims ACTION_DOWN so the view keeps getting the
     * rest of the gesture.
     */
    private GestureDetector mTapDetector;

    private int[] mPrimaryColors; // From R.array.compass_primary_colors

    /**
     * Scratch rectangle for text bounds, reused on every draw.
     */
    private Rect mRect = new Rect();

    /**
     * Holds a SensorManager accuracy status; the default 0 equals SENSOR_STATUS_UNRELIABLE, so the
     * top indicator starts red.
     */
    private int mAccuracy;

    /**
     * Each constructor runs init after the superclass is set up; init reads only resources, never
     * attrs.
     */
    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Initialize resources. Colors, gradients, stroke widths, shadow layers.
     *
     * @param context The context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(Context context) {

        // The paint used for directional marks
        mMarkerPaint.setStyle(Paint.Style.FILL);

        // The paint for the cardinal labels (N, S, E, W, ...)
        labelFontSize = context.getResources().getDimension(R.dimen.compass_cardinal_point_label_size);
        mCompassCardinalLabelPaint.setColor(0xFF4D4D4D);
        mCompassCardinalLabelPaint.setTextSize(labelFontSize);

        // Cardinal labels (N, NE, E, SE, ...)
        mLabels = context.getResources().getStringArray(R.array.compass_cardinal_labels);

        // The plus sign at the center of the dial
        plusPaint.setColor(0xFF9B9B9B);
        plusPaint.setStrokeWidth(1);

        // Shaded inner circle
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0xFFEDEDED);
        // Shadow with zero offset, so it spreads evenly around the shaded circle.
        shadePaint.setShadowLayer(getResources().getDimension(R.dimen.compass_inner_dial_shadow_thickness), 0, 0, 0xFFCCCCCC);
        // Puts the whole view on a software layer, which shadow layers on drawn shapes rely on
        // under hardware acceleration; setLayerType exists only from Honeycomb, hence the check.
        if (BuildUtils.isHoneycombOrGreater()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, shadePaint);
        }

        // Middle vertical indicator
        middlePaint.setColor(0xFF808080);
        middlePaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_vertical_middle_width));
        verticalMiddleLength = getResources().getDimension(R.dimen.compass_vertical_middle_length);

        // Top vertical indicator (colored by accuracy when drawn)
        topPaint.setColor(0xFF4D4D4D);
        topPaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_vertical_top_width));
        verticalTopLength = getResources().getDimension(R.dimen.compass_vertical_top_length);

        // Size of the outer marker points
        markerSizeRadius = getResources().getDimension(R.dimen.compass_marker_size);

        markerLabelPaint.setColor(Color.WHITE);
        // Sized from the initial marker radius so short labels fit inside a marker circle;
        // setMarkerSize does not change it.
        markerLabelPaint.setTextSize(markerSizeRadius);

        // Outline of the labeled group markers
        mGroupMarkerPaint.setStyle(Paint.Style.STROKE);
        mGroupMarkerPaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_group_marker_stroke_width));
        mGroupMarkerBackgroundColor = Color.BLACK;

        // Colors for the sweep-gradient outline of labeled markers; SweepGradient needs at least
        // two colors, so the array needs at least two entries, and any non-color entry reads as 0,
        // transparent.
        TypedArray primaryColorsTyped = getResources().obtainTypedArray(R.array.compass_primary_colors);
        mPrimaryColors = new int[primaryColorsTyped.length()];
        for (int i = 0; i < primaryColorsTyped.length(); i++) {
            mPrimaryColors[i] = primaryColorsTyped.getColor(i, 0);
        }
        // Returns the TypedArray to the framework; it must not be read after this.
        primaryColorsTyped.recycle();

        markCardinalPaint.setColor(0xFF4D4D4D);
        markCardinalPaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_dial_cardinal_mark_width));
        mDialCardinalMarkLength = getResources().getDimension(R.dimen.compass_dial_cardinal_mark_length);

        markPaint.setColor(0xFF4D4D4D);
        markPaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_dial_small_mark_width));
        halfMarkPaint.setColor(0xFFB2B2B2);
        halfMarkPaint.setStrokeWidth(getResources().getDimension(R.dimen.compass_dial_small_mark_width));
        // Small and half marks share this length; onSizeChanged starts the hash ring this far
        // inside the dial radius so these marks end exactly on it.
        mDialSmallMarkLength = getResources().getDimension(R.dimen.compass_dial_small_mark_length);

        // A detector to report user taps on the outer marker points
        mTapDetector = new GestureDetector(context, new TapDetector());
    }

    /**
     * onDown returning true makes the detector report true on ACTION_DOWN, and onTouchEvent
     * returns that, so the framework keeps sending MOVE and UP events here.
     */
    protected class TapDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mTapDetector.onTouchEvent(event);

        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();
        CompassMarker marker;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Hit radius is 1.5 times the marker radius, e.g. 24 px for a 16 px marker,
                // measured against positions stored by the last draw.
                marker = findNearestMarker(x, y, markerSizeRadius * 1.5F);
               if (marker != null) {
                    marker.setTouching(true);
                } break;
            case MotionEvent.ACTION_CANCEL:
                marker = findNearestMarker(x, y, markerSizeRadius * 1.5F);
                if (marker != null) {
                    marker.setTouching(false);
                }break;
            case MotionEvent.ACTION_UP:
                marker = findNearestMarker(x, y, markerSizeRadius * 1.5F);
                // Selection and clearing of the highlight both happen only when a listener is set.
                if (marker != null && mSelectedMarkerListener != null) {
                    mSelectedMarkerListener.onMarkerSelected(marker.tag);
                    marker.setTouching(false);
                }
                // The release is always reported as handled, even when no marker is hit.
                result=true;
                break;

        }
        return result;
    }

    /**
     * Returns the marker closest to a point given in view coordinates, or null when there are no
     * markers or the closest is at least closeness away.
     */
    private CompassMarker findNearestMarker(float x, float y, float closeness) {
        CompassMarker closest = null;
        double distance = Double.MAX_VALUE;

        // Undo the dial rotation so the touch point is in the same frame as the marker positions.
        double rotation = 0d - Math.toRadians(mDialRotation);
        // Rotates the touch point by minus the dial rotation about the center. Example: rotation
        // 90 and a touch at (cx + r, cy) give cos 0 and sin -1, so the result is (cx, cy - r), the
        // dial-frame top where a bearing 0 marker is stored.
        float _x = (float) ((Math.cos(rotation) * (x - mDialCenterX) - Math.sin(rotation) * (y - mDialCenterY)) + mDialCenterX);
        float _y = (float) ((Math.sin(rotation) * (x - mDialCenterX) + Math.cos(rotation) * (y - mDialCenterY)) + mDialCenterY);

        for (CompassMarker m : compassPoints) {
            // Only a strictly smaller distance replaces the current best, so on a tie the earlier
            // marker in the list wins.
            double localDistance = Math.sqrt(Math.pow((m.x - _x), 2) + Math.pow((m.y - _y), 2));
            if (localDistance < distance) {
                distance = localDistance;
                closest = m;
            }
        }
        return distance < closeness ? closest : null;
    }

    /**
     * Drawing size and hit radius change at once, but the radii computed in onSizeChanged keep the
     * old value until the next size change; no redraw is requested.
     */
    public void setMarkerSize(float markerSizePx) {
        markerSizeRadius = markerSizePx;
    }

    /**
     * Bearing is in degrees clockwise from the dial's top; a non-null label draws a group marker,
     * which uses neither color nor photo.
     */
    public void addMarker(float bearing, int color, float size, String label, Object tag, Bitmap profilePhoto) {
        compassPoints.add(new CompassMarker(label, bearing, color, size, tag, profilePhoto));
        // Only markers with a photo request a redraw here; others appear at the next invalidate,
        // e.g. from setDialRotation.
        if (profilePhoto != null) {
            invalidate();
        }
    }

    /**
     * Requests no redraw, so the old markers stay on screen until the next draw.
     */
    public void clearAllMarkers() {
        compassPoints.clear();
    }

    public void setSelectedMarkerListener(SelectedMarkerListener listener) {
        mSelectedMarkerListener = listener;
    }

    /**
     * Receives the tag given to addMarker for the marker released under the finger.
     */
    public interface SelectedMarkerListener {
        void onMarkerSelected(Object tag);
    }

    /**
     * Set the rotation of the dial, in degrees.
     *
     * @param rotation the angle of rotation of the dial
     * @throws IllegalArgumentException if rotation is NaN
     */
    public void setDialRotation(float rotation) {
        // A NaN angle would turn every rotated coordinate in onDraw and findNearestMarker into
        // NaN.
        if (Float.isNaN(rotation)) {
            throw new IllegalArgumentException("NaN is not a valid rotation!");
        }
        mDialRotation = rotation;
        invalidate();
    }

    /**
     * Get the current dial rotation
     *
     * @return the current dial rotation
     */
    public float getDialRotation() {
        return mDialRotation;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Choose a size based on our measure spec

        final int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w;
        if (BuildUtils.isHoneycombOrGreater()) {
            w = resolveSizeAndState(minw, widthMeasureSpec, 1);
        } else {
            w = resolveSize(minw, widthMeasureSpec);
        }

        // Measured width based on width measure spec
        final int size = MeasureSpec.getSize(w);

        // Asks for a square dial as wide as the resolved width plus the strip above it for the top
        // indicator; getSize strips the state bits that resolveSizeAndState may add to w.
        final int minh = getPaddingTop() + getPaddingBottom() + size + (int) verticalTopLength;
        int h;
        if (BuildUtils.isHoneycombOrGreater()) {
            h = resolveSizeAndState(minh, heightMeasureSpec, 0);
        } else {
            h = resolveSize(minh, heightMeasureSpec);
        }

        setMeasuredDimension(w, h);
    }

    /**
     * Derives every layout value from the view size, with radii nested from the outside in: marker
     * ring, dial, hash ring, label ring.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Constrain the dial to the smallest dimension (width/height) we have to work with, minus padding
        float widthAvailableSpace = w - (getPaddingLeft() + getPaddingRight());
        float heightAvailableSpace = h - (getPaddingTop() + getPaddingBottom() + verticalTopLength);
        // Example with no padding, w 400, h 440 and top length 20: available space 400. With
        // marker radius 16, stroke 2, small mark 10 and label size 24, the marker ring is 200 - 18
        // = 182, the dial 166, the hash ring 156 and the label ring 132.
        float availableSpace = (heightAvailableSpace < widthAvailableSpace) ? heightAvailableSpace : widthAvailableSpace;

        // Radius at which the markers are drawn
        mDialMarkerDrawRadius = (availableSpace / 2) - (markerSizeRadius + getResources().getDimension(R.dimen.compass_group_marker_stroke_width));

        // The compass dial radius (used for the degree marks)
        mDialRadius = mDialMarkerDrawRadius - markerSizeRadius;

        // Inner dial hash marks radius
        mDialInnerHashRadius = mDialRadius - mDialSmallMarkLength;

        // Cardinal point label radius (N, S, E, W, NW, SW, ...)
        mDialCardinalLabelRadius = mDialInnerHashRadius - getResources().getDimension(R.dimen.compass_cardinal_point_label_size);

        // Puts the top of the hash ring at paddingTop + verticalTopLength, so the top indicator
        // drawn upward from it fills the reserved strip; with the numbers above, centerY is 176.
        mDialCenterY = getPaddingTop() + verticalTopLength + (mDialInnerHashRadius);

        // Centered in the horizontal space even when height is the limiting side.
        mDialCenterX = getPaddingLeft() + (widthAvailableSpace / 2);

        verticalMiddleDistance = getResources().getDimension(R.dimen.compass_vertical_middle_distance);
        // Keeps the shaded circle and grey indicators within half the hash ring, e.g. at most 78
        // px for a 156 px ring.
        if (verticalMiddleDistance > mDialInnerHashRadius / 2) {
            verticalMiddleDistance = mDialInnerHashRadius / 2;
        }

        centerPlusRadius = getResources().getDimension(R.dimen.compass_center_plus_radius);
        // Keeps the plus sign inside the shaded circle, at most half its radius.
        if (centerPlusRadius > verticalMiddleDistance / 2) {
            centerPlusRadius = verticalMiddleDistance / 2;
        }

        Log.d(TAG, "W: " + w + ", H: " + h + "midX: " + mDialCenterX + "midY: " + mDialCenterY);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The saved count lets restoreToCount at the end return the canvas to its state before
        // this method, whatever the nested saves below do.
        int saveCount = canvas.save();

        // Everything drawn after the restore below is in the dial frame, turned by mDialRotation
        // around the center.
        canvas.rotate(mDialRotation, mDialCenterX, mDialCenterY);

        canvas.save();

        float centerX = mDialCenterX;
        float centerY = mDialCenterY;

        // Cancels the dial rotation so the fixed instruments are drawn in screen space; the
        // matching restore returns to the rotated frame.
        canvas.rotate(0f - mDialRotation, centerX, centerY);

        // Shaded inner circle
        canvas.drawCircle(centerX, centerY, verticalMiddleDistance, shadePaint);

        // Horizontal center plus line
        canvas.drawLine(centerX - centerPlusRadius, centerY, centerX + centerPlusRadius, centerY, plusPaint);

        // Vertical center plus line
        canvas.drawLine(centerX, centerY - centerPlusRadius, centerX, centerY + centerPlusRadius, plusPaint);

        // Middle Vertical indicator (grey)
        canvas.drawLine(centerX, centerY - verticalMiddleDistance,
                centerX, centerY - verticalMiddleDistance - verticalMiddleLength, middlePaint);

        // Middle Vertical indicator (grey)
        canvas.drawLine(centerX, centerY + verticalMiddleDistance,
                centerX, centerY + verticalMiddleDistance + verticalMiddleLength, middlePaint);

        // Top vertical indicator, colored by compass accuracy
        if (mAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || !TOP_INDICATES_ACCURACY) {
            // Any status outside the four checked keeps topPaint's previous color, at first the
            // grey set in init.
            topPaint.setColor(0xFFFF0000);
        } else if (mAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            topPaint.setColor(0xFFFFCC00);
        } else if (mAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            topPaint.setColor(0xFFFFFF00);
        } else if (mAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            topPaint.setColor(0xFF00FF00);
        }

        // Top vertical indicator
        canvas.drawLine(centerX, centerY - mDialInnerHashRadius,
                centerX, centerY - mDialInnerHashRadius - verticalTopLength, topPaint);

        // End stationary instruments

        canvas.restore();

        // Draw all of the marks for the magnetic compass
        int NumberOfMarks = 64;
        // 64 marks give 5.625 degree spacing; indices that are multiples of 16 are the four
        // cardinal ticks.
        for (int i = 0; i < NumberOfMarks; i++) {

            // Mark i sits i * 5.625 degrees counterclockwise from the top: i 0 gives 180 and
            // rotation -pi, so sin 0 and cos -1 put it at (cx, cy - hash radius); i 16 lands on
            // the left.
            float currentDegreeMark = 180f - (i * (360f / NumberOfMarks));

            double rotation = 0f - Math.toRadians(currentDegreeMark);

            // Find mark x, y
            float _x = (float) (centerX + mDialInnerHashRadius * Math.sin(rotation));
            float _y = (float) (centerY + mDialInnerHashRadius * Math.cos(rotation));

            // Rotate so we can use the vertical axis for the hashes
            canvas.save();
            // Turning by the same angle about the mark makes the line drawn downward from it point
            // outward; at i 0 the 180 degree turn sends it up toward the rim.
            canvas.rotate(currentDegreeMark, _x, _y);

            Paint finalPaint = markPaint;
            float paintLength = mDialSmallMarkLength;
            // Cardinal marks are longer and darker; other odd marks use the lighter halfMarkPaint
            // and even ones markPaint.
            if (i % 16 == 0) {
                paintLength = mDialCardinalMarkLength;
                finalPaint = markCardinalPaint;
            } else if (i % 2 == 1) {
                finalPaint = halfMarkPaint;
            }

            canvas.drawLine(_x, _y, _x, _y + paintLength, finalPaint);

            canvas.restore();
        }

        // Draw the markers
         for (CompassMarker m : compassPoints) {

            // Bearing 0 gives rotation -pi, the top of the marker ring; bearing 90 gives sin 1 and
            // cos 0, the right side, so bearings run clockwise.
            double rotation = 0f - Math.toRadians(m.bearing + 180.0f);

            // Find point on the circle
            float _x = (float) (centerX + mDialMarkerDrawRadius * Math.sin(rotation));
            float _y = (float) (centerY + mDialMarkerDrawRadius * Math.cos(rotation));

            // Stored in dial-frame coordinates, the frame findNearestMarker maps touches into.
            m.x = _x;
            m.y = _y;

            canvas.save();

            // Rotate back so the marker is drawn upright regardless of dial rotation
            canvas.rotate(0f - mDialRotation, _x, _y);

            mMarkerPaint.setStyle(Paint.Style.FILL);
            mMarkerPaint.setShader(null); //Make sure circle is not a gradient color (reused paint object)

            // Labeled markers get a filled circle, a gradient ring and centered text; when touched
            // the fill is white and 1.33 times larger.
            if (m.label != null) {
                if (m.touchState) {
                    mMarkerPaint.setColor(Color.WHITE);
                    canvas.drawCircle(_x, _y, markerSizeRadius *1.33f, mMarkerPaint);
                } else {
                    mMarkerPaint.setColor(mGroupMarkerBackgroundColor);
                    canvas.drawCircle(_x, _y, markerSizeRadius, mMarkerPaint);
                }

                // Gradient outline
                mGroupMarkerPaint.setShader(new SweepGradient(_x, _y, mPrimaryColors, null));
                canvas.drawCircle(_x, _y, markerSizeRadius, mGroupMarkerPaint);

                // Shifting left by half the text width and putting the baseline half the bounds
                // height below the center roughly centers the label.
                markerLabelPaint.getTextBounds(m.label, 0, m.label.length(), mRect);
                float dx = mRect.width() / 2;
                float dy = mRect.height() / 2;
                canvas.drawText(m.label, _x - dx, _y + dy, markerLabelPaint);

            } else {
                // Draw the 'touched-state' circle
                if (m.touchState) {
                    // The white halo is drawn first, so the colored fill covers its middle and
                    // leaves a ring.
                    mMarkerPaint.setColor(Color.WHITE);
                    canvas.drawCircle(_x, _y, markerSizeRadius *1.25f, mMarkerPaint);
                }
                mMarkerPaint.setColor(m.color);
                canvas.drawCircle(_x, _y, markerSizeRadius, mMarkerPaint);
                if (m.photo != null) {
                    // The bitmap is drawn unscaled, its top-left corner inset by the group stroke
                    // width from the marker's bounding square.
                    canvas.drawBitmap(m.photo, _x - markerSizeRadius + mGroupMarkerPaint.getStrokeWidth(), _y - markerSizeRadius + mGroupMarkerPaint.getStrokeWidth(), null);
                }
            }
            canvas.restore();
        }

        // Draw the cardinal marks (N, NE, E, SE, ...)
        for (int i = 0; i < mLabels.length; i++) {

            // Entry i sits i * (360 / n) degrees counterclockwise from the top; with eight
            // entries, index 1 gets theta -135 degrees, the upper left.
            double theta = 0f - Math.toRadians(180.0f - (i * (360f / mLabels.length)));

            mCompassCardinalLabelPaint.getTextBounds(mLabels[i], 0, mLabels[i].length(), mRect);
            float dx = mRect.width() / 2;
            float dy = mRect.height() / 2;

            int _x = (int) Math.round(centerX + mDialCardinalLabelRadius * Math.sin(theta));
            int _y = (int) Math.round(centerY + mDialCardinalLabelRadius * Math.cos(theta));

            canvas.save();
            // Counter-rotates about the label point so the text stays upright on screen while its
            // position turns with the dial.
            canvas.rotate(0f - mDialRotation, _x, _y);
            canvas.drawText(mLabels[i], _x - dx, _y + dy, mCompassCardinalLabelPaint);

            canvas.restore();
        }

        // Pops both the outer save and the dial rotation.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Center Y in view pixels from the last onSizeChanged; 0 before the first layout.
     */
    public float getDialVerticalMiddle(){
        return mDialCenterY;
    }

    /**
     * Stores the status without a redraw; the new indicator color appears at the next draw.
     */
    public void setCompassAccuracy(int accuracy) {
        mAccuracy = accuracy;
    }

    public int getCompassAccuracy() {
        return mAccuracy;
    }

    /**
     * Per-marker state: addMarker creates it, onDraw writes x and y, and onTouchEvent reads them
     * and sets touchState.
     */
    protected static class CompassMarker {
        Object tag;
        String label;
        float bearing;
        float size;
        float x;
        float y;
        int color;
        /**
         * Set by onTouchEvent and read by onDraw to draw the highlight.
         */
        boolean touchState = false;
        Bitmap photo;

        public CompassMarker(String label, float bearing, int color, float size, Object tag, Bitmap photo) {
            this.bearing = bearing;
            this.color = color;
            this.size = size;
            this.label = label;
            this.tag = tag;
            this.photo = photo;
        }

        /**
         * Requests no redraw; the highlight change shows at the next draw.
         */
        public void setTouching(boolean touching) {
            this.touchState = touching;
        }

    }

}
