package com.chen.treeview;

/**
* Wrapper class for the resources directory in an Android project.
*/

public final class R {

	public static final class attr {

		public static final int layoutManager = 0x7f0300d0;

		public static final int reverseLayout = 0x7f030147;

		public static final int spanCount = 0x7f03017a;

		public static final int stackFromEnd = 0x7f030189;

	}

	public static final class dimen {

		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f06008f;

		public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f060090;

		public static final int item_touch_helper_swipe_escape_velocity = 0x7f060091;

		public static final int margin_medium = 0x7f060093;

		public static final int padding_medium = 0x7f0600a3;

	}

	public static final class drawable {

		public static final int ic_arrow = 0x7f070097;

		public static final int ic_checked = 0x7f07009b;

		public static final int shape_circle_grey = 0x7f070127;

	}

	public static final class id {

		public static final int iv_checkbox = 0x7f08018a;

		public static final int iv_icon = 0x7f08018e;

		public static final int item_touch_helper_previous_elevation = 0x7f080177;

		public static final int rl_content = 0x7f08020a;

		public static final int tv_label = 0x7f0802da;

		public static final int tv_name = 0x7f0802dc;

		public static final int view_bottom_line = 0x7f0802f8;

	}

	public static final class layout {

		public static final int listitem_tree_leaf = 0x7f0a00c0;

		public static final int listitem_tree_node = 0x7f0a00c1;

	}

	public static final class string {

		public static final int app_name = 0x7f0c007f;

	}

	public static final class styleable {

		public static final int[] RecyclerView = {
	};

		public static final int RecyclerView_android_orientation = 0;

		public static final int RecyclerView_android_descendantFocusability = 1;

		public static final int RecyclerView_fastScrollEnabled = 2;

		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;

		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;

		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;

		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;

		public static final int RecyclerView_layoutManager = 7;

		public static final int RecyclerView_reverseLayout = 8;

		public static final int RecyclerView_spanCount = 9;

		public static final int RecyclerView_stackFromEnd = 10;

	}

}
