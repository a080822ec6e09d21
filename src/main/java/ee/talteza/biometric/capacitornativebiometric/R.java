package ee.talteza.biometric.capacitornativebiometric;

public final class R {
  private R() {
  }

  public static final class navigation {
    private navigation() {
    }

    public static int nav_graph = 2131755008;
  }

  public static final class string {
    private string() {
    }

    public static int first_fragment_label = 2131951736;
    public static int hello_first_fragment = 2131951747;
    public static int hello_second_fragment = 2131951748;
    public static int my_string = 2131951875;
    public static int next = 2131951878;
    public static int previous = 2131951894;
    public static int second_fragment_label = 2131951908;
    public static int title_activity_auth_activity = 2131951917;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme_AppBarOverlay = 2132017165;
    public static int AppTheme_PopupOverlay = 2132017168;
    public static int AppTheme_Transparent = 2132017169;
  }

  public static final class id {
    private id() {
    }

    public static int FirstFragment = 2131361797;

    public static int SecondFragment = 2131361805;

    public static int action_FirstFragment_to_SecondFragment = 2131361846;

    public static int action_SecondFragment_to_FirstFragment = 2131361847;

    public static int nav_graph = 2131362175;

    public static int webview = 2131362402;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_auth_acitivy = 2131558428;

    public static int bridge_layout_main = 2131558437;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int fab_margin = 2131165336;
  }
}
