package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that can keep the drawable's aspect ratio and
 * limit its size to a fraction of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Creates a new instance.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme and resources.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new instance.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme and resources.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit flag. 0x01 keeps the aspect from the width, 0x02 from the height,
        // and 3 fits both. The default 0 keeps neither.
        keepAspectWidth = (a.getInt(R.styleable.AspectRatioImageView_keepAspect, 0) & 0x01) == 0x01;
        keepAspectHeight = (a.getInt(R.styleable.AspectRatioImageView_keepAspect, 0) & 0x02) == 0x02;
        // -1 means no ancestor limits the size. Both ratios default to 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_sizeRatioX, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_sizeRatioY, 1.0f);

        // A TypedArray must be recycled once it has been read.
        a.recycle();
    }

    /**
    * Measure the view and its content to determine the measured width and the
    * measured height. This method is invoked by {@link #measure(int, int)} and
    * should be overriden by subclasses to provide accurate and efficient
    * measurement of their contents.
     *
    * <b>CALLED FROM:</b> {@link #measure(int, int)}
    *
    * @param widthMeasureSpec horizontal space requirements as imposed by the
    * parent.
    * @param heightMeasureSpec vertical space requirements as imposed by the
    * parent.
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The content box is the spec size minus padding. It may go negative when the padding
        // exceeds the spec.
        double tempWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double tempHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor search runs only when an id is set and at least one ratio is not 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent ancestor = this.getParent();
            // The loop stops at the first ancestor whose id matches, or at the root, whose parent
            // is no view. If none matches, no limit is applied.
            for ( ; ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View)ancestor;
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double maxWidth = 0.0;
                        double maxHeight = 0.0;
                        // A fixed layout size (>0) is used first. MATCH_PARENT and WRAP_CONTENT
                        // fall back to the ancestor's last measured size, which is 0 before it is
                        // first measured. Example: measured width 400, widthRatio 0.5, padding 20
                        // gives maxWidth 180.
                        if (params.width > 0) {
                            maxWidth = params.width * widthRatio - horizontalPadding;
                        } else {
                            maxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - verticalPadding;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A limit of 0 or less is ignored. A limit can only shrink the box, never
                        // enlarge it.
                        if (maxHeight > 0.0 && tempHeight > maxHeight) {
                            tempHeight = maxHeight;
                        }
                        if (maxWidth > 0.0 && tempWidth > maxWidth) {
                            tempWidth = maxWidth;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepAspectWidth && keepAspectHeight) {
                // Preserve both dimensions
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and fall back to the parent's
                // specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = Math.abs(tempWidth / intrinsicWidth);
                    double heightScale = Math.abs(tempHeight / intrinsicHeight);

                    // The smaller scale fits both sides. Example: a 300x300 box and a 100x50
                    // drawable give scales 3 and 6, so the result is 300x150 plus padding.
                    double ratio = Math.min(widthScale, heightScale);

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    specWidth = (int)((ratio * intrinsicWidth) + 0.5) + horizontalPadding;
                    specHeight = (int)((ratio * intrinsicHeight) + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
                } else {
                    // No size yet, just adopt the given spec sizes
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectWidth) {
                // Preserve the width
                double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // Height follows width. Example: width 300 with a 100x50 drawable gives height
                    // 150 plus vertical padding. The width spec passes through unchanged.
                    specHeight = (int)((tempWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
                } else {
                    // No size yet, just adopt the given spec sizes
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepAspectHeight) {
                // Preserve the height
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Width follows height, the mirror of the case above. The height spec passes
                    // through unchanged.
                    specWidth = (int)((drawable.getIntrinsicWidth() * tempHeight / intrinsicHeight) + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // No size yet, just adopt the given spec sizes
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Don't preserve either dimension
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Image size unknown, just adopt the given spec sizes
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
