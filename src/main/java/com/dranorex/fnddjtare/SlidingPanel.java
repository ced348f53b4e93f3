/*
 * A LinearLayout that can hide itself with an animation and keeps its visibility across saved
 * instance state. hide runs the animation loaded in the constructor with the duration read from
 * XML, the animating flag blocks overlapping calls, and hideAnimationListener sets the view GONE
 * and clears the flag when the animation ends. SavedState carries the visibility value between
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.dranorex.fnddjtare;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    // ---------------------------------------------------------------------------------------------
    // Fields.
    // ---------------------------------------------------------------------------------------------

    private int animationDuration = 300;
    /**
     * True from the start of a hide until its animation ends.
     */
    private boolean animating = false;
    /**
     * One Animation reused for every hide, so its duration and listener are set again on each
     * call.
     */
    private Animation fadeAnimation = null;

    // ---------------------------------------------------------------------------------------------
    // Serialized State.
    // ---------------------------------------------------------------------------------------------

    static class SavedState extends BaseSavedState
    {
        /**
         * A View visibility constant (VISIBLE, INVISIBLE or GONE).
         */
        int visibilityState;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: the parent's state first, then visibilityState.
         */
        private SavedState(Parcel in)
        {
            super(in);
            this.visibilityState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibilityState);
        }

        /**
         * Lets the framework rebuild SavedState from a Parcel, as Parcelable requires.
         */
        public static final Creator<SlidingPanel.SavedState> CREATOR = new Creator<SlidingPanel.SavedState>()
        {
            @Override
            public SlidingPanel.SavedState createFromParcel(Parcel in)
            {
                return new SlidingPanel.SavedState(in);
            }

            @Override
            public SlidingPanel.SavedState[] newArray(int size)
            {
                return new SlidingPanel.SavedState[size];
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Constructors.
    // ---------------------------------------------------------------------------------------------

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The view's own attributes are read here. 300 is used when the duration is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // ---------------------------------------------------------------------------------------------
    // Member Functions.
    // ---------------------------------------------------------------------------------------------

    /** Fades the panel out over the read duration; it ends GONE. */
    void hide()
    {
        // Panels already INVISIBLE or GONE are left alone, and a hide in progress makes repeated
        // calls return, so only one animation runs.
        if (this.animating || getVisibility() != View.VISIBLE)
            return;
        this.animating = true;
        // Replaces any duration the animation resource sets with the attribute value or 300
        // milliseconds.
        this.fadeAnimation.setDuration(this.animationDuration);
        this.fadeAnimation.setAnimationListener(this.hideAnimationListener);
        startAnimation(this.fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Only visibility is saved, not the animating flag, so a panel saved mid-hide comes back
        // VISIBLE with no animation running.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibilityState = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable fails this
        // cast.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibilityState);
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation animation)
        {

        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // GONE is set before the flag is cleared, so once animating is false a later hide
            // finds the panel not VISIBLE and returns.
            setVisibility(View.GONE);
            animating = false;
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {

        }
    };

    // ---------------------------------------------------------------------------------------------
}

/**************************************************************************************************/
/**************************************************************************************************/
