/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions, using a mode and
 * optional ratios read from XML attributes in the constructor. onMeasure takes the offered sizes
 * minus padding and may cap them to a fraction of a chosen ancestor's size. It then derives one or
 * both dimensions from the drawable and passes EXACTLY specs to ImageView.onMeasure. When there is
 * no drawable, the mode is 0, or the needed intrinsic size is not positive, the original specs
 * pass through unchanged.
 */
package com.mivorio.dev842139.app984112;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The mode is a bit set: 1 sets height from width, 2 sets width from height, and 3 fits
        // within both.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // A value of -1 means no ancestor is named, which turns the capping step off.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        // Both ratios default to 1.0, and with both at 1.0 no capping happens even when an
        // ancestor is named.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();

        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // Size back to parent
        if (ratioParentId != -1) {
            if (this.widthRatio != 1.0 || this.heightRatio != 1.0) {
                // Walks up the hierarchy to the first view with the matching id, stopping when a
                // parent is not a View, such as the root.
                View parent = getParent() instanceof View ? (View) getParent() : null;
                while (parent != null) {
                    if (parent.getId() == ratioParentId) {
                        ViewGroup.LayoutParams p = parent.getLayoutParams();
                        if (p != null) {
                            // A positive layout width is a fixed pixel size, while MATCH_PARENT
                            // and WRAP_CONTENT are negative, so the measured width is used
                            // instead. That measured width may come from an earlier layout pass.
                            double parentWidth = p.width > 0 ? p.width : parent.getMeasuredWidth();
                            double cappedWidth = parentWidth * widthRatio - hpadding;
                            double cappedHeight;
                            if (p.height > 0) {
                                cappedHeight = p.height * heightRatio - vpadding;
                            } else {
                                cappedHeight = parent.getMeasuredHeight() * heightRatio - vpadding;
                            }
                            // The caps only shrink the available space and never enlarge it, and a
                            // cap that is zero or negative after padding is ignored.
                            if (cappedWidth > 0 && availableWidth > cappedWidth) {
                                availableWidth = cappedWidth;
                            }
                            if (cappedHeight > 0 && availableHeight > cappedHeight) {
                                availableHeight = cappedHeight;
                            }
                        }
                        // The search ends at the first matching ancestor even when it has no
                        // layout params.
                        break;
                    } else {
                        parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double mw = d.getIntrinsicWidth();
                double mh = d.getIntrinsicHeight();
                if (mw > 0 && mh > 0) {
                    // The drawable is scaled by the smaller of the two ratios so that it fits both
                    // ways. For example, a space of 300x200 with a 100x50 drawable gives ratios 3
                    // and 4, so r=3 and the result is 300x150.
                    double wr = Math.abs(availableWidth / mw);
                    double hr = Math.abs(availableHeight / mh);

                    double r = Math.min(wr, hr);

                    mw *= r;
                    mh *= r;
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    mw += 0.5;
                    mh += 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) mw + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) mh + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double mw = d.getIntrinsicWidth();
                if (mw > 0) {
                    // For example, an available width of 300 with a 100x50 drawable gives
                    // 50*300/100+0.5=150.5, and the int cast makes the height 150.
                    double mh = d.getIntrinsicHeight() * availableWidth / mw + 0.5;
                    // The width keeps its mode but takes the capped size the height came from.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) availableWidth + hpadding, widthMode),
                            MeasureSpec.makeMeasureSpec((int) mh + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double mh = d.getIntrinsicHeight();
                if (mh > 0) {
                    // This mirrors the height case. A height of 150 with a 100x50 drawable gives
                    // 100*150/50+0.5=300.5, so the width is 300.
                    double mw = d.getIntrinsicWidth() * availableHeight / mh + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) mw + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) availableHeight + vpadding, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
