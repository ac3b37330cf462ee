package com.valderix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_primary = 2131099693;
    public static int ic_launcher_background = 2131099824;
    public static int splashscreen_background = 2131100756;

    private color() {}
  }

  public static final class drawable {
    public static int assets_appicon = 2131230857;
    public static int assets_autotorentallogo = 2131230858;
    public static int assets_autotorentallogoblue = 2131230859;
    public static int assets_autotorentallogodark = 2131230860;
    public static int assets_favicon = 2131230861;
    public static int assets_icon = 2131230862;
    public static int assets_profile_showroom = 2131230863;
    public static int assets_profile_sitelogo = 2131230864;
    public static int ic_call_large = 2131230998;
    public static int ic_launcher_background = 2131231004;
    public static int ic_launcher_bg_brand = 2131231005;
    public static int ic_stat_rentoline = 2131231019;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 2131231175;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231176;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231177;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231178;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231179;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231180;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231181;
    public static int rn_edit_text_material = 2131231203;
    public static int splashscreen_centered = 2131231205;
    public static int splashscreen_logo = 2131231206;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427400;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    public static int ic_launcher_round = 2131755010;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131886081;
    public static int rl_message = 2131886082;
    public static int rl_received = 2131886083;
    public static int rl_sent = 2131886084;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951649;
    public static int default_web_client_id = 2131951725;
    public static int gcm_defaultSenderId = 2131951820;
    public static int google_api_key = 2131951824;
    public static int google_app_id = 2131951825;
    public static int google_crash_reporting_api_key = 2131951826;
    public static int google_storage_bucket = 2131951827;
    public static int project_id = 2131951976;
    public static int react_native_dev_server_ip = 2131951980;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017854;

    private style() {}
  }
}
