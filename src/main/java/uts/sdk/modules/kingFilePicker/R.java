package uts.sdk.modules.kingFilePicker;

public final class R {
  private R() {}
}
