/*
 * An ImageView that sizes itself so its drawable keeps its proportions. The constructor reads an
 * aspect bitmask, an optional ancestor id and width and height ratios from styled attributes. On
 * each measure pass, onMeasure first takes the size offered by the parent minus padding. If an
 * ancestor id and a non-default ratio are set, it caps that size at a share of the ancestor's
 * size. It then works out an exact width, height or both from the drawable's intrinsic size and
 * passes them to ImageView as EXACTLY specs.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set when bit 1 of the aspect attribute is on: the width is taken as given and the height is
	 * derived from it.
	 */
	private final boolean keepWidthAspect;
	/**
	 * Set when bit 2 is on; with both bits (aspect value 3) the drawable is scaled to fit inside
	 * both dimensions.
	 */
	private final boolean keepHeightAspect;
	/**
	 * Shares of the ancestor's width and height that the view may use; both default to 1.0, which
	 * turns the ancestor cap off.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Resource id of the ancestor to measure against; -1 when the attribute is absent.
	 */
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// flag bits: 1 = keep aspect against width, 2 = keep aspect against height
		keepWidthAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		keepHeightAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pt = getPaddingTop();
		final int pb = getPaddingBottom();
		
		final int hpadding = pl + pr;
		final int vpadding = pt + pb;
			
		// Sizes are read from the specs whatever their mode and exclude padding, which is added
		// back after scaling.
		double viewwidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double viewheight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

		// The cap applies only when an ancestor id is given and at least one ratio differs from
		// 1.0; with both ratios at 1.0 no ancestor lookup is made.
		if (parentViewId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// find the (closest) parent that has the id of parentViewId
			View parentView = (View) this.getParent();
			while ((parentView != null)
					&& (parentView.getId() != parentViewId)) {
				parentView = (View) parentView.getParent();
			}

			if (parentView != null) {
				final ViewGroup.LayoutParams layoutParams = parentView
						.getLayoutParams();

				if (layoutParams != null) {
					double wfactor = widthRatio;
					double parentWidth;
					// A positive layout width is a fixed size in pixels; MATCH_PARENT and
					// WRAP_CONTENT are negative, so the ancestor's last measured width is used
					// instead.
					if (layoutParams.width > 0) {
						parentWidth = layoutParams.width;
					} else {
						parentWidth = (double) parentView.getMeasuredWidth();
					}
					// Example: ancestor width 400, widthRatio 0.5 and 20 px of horizontal padding
					// give maxwidth = 400 * 0.5 - 20 = 180.
					double maxwidth = parentWidth * wfactor - hpadding;

					double hfactor = heightRatio; 
					double parentHeight;
					if (layoutParams.height > 0) {
						parentHeight = layoutParams.height;
					} else {
						parentHeight = (double) parentView.getMeasuredHeight();
					}
					double maxheight = parentHeight * hfactor - vpadding;
					
					// limit the available size to the given share of the parent
					if (maxwidth > 0 && viewwidth > maxwidth) {
						viewwidth = maxwidth;
					}
					if (maxheight > 0 && viewheight > maxheight) {
						viewheight = maxheight;
					}
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (keepWidthAspect && keepHeightAspect) {
				double factor = 1.0;

				double intrinsicwidth = (double) drawable
						.getIntrinsicWidth();
				double intrinsicheight = (double) drawable
						.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so the default ImageView
				// measuring is used for them.
				if (intrinsicwidth > 0 && intrinsicheight > 0) {
					// Calculate scaling factor in horizontal and vertical direction
					// and pick the smaller one to ensure both width and height fit
					factor = Math.min(Math.abs(viewwidth / intrinsicwidth), Math.abs(viewheight / intrinsicheight));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					final int dwidth = (int) (factor * intrinsicwidth + 0.5) + hpadding;
					final int dheight = (int) (factor * intrinsicheight + 0.5) + vpadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(dwidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(dheight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (keepWidthAspect) {
				final double intrinsicwidth = (double) drawable
						.getIntrinsicWidth();
				final double intrinsicheight = (double) drawable
						.getIntrinsicHeight();
				if (intrinsicwidth > 0) {
					// Height follows from the available width: 300 px wide with a 600x300 drawable
					// gives 0.5 + 300 * 300 / 600 = 150, plus vertical padding; the width spec is
					// passed through unchanged.
					final int dheight = (int) (0.5 + viewwidth
							* intrinsicheight / intrinsicwidth) + vpadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dheight,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (keepHeightAspect) {
				final double intrinsicwidth = (double) drawable
						.getIntrinsicWidth();
				final double intrinsicheight = (double) drawable
						.getIntrinsicHeight();
				if (intrinsicheight > 0) {
					// Width follows from the available height in the same way; the height spec is
					// passed through unchanged.
					final int dwidth = (int) (0.5 + viewheight
							* intrinsicwidth / intrinsicheight) + hpadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(dwidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no aspect ratio to keep
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
