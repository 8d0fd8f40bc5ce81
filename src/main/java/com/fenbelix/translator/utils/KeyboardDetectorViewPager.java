package com.fenbelix.translator.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;

public class KeyboardDetectorViewPager extends ViewPager
{

    /** Interface for callback, invoked if the visibility of the keyboard has changed*/
    public interface IKeyboardChanged
    {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    /** List of registered KeyboardListener */
    private ArrayList<IKeyboardChanged> keyboardListener = new ArrayList<>();

    /**
     * Constructor used when the ViewPager is inflated from an xml layout
     * through LayoutInflater.inflate(...)
     */
    public KeyboardDetectorViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor for creating the ViewPager in code.
     */
    public KeyboardDetectorViewPager(Context context)
    {
        super(context);
    }

    /**
     * Public interface. Must be used to register listeners
     */
    public void addKeyboardStateChangedListener(IKeyboardChanged listener)
    {
        keyboardListener.add(listener);
    }

    /**
     * To remove a listener, if no longer needed
     */
    public void removeKeyboardStateChangedListener(IKeyboardChanged listener)
    {
        keyboardListener.remove(listener);
    }

    /**
     * Treats a height change of more than a third of the root view as the
     * keyboard being shown or hidden.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getHeight() is the last laid-out height, and the spec size is the newly proposed height.
        // Comparing the two detects a resize.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // On the first measure getHeight() is 0. A pager taller than a third of the root then
        // reports the keyboard as hidden.
        final int actualHeight = getHeight();
        int height= getRootView().getHeight();

        if (actualHeight > proposedheight) {
            int diff = actualHeight - proposedheight;
            // Example: with a root of 1800 the threshold is 600. Shrinking from 1600 to 900, a
            // diff of 700, counts as shown.
            if (diff > (height / 3)) {
                notifyKeyboardShown();
            }
        } else if (actualHeight < proposedheight) {
            int diff =  proposedheight - actualHeight;
            if (diff >(height / 3)) {
                notifyKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Notify the Listener that the Keyboard was hidden
     */
    private void notifyKeyboardHidden() {

         Log.d("HIDDEN", "SIM");

        for (IKeyboardChanged hl : keyboardListener)
            hl.onKeyboardHidden();
    }

    /**
     * Notify the Listener that the Keyboard is shown
     */
    private void notifyKeyboardShown() {
        Log.d("SHOW", "SIM");
        for (IKeyboardChanged hl : keyboardListener)
            hl.onKeyboardShown();
    }
}
