/*
 * Replacement for the piano keyboard widget, which no registry serves: the listener that
 * PianoView tells of each touched key.
 */
package com.google.synthesizer.android.widgets.piano;

public interface PianoViewListener {

    void noteDown(int balloonID, int midiNumber, boolean isWhiteNote, float normalizedPosition);

    void noteUp(int balloonID);
}
