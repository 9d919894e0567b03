package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which sizes itself to match the aspect ratio of its image, derived from
 * the available width, or height, or both. The available size may be limited to a fraction
 * of the size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

   // The height is derived from the available width and the image's aspect ratio.
   private final boolean matchWidthRatio;
   // The width is derived from the available height and the image's aspect ratio.
   private final boolean matchHeightRatio;
   // The optional ID of the ancestor view to get the size from, or -1.
   private final int ratioParentId;
   // The width scaling factor to apply to the size of the ancestor view.
   private final double widthRatio;
   // The height scaling factor to apply to the size of the ancestor view.
   private final double heightRatio;
   
   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

      // Attribute 0 is a bit set: 1 matches the width, 2 matches the height, and 3 sets both.
      // Indexes 0 to 3 are positions in R.styleable.AspectRatioImageView.
      matchWidthRatio = (typedArray.getInt(0, 0) & 1) == 1;
      matchHeightRatio = (typedArray.getInt(0, 0) & 2) == 2;
      // -1 means no ancestor limit, and the ancestor walk in onMeasure is then skipped.
      ratioParentId = typedArray.getResourceId(1, -1);
      // Both ratios default to 1.0. While both stay at 1.0, no ancestor limit is applied, even if
      // an ancestor ID is set.
      widthRatio = typedArray.getFloat(2, 1.0f);
      heightRatio = typedArray.getFloat(3, 1.0f);
      
      // Every value is read above because the array must not be used after recycle.
      typedArray.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
      
      double width = 0;
      double height = 0;

      // These sizes exclude padding. Padding is added back when the EXACTLY specs are built.
      double internalWidth = View.MeasureSpec.getSize(widthMeasureSpec)-(getPaddingLeft()+getPaddingRight());
      double internalHeight = View.MeasureSpec.getSize(heightMeasureSpec)-(getPaddingTop()+getPaddingBottom());
      
      // Now, constrain the size to the parent ratios, if provided.
      if ((ratioParentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
         View parent = (View) getParent();
         // Walks up to the first ancestor with the matching ID. If none matches, or its layout
         // params are null, the sizes stay unchanged.
         while (null != parent) {
            if (parent.getId() == ratioParentId) {
               // This view has a constraint dependent on its ancestor's dimensions, so limit the received sizes.
               ViewGroup.LayoutParams params = parent.getLayoutParams();
               if (null == params) {
                  break;
               }
               // Non-positive layout sizes (match_parent, wrap_content) fall back to the measured size.
               double parentWidth;
               // Example: params.width 400, widthRatio 0.5 and padding 10+10 give a width limit of
               // 180.
               if (params.width <= 0) {
                  parentWidth = parent.getMeasuredWidth() * widthRatio - (getPaddingLeft()+getPaddingRight());
               } else {
                  parentWidth = params.width * widthRatio - (getPaddingLeft()+getPaddingRight());
               }
               double parentHeight;
               if (params.height <= 0) {
                  parentHeight = parent.getMeasuredHeight() * heightRatio - (getPaddingTop()+getPaddingBottom());
               } else {
                  parentHeight = params.height * heightRatio - (getPaddingTop()+getPaddingBottom());
               }
               // The limit only ever shrinks the size. A non-positive limit is ignored.
               if ((parentWidth > 0) && ((internalWidth > parentWidth))) {
                  internalWidth = parentWidth;
               }
               if ((parentHeight > 0) && ((internalHeight > parentHeight))) {
                  internalHeight = parentHeight;
               }
               break;
            }
            parent = (View) parent.getParent();
         }
      }
      
      Drawable image = getDrawable();
      if (null == image) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }

      if (matchWidthRatio && matchHeightRatio) {
         // Scale the image uniformly to fit the available space.
         double imageWidth = image.getIntrinsicWidth();
         double imageHeight = image.getIntrinsicHeight();
         // A drawable without an intrinsic size reports -1, so measuring falls back to the
         // default.
         if ((imageWidth <= 0) || (imageHeight <= 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         }
         // This may be above or below 1.0, depending on whether we're to make the image 
         // larger or smaller than its intrinsic size.
         double scaleRatio = Math.min(Math.abs(internalWidth/imageWidth), Math.abs(internalHeight/imageHeight));
         width = scaleRatio * imageWidth;
         height = scaleRatio * imageHeight;
         // Adding 0.5 before the int cast rounds to the nearest pixel, so 149.6 becomes 150.
         super.onMeasure(
               View.MeasureSpec.makeMeasureSpec((int)(width+0.5)+(getPaddingLeft()+getPaddingRight()), View.MeasureSpec.EXACTLY), 
               View.MeasureSpec.makeMeasureSpec((int)(height+0.5)+(getPaddingTop()+getPaddingBottom()), View.MeasureSpec.EXACTLY));
      } else if (matchWidthRatio) {
         // Size to fill the width, but scale the height appropriately.
         double imageWidth = image.getIntrinsicWidth();
         double imageHeight = image.getIntrinsicHeight();
         if ((imageWidth <= 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         }
         width = internalWidth;
         // Example: width 300 and a 200x100 image give a height of 150.
         height = width * imageHeight/imageWidth;
         // The width spec passes through unchanged, and only the height is forced EXACTLY.
         super.onMeasure(widthMeasureSpec,
               View.MeasureSpec.makeMeasureSpec((int)(height+0.5)+(getPaddingTop()+getPaddingBottom()), View.MeasureSpec.EXACTLY));
      } else if (matchHeightRatio) {
         // Size to fill the height, but scale the width appropriately.
         double imageWidth = image.getIntrinsicWidth();
         double imageHeight = image.getIntrinsicHeight();
         if (imageHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
         }
         height = internalHeight;
         width = height * imageWidth/imageHeight;
         // The height spec passes through unchanged, and only the width is forced EXACTLY.
         super.onMeasure(
               View.MeasureSpec.makeMeasureSpec((int)(width+0.5)+(getPaddingLeft()+getPaddingRight()), View.MeasureSpec.EXACTLY),
               heightMeasureSpec);
      } else {
         // No ratio matching desired, so use whatever is otherwise given.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
