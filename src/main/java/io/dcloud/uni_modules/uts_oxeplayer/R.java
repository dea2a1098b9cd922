package io.dcloud.uni_modules.uts_oxeplayer;

public final class R {
  private R() {}
}
