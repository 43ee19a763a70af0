package net.soldavia.scribmasterlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class bool {
		public static final int isTablet=0x7f0c0001;
	}
	public static final class color {
        public static final int light_transparent=0x7f0e0051;
        public static final int selection_color=0x7f0e0079;
	}
	public static final class drawable {
		public static final int brush=0x7f020099;
		public static final int circle=0x7f0200a1;
		public static final int cross=0x7f0200ba;
		public static final int dirt=0x7f0200c3;
		public static final int fountainpen=0x7f0200ca;
		public static final int pencil=0x7f020153;
		public static final int scale=0x7f020176;
		public static final int scale2=0x7f020177;
		public static final int scale3=0x7f020178;
		public static final int scale4=0x7f020179;
		public static final int transbackground=0x7f0201a6;
		public static final int transparent=0x7f0201a8;
		public static final int zag=0x7f0201ab;
	}
	public static final class id {
		public static final int testDrawView=0x7f0f0018;
	}
	public static final class styleable {
        public static final int[] View = {
            0x01010000, 0x01010063, 0x01010064, 0x01010065,
            0x01010066, 0x01010067, 0x01010068, 0x01010069,
            0x0101007f, 0x010100d0, 0x010100d1, 0x010100d2,
            0x010100d3, 0x010100d4, 0x010100d5, 0x010100d6,
            0x010100d7, 0x010100d8, 0x010100d9, 0x010100da,
            0x010100db, 0x010100dc, 0x010100dd, 0x010100de,
            0x010100df, 0x010100e0, 0x010100e1, 0x010100e2,
            0x010100e3, 0x010100e4, 0x010100e5, 0x010100e6,
            0x010100e7, 0x010100e8, 0x010100e9, 0x0101013f,
            0x01010140, 0x01010215, 0x01010216, 0x0101024e,
            0x0101025e, 0x0101026f, 0x01010273, 0x010102a8,
            0x010102a9, 0x010102aa, 0x7f0101bc, 0x7f0101bd,
            0x7f0101be
        };
        public static final int View_android_background = 13;
        public static final int View_android_clickable = 30;
        public static final int View_android_contentDescription = 42;
        public static final int View_android_drawingCacheQuality = 33;
        public static final int View_android_duplicateParentState = 34;
        public static final int View_android_fadeScrollbars = 45;
        public static final int View_android_fadingEdge = 24;
        public static final int View_android_fadingEdgeLength = 25;
        public static final int View_android_fitsSystemWindows = 22;
        public static final int View_android_focusable = 19;
        public static final int View_android_focusableInTouchMode = 20;
        public static final int View_android_hapticFeedbackEnabled = 40;
        public static final int View_android_id = 9;
        public static final int View_android_isScrollContainer = 39;
        public static final int View_android_keepScreenOn = 38;
        public static final int View_android_longClickable = 31;
        public static final int View_android_minHeight = 36;
        public static final int View_android_minWidth = 35;
        public static final int View_android_nextFocusDown = 29;
        public static final int View_android_nextFocusLeft = 26;
        public static final int View_android_nextFocusRight = 27;
        public static final int View_android_nextFocusUp = 28;
        public static final int View_android_onClick = 41;
        public static final int View_android_padding = 14;
        public static final int View_android_paddingBottom = 18;
        public static final int View_android_paddingLeft = 15;
        public static final int View_android_paddingRight = 17;
        public static final int View_android_paddingTop = 16;
        public static final int View_android_saveEnabled = 32;
        public static final int View_android_scrollX = 11;
        public static final int View_android_scrollY = 12;
        public static final int View_android_scrollbarAlwaysDrawHorizontalTrack = 6;
        public static final int View_android_scrollbarAlwaysDrawVerticalTrack = 7;
        public static final int View_android_scrollbarDefaultDelayBeforeFade = 44;
        public static final int View_android_scrollbarFadeDuration = 43;
        public static final int View_android_scrollbarSize = 1;
        public static final int View_android_scrollbarStyle = 8;
        public static final int View_android_scrollbarThumbHorizontal = 2;
        public static final int View_android_scrollbarThumbVertical = 3;
        public static final int View_android_scrollbarTrackHorizontal = 4;
        public static final int View_android_scrollbarTrackVertical = 5;
        public static final int View_android_scrollbars = 23;
        public static final int View_android_soundEffectsEnabled = 37;
        public static final int View_android_tag = 10;
        public static final int View_android_visibility = 21;
	};
}
