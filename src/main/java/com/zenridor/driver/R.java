package com.zenridor.driver;

public final class R {
  private R() {}

  public static final class color {
    public static int accent= 0x7f020000;
    public static int accent_dark= 0x7f020001;
    public static int bg= 0x7f020004;
    public static int border= 0x7f020005;
    public static int danger= 0x7f020013;
    public static int ink= 0x7f020014;
    public static int muted= 0x7f020015;
    public static int push_accent= 0x7f020018;
    public static int success= 0x7f020019;
    public static int surface= 0x7f02001a;
    public static int surface2= 0x7f02001b;
    public static int warning= 0x7f02001e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background= 0x7f04001b;
    public static int ic_launcher_foreground= 0x7f04001c;
    public static int ic_stat_zenridor= 0x7f04001d;
    public static int zenridor_logo= 0x7f04002b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher= 0x7f080000;
    public static int ic_launcher_round= 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name= 0x7f0a0001;
    public static int btn_login= 0x7f0a0003;
    public static int btn_logout= 0x7f0a0004;
    public static int btn_update_status= 0x7f0a0005;
    public static int field_company_code= 0x7f0a0025;
    public static int field_email= 0x7f0a0026;
    public static int field_password= 0x7f0a0027;
    public static int gcm_defaultSenderId= 0x7f0a0028;
    public static int google_api_key= 0x7f0a0029;
    public static int google_app_id= 0x7f0a002a;
    public static int google_crash_reporting_api_key= 0x7f0a002b;
    public static int google_storage_bucket= 0x7f0a002c;
    public static int label_active_loads= 0x7f0a002f;
    public static int label_delivered_today= 0x7f0a0030;
    public static int label_no_loads= 0x7f0a0031;
    public static int label_no_notifications= 0x7f0a0032;
    public static int login_title= 0x7f0a0033;
    public static int nav_dashboard= 0x7f0a006d;
    public static int nav_my_loads= 0x7f0a006e;
    public static int nav_notifications= 0x7f0a006f;
    public static int project_id= 0x7f0a0072;

    private string() {}
  }

  public static final class style {
    public static int Theme_ZenridorDriver= 0x7f0b0009;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules= 0x7f0d0000;
    public static int data_extraction_rules= 0x7f0d0001;
    public static int file_paths= 0x7f0d0002;

    private xml() {}
  }
}
