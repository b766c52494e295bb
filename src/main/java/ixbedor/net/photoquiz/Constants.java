/*
 * Fixes this build as the lite variant through the shared type constant.
 */
package ixbedor.net.photoquiz;

public class Constants {
    public static final Type type = Type.LITE;
    public static final String flavor = "Lite";

    public enum Type {
        LITE, PRO
    }
}
