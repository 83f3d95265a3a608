/*
 * Runs a drawbar-style tone generator. Nine number pickers weight sine harmonics of the note
 * pressed on an on-screen piano, and the result is one period of PCM in WaveBuffer, plus an
 * optional decaying percussion burst in PercBuffer. UI callbacks rebuild these buffers through
 * FillWaveBufferWI while holding the WaveBuffer monitor. A background WaveGen thread loops the
 * buffers through two static AudioTracks, polling the shared NoteOn, CurrNote and OldCurrNote
 * fields on every pass. WaveGenRun is the shared run flag: the on/off button sets it, and
 * lifecycle callbacks, audio-focus loss, headset broadcasts and the demo timer clear it. onCreate
 * must run first because it sizes the buffers to the probed sample rate.
 */
package it.fmr9000.andrhammonddemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.synthesizer.android.widgets.piano.PianoView;
import com.google.synthesizer.android.widgets.piano.PianoViewListener;

public class MainActivity extends Activity {

    /*----- Internal Constants -----*/
    boolean DEMO = true;		      // Demo Mode

    // Verifica Licenza GooglePlay
    boolean CheckLicense = true;

    // Frequenza di Campionamento (0 = ricerca automatica)
    private int Hz = 0;

    /**
     * Used both for the AudioRecord rate probe and for both AudioTracks, so samples are 16-bit and
     * match the short[] buffers written to them.
     */
    private int  EncodeBits  = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Handed to LicenseChecker in onCreate as the key it checks license responses against.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] {
                           0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                           0, 0, 0, 0, 0, 0, 0, 0 };

    /*----- Static Variables -----*/
    private AudioManager AM;

    /**
     * Main-looper handler that WaveGen, DemoTimer and MainRealOnOff post to. what 0 shows msg.obj
     * as a toast, 1 syncs the on/off button with WaveGenRun, and 1000 shows an audio alert built
     * from arg1 and arg2.
     */
    private Handler MsgToUI;                  // Semaforo x Messaggi a MainActivity

    /**
     * MainOffOn only mirrors WaveGenRun, through MainOnOffButtonSet. PresetButton checked means
     * preset mode: drawbar values come from the DrawbarSetUp table and PickerPset is enabled.
     */
    private ToggleButton MainOffOn,
             PresetButton;

    /**
     * When checked outside preset mode, FillWaveBufferWI removes one of the 4x/6x harmonics from
     * the sustained wave and builds a percussion burst from it instead.
     */
    private ToggleButton PercOffOn;

    /**
     * The button texts are the state itself: getPercHarm, isPercShort and isVolNorm compare
     * against the exact strings "2 nd", "Fst" and "Nrm", so changing a label changes the sound.
     */
    private Button PercHarmButton,
            PercDurButton,
            PercVolButton;

    /**
     * noteDown uses balloonID - 12 directly as the index into NoteFreq.
     */
    private PianoView Keyboard;
    /**
     * Each drawbar picker (range 0..8) weights the harmonic whose multiple its suffix names:
     * Picker3 scales the wave with 3 cycles per note period. PickerPset (1..33) selects a row of
     * DrawbarSetUp.
     */
    private NumberPicker Picker1,
               Picker3,
               Picker2,
               Picker4,
               Picker6,
               Picker8,
               Picker10,
               Picker12,
               Picker16,
               PickerPset;

    /**
     * Starts true so generation is allowed until the license callback reports otherwise. False
     * makes MainRealOnOff refuse to start WaveGen.
     */
    private boolean AuthFlag = true;

    // Variabili per gestione Auricolari
    private boolean HeadSetIn = true,     // Testata in onCreate()
                    HeadSetSim = false,
                    flop = false;

    // Accordatura Strumento (LA a 440/442 Hz)
    private double[] Base = { 440.0, 442.0 };
    /**
     * Chooses 440 or 442 Hz as the reference A. It is read only by LoadFrequencyArray, so changing
     * it takes effect only after that array is rebuilt.
     */
    private int BaseFreqIndex = 0;

    /**
     * Holds 100 equal-tempered note frequencies, with NoteFreq[LA3] equal to Base[BaseFreqIndex].
     */
    private double NoteFreq[] = new double[100]; // Array Frequenze Note
    /**
     * One octave below is index 33, i.e. 220 Hz with a 440 reference; onCreate uses it as the
     * starting note.
     */
    private int LA3 = 45;            // Indice A3 in Array Frequenze

    // Simulazione Tastiera
    private double CurrNote,         // Nota Corrente Valore
                   OldCurrNote = -1; // Nota Precedente Valore

    /*---------- Altri Thread ----------*/
     private boolean WaveGenRun   = false,  // Status Thread Iterator
                     WaveGenStart = true;   // Start/Stop Iteratore Audio

    // Simulazione Drawbars 12Notas
    private int WaveForm = 0;
    /**
     * FillWaveBufferWI divides the harmonic sum by 72 without percussion and by 64 with it. Nine
     * drawbars at 8 give |SAll| of at most 72, so 30000 * 72 / 72 = 30000 fits a short. With
     * percussion only eight terms remain (max 64), and 64 is the divisor.
     */
    int Gain = 30000;

    private boolean FillWave_;

    /**
     * Allocated in onCreate with Hz entries, i.e. one second of samples. WaveBuffer is also the
     * monitor that serializes buffer rebuilds on the UI thread against reloads in WaveGen.
     */
    private short WaveBuffer[],
                  PercBuffer[];

    /**
     * WaveBufferFillLen is the sample count of one note period. PercBufferFillLen is the burst
     * length; WaveGen resets it to 0 after loading the burst, so each burst plays once per
     * rebuild.
     */
    private int WaveBufferLen,
            WaveBufferFillLen,
            PercBufferLen,
            PercBufferFillLen,
            WaveFrequency;

    // Buffer Silenzio
    private short[] Silence = new short[100]; // Vettore 0 iniziali

    private int Duty = 0;

    // Gestione Focus

    private Context Ctx;
    private boolean AudioFocus = false;

    // Variabili per Gestione HeadSet

    private IntentFilter HeadSetPlug = new IntentFilter("android.intent.action.HEADSET_PLUG"),
            AudioNoisly = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");

    // Play/Rec - One Shot Generation
    private AudioTrack Play, Perc;

    // Licence / Demo
    private Thread WaveGenThd = null;
    /**
     * Kept in the saved state so that MainRealOnOff can still find and interrupt the generator by
     * id after the Activity has been recreated and WaveGenThd is null.
     */
    private long   WaveGenThdId;
    private boolean DemoTimerFlag = true;

    /**
     * Written by the piano listener and read on each WaveGen pass. It decides between reloading
     * the note buffer and switching both tracks to silence.
     */
    private boolean NoteOn  = false;
    private int PlayComplete       = -1;
    private int NotifPeriod        = 5;

    // Variabili Licence Check
    private LicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Released in onDestroy.
     */
    private LicenseChecker mChecker;

    private Runnable DummyRun = new Runnable() {
		@Override
		public void run() {
		}
    };

    /**
     * Never started; it exists only so that ThdGroup is the thread group of the creating thread,
     * which MainRealOnOff enumerates to locate WaveGen.
     */
    private Thread DummyThd = new Thread(DummyRun, "Dummy"); // Dummy Thread
    private ThreadGroup ThdGroup = DummyThd.getThreadGroup();    // ThdGrp di App

    /*======================================================================
     * Override
     *===*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application context is used for the AudioManager and for receiver registration, so
        // registerReceiver in onStart and unregisterReceiver in onStop must use this same Ctx.
        Ctx = getApplicationContext();
        AM = (AudioManager) Ctx.getSystemService(AUDIO_SERVICE);

        // Aggancia Bottoni
        Picker1     = findViewById(R.id.Picker1);
        Picker3     = findViewById(R.id.Picker3);
        Picker2     = findViewById(R.id.Picker2);
        Picker4     = findViewById(R.id.Picker4);
        Picker6     = findViewById(R.id.Picker6);
        Picker8     = findViewById(R.id.Picker8);
        Picker10    = findViewById(R.id.Picker10);
        Picker12    = findViewById(R.id.Picker12);
        Picker16    = findViewById(R.id.Picker16);
        PickerPset  = findViewById(R.id.PickerPset);
        PresetButton = findViewById(R.id.PresetButton);
        MainOffOn = findViewById(R.id.MainOffOn);
        PercOffOn = findViewById(R.id.PercSwitch);
        PercHarmButton = findViewById(R.id.PercHarmon);
        PercDurButton = findViewById(R.id.PercDuration);
        PercVolButton = findViewById(R.id.PercVol);

        Keyboard = findViewById(R.id.PianoKey);

        // Handle to main UI Thread per Dialoghi Errori
        MsgToUI = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Handles only what values 0, 1 and 1000; any other value is ignored.
                switch (msg.what) {
                    case 0:
                        // Case 0 expects msg.obj to be a String, as sent by WaveGen and DemoTimer.
                        Toast ToastMsg = Toast.makeText(getBaseContext(), (String) msg.obj,
                                Toast.LENGTH_SHORT);
                        ToastMsg.show();
                        break;

                    // Builds "<alert text> <arg1> Hz <arg2>"; for example, arg1 44100 and arg2 2
                    // give "... 44100 Hz 2".
                    case 1000:
                        String msgs = getString(R.string.alrt_audiorecord_msg).concat(" ").concat(Integer
                                .toString(msg.arg1)).concat(" Hz ").concat(Integer.toString(msg.arg2));
                        MsgBox(1, getString(R.string.alrt_audiorecord_tit), msgs);
                        break;

                        // Reads WaveGenRun at delivery time rather than at posting time, so the
                        // button shows the latest state.
                        case 1:
                            MainOnOffButtonSet();
                            break;

                        default:
                            break;
                    }
                }
            };

            // Nasconde sempre la Tastiera software
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Instanziazione Licence Check
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Construct the LicenseCheckerCallback. The library calls this when done.
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            // Construct the LicenseChecker with a Policy.
            mChecker = new LicenseChecker( this, new ServerManagedPolicy(this,
                        new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
            // The result arrives asynchronously through MyLicenseCheckerCallback, which sets
            // AuthFlag. Until then AuthFlag stays true.
            if (CheckLicense == true) {
                mChecker.checkAccess(mLicenseCheckerCallback);
            }

            // Preset Default Posizione
            PresetButton.setChecked(false);

            // Listener Change Picker SBarre
            NumberPicker.OnScrollListener SbarrePckrScrollLsnr = new MyNumberPickerScrollListener();
            // One instance of each listener serves all ten pickers; the handlers look at the
            // picker only to tell PickerPset apart.
            NumberPicker.OnValueChangeListener SbarrePckrValChangedLsnr = new MyNumberPickerValueChangeListener();

            // The 0..8 range matches the DrawbarSetUp values and the 72/64 gain divisors in
            // FillWaveBufferWI.
            Picker1.setMinValue(0);
            Picker1.setMaxValue(8);
            Picker1.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker1.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker3.setMinValue(0);
            Picker3.setMaxValue(8);
            Picker3.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker3.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker2.setMinValue(0);
            Picker2.setMaxValue(8);
            Picker2.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker2.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker4.setMinValue(0);
            Picker4.setMaxValue(8);
            Picker4.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker4.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker6.setMinValue(0);
            Picker6.setMaxValue(8);
            Picker6.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker6.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker8.setMinValue(0);
            Picker8.setMaxValue(8);
            Picker8.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker8.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker10.setMinValue(0);
            Picker10.setMaxValue(8);
            Picker10.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker10.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker12.setMinValue(0);
            Picker12.setMaxValue(8);
            Picker12.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker12.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            Picker16.setMinValue(0);
            Picker16.setMaxValue(8);
            Picker16.setOnScrollListener(SbarrePckrScrollLsnr);
            Picker16.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            // Starting at 1 means row 0 of DrawbarSetUp is never selected by this picker.
            PickerPset.setMinValue(1);
            PickerPset.setMaxValue(33);
            PickerPset.setOnScrollListener(SbarrePckrScrollLsnr);
            PickerPset.setOnValueChangedListener(SbarrePckrValChangedLsnr);

            // Tastiera
            PianoViewListener TastieraLsnr = new MyPianoViewListener();
            Keyboard.setPianoViewListener(TastieraLsnr);

            // Vettore Freq
            LoadFrequencyArray();

            // Ripristino dopo Modifica Orientamento
            if (savedInstanceState != null) {
                // Restores state after a configuration change. A generator started by the previous
                // instance may still be running; the restored WaveGenThdId lets a stop request
                // find it.
                WaveGenRun = savedInstanceState.getBoolean("WaveGenRun", false);
                WaveGenStart = savedInstanceState.getBoolean("WaveGenStart");
                WaveGenThdId = savedInstanceState.getLong("WaveGenThdId");
                // Picker values are restored before Drawbars and FillWaveBufferWI run below, so
                // the rebuilt wave reflects them.
                Picker1.setValue(savedInstanceState.getInt("Picker1"));
                Picker3.setValue(savedInstanceState.getInt("Picker3"));
                Picker2.setValue(savedInstanceState.getInt("Picker2"));
                Picker4.setValue(savedInstanceState.getInt("Picker4"));
                Picker6.setValue(savedInstanceState.getInt("Picker6"));
                Picker8.setValue(savedInstanceState.getInt("Picker8"));
                Picker10.setValue(savedInstanceState.getInt("Picker10"));
                Picker12.setValue(savedInstanceState.getInt("Picker12"));
                Picker16.setValue(savedInstanceState.getInt("Picker16"));
                PickerPset.setValue(savedInstanceState.getInt("PickerPset"));
                PresetButton.setChecked(savedInstanceState.getBoolean("PresetButton"));
            }

            // Drawbars On/Off
            Drawbars(!PresetButton.isChecked());

            // Per gestire volumi (+ autom.)
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Sanity Checks su Headset
            if (AM.isBluetoothA2dpOn()) HeadSetIn = true;
            else {
                // HeadSetIn is cleared only when neither Bluetooth A2DP nor the speakerphone path
                // is active is false, i.e. when the speakerphone is on without A2DP.
                if (AM.isSpeakerphoneOn() == false) HeadSetIn = true;
                else HeadSetIn = false;
            }

            // Audio Record Sanity Checks

            // Scelta Frequenze X Test - da eseguire cmq x dafault a Valori 44K-16BIT
            if (Hz == 0) Hz = FindRecSampleFreq(EncodeBits);
            // A negative Hz marks a failed probe and prints dashes instead of a rate.
            String msg = "In Audio PCM ".concat((Hz < 0 ? "-----" : Integer.toString(Hz))).concat(" Hz");
            // FindRecSampleFreq returns the negated last rate tried when no rate passes, so Hz
            // becomes 8000 and is still used.
            if (Hz < 0) Hz = -Hz;

            // Buffer di PCM
            WaveBuffer = new short[Hz];
            // Same length as WaveBuffer; the longest burst, Hz / 500 + 1 samples, fits easily.
            PercBuffer = new short[Hz];

            // With a 440 Hz base this is 220 Hz, so at Hz = 44100 the first buffer is 44100 / 220
            // = 200 samples long.
            CurrNote = NoteFreq[LA3 - 12];

            // Riempie il Buffer con la Nota iniziale
            synchronized (WaveBuffer) {
                // Fills the buffer before any listener can fire.
                FillWaveBufferWI();
            }
            // No key is down yet, so WaveGen will not reload the note buffer until noteDown sets
            // NoteOn.
            NoteOn = false;
        }

        /*======================================================================
         *  LoadFrequencyArray (private)
         *===*/
        private void LoadFrequencyArray() {
            // Carica Array di Frequenze (rapporto esp 1/12), da LA3 verso il basso.
            NoteFreq[LA3] = Base[BaseFreqIndex];
            // Each step down divides by 2^(1/12) and each step up multiplies by it. For example,
            // NoteFreq[44] ≈ 415.30, NoteFreq[57] = 880, NoteFreq[0] ≈ 27.5 and NoteFreq[99] ≈
            // 9956 Hz.
            for (int K = LA3 - 1; K >= 0; K--)
                NoteFreq[K] = NoteFreq[K + 1] / Math.pow(2, 1.0 / 12);

            // Carica Array di Frequenze (rapporto esp 1/12), da LA3 verso l'alto.
            for (int K = LA3 + 1; K < NoteFreq.length; K++)
                NoteFreq[K] = NoteFreq[K - 1] * Math.pow(2, (1.0 / 12));
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Saves the run flags and every picker value so that onCreate can restore them after
            // recreation.
            outState.putBoolean("WaveGenRun", WaveGenRun);
            outState.putBoolean("WaveGenStart", WaveGenStart);
            // -1 when no thread exists makes the WaveGenThdId > 0 test in MainRealOnOff skip the
            // thread search.
            if (WaveGenThd != null)
                outState.putLong("WaveGenThdId", WaveGenThdId);
            else
                outState.putLong("WaveGenThdId", -1);
            outState.putInt("Picker1", Picker1.getValue());
            outState.putInt("Picker3", Picker3.getValue());
            outState.putInt("Picker2", Picker2.getValue());
            outState.putInt("Picker4", Picker4.getValue());
            outState.putInt("Picker6", Picker6.getValue());
            outState.putInt("Picker8", Picker8.getValue());
            outState.putInt("Picker10", Picker10.getValue());
            outState.putInt("Picker12", Picker12.getValue());
            outState.putInt("Picker16", Picker16.getValue());
            outState.putInt("PickerPset", PickerPset.getValue());
            outState.putBoolean("PresetButton", PresetButton.isChecked());
            super.onSaveInstanceState(outState);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle action bar item clicks here.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id != R.id.action_settings) return super.onOptionsItemSelected(item);

            // The settings item closes the Activity instead of opening a settings screen.
            finish();
            return true;
        }

        @Override
        protected void onStart() {
            // HEADSET_PLUG is a sticky broadcast, so registering here delivers the last one at
            // once, which sets HeadSetIn and stops a running generator.
            super.onStart();
            // Registrazione per Broadcast messages
            Ctx.registerReceiver(HeadSetStatusReceiver, HeadSetPlug);
            // The same receiver handles both filters; onStop unregisters it once.
            Ctx.registerReceiver(HeadSetStatusReceiver, AudioNoisly);
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Only clears the flag. WaveGen notices on its next pass, releases the tracks and
            // audio focus, and posts message 1.
            WaveGenRun = false;
            Ctx.unregisterReceiver(HeadSetStatusReceiver);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Clears the run flag here as well, so generation stops even when the Activity is
            // paused but stays visible.
            WaveGenRun = false;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Lets the license checker finish its work tied to this Activity.
            mChecker.onDestroy();
        }

        /*======================================================================
         * Event Managers
         *===*/

        public void MainOffOnClick(View v) {
            // MainRealOnOff decides between starting and stopping from WaveGenStart, not from the
            // button's checked state.
            MainRealOnOff();
        }

        /*======================================================================
         *  PercOffOnClick (public)
         *===*/
        public void PercOffOnClick(View v) {
            // Rebuilds the buffers for the new percussion state. OldCurrNote is left unchanged, so
            // a held note keeps its loaded buffer and WaveGen uses the new one at the next note
            // change.
            synchronized (WaveBuffer) {
                FillWaveBufferWI();
            }
        }							// PercOffOnClick()

        /*======================================================================
         *  PercHarmButtonClick (public)
         *===*/
        public void PercHarmButtonClick(View v) {
            // Toggle
            if ("2 nd".equals(PercHarmButton.getText()))
                PercHarmButton.setText("3 rd");
            else
                PercHarmButton.setText("2 nd");
            synchronized (WaveBuffer) {
                FillWaveBufferWI();
            }
        }										// PercHarmButtonClick()

        /*======================================================================
         *  getPercHarm (private)
         *===*/
        private int getPercHarm() {
            // Returns 2 for "2 nd" and 3 otherwise. With 3, FillWaveBufferWI keeps the 4x harmonic
            // in the main wave and makes the burst from 6x; with 2 it keeps 6x and bursts 4x.
            return ("2 nd".equals(PercHarmButton.getText()) ? 2 : 3);
        }										// getPercHarm()

        /*======================================================================
         *  PercDurButtonClick (public)
         *===*/
        public void PercDurButtonClick(View v) {
            // Toggle
            if ("Slw".equals(PercDurButton.getText()))
                PercDurButton.setText("Fst");
            else
                PercDurButton.setText("Slw");
            synchronized (WaveBuffer) {
                FillWaveBufferWI();
            }
        }										// PercDurButtonClick()

        /*======================================================================
         *  isPercShort (private)
         *===*/
        private boolean isPercShort() {
            // True only for the exact label "Fst", which selects the shorter burst.
            return ("Fst".equals(PercDurButton.getText()));
        }										// isPercShort()

        /*======================================================================
         *  PercVolButtonClick (public)
         *===*/
        public void PercVolButtonClick(View v) {
            // Toggle
            if ("Nrm".equals(PercVolButton.getText()))
                PercVolButton.setText("Sft");
            else
                PercVolButton.setText("Nrm");
            synchronized (WaveBuffer) {
                FillWaveBufferWI();
            }
        }									// PercVolButtonClick()

        /*======================================================================
         *  isVolNorm (private)
         *===*/
        private boolean isVolNorm() {
            // "Nrm" gives full burst amplitude; any other label scales it by 0.6.
            return "Nrm".equals(PercVolButton.getText());
        }											// isVolNorm()

        /*======================================================================
         *  MainOnOffButtonSet
         *===*/
        private void MainOnOffButtonSet() {
            // Runs on the UI thread through handler case 1, so it can be requested from WaveGen.
            if (WaveGenRun)
                MainOffOn.setChecked(true);
            else
                MainOffOn.setChecked(false);
        }									   // MainOnOffButtonSet()

        /*======================================================================
         *  MainRealOnOff (public)
         *===*/
        public void MainRealOnOff() {

            // Controllo Licenza
            if (AuthFlag == false) WaveGenStart = false;  // Verifichera' Licenza

            // Start/Stop Thread + Action Button
            if (WaveGenStart) {
                // A generator still leaving its loop shares Play and Perc: it ends first.
                if (WaveGenThd != null) {
                    try {
                        WaveGenThd.join();
                    } catch (InterruptedException ex) {
                    }
                }
                // The flag is set before the thread starts; WaveGen then overwrites it according
                // to whether audio focus is granted.
                WaveGenRun = true;

                // Crea e Lancia Thread di Generazione
                WaveGenThd = new Thread(WaveGen, "WaveGen");
                // Creates a new thread on every start, because a finished Thread cannot be
                // restarted.
                WaveGenThd.start();

                WaveGenThdId = WaveGenThd.getId(); // Per Cancellarlo in Storia

                // WaveGenStart false makes the next call take the stop branch.
                WaveGenStart = false;
            } else {
                // Searches by id rather than using WaveGenThd, which is null after recreation
                // although the old thread may still run.
                if (WaveGenThdId > 0) {
                    // activeCount is only an estimate; enumerate returns how many threads were
                    // actually copied, never more than the array length.
                    int NumActive = ThdGroup.activeCount();
                    Thread[] Thds = new Thread[NumActive];
                    NumActive = ThdGroup.enumerate(Thds);
                    for (int Ndx = 0; Ndx < NumActive; Ndx++) {
                        if (Thds[Ndx].getId() == WaveGenThdId) {
                            // The interrupt is seen by WaveGen's Thread.interrupted check at the
                            // end of its loop pass.
                            if (Thds[Ndx].isAlive()) Thds[Ndx].interrupt();
                            WaveGenStart = true;
                            break;
                        }
                    }
                }

                // Also clears the shared flag, which stops the loop even if the thread was not
                // found in the group.
                WaveGenRun = false;
                WaveGenStart = true;
            }						// Fine Switch Start/Stop

            // Aggiorna Bottone On/Off
            Message msg = MsgToUI.obtainMessage(1);
            // Message 1 makes the button follow WaveGenRun. WaveGen posts the same message when it
            // exits, so the button ends in the right state either way.
            MsgToUI.sendMessage(msg);
        }									// MainRealOnOff()

        /*======================================================================
         *  setDrawBarPreset (private)
         *===*/
        private void setDrawBarPreset(int PresetNum) {
            // Rows are indexed by PickerPset (1..33). Columns follow the setValue calls below:
            // Picker1, 3, 2, 4, 6, 8, 10, 12, 16, not numeric order. For example, row 1 sets
            // Picker2 = 5, Picker4 = 3 and Picker6 = 2.
            int DrawbarSetUp[][] = {
                    {0, 0, 0, 0, 0, 0, 0, 0, 0}, // 0 "Notes"
                    {0, 0, 5, 3, 2, 0, 0, 0, 0}, // 1 "Jazz1"
                    {0, 0, 4, 4, 3, 2, 0, 0, 0}, // 2 "Jazz2"
                    {0, 0, 8, 7, 4, 0, 0, 0, 0}, // 3 "Spect"
                    {0, 0, 4, 5, 4, 4, 2, 2, 2}, // 4 "Rock"
                    {0, 0, 5, 4, 0, 3, 0, 0, 0}, // 5 "Calms"
                    {0, 0, 4, 6, 7, 5, 0, 0, 0}, // 6 "Emphas"
                    {0, 0, 5, 6, 4, 3, 0, 0, 0}, // 7 "Modify"
                    {0, 0, 6, 8, 7, 6, 5, 4, 0}, // 8 "Max"
                    {3, 2, 7, 6, 4, 5, 2, 2, 2}, // 9 "Musk"
                    {0, 0, 4, 5, 4, 5, 4, 4, 0}, //10 "Sfum"
                    {0, 0, 4, 4, 2, 3, 2, 2, 0}, //11 "Solo"
                    {0, 0, 7, 3, 7, 3, 4, 3, 0}, //12 "Punk"
                    {0, 0, 4, 5, 4, 4, 2, 2, 0}, //13 "Peak"
                    {0, 0, 6, 6, 4, 4, 3, 2, 2}, //14 "Brass"
                    {0, 0, 5, 6, 4, 2, 2, 0, 0}, //15 "Puff"
                    {0, 0, 6, 8, 4, 5, 4, 3, 3}, //16 "Metal"
                    {0, 0, 8, 0, 3, 0, 0, 0, 0}, //17 "Cola"
                    {4, 2, 7, 8, 6, 6, 2, 4, 4}, //18 "Ruff"
                    {8, 8, 8, 0, 0, 0, 0, 0, 0}, //19 8th Ord. (8-8-8-0-0-0-0-0-0)
                    {8, 8, 0, 0, 0, 0, 0, 0, 0}, //20 4th Ord. (8-8-0-0-0-0-0-0-0)
                    {8, 0, 0, 8, 0, 0, 0, 0, 0}, //21 Even Ord. (8-0-0-8-0-0-0-0-0)
                    {8, 8, 8, 1, 1, 0, 0, 0, 0}, //22 "Rever1" (8-8-8-1-1-0-0-0-0)
                    {8, 8, 8, 8, 0, 0, 0, 0, 0}, //23 "Rever2" (8-8-8-8-0-0-0-0-0)
                    {8, 8, 8, 4, 0, 0, 0, 0, 0}, //24 "Rever3" (8-8-8-4-0-0-0-0-0)
                    {6, 8, 8, 6, 0, 0, 0, 0, 0}, //25 "Madle" (6-8-8-6-0-0-0-0-0)
                    {8, 0, 0, 0, 0, 0, 8, 8, 8}, //26 "Piston" (8-0-0-0-0-0-8-8-8)
                    {8, 0, 0, 8, 0, 0, 0, 0, 5}, //27 "Crusc1" (8-0-0-8-0-0-0-0-5)
                    {8, 0, 5, 0, 0, 0, 0, 3, 8}, //28 "Crusc2" (8-0-5-0-0-0-0-3-8)
                    {8, 8, 0, 0, 7, 0, 0, 8, 0}, //29 "Croma1" (8-8-0-0-7-0-0-8-0)
                    {6, 7, 8, 0, 0, 0, 0, 3, 5}, //30 "Croma2" (6-7-8-0-0-0-0-3-5)
                    {8, 0, 8, 8, 0, 8, 0, 0, 8}, //31 "Synt1" (8-0-8-8-0-8-0-0-8)
                    {8, 8, 8, 8, 8, 8, 8, 8, 8}, //32 Full Drawbar (Off)
                    {8, 8, 8, 0, 0, 0, 8, 0, 8} //33 "Synt2" (8-8-8-0-0-0-8-0-8)
            };

        // Preset
            Picker1.setValue(DrawbarSetUp[PresetNum][0]);
            Picker3.setValue(DrawbarSetUp[PresetNum][1]);
            Picker2.setValue(DrawbarSetUp[PresetNum][2]);
            Picker4.setValue(DrawbarSetUp[PresetNum][3]);
            Picker6.setValue(DrawbarSetUp[PresetNum][4]);
            Picker8.setValue(DrawbarSetUp[PresetNum][5]);
            Picker10.setValue(DrawbarSetUp[PresetNum][6]);
            Picker12.setValue(DrawbarSetUp[PresetNum][7]);
            Picker16.setValue(DrawbarSetUp[PresetNum][8]);
        }								// setDrawBarPreset()

        /*======================================================================
         *  PresetButtonClick (public)
         *===*/
        public void PresetButtonClick(View v) {
            // Unchecked means free drawbars; checked disables editing and loads the table row for
            // the current PickerPset value.
            if (PresetButton.isChecked() == false)
                EnableDrawbars();
            else {
                DisableDrawbars();
                setDrawBarPreset(getPresetVal());
            }
            synchronized (WaveBuffer) {
                // Rebuilds after the drawbar values have been replaced, so the new wave uses the
                // preset.
                FillWaveBufferWI();
            }
        }									// PresetButton()

        /*======================================================================
         *  getPresetVal (private)
         *===*/
        private int getPresetVal() {
            return PickerPset.getValue();
        }									// getPresetVal()

        /*======================================================================
         *  getDrawBarVal (private)
         *===*/
        private int getDrawBarVal(int Numero) {
            // Maps a harmonic multiple to its picker. Any other number, such as 5, returns 0, so
            // it contributes nothing to the sum.
            switch (Numero) {
                case 1:
                    return Picker1.getValue();
                case 2:
                    return Picker2.getValue();
                case 3:
                    return Picker3.getValue();
                case 4:
                    return Picker4.getValue();
                case 6:
                    return Picker6.getValue();
                case 8:
                    return Picker8.getValue();
                case 10:
                    return Picker10.getValue();
                case 12:
                    return Picker12.getValue();
                case 16:
                    return Picker16.getValue();
                default:
                    return 0;
            }
        }
        /*======================================================================
         *  FillWaveBufferWI (private)
         *===*/

        private void FillWaveBufferWI() {
            // Rounds the note to whole hertz. The smallest entry, about 27.5 Hz, rounds to 28, so
            // the divisor below is never 0.
            WaveFrequency = (int) Math.round(CurrNote);

            // Integer division gives one period in samples; for example, 44100 / 28 = 1575 and
            // 44100 / 9956 = 4.
            WaveBufferFillLen = WaveBuffer.length / WaveFrequency;

            // Harmonics...
            for (int J = 0; J <= WaveBufferFillLen; J++) {

                // Each S_k completes k full cycles across the period buffer. The integer product J
                // * k is formed before the division by the double length.
                double S_1 = Math.sin((J) / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_3 = Math.sin((J) * 3 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_2 = Math.sin((J) * 2 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_8 = Math.sin((J) * 8 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_10 = Math.sin((J) * 10 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_12 = Math.sin((J) * 12 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);
                double S_16 = Math.sin((J) * 16 / ((double) WaveBufferFillLen) * 2.0 * Math.PI);

                // The 4x and 6x harmonics are pre-weighted here, so S_4_6 can be used whole or
                // replaced by just one of them.
                double S_4_6 = Math.sin((J) * 4 / ((double) WaveBufferFillLen) * 2.0 * Math.PI)
                    * getDrawBarVal(4)
                    + Math.sin((J) * 6 / ((double) WaveBufferFillLen) * 2.0 * Math.PI)
                    * getDrawBarVal(6);

                double S_4_6Kept = 0;

                // Preset mode always keeps both 4x and 6x, whatever the percussion switch says.
                if (PresetButton.isChecked()) {

                    S_4_6Kept = S_4_6;

                } else {

                    // With percussion on, the harmonic used for the burst is dropped from the
                    // sustained wave, leaving only the other one.
                    if (PercOffOn.isChecked()) {

                        if (getPercHarm() == 3)
                            S_4_6Kept = Math.sin((J) * 4 / ((double) WaveBufferFillLen) * 2.0 * Math.PI)
                                * getDrawBarVal(4);
                        else
                            S_4_6Kept = Math.sin((J) * 6 / ((double) WaveBufferFillLen) * 2.0 * Math.PI)
                                * getDrawBarVal(6);

                    } else {
                        S_4_6Kept = S_4_6;
                    }
                }

                // A weighted sum of up to nine harmonics, each weight 0..8, so |SAll| is at most
                // 72.
                double SAll = S_1 * getDrawBarVal(1) + S_3 * getDrawBarVal(3) + S_2
                    * getDrawBarVal(2) + S_8 * getDrawBarVal(8) + S_10 * getDrawBarVal(10) + S_12
                    * getDrawBarVal(12) + S_16 * getDrawBarVal(16) + S_4_6Kept;

                // Ridimensiona Array
                if (PercOffOn.isChecked() == false) {
                    // Dividing by 72 without percussion and by 64 with it keeps the full-drawbar
                    // peak at Gain.
                    WaveBuffer[J] = (short) (Math.round((SAll * Gain / 72.0)));
                } else
                    WaveBuffer[J] = (short) (Math.round((SAll * Gain / 64.0)));
            }						// Fine Loop Samples

            // Genera Buffer di Percussione - pero' solo se non in Modalita' Preset...
            if (PercOffOn.isChecked() && (PresetButton.isChecked() == false)) {
                // At Hz = 44100 the burst is 44 samples for "Fst" and 88 for "Slw" (plus one,
                // since the loop below is inclusive).
                if (isPercShort() == true)
                    PercBufferFillLen = Hz / 1000; // 0.001 sec.
                else
                    PercBufferFillLen = Hz / 500;  // 0.002 sec.
                double SAll;
                double ScaleFact;

                for (int J = 0; J <= PercBufferFillLen; J++) {
                    // A linear decay from 1 to 0: at J = 22 of 44 the factor is 0.5, and the last
                    // sample is 0.
                    ScaleFact = (double) (PercBufferFillLen - J) / PercBufferFillLen;
                    // The "Sft" setting scales the whole envelope by 0.6.
                    SAll = Gain * (isVolNorm() == true ? ScaleFact : ScaleFact * 0.6);
                    // The burst harmonic is the one removed from the main wave above: 4x for "2
                    // nd" and 6x for "3 rd".
                    if (getPercHarm() == 2)
                        PercBuffer[J] = (short) (Math.round(SAll * (Math.sin((J) * 4
                            / ((double) WaveBufferFillLen) * 2.0 * Math.PI))));
                    else
                        PercBuffer[J] = (short) (Math.round(SAll * (Math.sin((J) * 6
                            / ((double) WaveBufferFillLen) * 2.0 * Math.PI))));
                }
            } else {
                // Zero tells WaveGen to skip the percussion reload.
                PercBufferFillLen = 0;
            }

        }

    /*======================================================================
     *  WaveGen (private)
     *===*/

    /*----- WaveGen Runnable -----*/
    private Runnable WaveGen = new Runnable() {

        // The thread body is one pass from setup through the loop to release. Its exit always
        // abandons audio focus and posts message 1, and on every exit it sets WaveGenStart back to
        // true.
        public void run() {

            // Listener Marker Percussione
            AudioTrack.OnPlaybackPositionUpdateListener audioListener = new MyAudioPlaybackListener();

            // The minimum size is queried for stereo output, and the result becomes Play's static
            // buffer size in bytes.
            int Outbufsize = AudioTrack.getMinBufferSize(Hz, AudioFormat.CHANNEL_OUT_STEREO,
                    EncodeBits);

            // The demo countdown runs only while a generator is active; the cleanup after the loop
            // cancels it.
            if (DEMO) DemoTimer.start();

            // A negative size only produces a toast; setup continues regardless.
            if (Outbufsize < 0) {
                String msg = getString(R.string.no_freq);
                Message msgObj = MsgToUI.obtainMessage(0, msg);
                MsgToUI.sendMessage(msgObj);
            }

            // Imposta Dimens. Buffer ed Inizializza
            Play = new AudioTrack(AudioManager.STREAM_MUSIC, Hz / 2,
                    AudioFormat.CHANNEL_OUT_MONO, EncodeBits, Outbufsize,
                    AudioTrack.MODE_STATIC);
            // Both tracks run at Hz / 2. Perc's buffer is Hz / 2 bytes; at 44100 that is 22050
            // bytes, i.e. 11025 16-bit samples.
            Perc = new AudioTrack(AudioManager.STREAM_MUSIC, Hz / 2,
                    AudioFormat.CHANNEL_OUT_MONO, EncodeBits, Hz / 2,
                    AudioTrack.MODE_STATIC);

            // If focus is denied, WaveGenRun becomes false and the loop body never runs, so the
            // thread goes straight to cleanup.
            int result = AM.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                WaveGenRun = true;
                WaveGenStart = false;
            } else {
                WaveGenRun = false;
                WaveGenStart = true;
            }

            // Carica i Buffer in Partenza
            Play.write(WaveBuffer, 0, WaveBufferFillLen);
            // A single sample is primed so that the notification marker can be placed at position
            // 1.
            Perc.write(PercBuffer, 0, 1);

            Perc.setPlaybackPositionUpdateListener(audioListener);
            // The loop's playing branch requires this call to have returned SUCCESS; any other
            // value ends the loop.
            int markerSet = Perc.setNotificationMarkerPosition(1);

            // -1 matches no note, so the first key press always causes a reload.
            OldCurrNote = -1;

            // Loop Principale per Puntatore x Play
            int StartTries = 5;
            // These states are also what the cleanup checks before releasing each track.
            int Play_State = Play.getState();
            int Perc_State = Perc.getState();
            int CurrNotif = 0;
            int PercNotif = 0;
            int NotePlayed = 0;

            // The loop spins without blocking, polling the shared flags; only the key-up path
            // sleeps.
            while (WaveGenRun) {

                // Controlla Stato delle AudioTrack
                Play_State = Play.getState();
                Perc_State = Perc.getState();

                // The start branch is taken while both tracks are initialized and the last
                // recorded play state is not PLAYING.
                if ((Play_State == AudioTrack.STATE_INITIALIZED)
                    && (CurrNotif != AudioTrack.PLAYSTATE_PLAYING)
                    && (Perc_State == AudioTrack.STATE_INITIALIZED)
                    && (PercNotif != AudioTrack.PLAYSTATE_PLAYING)) {

                    Play.play();
                    Perc.play();
                    // The play states recorded here decide, on the next pass, whether this branch
                    // or the playing branch runs.
                    CurrNotif = Play.getPlayState();
                    PercNotif = Perc.getPlayState();


                    // Decremented on every attempt, including a successful one, so a fifth attempt
                    // ends the loop whatever its outcome.
                    if ((--StartTries) == 0) WaveGenRun = false;  // Massimo 5 tentativi di avvio

                }     // Fine if (AudioInizialized)...

                // *------------ Lanciato con Buffer?
                else if ((CurrNotif == AudioTrack.PLAYSTATE_PLAYING)
                    && (markerSet == AudioTrack.SUCCESS)
                    && (PercNotif == AudioTrack.PLAYSTATE_PLAYING)) {

                    // Riscrivi Buffer di PCM se necessario...
                    if (NoteOn) {
                        // A reload happens only when the note has changed or OldCurrNote was reset
                        // to -1 by a listener.
                        if (CurrNote != OldCurrNote) {

                            // The lock keeps the UI thread from rebuilding WaveBuffer while it is
                            // being copied into the track.
                            synchronized (WaveBuffer) {

                                // The static-track reload sequence is: stop, flush, write the new
                                // period, reloadStaticData, rewind, then loop the whole period
                                // endlessly with loop count -1.
                                Play.stop();
                                Play.flush();
                                Play.write(WaveBuffer, 0, WaveBufferFillLen);
                                Play.reloadStaticData();
                                Play.setPlaybackHeadPosition(0);
                                Play.setLoopPoints(0, WaveBufferFillLen - 1, -1);
                                Play.play();
                                OldCurrNote = CurrNote;

                                // Percussion...
                                if (PercBufferFillLen > 0) {
                                    // The burst is loaded with loop count 1 rather than -1, so it
                                    // does not repeat indefinitely.
                                    Perc.stop();
                                    Perc.flush();
                                    Perc.write(PercBuffer, 0, PercBufferFillLen);
                                    Perc.reloadStaticData();
                                    Perc.setPlaybackHeadPosition(0);
                                    Perc.setLoopPoints(0, PercBufferFillLen - 1, 1);
                                    // The marker on the last burst sample fires onMarkerReached,
                                    // which replaces the burst with looping silence.
                                    markerSet = Perc.setNotificationMarkerPosition(
                                            PercBufferFillLen - 1);
                                    Perc.play();
                                    // Clearing the length means the burst plays once per rebuild;
                                    // the next noteDown rebuilds it.
                                    PercBufferFillLen = 0;
                                }
                                // Records that a note is sounding, so that key-up knows to switch
                                // to silence.
                                NotePlayed = 1;

                            }
                        }
                    } else {
                        // On key-up both tracks are switched to looping Silence instead of being
                        // stopped, so the next key press only needs a reload.
                        if (NotePlayed != 0) {
                            Play.stop();
                            Play.flush();
                            Play.write(Silence, 0, Silence.length);
                            Play.reloadStaticData();
                            Play.setPlaybackHeadPosition(0);
                            Play.setLoopPoints(0, Silence.length - 1, -1);
                            Perc.stop();
                            Perc.flush();
                            Perc.write(Silence, 0, Silence.length);
                            Perc.reloadStaticData();
                            Perc.setPlaybackHeadPosition(0);
                            Perc.setLoopPoints(0, Silence.length - 1, -1);
                            try {
                                // Pauses for 5 ms with both tracks holding silence before playback
                                // restarts.
                                Thread.sleep(5, 0);    // Buffer Vuoto + MS
                            } catch (InterruptedException ex) {
                            }
                            Play.play();
                            Perc.play();
                            // -1 forces a reload even if the same key is pressed again.
                            OldCurrNote = -1;
                            NotePlayed = 0;
                        }
                    }
                } else {
                    // Non e' andato tutto Buono...
                    WaveGenRun = false;
                }

                // Check Thread Interrupted
                if (Thread.interrupted()) WaveGenRun = false;

            } // Fine Loop Principale


            // ************* Fine WaveGen *************

            // Spegni DemoTimer
            DemoTimer.cancel();

            // Leva Focus
            AM.abandonAudioFocus(afChangeListener);

            // Rilascia AudioTrack
            if (Play_State == AudioTrack.STATE_INITIALIZED) {
                // Releases a track only if its last observed state was initialized.
                Play.stop();
                Play.flush();
                Play.release();
            }
            if (Perc_State == AudioTrack.STATE_INITIALIZED) {
                Perc.stop();
                Perc.flush();
                Perc.release();
            }

            // Setting the fields to null ends this run's use of the tracks; the next start creates
            // new ones.
            Play = null;
            Perc = null;

            // Syncs the on/off button after the loop has ended for any reason.
            Message msg = MsgToUI.obtainMessage(1);
            MsgToUI.sendMessage(msg);

            // Makes the next button press take the start branch.
            WaveGenStart = true;

        }								// Fine Thdlet run( )
    };									// Fine Thdlet...

    /*======================================================================
     * Intercept Changes/Terminazione DemoTimer
     *===*/

    private CountDownTimer DemoTimer = new CountDownTimer(120000, 10000) {
        // Toasts the remaining time every 10 s of the 120 s window; integer division truncates, so
        // 109950 ms shows "- 109 sec.".
        public void onTick(long millisUntilFinished) {
            Message msg = MsgToUI.obtainMessage(0, (String.format("- %d sec.", millisUntilFinished / 1000)));
            MsgToUI.sendMessage(msg);
        }

        // Stops a running generator through the same path as the button. The Activity is then
        // closed when DEMO is set or the license check failed.
        public void onFinish() {
            // Ferma Generazione
            if (WaveGenRun) MainRealOnOff();
            WaveGenRun = false;
            if (DEMO || (AuthFlag == false)) finish();
        }
    };

    /*======================================================================
     * AudioManager Focus Listener
     *===*/

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any focus change other than a full gain, including transient loss or ducking, stops
            // the generator loop.
            if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
                AudioFocus = false;
                WaveGenRun = false;
            }
        }
    };

    /*======================================================================
     * BroadcastReceiver HeadSet+NoisePlug
     *===*/

    private class HeadSetStatus extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A plug event sets HeadSetIn and a becoming-noisy event clears it; either one then
            // forces generation off.
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) HeadSetIn = true;
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) HeadSetIn = false;

            // Forza Spegnimento
            if (WaveGenRun) MainRealOnOff();      // Abbatti Thread
            // Clears the flag even when MainRealOnOff was not called.
            WaveGenRun = false;
        }
    }

    /**
     * One receiver instance, created with the Activity and registered for both filters in onStart.
     */
    private HeadSetStatus HeadSetStatusReceiver = new HeadSetStatus();

    // LicenseCheck Callback: Exec. SOLO se Auth...
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        String ToastMsg;

        /**
         * Ignored while the Activity is finishing; otherwise keeps starting allowed.
         */
        public void allow(int reason) {
            if (isFinishing()) // Don't update the UI if the Activity is finishing.
                return;
            AuthFlag = true;
        }

        /**
         * Shows an alert and sets AuthFlag to false, so MainRealOnOff will no longer start
         * generation.
         */
        public void dontAllow(int reason) {
            if (isFinishing())	// Don't update the UI if the Activity is finishing.
                return;
            MsgBox(1, getString(R.string.app_name), "Unauthorized Exec");
            AuthFlag = false;
        }

        /**
         * A licensing error blocks starting in the same way as a denial, with the error code
         * shown.
         */
        public void applicationError(int errorCode) {
            if (isFinishing()) // Don't update the UI if the Activity is finishing.
                return;
            // Handle appl error.
            String Msg = String.format("Cod.: %d", errorCode);
            MsgBox(1, "Auth. Err.", Msg);
            AuthFlag = false;
        }
    }									// MyLicenseCheckerCallback

    /*======================================================================
     * NumberPickerListeners
     *===*/

    // ON SCROLL CHANGE
    public class MyNumberPickerScrollListener implements NumberPicker.OnScrollListener {
        @Override
        public void onScrollStateChange(NumberPicker np, int scrollState) {
            // The rebuild runs once when scrolling stops, not on every step. Setting OldCurrNote
            // to -1 makes a held note reload.
            if (scrollState == SCROLL_STATE_IDLE) {
                // Cambio Fermato...
                // Primo controllo se in Preset
                if (PresetButton.isChecked() == false)
                    EnableDrawbars();
                else {
                    DisableDrawbars();
                    setDrawBarPreset(getPresetVal());
                }
                synchronized (WaveBuffer) {
                    FillWaveBufferWI();
                }
                OldCurrNote = -1;
            }
        }
    }

    // ON VALUE CHANGED
    public class MyNumberPickerValueChangeListener implements NumberPicker.OnValueChangeListener {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Blocca modifica Sbarre se Modo Preset
            if ((picker.getId() != R.id.PickerPset) && (PickerPset.isEnabled())) {
                // While PickerPset is enabled (preset mode), any drawbar change is reverted to its
                // old value.
                picker.setValue(oldVal);
            }
            synchronized (WaveBuffer) {
                // Rebuilds on every value step, whereas the scroll listener rebuilds once when
                // scrolling stops.
                FillWaveBufferWI();
            }
        }
    }

    /*======================================================================
     * Tastiera Virtuale Listener
     *===*/
    public class MyPianoViewListener implements PianoViewListener {
        @Override
        public void noteDown(int balloonID, int midiNumber, boolean isWhiteNote, float normalizedPosition) {
            // balloonID must be 12..111 to index the 100-entry array; for example, balloonID 57
            // gives NoteFreq[45], the reference A.
            CurrNote = NoteFreq[balloonID - 12];
            // Ridisegna ASAP Buffer...
            synchronized (WaveBuffer) {
                FillWaveBufferWI();
            }
            // NoteOn is set only after the buffer is rebuilt, so WaveGen's next reload copies the
            // new note.
            NoteOn = true;
            OldCurrNote = -1;          // Forza Riscrittura Buffer
        }

        @Override
        public void noteUp(int balloonID) {
            // The -1 reset makes a later press of the same key reload the buffer.
            NoteOn = false;
            OldCurrNote = -1;          // Forza Riscrittura Buffer
        }
    }

    // Listener Posizione Playback
    public class MyAudioPlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {

        @Override
        public void onMarkerReached(AudioTrack track) {
            // The marker is set only on Perc, so track is the percussion track. After the
            // burst it is switched to looping silence.
            track.stop();
            track.flush();
            Perc.write(Silence, 0, Silence.length);
            track.reloadStaticData();
            track.setPlaybackHeadPosition(0);
            track.setLoopPoints(0, Silence.length - 1, -1);
            track.play();
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            // When no note is held, pausing, flushing and restarting clears the track's pending
            // data.
            if (NoteOn == false) {
                track.pause();
                track.flush();
                track.play();
            }
        }
    }

	/*======================================================================
     *  FindRecSampleFreq (public)
	 *===*/

    public int FindRecSampleFreq(int EncodBits) {
        // Rates are tried from highest to lowest; the first one whose recording minimum buffer
        // size is positive wins, since error codes are negative.
        int[] SampleFr = new int[]{44100, 22050, 16000, 11025, 8000};
        int Ndx, Ret, Freq;
        Ret = -1000;
        Freq = 0;
        for (Ndx = 0; Ndx < SampleFr.length; Ndx++) {
            Freq = SampleFr[Ndx];
            Ret = AudioRecord.getMinBufferSize(Freq, AudioFormat.CHANNEL_IN_MONO, EncodBits);
            if (Ret > 0) break;
        }
        // When every rate fails, Freq holds the last one tried, so the result is -8000.
        return (Ret < 0 ? -Freq : Freq);
    }									// FindRecSampleFreq()

	/*======================================================================
     *  MsgBox (private)
	 *===*/

    private void MsgBox(int Icon, String Tit, String Msg) {

        // Builds the dialog on MainActivity, so it must be called where the Activity can show
        // dialogs.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(Tit);
        alertDialog.setMessage(Msg);

        // Icon 0 gives an info icon and 1 an alert icon; any other value shows no icon.
        switch (Icon) {
            case 0:
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                break;

            case 1:
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                break;
        }

        // On pressing OK button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The OK button does nothing more than dismiss the dialog.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Run Dialog
        alertDialog.create().show();
    }						// MsgBox()

