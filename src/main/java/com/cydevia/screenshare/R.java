package com.cydevia.screenshare;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f050280;

    public static final int purple_500 = 0x7f050281;

    public static final int purple_700 = 0x7f050282;

    public static final int teal_200 = 0x7f05028f;

    public static final int teal_700 = 0x7f050290;

    public static final int white = 0x7f050295;
  }

  public static final class dimen {
    private dimen() {}

    public static final int fab_margin = 0x7f060092;
  }

  public static final class drawable {
    private drawable() {}

    public static final int baseline_check_circle_outline_24 = 0x7f07007c;

    public static final int baseline_content_copy_24 = 0x7f07007d;

    public static final int baseline_error_outline_24 = 0x7f07007e;

    public static final int baseline_mobile_screen_share_24 = 0x7f07007f;

    public static final int baseline_stop_circle_24 = 0x7f070080;

    public static final int baseline_sync_alt_white_24 = 0x7f070081;

    public static final int baseline_wifi_24 = 0x7f070082;

    public static final int ic_baseline_toggle_off_24 = 0x7f0700a7;

    public static final int ic_launcher_background = 0x7f0700ab;

    public static final int ic_launcher_foreground = 0x7f0700ac;

    public static final int ic_logo_large = 0x7f0700ad;

    public static final int ic_logo_small = 0x7f0700ae;

    public static final int mode_mirror = 0x7f0700cc;

    public static final int mode_project = 0x7f0700cd;
  }

  public static final class id {
    private id() {}

    public static final int butTest = 0x7f08006b;

    public static final int textureView = 0x7f0801e8;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;

    public static final int activity_screen_mirror = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static final int app_admob_id = 0x7f10001c;

    public static final int app_name = 0x7f10001d;

    public static final int banner_admob_id = 0x7f10001f;

    public static final int but_agree = 0x7f100026;

    public static final int but_connect = 0x7f100027;

    public static final int but_disagree = 0x7f100028;

    public static final int but_notification_stop = 0x7f100029;

    public static final int but_notification_switch_off = 0x7f10002a;

    public static final int channel_description = 0x7f10002b;

    public static final int channel_name = 0x7f10002c;

    public static final int default_mirroring_resolution = 0x7f100048;

    public static final int default_projection_resolution = 0x7f10004a;

    public static final int default_web_client_id = 0x7f10004b;

    public static final int dialog_connect_text = 0x7f10004c;

    public static final int dialog_connect_title = 0x7f10004d;

    public static final int eula_title = 0x7f100051;

    public static final int gcm_defaultSenderId = 0x7f100059;

    public static final int google_api_key = 0x7f10005a;

    public static final int google_app_id = 0x7f10005b;

    public static final int google_crash_reporting_api_key = 0x7f10005c;

    public static final int google_storage_bucket = 0x7f10005d;

    public static final int how_to_connect_end = 0x7f10005f;

    public static final int how_to_connect_link = 0x7f100060;

    public static final int how_to_connect_start = 0x7f100061;

    public static final int key_mirroring_resolution = 0x7f100066;

    public static final int key_projection_resolution = 0x7f100067;

    public static final int label_resolution = 0x7f100068;

    public static final int menu_connect = 0x7f10008a;

    public static final int menu_pair = 0x7f10008b;

    public static final int menu_settings = 0x7f10008c;

    public static final int mirroring_resolution_summary = 0x7f10008d;

    public static final int notification_projection_running_description = 0x7f1000d4;

    public static final int notification_projection_running_title = 0x7f1000d5;

    public static final int notification_server_running_description = 0x7f1000d6;

    public static final int notification_server_running_title = 0x7f1000d7;

    public static final int process_adb_server_name = 0x7f1000e7;

    public static final int project_id = 0x7f1000e8;

    public static final int projection_resolution_summary = 0x7f1000e9;

    public static final int title_activity_screen_mirror = 0x7f1000fe;

    public static final int toolbar_title = 0x7f1000ff;
  }

  public static final class style {
    private style() {}

    public static final int Theme_Cydevia = 0x7f11023b;

    public static final int Theme_Cydevia_AppBarOverlay = 0x7f11023c;

    public static final int Theme_Cydevia_NoActionBar = 0x7f11023d;

    public static final int Theme_Cydevia_PopupOverlay = 0x7f11023e;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;
  }
}
