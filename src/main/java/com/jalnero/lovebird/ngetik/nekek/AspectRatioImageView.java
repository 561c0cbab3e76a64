/*
 * Sizes an ImageView to follow its drawable's aspect ratio. The constructor reads the layout
 * attributes once into final fields. onMeasure can first shrink the available space to a fraction
 * of a chosen ancestor's size. Then, by the adjust bits, it fits both sides, derives height from
 * width, or derives width from height. In every other case it falls back to standard ImageView
 * measuring. Padding is taken off before scaling and added back to each exact size.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means the attribute is absent, which turns off the ancestor search in onMeasure.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0, and the ancestor clamp runs only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;



    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: bit 1 turns on width adjustment and bit 2 height adjustment,
        // so the value 3 turns on both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is already copied into a field, so the array is not needed after this.
        a.recycle();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get view padding
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Available size for both width and height after subtracting padding
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Walks up the ancestors until one has the configured id; if none matches, the available
        // sizes stay as the specs gave them.
        if ((parentId != -1) &&
                (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = this.getParent() instanceof View ? (View) this.getParent() : null;

            while (parent != null) {
                if (parent.getId() == parentId) {
                    // found parent so scale it out
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    double parentMaxVisibleWidth = -1.0;
                    double parentMaxVisibleHeight = -1.0;

                    if (lp != null) {
                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead; e.g. ratio 0.5, measured 600 and padding 20 give a limit of
                        // 280.
                        if (lp.width > 0) {
                            parentMaxVisibleWidth = (this.widthRatio * (double) lp.width) - hPadding;
                        } else {
                            parentMaxVisibleWidth = (this.widthRatio * (double) parent.getMeasuredWidth()) - hPadding;
                        }
                        if (lp.height > 0) {
                            parentMaxVisibleHeight = (this.heightRatio * (double) lp.height) - vPadding;
                        } else {
                            parentMaxVisibleHeight = (this.heightRatio * (double) parent.getMeasuredHeight()) - vPadding;
                        }

                        // The clamp only shrinks the space, and a limit of zero or less, such as
                        // from an ancestor not yet measured, is ignored.
                        if (parentMaxVisibleWidth > 0.0 && availableWidth > parentMaxVisibleWidth) {
                            availableWidth = parentMaxVisibleWidth;
                        }
                        if (parentMaxVisibleHeight > 0.0 && availableHeight > parentMaxVisibleHeight) {
                            availableHeight = parentMaxVisibleHeight;
                        }
                    }
                    // The search stops at the first matching ancestor even when it has no layout
                    // params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // don't divide by zero
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // The smaller ratio lets the image fit both ways; e.g. 400x300 available with
                    // a 200x100 drawable gives min(2.0, 3.0) = 2.0, so the content is 400x200 plus
                    // padding.
                    double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));

                    // Both sides are forced to EXACTLY, and adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (scale * drawableWidth + 0.5) + hPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (scale * drawableHeight + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double drawableWidth = d.getIntrinsicWidth();

                if (drawableWidth > 0.0) {
                    // w / h = wd / hd; h = w * hd / wd
                    double scaledHeight = availableWidth * d.getIntrinsicHeight() / drawableWidth;

                    // Width keeps its incoming spec and only height is derived; e.g. available
                    // width 300 with a 600x400 drawable gives height 200 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0.0) {
                    // w / h = wd / hd; w = h * wd / hd
                    double scaledWidth = availableHeight * d.getIntrinsicWidth() / drawableHeight;

                    // Height keeps its spec and width is derived; e.g. available height 200 with a
                    // 300x100 drawable gives width 600 plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + hPadding,
                                    MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // A drawable with neither adjust bit set is measured unchanged.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no image has been set so behave normal
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
