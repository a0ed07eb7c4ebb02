/*
 * Image view that sizes itself to keep its drawable's width-to-height ratio, optionally limited by
 * the size of a chosen ancestor. The constructor reads the adjust flags, the ratios and the
 * ancestor id from layout attributes once. onMeasure starts from the spec size minus padding and
 * shrinks it to the ancestor's scaled size when that ancestor is found. It then forces exact specs
 * derived from the drawable's intrinsic size, and any case it cannot compute falls back to the
 * standard ImageView measurement.
 */
package com.aldevo.penuh.cinta123;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: bit 1 turns on adjustWidth and bit 2 turns on
		// adjustHeight, so 3 turns on both and the default 0 turns on neither.
		this.adjustWidth = (attributes
				.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (attributes
				.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		this.parentId = attributes
				.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and onMeasure skips the ancestor lookup while both stay at 1.
		this.widthRatio = attributes
				.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attributes
				.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attributes.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horzPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horzPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
				- vertPadding;

		// Walks up the view tree to the first ancestor whose id equals parentId and caps the
		// desired size by that ancestor's size times the ratio, less this view's padding. If no
		// ancestor matches, the loop ends at the first parent that is not a View.
		if (this.parentId != View.NO_ID && !(this.widthRatio == 1
				&& this.heightRatio == 1)) {
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				if (((View) parent).getId() == this.parentId) {
					final ViewGroup.LayoutParams lp = ((View) parent)
							.getLayoutParams();
					if (lp != null) {
						double parentWidth, parentHeight;
						// A positive fixed layout size is used first, otherwise the ancestor's
						// last measured size. Example: lp.width 400, widthRatio 0.5 and 20 px
						// horizontal padding give 180.
						if (lp.width > 0) {
							parentWidth = lp.width * this.widthRatio
									- horzPadding;
						} else {
							parentWidth = ((View) parent).getMeasuredWidth()
									* this.widthRatio - horzPadding;
						}
						if (lp.height > 0) {
							parentHeight = lp.height * this.heightRatio
									- vertPadding;
						} else {
							parentHeight = ((View) parent).getMeasuredHeight()
									* this.heightRatio - vertPadding;
						}

						// The cap can only lower the size, and it is ignored when the computed
						// limit is zero or negative.
						desiredWidth = parentWidth > 0
								&& desiredWidth > parentWidth ? parentWidth
								: desiredWidth;
						desiredHeight = parentHeight > 0
								&& desiredHeight > parentHeight ? parentHeight
								: desiredHeight;
					}

					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable drawable = this.getDrawable();

		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Takes the smaller scale so the image fits both bounds: desired 300x300 with
					// a 200x100 drawable gives scales 1.5 and 3, so 1.5 and exact specs of 300x150
					// plus padding.
					final double wScale = Math.abs(desiredWidth / intrinsicWidth);
					final double hScale = Math.abs(desiredHeight / intrinsicHeight);
					final double scale = Math.min(wScale, hScale);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + .5) + horzPadding,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) ((intrinsicHeight * scale) + .5) + vertPadding, MeasureSpec.EXACTLY));
				}
			} else if (this.adjustWidth) {
				// With only adjustWidth, the incoming width spec is kept and the height follows
				// from desiredWidth: 300 wide with a 200x100 drawable gives 150 plus vertical
				// padding. adjustHeight mirrors this the other way round.
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) ((desiredWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + .5) + vertPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((desiredHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + .5) + horzPadding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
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
