/*
 * A LinearLayout panel that reads an animation duration from its SlidingPanel attributes,
 * defaulting to 300 ms, and loads R.anim.fade when constructed. hideListener sets the panel GONE
 * when an animation it is attached to ends, so a hide animation finishes with the panel out of the
 * layout. SavedState carries one int through instance-state saving, written after the base View
 * state.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;

    private boolean animating = false;

    /** Animation loaded from R.anim.fade */
    private Animation fadeAnimation = null;


    /**
     * Hides the panel when the animation ends
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        @Override public final void onAnimationStart(Animation animation) { }

        @Override public final void onAnimationRepeat(Animation animation) { }

        // GONE rather than INVISIBLE, so the panel also gives up its layout space once the
        // animation ends.
        @Override public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute in R.styleable.SlidingPanel; 300 is used when the
        // attribute is absent.
        this.duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }




    /**
     * The constructor reads the base state and then the int, the same order writeToParcel writes
     * them; both must change together.
     */
    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel parcel) {
            super(parcel);
            this.value = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(this.value);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild saved state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }


            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
