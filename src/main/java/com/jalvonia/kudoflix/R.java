package com.jalvonia.kudoflix;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f040000;
    public static int remember_securely = 0x7f040001;
    public static int show_password = 0x7f040002;

    private string() {}
  }

  public static final class color {
    public static int kudo_bad = 0x7f010000;
    public static int kudo_black = 0x7f010001;
    public static int kudo_muted = 0x7f010002;
    public static int kudo_ok = 0x7f010003;
    public static int kudo_panel = 0x7f010004;
    public static int kudo_red = 0x7f010005;
    public static int kudo_red_dark = 0x7f010006;
    public static int kudo_stroke = 0x7f010007;
    public static int kudo_surface = 0x7f010008;
    public static int kudo_text = 0x7f010009;
    public static int kudo_warn = 0x7f01000a;

    private color() {}
  }

  public static final class drawable {
    public static int dialog_bg = 0x7f020000;
    public static int ic_home = 0x7f020001;
    public static int ic_launcher_background = 0x7f020002;
    public static int ic_launcher_foreground = 0x7f020003;
    public static int ic_refresh = 0x7f020004;
    public static int ic_settings = 0x7f020005;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_KudoFlix = 0x7f050000;
    public static int Theme_KudoFlix_Dialog = 0x7f050001;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f060000;
    public static int data_extraction_rules = 0x7f060001;
    public static int network_security_config = 0x7f060002;

    private xml() {}
  }
}
