package cn.jalmeria.hbstart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130903042;

    public static int hb_canvas = 2130903045;

    public static int hb_coral = 2130903046;

    public static int hb_coral_active = 2130903047;

    public static int hb_ink = 2130903048;

    public static int hb_splash_white = 2130903049;

    public static int purple_200 = 2130903052;

    public static int purple_500 = 2130903053;

    public static int purple_700 = 2130903054;

    public static int teal_200 = 2130903055;

    public static int teal_700 = 2130903056;

    public static int white = 2130903059;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131034121;

    public static int ic_launcher_foreground = 2131034122;

    public static int logo_1x1_bw = 2131034124;

    public static int splash_background = 2131034138;

    public static int splash_transparent_icon = 2131034139;

    public static int startup_logo = 2131034140;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
  }

  public static final class style {
    private style() {}

    public static int Theme_HBStart = 2131427345;

    public static int Theme_HBStart_Splash = 2131427346;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int file_paths = 2131558402;

    public static int network_security_config = 2131558403;
  }
}
