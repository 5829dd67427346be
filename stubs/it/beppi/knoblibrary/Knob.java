package it.beppi.knoblibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the knob control of the Knob library, which no registry here serves. It is a
 * SeekBar whose progress is the knob's state: android:max and android:progress in the layout set
 * its range and start, and turning it reports each new state.
 */
public class Knob extends SeekBar {

    public interface OnStateChanged {
        void onState(int state);
    }

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChanged(final OnStateChanged onStateChanged) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onStateChanged.onState(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
