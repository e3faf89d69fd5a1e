package expo.modules.cafebazaarintents;

public final class R {
    private R() {
    }
}
