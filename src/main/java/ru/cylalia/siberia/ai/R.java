package ru.cylalia.siberia.ai;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131034139;

    public static int logo = 2131034140;

    private drawable() {}
  }

  public static final class font {
    public static int manrope = 2131099648;

    private font() {}
  }

  public static final class id {
    public static int design_webview_url = 2131165232;

    private id() {}
  }

  public static final class string {
    public static int app_name = 2131427329;

    private string() {}
  }

  public static final class style {
    public static int Theme_SiberiaAI = 2131492872;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131623936;

    public static int file_paths = 2131623937;

    public static int network_security_config = 2131623938;

    private xml() {}
  }
}
