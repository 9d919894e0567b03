/*
 * An ImageView that tints its image by setting a color filter from a ColorStateList. At
 * construction the tint is read from attribute index 0 of R.styleable.TintableImageView, either as
 * a color resource resolved through AppCompatResources or as an inline color. setTint replaces the
 * list and mode at run time. drawableStateChanged reapplies the tint for stateful lists, so the
 * color follows states such as pressed or focused.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Simple, tintable image view
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadTintAttributes(context, attrs, defStyleAttr);
    }


    private void applyTint() {
        if (this.tintList != null) {
            // Uses transparent when no state in the list matches and it has no default color.
            int color = this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, this.tintMode);
        }
    }


    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // A resource id goes through AppCompatResources so color selector resources
                // resolve; without an id, the attribute is read as an inline color.
                int id = a.getResourceId(0, 0);
                if (id != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, id);
                } else {
                    this.tintList = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) { }
    }
    

    /**
     * The mode is stored even when color is null, and a null color clears any existing filter.
     */
    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        this.tintList = color;
        this.tintMode = mode;

        if (color != null) {
            int c = color.getColorForState(getDrawableState(), Color.TRANSPARENT);
            super.setColorFilter(c, mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color in every state, so there is nothing to
        // reapply.
        if ((this.tintList != null) && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
