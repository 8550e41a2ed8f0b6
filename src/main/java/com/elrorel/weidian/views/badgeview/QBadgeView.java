// The project's own badge view: a red count bubble drawn over the corner of another view
// (used on the statistics button of the table and order-number screens).
package com.elrorel.weidian.views.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * bindTarget puts a FrameLayout where the target was and moves the target and this view into
 * it. The badge lies over the whole target, draws only its bubble and takes no touches.
 */
public class QBadgeView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    // the FrameLayout made by bindTarget
    private FrameLayout container;
    private int badgeGravity = Gravity.TOP | Gravity.END;
    // "" draws nothing
    private String text = "";

    public QBadgeView(Context context) {
        super(context);
        bgPaint.setColor(Color.parseColor("#E84E40"));
        bgPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        // Above a Material button, which lifts itself by a few dp (more while pressed).
        float z = dp(24);
        setElevation(z);
        setTranslationZ(z);
    }

    /**
     * Puts a container where target was (same index and LayoutParams) and moves target and
     * this badge into it. A target without a parent is left alone.
     */
    public QBadgeView bindTarget(View target) {
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return this;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == container) {
            // already bound
            return this;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);

        container = new FrameLayout(getContext());
        // The target fills the container, which is measured with the target's old specs.
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (lp != null) {
            parent.addView(container, index, lp);
        } else {
            parent.addView(container, index);
        }
        return this;
    }

    /** Which corner the bubble sits in, e.g. Gravity.TOP | Gravity.END. */
    public void setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
    }

    /** 0 (or less) shows nothing, more than 99 shows "99+". */
    public void setBadgeNumber(int number) {
        if (number <= 0) {
            text = "";
        } else if (number > 99) {
            text = "99+";
        } else {
            text = String.valueOf(number);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No size of its own, so a wrap_content container keeps the target's size; the
        // container then stretches this view over the target with an exact spec.
        setMeasuredDimension(exactOrZero(widthMeasureSpec), exactOrZero(heightMeasureSpec));
    }

    private static int exactOrZero(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(spec) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.length() == 0) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float pad = dp(4);
        float height = fm.descent - fm.ascent + pad;
        // One digit gives a circle, more give a round rect.
        float width = Math.max(height, textPaint.measureText(text) + 2 * pad);
        float margin = dp(2);

        int gravity = Gravity.getAbsoluteGravity(badgeGravity, getLayoutDirection());
        float left;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                left = margin;
                break;
            case Gravity.CENTER_HORIZONTAL:
                left = (getWidth() - width) / 2;
                break;
            default:
                left = getWidth() - width - margin;
                break;
        }
        float top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = getHeight() - height - margin;
                break;
            case Gravity.CENTER_VERTICAL:
                top = (getHeight() - height) / 2;
                break;
            default:
                top = margin;
                break;
        }
        bubble.set(left, top, left + width, top + height);
        canvas.drawRoundRect(bubble, height / 2, height / 2, bgPaint);
        float baseline = bubble.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, bubble.centerX(), baseline, textPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
