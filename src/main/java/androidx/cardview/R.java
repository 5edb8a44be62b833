package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardViewStyle = 0x7f04009b;

    public static final int cardBackgroundColor = 0x7f040094;

    public static final int cardCornerRadius = 0x7f040095;

    public static final int cardElevation = 0x7f040096;

    public static final int cardMaxElevation = 0x7f040098;

    public static final int cardPreventCornerOverlap = 0x7f040099;

    public static final int cardUseCompatPadding = 0x7f04009a;

    public static final int contentPadding = 0x7f04012b;

    public static final int contentPaddingBottom = 0x7f04012c;

    public static final int contentPaddingLeft = 0x7f04012e;

    public static final int contentPaddingRight = 0x7f04012f;

    public static final int contentPaddingTop = 0x7f040131;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f060034;

    public static final int cardview_light_background = 0x7f060035;

    public static final int cardview_shadow_end_color = 0x7f060036;

    public static final int cardview_shadow_start_color = 0x7f060037;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070054;

    public static final int cardview_default_elevation = 0x7f070055;

    public static final int cardview_default_radius = 0x7f070056;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f130014;

    public static final int CardView = 0x7f130123;

    public static final int CardView_Dark = 0x7f130124;

    public static final int CardView_Light = 0x7f130125;

    private style() {}
  }

  public static final class styleable {
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     *   <colgroup align="left" />
     *   <colgroup align="left" />
     *   <tr><th>Attribute</th><th>Description</th></tr>
     *   <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardBackgroundColor cardBackgroundColor}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardCornerRadius cardCornerRadius}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardElevation cardElevation}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardMaxElevation cardMaxElevation}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardPreventCornerOverlap cardPreventCornerOverlap}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_cardUseCompatPadding cardUseCompatPadding}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_contentPadding contentPadding}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_contentPaddingBottom contentPaddingBottom}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_contentPaddingLeft contentPaddingLeft}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_contentPaddingRight contentPaddingRight}</code></td><td></td></tr>
     *   <tr><td><code>{@link #CardView_contentPaddingTop contentPaddingTop}</code></td><td></td></tr>
     * </table>
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView =
        new int[] {
          0x0101013f,
          0x01010140,
          androidx.cardview.R.attr.cardBackgroundColor,
          androidx.cardview.R.attr.cardCornerRadius,
          androidx.cardview.R.attr.cardElevation,
          androidx.cardview.R.attr.cardMaxElevation,
          androidx.cardview.R.attr.cardPreventCornerOverlap,
          androidx.cardview.R.attr.cardUseCompatPadding,
          androidx.cardview.R.attr.contentPadding,
          androidx.cardview.R.attr.contentPaddingBottom,
          androidx.cardview.R.attr.contentPaddingLeft,
          androidx.cardview.R.attr.contentPaddingRight,
          androidx.cardview.R.attr.contentPaddingTop
        };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name android:minWidth
     */
    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name android:minHeight
     */
    public static final int CardView_android_minHeight = 1;

    /**
     * @see androidx.cardview.R.attr#cardBackgroundColor
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * @see androidx.cardview.R.attr#cardCornerRadius
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * @see androidx.cardview.R.attr#cardElevation
     */
    public static final int CardView_cardElevation = 4;

    /**
     * @see androidx.cardview.R.attr#cardMaxElevation
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * @see androidx.cardview.R.attr#cardPreventCornerOverlap
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * @see androidx.cardview.R.attr#cardUseCompatPadding
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * @see androidx.cardview.R.attr#contentPadding
     */
    public static final int CardView_contentPadding = 8;

    /**
     * @see androidx.cardview.R.attr#contentPaddingBottom
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * @see androidx.cardview.R.attr#contentPaddingLeft
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * @see androidx.cardview.R.attr#contentPaddingRight
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * @see androidx.cardview.R.attr#contentPaddingTop
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}
