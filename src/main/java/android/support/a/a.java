/*
 * Holds integer resource IDs grouped by resource type in nested classes, plus attribute arrays
 * with index constants for reading styled attributes. Nothing here is computed: callers pass these
 * values to Android resource and view lookups, so each value must match the resource table
 * packaged with the app.
 */
package android.support.a;

/**
 * Serves only as a namespace; it declares no fields or methods of its own, just the nested
 * constant classes.
 */
public final class a {

   // Color resource IDs.
   public static final class a_2 {
      /**
       * Each int here is a compile-time constant, so javac copies its value into every class that
       * uses it; changing a value means recompiling those classes, or they keep the old number.
       */
      public static final int notification_action_color_filter = 2131623936;
      public static final int notification_icon_bg_color = 2131624164;
      public static final int ripple_material_light = 2131624233;
      public static final int secondary_text_default_material_light = 2131624235;
   }

   // Dimension resource IDs.
   public static final class b {
      /**
       * A dimension ID is only a key; the size itself comes from a run-time lookup such as
       * Resources.getDimensionPixelSize.
       */
      public static final int notification_big_circle_margin = 2131361970;
      public static final int notification_content_margin_start = 2131361820;
      public static final int notification_large_icon_height = 2131361971;
      public static final int notification_large_icon_width = 2131361972;
      public static final int notification_main_column_padding_top = 2131361821;
      public static final int notification_media_narrow_margin = 2131361822;
      public static final int notification_right_icon_size = 2131361973;
      public static final int notification_right_side_padding_top = 2131361818;
      public static final int notification_small_icon_background_padding = 2131361974;
      public static final int notification_small_icon_size_as_large = 2131361975;
      public static final int notification_subtext_size = 2131361976;
      public static final int notification_top_pad = 2131361977;
      public static final int notification_top_pad_large_text = 2131361978;

      public static final int compat_button_inset_horizontal_material = 2131361899;
      public static final int compat_button_inset_vertical_material = 2131361900;
      public static final int compat_button_padding_horizontal_material = 2131361901;
      public static final int compat_button_padding_vertical_material = 2131361902;
      public static final int compat_control_corner_material = 2131361903;
      public static final int notification_action_icon_size = 2131361968;
      public static final int notification_action_text_size = 2131361969;
   }

   // Drawable resource IDs.
   public static final class c {
      public static final int notification_action_background = 2130837663;

      public static final int notification_bg = 2130837664;
      public static final int notification_bg_low = 2130837665;

      public static final int notification_bg_low_normal = 2130837666;
      public static final int notification_bg_low_pressed = 2130837667;

      public static final int notification_bg_normal = 2130837668;
      public static final int notification_bg_normal_pressed = 2130837669;

      public static final int notification_icon_background = 2130837670;

      public static final int notification_template_icon_bg = 2130837689;
      public static final int notification_template_icon_low_bg = 2130837690;

      public static final int notification_tile_bg = 2130837671;
      public static final int notify_panel_notification_icon_bg = 2130837672;
   }

   // Layout resource IDs.
   public static final class f {
      /**
       * Layout IDs name whole layout resources to inflate, unlike the IDs in d, which pick single
       * views out of an inflated hierarchy through findViewById.
       */
      public static final int notification_action = 2130903101;
      public static final int notification_action_tombstone = 2130903102;
      public static final int notification_template_custom_big = 2130903109;
      public static final int notification_template_icon_group = 2130903110;

      public static final int notification_template_part_chronometer = 2130903114;
      public static final int notification_template_part_time = 2130903115;
   }

   // View IDs.
   public static final class d {
      /**
       * No two view IDs may share a value, or findViewById can return the wrong view.
       */
      public static final int action_container = 2131689761;
      public static final int action_divider = 2131689768;
      public static final int action_image = 2131689762;
      public static final int action_text = 2131689763;
      public static final int actions = 2131689777;

      public static final int async = 2131689614;
      public static final int blocking = 2131689615;

      public static final int chronometer = 2131689773;
      public static final int forever = 2131689616;

      public static final int icon = 2131689648;
      public static final int icon_group = 2131689778;
      public static final int info = 2131689774;

      public static final int italic = 2131689617;
      public static final int line1 = 2131689504;
      public static final int line3 = 2131689505;

      public static final int normal = 2131689580;
      public static final int notification_background = 2131689776;
      public static final int notification_main_column = 2131689770;
      public static final int notification_main_column_container = 2131689769;
      public static final int right_icon = 2131689775;
      public static final int right_side = 2131689771;

      public static final int text = 2131689527;
      public static final int text2 = 2131689528;

      public static final int time = 2131689772;
      public static final int title = 2131689534;
   }

   // Integer resource IDs.
   public static final class e {
      /**
       * Only the key; Resources.getInteger turns it into the actual int value.
       */
      public static final int status_bar_notification_info_maxnum = 2131558410;
   }

   // Styleable attribute arrays and their indexes.
   public static final class h {
      /**
       * Lists attribute IDs in the order a TypedArray returns them when it is obtained with this
       * array; the index constants below are positions in it.
       */
      public static final int[] FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
      /**
       * For example, FontFamily_fontProviderCerts = 3 selects the fourth entry, 2130772306, and
       * the TypedArray holds that attribute at index 3; each index follows the array order, not
       * the order in which the names are declared.
       */
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 3;
      public static final int FontFamily_fontProviderFetchStrategy = 4;
      public static final int FontFamily_fontProviderFetchTimeout = 5;
      public static final int FontFamily_fontProviderPackage = 1;
      public static final int FontFamily_fontProviderQuery = 2;

      /**
       * FontFamilyFont_fontStyle is 0 and FontFamilyFont_font is 1, so the array order sets each
       * index; any index of 3 or more is out of range for this three-entry array.
       */
      public static final int[] FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
      public static final int FontFamilyFont_font = 1;
      public static final int FontFamilyFont_fontStyle = 0;
      public static final int FontFamilyFont_fontWeight = 2;
   }

   // String resource IDs.
   public static final class g {
      /**
       * Only the key; Resources.getString turns it into the text.
       */
      public static final int status_bar_notification_info_overflow = 2131230747;
   }
}
