package inc.maple.device.core;

public final class R {
  private R() {}
}
