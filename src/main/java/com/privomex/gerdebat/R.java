package com.privomex.gerdebat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int green = 0x7f020005;

    /**
     * Açılış ikonu zemini.
     */
    public static int icon_bg = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Gerdebat = 0x7f0a0005;
  }
}
