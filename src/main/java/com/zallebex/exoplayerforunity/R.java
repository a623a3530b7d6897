package com.zallebex.exoplayerforunity;

public final class R
{
  public static final class attr
  {
    public static final int adSize = 2130771968;
    public static final int adSizes = 2130771969;
    public static final int adUnitId = 2130771970;
    public static final int fastforward_increment = 2130771971;
    public static final int resize_mode = 2130771972;
    public static final int rewind_increment = 2130771973;
    public static final int show_timeout = 2130771974;
    public static final int use_controller = 2130771975;
    public static final int use_texture_view = 2130771976;
  }

  public static final class drawable
  {
    public static final int app_banner = 2130837504;
    public static final int app_icon = 2130837505;
    public static final int exo_controls_fastforward = 2130837506;
    public static final int exo_controls_next = 2130837507;
    public static final int exo_controls_pause = 2130837508;
    public static final int exo_controls_play = 2130837509;
    public static final int exo_controls_previous = 2130837510;
    public static final int exo_controls_rewind = 2130837511;
    public static final int test = 2130837512;
  }

  public static final class id
  {
    public static final int control = 2131165198;
    public static final int ffwd = 2131165190;
    public static final int fit = 2131165184;
    public static final int fixed_height = 2131165185;
    public static final int fixed_width = 2131165186;
    public static final int mediacontroller_progress = 2131165193;
    public static final int next = 2131165191;
    public static final int play = 2131165189;
    public static final int prev = 2131165187;
    public static final int rew = 2131165188;
    public static final int shutter = 2131165196;
    public static final int subtitles = 2131165197;
    public static final int time = 2131165194;
    public static final int time_current = 2131165192;
    public static final int video_frame = 2131165195;
    public static final int exoplayerFragmentRootRL = 2131165199;
    public static final int justAUniqueID = 2131165200;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2130968576;
  }

  public static final class layout
  {
    public static final int exo_playback_control_view = 2130903040;
    public static final int exo_simple_player_view = 2130903041;
    public static final int fragment_exoplayer = 2130903042;
    public static final int just_for_the_id = 2130903043;
  }

  public static final class string
  {
    public static final int app_name = 2131034127;
    public static final int common_google_play_services_unknown_issue = 2131034112;
    public static final int exo_controls_fastforward_description = 2131034120;
    public static final int exo_controls_next_description = 2131034121;
    public static final int exo_controls_pause_description = 2131034122;
    public static final int exo_controls_play_description = 2131034123;
    public static final int exo_controls_previous_description = 2131034124;
    public static final int exo_controls_rewind_description = 2131034125;
    public static final int exo_controls_stop_description = 2131034126;
    public static final int hello_blank_fragment = 2131034128;
    public static final int s1 = 2131034113;
    public static final int s2 = 2131034114;
    public static final int s3 = 2131034115;
    public static final int s4 = 2131034116;
    public static final int s5 = 2131034117;
    public static final int s6 = 2131034118;
    public static final int s7 = 2131034119;
  }

  public static final class style
  {
    public static final int ExoMediaButton = 2131099649;
    public static final int ExoMediaButton_FastForward = 2131099650;
    public static final int ExoMediaButton_Next = 2131099651;
    public static final int ExoMediaButton_Previous = 2131099652;
    public static final int ExoMediaButton_Rewind = 2131099653;
    public static final int Theme_IAPTheme = 2131099648;
    public static final int UnityThemeSelector = 2131099654;
  }

  public static final class styleable
  {
    public static final int[] AdsAttrs = { 2130771968, 2130771969, 2130771970 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] AspectRatioFrameLayout = { 2130771972 };
    public static final int AspectRatioFrameLayout_resize_mode = 0;
    public static final int[] PlaybackControlView = { 2130771971, 2130771973, 2130771974 };
    public static final int PlaybackControlView_fastforward_increment = 0;
    public static final int PlaybackControlView_rewind_increment = 1;
    public static final int PlaybackControlView_show_timeout = 2;
    public static final int[] SimpleExoPlayerView = { 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976 };
    public static final int SimpleExoPlayerView_fastforward_increment = 0;
    public static final int SimpleExoPlayerView_resize_mode = 1;
    public static final int SimpleExoPlayerView_rewind_increment = 2;
    public static final int SimpleExoPlayerView_show_timeout = 3;
    public static final int SimpleExoPlayerView_use_controller = 4;
    public static final int SimpleExoPlayerView_use_texture_view = 5;
  }
}
