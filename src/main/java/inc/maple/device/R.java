package inc.maple.device;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary = 0x7f050035;
    public static int colorPrimaryDark = 0x7f050036;
    public static int iconBackground = 0x7f050078;
    public static int splashscreen_background = 0x7f050318;
  }
  public static final class drawable {
    private drawable() {}
    public static int __node_modules_exporouter_assets_arrow_down = 0x7f070028;
    public static int __node_modules_exporouter_assets_error = 0x7f070029;
    public static int __node_modules_exporouter_assets_file = 0x7f07002a;
    public static int __node_modules_exporouter_assets_forward = 0x7f07002b;
    public static int __node_modules_exporouter_assets_pkg = 0x7f07002c;
    public static int __node_modules_exporouter_assets_sitemap = 0x7f07002d;
    public static int __node_modules_exporouter_assets_unmatched = 0x7f07002e;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f07002f;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f070030;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f070031;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f070032;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f070033;
    public static int assets_images_maplewordmarkblue = 0x7f070084;
    public static int ic_launcher_background = 0x7f0700be;
    public static int rn_edit_text_material = 0x7f07011b;
    public static int splashscreen_logo = 0x7f070120;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f0a0043;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_monochrome = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;
  }
  public static final class raw {
    private raw() {}
    public static int assets_fonts_geistmedium = 0x7f100000;
    public static int assets_fonts_geistmonomedium = 0x7f100001;
    public static int assets_fonts_geistmonoregular = 0x7f100002;
    public static int assets_fonts_geistregular = 0x7f100003;
    public static int keep = 0x7f100004;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f11001d;
    public static int expo_runtime_version = 0x7f11006b;
    public static int react_native_dev_server_ip = 0x7f1100ed;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12021d;
  }
}
