/*
 * Replacement for the piano keyboard widget, which no registry serves, written from
 * MainActivity's calls: it draws three octaves of keys (MIDI 48 to 83) as solid shapes and tells
 * its listener which key a finger touches (noteDown) and lifts from (noteUp).
 */
package com.google.synthesizer.android.widgets.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PianoView extends View {

    private static final int LOWEST_NOTE = 48;
    private static final int OCTAVES = 3;
    private static final int[] WHITE_STEPS = {0, 2, 4, 5, 7, 9, 11};

    private final Paint mPaint = new Paint();
    private final RectF mKey = new RectF();
    private PianoViewListener mListener;
    private int mPressedNote = -1;

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPianoViewListener(PianoViewListener listener) {
        mListener = listener;
    }

    private static boolean isWhite(int note) {
        int step = note % 12;
        return step != 1 && step != 3 && step != 6 && step != 8 && step != 10;
    }

    /** White keys fill the height side by side; a black key sits on the edge of the white below it. */
    private void keyBounds(int note, RectF key) {
        int n = note - LOWEST_NOTE;
        int whitesBelow = n / 12 * 7;
        for (int step : WHITE_STEPS) {
            if (step < n % 12) whitesBelow++;
        }
        float width = getWidth() / (OCTAVES * 7f);
        if (isWhite(note)) key.set(whitesBelow * width, 0, (whitesBelow + 1) * width, getHeight());
        else key.set((whitesBelow - 0.3f) * width, 0, (whitesBelow + 0.3f) * width, getHeight() * 0.6f);
    }

    private int noteAt(float x, float y) {
        int white = -1;
        for (int note = LOWEST_NOTE; note < LOWEST_NOTE + OCTAVES * 12; note++) {
            keyBounds(note, mKey);
            if (!mKey.contains(x, y)) continue;
            if (!isWhite(note)) return note;
            white = note;
        }
        return white;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        for (int pass = 0; pass < 2; pass++) {
            for (int note = LOWEST_NOTE; note < LOWEST_NOTE + OCTAVES * 12; note++) {
                if (isWhite(note) != (pass == 0)) continue;
                keyBounds(note, mKey);
                if (note == mPressedNote) mPaint.setColor(isWhite(note) ? Color.CYAN : Color.BLUE);
                else mPaint.setColor(isWhite(note) ? Color.WHITE : Color.BLACK);
                mKey.inset(1, 1);
                canvas.drawRect(mKey, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedNote = noteAt(event.getX(), event.getY());
                if (mPressedNote < 0) return false;
                keyBounds(mPressedNote, mKey);
                if (mListener != null) {
                    mListener.noteDown(mPressedNote, mPressedNote, isWhite(mPressedNote),
                            (event.getY() - mKey.top) / mKey.height());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedNote >= 0 && mListener != null) mListener.noteUp(mPressedNote);
                mPressedNote = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
