package com.fenteren.libraries;

public final class R {
	public static final class attr {
		public static int height=0x7f010045;
		public static int lines=0x7f010044;
		public static int width=0x7f010046;
		public static int divider=0x7f010043;
		public static int dividerWidth=0x7f010042;
		public static int layoutTextViewStyle=0x7f01004b;
		public static int lineSpacingExtra=0x7f010048;
		public static int lineSpacingMultiplier=0x7f010049;
		public static int minEms=0x7f010047;
		public static int rotate=0x7f01004a;
	}
	public static final class style {
		public static int LayoutTextView=0x7f0a0003;
	}
	public static final class styleable {
		public static final int[] LayoutTextView={
			android.R.attr.enabled,
			android.R.attr.textSize,android.R.attr.typeface,
			android.R.attr.textStyle,
			android.R.attr.textColor,
			android.R.attr.ellipsize,
			android.R.attr.gravity,
			android.R.attr.text,com.fenteren.libraries.R.attr.lines,
			com.fenteren.libraries.R.attr.height,
			com.fenteren.libraries.R.attr.width,
			com.fenteren.libraries.R.attr.minEms,
			com.fenteren.libraries.R.attr.lineSpacingExtra,
			com.fenteren.libraries.R.attr.lineSpacingMultiplier,
			com.fenteren.libraries.R.attr.rotate};
		/**
		<p>
		This symbol is the offset where the
		{@link android.R.attr#enabled}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name android:enabled
		   */
		public static int LayoutTextView_android_enabled=0x00000000;
		public static int LayoutTextView_android_ellipsize=0x00000005;
		public static int LayoutTextView_android_gravity=0x00000006;
		public static int LayoutTextView_android_text=0x00000007;
		public static int LayoutTextView_android_textColor=0x00000004;
		public static int LayoutTextView_android_textSize=0x00000001;
		public static int LayoutTextView_android_textStyle=0x00000003;
		public static int LayoutTextView_android_typeface=0x00000002;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#height}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:height
		   */
		public static int LayoutTextView_height=0x00000009;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#lineSpacingExtra}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:lineSpacingExtra
		   */
		public static int LayoutTextView_lineSpacingExtra=0x0000000c;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#lineSpacingMultiplier}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:lineSpacingMultiplier
		   */
		public static int LayoutTextView_lineSpacingMultiplier=0x0000000d;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#lines}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:lines
		   */
		public static int LayoutTextView_lines=0x00000008;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#minEms}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:minEms
		   */
		public static int LayoutTextView_minEms=0x0000000b;
		/**
		<p>This symbol is the offset where the {@link
		com.fenteren.libraries.R.attr#rotate} attribute's value can be
		found in the {@link #LayoutTextView} array.
		@attr name com.fenteren.libraries:rotate
		   */
		public static int LayoutTextView_rotate=0x0000000e;
		/**
		<p>This symbol is the offset where the
		{@link com.fenteren.libraries.R.attr#width}
		attribute's value can be found in the
		{@link #LayoutTextView}
		array.
		@attr name com.fenteren.libraries:width
		   */
		public static int LayoutTextView_width=0x0000000a;
		public static final int[] TapeView={
			0x7f010042,0x7f010043};
		public static int TapeView_divider=0x00000001;
		public static int TapeView_dividerWidth=0x00000000;
	}
}
