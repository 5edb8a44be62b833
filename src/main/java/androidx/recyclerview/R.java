package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int fastScrollEnabled = 0x7f0401bd;

    public static final int fastScrollHorizontalThumbDrawable = 0x7f0401be;

    public static final int fastScrollHorizontalTrackDrawable = 0x7f0401bf;

    public static final int fastScrollVerticalThumbDrawable = 0x7f0401c0;

    public static final int fastScrollVerticalTrackDrawable = 0x7f0401c1;

    public static final int layoutManager = 0x7f040254;

    public static final int reverseLayout = 0x7f04036c;

    public static final int spanCount = 0x7f0403a5;

    public static final int stackFromEnd = 0x7f0403ab;

    public static final int recyclerViewStyle = 0x7f040366;

    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 0x7f070095;

    public static final int fastscroll_margin = 0x7f070096;

    public static final int fastscroll_minimum_range = 0x7f070097;

    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700a0;

    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0700a1;

    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0700a2;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 0x7f0900fb;

    private id() {}
  }

  public static final class styleable {
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     *   <colgroup align="left" />
     *   <colgroup align="left" />
     *   <tr><th>Attribute</th><th>Description</th></tr>
     *   <tr><td><code>{@link #RecyclerView_android_orientation android:orientation}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_android_clipToPadding android:clipToPadding}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_android_descendantFocusability android:descendantFocusability}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollEnabled fastScrollEnabled}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable fastScrollHorizontalThumbDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable fastScrollHorizontalTrackDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable fastScrollVerticalThumbDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable fastScrollVerticalTrackDrawable}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_layoutManager layoutManager}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_reverseLayout reverseLayout}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_spanCount spanCount}</code></td><td></td></tr>
     *   <tr><td><code>{@link #RecyclerView_stackFromEnd stackFromEnd}</code></td><td></td></tr>
     * </table>
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static final int[] RecyclerView =
        new int[] {
          0x010100c4,
          0x010100eb,
          0x010100f1,
          androidx.recyclerview.R.attr.fastScrollEnabled,
          androidx.recyclerview.R.attr.fastScrollHorizontalThumbDrawable,
          androidx.recyclerview.R.attr.fastScrollHorizontalTrackDrawable,
          androidx.recyclerview.R.attr.fastScrollVerticalThumbDrawable,
          androidx.recyclerview.R.attr.fastScrollVerticalTrackDrawable,
          androidx.recyclerview.R.attr.layoutManager,
          androidx.recyclerview.R.attr.reverseLayout,
          androidx.recyclerview.R.attr.spanCount,
          androidx.recyclerview.R.attr.stackFromEnd
        };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#orientation}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * @attr name android:orientation
     */
    public static final int RecyclerView_android_orientation = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * @attr name android:clipToPadding
     */
    public static final int RecyclerView_android_clipToPadding = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * @attr name android:descendantFocusability
     */
    public static final int RecyclerView_android_descendantFocusability = 2;

    /**
     * @see androidx.recyclerview.R.attr#fastScrollEnabled
     */
    public static final int RecyclerView_fastScrollEnabled = 3;

    /**
     * @see androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    /**
     * @see androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    /**
     * @see androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable
     */
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    /**
     * @see androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable
     */
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    /**
     * @see androidx.recyclerview.R.attr#layoutManager
     */
    public static final int RecyclerView_layoutManager = 8;

    /**
     * @see androidx.recyclerview.R.attr#reverseLayout
     */
    public static final int RecyclerView_reverseLayout = 9;

    /**
     * @see androidx.recyclerview.R.attr#spanCount
     */
    public static final int RecyclerView_spanCount = 10;

    /**
     * @see androidx.recyclerview.R.attr#stackFromEnd
     */
    public static final int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
