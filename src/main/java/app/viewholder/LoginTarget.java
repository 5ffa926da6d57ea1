/*
 * Marker type for the login callback; AppleWebViewClient and AppleTokenCallback cast it to
 * AppleLoginActivity.
 */
package app.viewholder;

public interface LoginTarget {
}
