package expo.modules.cafebazaarauth;

public final class R {
    private R() {
    }
}
