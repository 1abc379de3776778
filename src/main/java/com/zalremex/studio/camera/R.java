package com.zalremex.studio.camera;

public final class R {

	public static final class menu {
		public static final int main = 0x7f080001;
	}

	public static final class string {
		public static final int hello_world = 0x7f050053;
		public static final int action_settings = 0x7f050054;
		public static final int app_name = 0x7f050011;
	}

	public static final class id {
		public static final int icon = 0x7f090060;
		public static final int layout_icon = 0x7f09007e;
		public static final int text = 0x7f09007d;
		public static final int update = 0x7f09007f;
	}

	public static final class layout {
		public static final int activity_main = 0x7f03001a;
		public static final int popupnewupdate = 0x7f03001b;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0e002b;
		public static final int activity_vertical_margin = 0x7f0e002c;
	}

	public static final class drawable {
		public static final int background_gg = 0x7f020035;
		public static final int circle_gg = 0x7f020038;
		public static final int install_gg = 0x7f020058;
	}
}