/*----------------------------------------------------------------------------
 *  DRAWBAR UTILITIES
 *---------------------------------------------------------------------------*/

// Abilita Controllo, poi Sbarre...
    private void EnableDrawbars() {
        // Drawbars(true) means the drawbars are editable, which disables the preset picker.
        Drawbars(true);
    }

    private void DisableDrawbars() {
        Drawbars(false);
    }

    /**
     * On only toggles PickerPset, inversely. Because onValueChange treats an enabled PickerPset as
     * preset mode, this single flag also blocks drawbar edits.
     */
    private 	void Drawbars(boolean On) { // Il PresetPicker e' inverso!!! T = Preset Off
        PickerPset.setEnabled(!On);

    }									// Drawbars()

    /**
     * Sets a minimum of 24 by 100 pixels for each of the nine drawbar pickers.
     */
    private 	void DrawbarsDim() {
        // X riservare spazio ad altri Child di Testo
        Picker1.setMinimumWidth(24);
        Picker1.setMinimumHeight(100);
        Picker3.setMinimumWidth(24);
        Picker3.setMinimumHeight(100);
        Picker2.setMinimumWidth(24);
        Picker2.setMinimumHeight(100);
        Picker4.setMinimumWidth(24);
        Picker4.setMinimumHeight(100);
        Picker6.setMinimumWidth(24);
        Picker6.setMinimumHeight(100);
        Picker8.setMinimumWidth(24);
        Picker8.setMinimumHeight(100);
        Picker10.setMinimumWidth(24);
        Picker10.setMinimumHeight(100);
        Picker12.setMinimumWidth(24);
        Picker12.setMinimumHeight(100);
        Picker16.setMinimumWidth(24);
        Picker16.setMinimumHeight(100);
    }
    private 	void DrawbarsColText()		{
        // Assumes each picker's first child is a TextView; if it is not, the cast throws.
        TextView pk1 = (TextView) Picker1.getChildAt(0);
        TextView pk3 = (TextView) Picker3.getChildAt(0);
        TextView pk2 = (TextView) Picker2.getChildAt(0);
        TextView pk4 = (TextView) Picker4.getChildAt(0);
        TextView pk6 = (TextView) Picker6.getChildAt(0);
        TextView pk8 = (TextView) Picker8.getChildAt(0);
        TextView pk10 = (TextView) Picker10.getChildAt(0);
        TextView pk12 = (TextView) Picker12.getChildAt(0);
        TextView pk16 = (TextView) Picker16.getChildAt(0);
        TextView pkPs = (TextView) Picker1.getChildAt(0);
        pk1.setTextColor(Color.WHITE);
        pk3.setTextColor(Color.WHITE);
        pk2.setTextColor(Color.BLACK);
        pk4.setTextColor(Color.BLACK);
        pk6.setTextColor(Color.WHITE);
        pk8.setTextColor(Color.BLACK);
        pk10.setTextColor(Color.WHITE);
        pk12.setTextColor(Color.WHITE);
        pk16.setTextColor(Color.BLACK);
        pkPs.setTextColor(Color.BLACK);
    }								// DrawbarsColText()
}
