/*
 * Holds int resource ids for the card view widget in nested classes, plus one attribute-id array
 * and the index constants that locate each attribute inside it. The index constants only work
 * while they match the array's order.
 */
package android.support.v7.b;

/** Resource ids of the CardView library. */
public final class a_2 {

	public static final class b_2 {
		public static final int cardview_dark_background = 2131034155;
		public static final int cardview_light_background = 2131034156;
		public static final int cardview_shadow_end_color = 2131034157;
		public static final int cardview_shadow_start_color = 2131034158;
	}

	public static final class c_2 {
		public static final int cardview_compat_inset_shadow = 2131099735;
		public static final int cardview_default_elevation = 2131099736;
		public static final int cardview_default_radius = 2131099737;
	}

	public static final class d {
		public static final int Base_CardView = 2131689485;
		public static final int CardView = 2131689669;
		public static final int CardView_Dark = 2131689670;
		public static final int CardView_Light = 2131689671;
	}

	/**
	 * Each id here also appears in e.CardView. For example, cardElevation 2130903133 is the fifth
	 * array entry, which is why CardView_cardElevation is 4.
	 */
	public static final class a_3 {
		public static final int cardBackgroundColor = 2130903131;
		public static final int cardCornerRadius = 2130903132;
		public static final int cardElevation = 2130903133;
		public static final int cardMaxElevation = 2130903134;
		public static final int cardPreventCornerOverlap = 2130903135;
		public static final int cardUseCompatPadding = 2130903136;
		public static final int cardViewStyle = 2130903137;
		public static final int contentPadding = 2130903202;
		public static final int contentPaddingBottom = 2130903203;
		public static final int contentPaddingLeft = 2130903204;
		public static final int contentPaddingRight = 2130903205;
		public static final int contentPaddingTop = 2130903206;
	}

	public static final class e {
		/**
		 * Order matters. The index constants below are positions in this array, so inserting or
		 * reordering an entry without renumbering them makes index lookups read the wrong
		 * attribute.
		 */
		public static final int[] CardView = {
			16843071, 16843072, 2130903131, 2130903132,
			2130903133, 2130903134, 2130903135, 2130903136,
			2130903202, 2130903203, 2130903204, 2130903205,
			2130903206
		};
		/**
		 * Indices 0 and 1 are the two leading entries, which are not among the a_3 ids. From index
		 * 2 on, each index points at the a_3 id of the same name; for example, index 8 holds
		 * 2130903202, which is a_3.contentPadding.
		 */
		public static final int CardView_android_minHeight = 1;
		public static final int CardView_android_minWidth = 0;
		public static final int CardView_cardBackgroundColor = 2;
		public static final int CardView_cardCornerRadius = 3;
		public static final int CardView_cardElevation = 4;
		public static final int CardView_cardMaxElevation = 5;
		public static final int CardView_cardPreventCornerOverlap = 6;
		public static final int CardView_cardUseCompatPadding = 7;
		public static final int CardView_contentPadding = 8;
		public static final int CardView_contentPaddingBottom = 9;
		public static final int CardView_contentPaddingLeft = 10;
		public static final int CardView_contentPaddingRight = 11;
		public static final int CardView_contentPaddingTop = 12;
	}
}
