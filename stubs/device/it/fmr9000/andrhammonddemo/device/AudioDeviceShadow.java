/*
 * Stand-in for the audio output device, for the tests and the start only: Robolectric's
 * AudioTrack shadow takes no short[] samples, so a static track would never get its data. This
 * shadow hands the samples on to it as little-endian bytes, where
 * ShadowAudioTrack.addAudioDataListener sees them.
 */
package it.fmr9000.andrhammonddemo.device;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioDeviceShadow extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
