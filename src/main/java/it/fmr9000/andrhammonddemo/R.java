package it.fmr9000.andrhammonddemo;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }
  
    public static final class dimen {
		private dimen() {
		}

		public static final int activity_horizontal_margin = 0x7f010000;

		public static final int activity_vertical_margin = 0x7f010001;

	}

	public static final class drawable {
		private drawable() {
		}

		public static final int hammond2 = 0x7f020000;

		public static final int hammond6 = 0x7f020001;

	}

	public static final class id {
		private id() {
		}

		public static final int MainOffOn = 0x7f030000;

		public static final int PercDuration = 0x7f030001;

		public static final int PercHarmon = 0x7f030002;

		public static final int PercSwitch = 0x7f030003;

		public static final int PercVol = 0x7f030004;

		public static final int PianoKey = 0x7f030005;

		public static final int Picker1 = 0x7f030006;

		public static final int Picker10 = 0x7f030007;

		public static final int Picker12 = 0x7f030008;

		public static final int Picker16 = 0x7f030009;

		public static final int Picker2 = 0x7f03000a;

		public static final int Picker3 = 0x7f03000b;

		public static final int Picker4 = 0x7f03000c;

		public static final int Picker6 = 0x7f03000d;

		public static final int Picker8 = 0x7f03000e;

		public static final int PickerPset = 0x7f03000f;

		public static final int PresetButton = 0x7f030010;

		public static final int action_settings = 0x7f030011;

		public static final int imageView = 0x7f030012;

		public static final int imageView2 = 0x7f030013;

		public static final int imageView3 = 0x7f030014;

		public static final int imageView4 = 0x7f030015;

		public static final int textView = 0x7f030016;

		public static final int textView10 = 0x7f030017;

		public static final int textView11 = 0x7f030018;

		public static final int textView2 = 0x7f030019;

		public static final int textView3 = 0x7f03001a;

		public static final int textView4 = 0x7f03001b;

		public static final int textView5 = 0x7f03001c;

		public static final int textView6 = 0x7f03001d;

		public static final int textView7 = 0x7f03001e;

		public static final int textView8 = 0x7f03001f;

		public static final int textView9 = 0x7f030020;

	}

	public static final class layout {
		private layout() {
		}

		public static final int activity_main = 0x7f040000;

	}

	public static final class menu {
		private menu() {
		}

		public static final int main = 0x7f050000;

	}

	public static final class string {
		private string() {
		}

		public static final int about = 0x7f060000;

		public static final int action_settings = 0x7f060001;

		public static final int alrt_audiorecord_msg = 0x7f060002;

		public static final int alrt_audiorecord_tit = 0x7f060003;

		public static final int app_name = 0x7f060004;

		public static final int changewaveform = 0x7f060005;

		public static final int connect = 0x7f060006;

		public static final int cpy_right = 0x7f060007;

		public static final int hello_world = 0x7f060008;

		public static final int no_freq = 0x7f060009;

		public static final int start = 0x7f06000a;


	}

	public static final class style {
		private style() {
		}

		public static final int AppBaseTheme = 0x7f070000;

		public static final int AppTheme = 0x7f070001;

		public static final int PickBianco = 0x7f070002;

		public static final int PickNero = 0x7f070003;

		public static final int PickRosso = 0x7f070004;

		public static final int PickVerde = 0x7f070005;


	}
}
