package uts.sdk.modules.lizhaoCastScreen;

public final class R {
  private R() {}
  public static final class xml {
    public static int lizhao_cast_screen_network_security_config = 0x7f150002;
    private xml() {}
  }
}
