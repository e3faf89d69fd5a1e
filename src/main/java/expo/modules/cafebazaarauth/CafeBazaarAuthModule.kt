package expo.modules.cafebazaarauth

/**
 * Application id of the Bazaar store client.
 */
private const val BAZAAR_PACKAGE = "com.farsitel.bazaar"
