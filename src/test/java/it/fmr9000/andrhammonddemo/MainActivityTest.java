/*
 * Robolectric tests that drive MainActivity only through its views and then check the sound it
 * makes. open() builds the activity, sets CheckLicense before the lifecycle runs and drains the
 * main looper. The tests then click buttons, drag NumberPicker wheels and touch PianoView keys
 * with synthetic MotionEvents. Every AudioTrack write reaches the static listener registered in
 * listen(), which records it in writes, and lastWrite() and track() pick out what the Play and
 * Perc fields last received. Sound comes from a thread named WaveGen, so waits go through
 * idleUntil(), and stopGenerator() pauses the activity and joins that thread after each test.
 */
package it.fmr9000.andrhammonddemo;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.google.synthesizer.android.widgets.piano.PianoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Picker ids in the layout's order, and the harmonic each one adds to the period. */
    private static final int[] PICKERS = {R.id.Picker1, R.id.Picker3, R.id.Picker2, R.id.Picker4,
            R.id.Picker6, R.id.Picker8, R.id.Picker10, R.id.Picker12, R.id.Picker16};
    /**
     * Paired by index with PICKERS, so levels[i] in setDrawbars and assertPeriod moves PICKERS[i]
     * and weights harmonic HARMONICS[i]; for example, setDrawbars(0, 0, 8) sets Picker2 to 8, the
     * drawbar for the second harmonic.
     */
    private static final int[] HARMONICS = {1, 3, 2, 4, 6, 8, 10, 12, 16};

    /**
     * Each entry is {AudioTrack, short[]}, kept in arrival order from every track. It is locked on
     * itself wherever it is read or changed, because writes can arrive from the generator thread
     * while the test thread reads.
     */
    private final List<Object[]> writes = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void listen() {
        // Turns each written byte array back into 16-bit samples; the little-endian order matches
        // how AudioDeviceShadow packs shorts, so 200 bytes give back the 100 shorts that were
        // written.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            synchronized (writes) {
                writes.add(new Object[] {track, samples});
            }
        });
    }

    @After
    public void stopGenerator() throws InterruptedException {
        // Activities that already finished, as after the demo timeout or the settings item, are
        // not paused again; the others are paused so their sound stops.
        if (controller != null && !activity.isFinishing()) controller.pause();
        // Waits up to 5 s for each WaveGen thread to end, so that a generator left over from this
        // test cannot feed the static listener while the next test runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("WaveGen".equals(thread.getName())) thread.join(5000);
        }
    }

    private void open(boolean checkLicense) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // setup() runs create, start, resume and visible in one call, so the flag must be set on
        // the bare instance from get() to be in place before any of those callbacks.
        activity.CheckLicense = checkLicense;
        controller.setup();
        // Delivers what startup posted to the main looper, such as a refusal posted by
        // LicenseChecker.checkAccess.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle, check and a 10 ms real sleep, which is about 5 s. The sleep
        // lets the WaveGen thread run, and idle() then runs whatever it or the activity posted to
        // the main thread, so the condition sees the state just set there.
        for (int tries = 0; tries < 500; tries++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Finds the generator only by its thread name; a listed thread that has already ended counts
     * as gone.
     */
    private static boolean generatorAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("WaveGen".equals(thread.getName()) && thread.isAlive()) return true;
        }
        return false;
    }

    /**
     * The return type is inferred from the assignment, so a wrong id or view type fails with a
     * ClassCastException where the result is stored.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private AudioTrack track(String name) {
        // Reads MainActivity's field of that name by reflection on each call, so after a power
        // cycle it returns the new track; powerOn() allows Play to still be null right after the
        // click.
        return ReflectionHelpers.getField(activity, name);
    }

    private short[] lastWrite(AudioTrack track) {
        synchronized (writes) {
            // Scans from the newest entry and compares tracks by identity, so the result is the
            // latest samples sent to that exact AudioTrack, or null if it has had none.
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i)[0] == track) return (short[]) writes.get(i)[1];
            }
        }
        return null;
    }

    private void powerOn() throws InterruptedException {
        view(R.id.MainOffOn).performClick();
        // Waits until both tracks report PLAYSTATE_PLAYING, checking Play for null first because
        // the field may not be set yet.
        idleUntil(() -> track("Play") != null && track("Play").getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && track("Perc").getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    /** Drags the picker's wheel up by the given number of items, as a finger does, and lets go. */
    private static void drag(NumberPicker picker, int items) {
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // NumberPicker only starts scrolling once a move passes the touch slop, and that first
        // move scrolls nothing. Starting one pixel past the slop therefore makes the second move
        // count exactly from start to end.
        float start = y - ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() - 1;
        // A NumberPicker shows three items, each a third of its height, so moving up by that many
        // thirds adds that many to the value; for example, drag(preset, 8) takes the preset from 1
        // to 9.
        float end = start - items * picker.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        float[] ys = {y, start, end, end};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Events are 1000 ms apart, so the release is too slow to fling and the wheel only
            // settles on the nearest item. The last move and the up share one position, so lifting
            // adds no distance.
            MotionEvent event = MotionEvent.obtain(down, down + 1000 * i, actions[i], x, ys[i], 0);
            picker.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Touches (or lifts from) the lower half of the given white key, counted from the left. */
    private void touchWhiteKey(int action, int whiteKey) {
        PianoView keyboard = view(R.id.PianoKey);
        // 21 is the number of white keys across PianoView's three octaves. y at 90% of the height
        // lies below the black keys, which reach only 60% down, so the touch lands on the white
        // key. For example, white key 12 is the sixth white of the second octave, MIDI 60 + 9 =
        // 69.
        float x = (whiteKey + 0.5f) * keyboard.getWidth() / 21f, y = keyboard.getHeight() * 0.9f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        keyboard.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Plays white key 5 (MIDI 57, A at 440 Hz) and returns what the Play track gets. */
    private short[] playA() throws InterruptedException {
        touchWhiteKey(MotionEvent.ACTION_DOWN, 5);
        // Waits for a 100-sample write to Play, the period length that 44100 / 440 truncates to;
        // writes of any other length do not end the wait.
        idleUntil(() -> lastWrite(track("Play")) != null && lastWrite(track("Play")).length == 100);
        return lastWrite(track("Play"));
    }

    private void setDrawbars(int... levels) {
        // drag() moves from the current value, so the levels come out exact only if the pickers
        // start at 0, as these tests expect after open(). A shorter list leaves the remaining
        // pickers untouched.
        for (int i = 0; i < levels.length; i++) drag(view(PICKERS[i]), levels[i]);
    }

    /** The period FillWaveBufferWI must give: each level times its harmonic, scaled by 30000. */
    private static void assertPeriod(short[] period, int[] levels, double divisor) {
        for (int j = 0; j < period.length; j++) {
            double sum = 0;
            for (int k = 0; k < levels.length; k++) {
                sum += levels[k] * Math.sin(j * HARMONICS[k] / (double) period.length * 2 * Math.PI);
            }
            // Sample j must be round(30000 / divisor × Σ level × sin(2π·j·harmonic / N)), allowing
            // 1 for rounding. With level 8 on harmonic 1 only, N = 100 and divisor 72, sample 25
            // must be 8 × 30000 / 72 ≈ 3333.
            assertEquals("sample " + j, Math.round(sum * 30000 / divisor), period[j], 1);
        }
    }

    /** The action bar's menu view, where the overflow items stand. */
    private static ActionMenuView menuView(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        // Searches the decor view's children depth-first and returns the first ActionMenuView
        // found, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void opensWithDrawbarsPresetsAndKeyboard() {
        open(true);
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.Picker1).getParent();
        // Walks the row's children in order, so the check also proves that PICKERS follows the
        // layout, which the HARMONICS pairing depends on.
        for (int i = 0; i < PICKERS.length; i++) {
            NumberPicker picker = (NumberPicker) row.getChildAt(i);
            assertEquals(PICKERS[i], picker.getId());
            assertEquals(0, picker.getMinValue());
            assertEquals(8, picker.getMaxValue());
        }
        NumberPicker preset = view(R.id.PickerPset);
        assertEquals(1, preset.getMinValue());
        assertEquals(33, preset.getMaxValue());
        // The preset wheel stays disabled until PresetButton is toggled on, as
        // presetsSetTheDrawbarsAndHoldThem checks.
        assertFalse(preset.isEnabled());
        assertTrue(activity.findViewById(R.id.PianoKey) instanceof PianoView);
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void unlicensedStartShowsAlertAndKeepsSoundOff() {
        open(true);
        // LicenseChecker posts its refusal to the main looper, and open()'s idle() has already
        // delivered it, so the alert is there to read.
        assertEquals("Unauthorized Exec", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ToggleButton power = view(R.id.MainOffOn);
        // With the check refused, a power click must leave the toggle unchecked and start no
        // WaveGen thread.
        power.performClick();
        idle();
        assertFalse(power.isChecked());
        assertFalse(generatorAlive());
    }

    @Test
    public void powerStartsAndStopsTheGenerator() throws InterruptedException {
        open(false);
        ToggleButton power = view(R.id.MainOffOn);
        powerOn();
        AudioTrack play = track("Play"), perc = track("Perc");
        assertTrue(power.isChecked());
        // Starting the sound must have asked the shadowed AudioManager for audio focus.
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals(22050, play.getSampleRate());
        assertEquals(22050, perc.getSampleRate());

        power.performClick();
        // The thread's end is awaited first, and then idle() lets anything it posted update the
        // toggle; released tracks report STATE_UNINITIALIZED.
        idleUntil(() -> !generatorAlive());
        idle();
        assertFalse(power.isChecked());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, play.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, perc.getState());

        powerOn();
        AudioTrack second = track("Play");
        // Both clicks are made before any idling, so the old generator may still be stopping when
        // the new start arrives.
        power.performClick();                                              // off and on at once
        power.performClick();
        idleUntil(() -> track("Play") != second && track("Play") != null
                && track("Play").getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        // The short wait and idle give a late step of the old generator time to show. Exactly one
        // WaveGen thread must remain, playing a new Play track.
        Thread.sleep(100);
        idle();
        assertTrue(power.isChecked());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track("Perc").getPlayState());
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "WaveGen".equals(thread.getName())).count());

        power.performClick();
        idleUntil(() -> !generatorAlive());
        synchronized (writes) {
            // Cleared under the lock, so that only the writes made during the refused start are
            // counted below.
            writes.clear();
        }
        // The next focus request is refused. The attempt must still end with the generator
        // stopped, exactly two writes recorded and each of their tracks released.
        shadowOf(activity.getSystemService(AudioManager.class))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        power.performClick();
        idleUntil(() -> !generatorAlive());
        for (Object[] write : writes) assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) write[0]).getState());
        assertEquals(2, writes.size());
    }

    @Test
    public void keyWritesOnePeriodAndLiftWritesSilence() throws InterruptedException {
        open(false);
        // Only Picker2 is at 8, so the tone is the pure second harmonic. Sample 10 lies 2 × 10 /
        // 100 of a cycle in, at sin(72°) ≈ 0.95, so it is non-zero.
        setDrawbars(0, 0, 8);
        powerOn();
        short[] a = playA();
        assertTrue(a[10] != 0);
        // Lifting the key must leave a last write of 100 zeros on both Play and Perc. The wait
        // also requires sample 10 to be 0, so that the earlier tone write is not mistaken for the
        // silence.
        touchWhiteKey(MotionEvent.ACTION_UP, 5);
        idleUntil(() -> lastWrite(track("Play")).length == 100 && lastWrite(track("Play"))[10] == 0
                && lastWrite(track("Perc")).length == 100);
        assertArrayEquals(new short[100], lastWrite(track("Play")));
        assertArrayEquals(new short[100], lastWrite(track("Perc")));

        touchWhiteKey(MotionEvent.ACTION_DOWN, 12);   // MIDI 69, 880 Hz: 44100 / 880 samples
        // The test passes when a 50-sample write arrives; idleUntil fails it if none comes within
        // about 5 s.
        idleUntil(() -> lastWrite(track("Play")).length == 50);
    }

    @Test
    public void drawbarsWeighTheirHarmonics() throws InterruptedException {
        open(false);
        // Every picker gets a different level, so a picker paired with the wrong harmonic would
        // change the expected period.
        int[] levels = {1, 2, 3, 4, 5, 6, 7, 8, 1};
        setDrawbars(levels);
        powerOn();
        assertPeriod(playA(), levels, 72);
    }

    @Test
    public void presetsSetTheDrawbarsAndHoldThem() {
        open(true);
        NumberPicker preset = view(R.id.PickerPset);
        NumberPicker picker1 = view(R.id.Picker1);
        view(R.id.PresetButton).performClick();
        assertTrue(preset.isEnabled());
        assertEquals(5, ((NumberPicker) view(R.id.Picker2)).getValue());   // row 1: 0 0 5 3 2 ...

        drag(preset, 8);                                                   // row 9: 3 2 7 6 4 5 2 2 2
        // The drag added 8 to the starting 1, giving row 9, and every drawbar must take that row's
        // values.
        assertEquals(9, preset.getValue());
        int[] row9 = {3, 2, 7, 6, 4, 5, 2, 2, 2};
        for (int i = 0; i < PICKERS.length; i++) {
            assertEquals(row9[i], ((NumberPicker) view(PICKERS[i])).getValue());
        }
        drag(picker1, 2);
        // While the preset is on, a drawbar drag does not stick: picker1 stays at row 9's value of
        // 3.
        assertEquals(3, picker1.getValue());

        view(R.id.PresetButton).performClick();
        assertFalse(preset.isEnabled());
        drag(picker1, 2);
        // With PresetButton off, the preset wheel is disabled and drawbars move freely: 3 + 2 = 5.
        assertEquals(5, picker1.getValue());
    }

    @Test
    public void percussionWritesADecayingBurst() throws InterruptedException {
        open(false);
        int[] levels = {0, 0, 8, 4, 6, 0, 0, 0, 0};
        setDrawbars(levels);
        // Percussion is switched on before power, so the first key press already sounds a burst.
        view(R.id.PercSwitch).performClick();
        powerOn();
        short[] tone = playA();
        assertPeriod(tone, new int[] {0, 0, 8, 0, 6, 0, 0, 0, 0}, 64);     // "2 nd" drops x4
        // The burst is 44 samples (44100 / 1000 truncated). Sample j is 30000 × (44 − j) / 44 ×
        // sin(2π·4j / 100), a linear fade of harmonic 4 measured against the tone's 100-sample
        // period.
        short[] burst = lastWrite(track("Perc"));
        assertEquals(44, burst.length);                                    // Hz / 1000
        for (int j = 0; j < burst.length; j++) {
            assertEquals(Math.round(30000.0 * (44 - j) / 44 * Math.sin(j * 4 / 100.0 * 2 * Math.PI)), burst[j]);
        }

        int[] buttons = {R.id.PercHarmon, R.id.PercDuration, R.id.PercVol};
        String[] labels = {"3 rd", "Slw", "Sft"};
        // All three settings change before the next key press, and their effect is checked only on
        // the burst that press makes.
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertEquals(labels[i], ((Button) view(buttons[i])).getText());
        }
        touchWhiteKey(MotionEvent.ACTION_UP, 5);
        // Waiting for the 100-sample silence on Perc confirms the lift, so the 88-sample write
        // awaited next is a new burst.
        idleUntil(() -> lastWrite(track("Perc")).length == 100);
        touchWhiteKey(MotionEvent.ACTION_DOWN, 5);
        idleUntil(() -> lastWrite(track("Perc")).length == 88);           // Hz / 500
        burst = lastWrite(track("Perc"));
        // The new burst fades over 88 samples (44100 / 500), is scaled by 0.6 and uses harmonic 6.
        // The tone now drops Picker6's level instead of Picker4's.
        for (int j = 0; j < burst.length; j++) {
            assertEquals(Math.round(30000.0 * (88 - j) / 88 * 0.6 * Math.sin(j * 6 / 100.0 * 2 * Math.PI)), burst[j]);
        }
        assertPeriod(lastWrite(track("Play")), new int[] {0, 0, 8, 4, 0, 0, 0, 0, 0}, 64);
    }

    @Test
    public void demoCountsDownAndCloses() throws InterruptedException {
        open(false);
        powerOn();
        // idleFor advances Robolectric's clock and runs the timed main-looper tasks without real
        // time passing. 10 s in, the toast shows 110 s left, and 110 s more reach the 120 s total
        // at which the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("- 110 sec.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertTrue(activity.isFinishing());
        // Finishing must also stop the generator and uncheck the power toggle.
        idleUntil(() -> !generatorAlive());
        idle();
        assertFalse(((ToggleButton) view(R.id.MainOffOn)).isChecked());
    }

    @Test
    public void interruptionsStopTheSound() throws InterruptedException {
        open(false);
        ToggleButton power = view(R.id.MainOffOn);
        // The third interruption sends focus loss to the listener from the latest focus request,
        // which is the one made by this round's powerOn().
        Runnable[] interruptions = {
                () -> activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)),
                () -> activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)),
                () -> shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                        .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS),
                () -> controller.pause()};
        for (Runnable interruption : interruptions) {
            // Power is switched on again each round, because the previous interruption turned it
            // off.
            powerOn();
            assertTrue(power.isChecked());
            interruption.run();
            idleUntil(() -> !generatorAlive());
            idle();
            assertFalse(power.isChecked());
        }
    }

    @Test
    public void settingsItemClosesTheActivity() {
        open(true);
        // The settings item is reached through the action bar's menu, found by searching the decor
        // view; performIdentifierAction must report the item as handled.
        Menu menu = menuView(activity.getWindow().getDecorView()).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsDrawbarsAndPreset() {
        open(true);
        view(R.id.PresetButton).performClick();
        drag(view(R.id.PickerPset), 4);                                    // row 5: 0 0 5 4 0 3 0 0 0
        controller.recreate();
        // recreate() builds a new instance, as a rotation does, so activity must point to it
        // before any view is looked up.
        activity = controller.get();
        assertTrue(((ToggleButton) view(R.id.PresetButton)).isChecked());
        // The restored state must bring back the preset toggle, the preset value 1 + 4 = 5 and row
        // 5's drawbars.
        assertEquals(5, ((NumberPicker) view(R.id.PickerPset)).getValue());
        assertEquals(5, ((NumberPicker) view(R.id.Picker2)).getValue());
        assertEquals(4, ((NumberPicker) view(R.id.Picker4)).getValue());
        assertEquals(3, ((NumberPicker) view(R.id.Picker8)).getValue());
    }

    @Test
    public void findRecSampleFreqUsesTheGivenEncoding() {
        open(true);
        // The answer depends on the encoding passed: 16-bit PCM must give 44100, while 8-bit must
        // give -8000.
        assertEquals(44100, activity.FindRecSampleFreq(AudioFormat.ENCODING_PCM_16BIT));
        assertEquals(-8000, activity.FindRecSampleFreq(AudioFormat.ENCODING_PCM_8BIT));
    }
}
