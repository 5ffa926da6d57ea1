/*
 * Holds version details for a package: the identifier is required, and every other field defaults
 * to "UNAVAILABLE" when given null. toString leaves out optional parts that hold that marker.
 */
package e.a.a.a.s0;

import app.ipc.BinaryUtils;

public class d_2 {
    public final String a;
    public final String b;
    public final String c;
    public final String d_4;
    public final String e;

    public d_2(String pkg, String release, String clazz, String timestamp, String loader) {
        BinaryUtils.requireNonNullArg(pkg, "Package identifier");
        this.a = pkg;
        // Passing the literal "UNAVAILABLE" has the same effect as passing null, both here and in
        // toString.
        this.b = release != null ? release : "UNAVAILABLE";
        this.c = clazz != null ? clazz : "UNAVAILABLE";
        this.d_4 = timestamp != null ? timestamp : "UNAVAILABLE";
        this.e = loader != null ? loader : "UNAVAILABLE";
    }

    @Override
    public String toString() {
        // The extra 20 characters cover "VersionInfo(" and the separators, so the builder rarely
        // needs to grow.
        StringBuilder sb = new StringBuilder(this.a.length() + 20 + this.b.length() + this.c.length() + this.d_4.length() + this.e.length());
        sb.append("VersionInfo(");
        // b is always printed, even when it holds the marker: d_2("p", null, null, null, null)
        // gives "VersionInfo(p:UNAVAILABLE)".
        sb.append(this.a).append(':').append(this.b);
        if (!"UNAVAILABLE".equals(this.c)) {
            sb.append(':').append(this.c);
        }
        if (!"UNAVAILABLE".equals(this.d_4)) {
            sb.append(':').append(this.d_4);
        }
        sb.append(')');
        // e is added after the closing parenthesis: d_2("p", "1.0", null, null, "L") gives
        // "VersionInfo(p:1.0)@L".
        if (!"UNAVAILABLE".equals(this.e)) {
            sb.append('@').append(this.e);
        }
        return sb.toString();
    }
}
