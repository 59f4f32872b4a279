/*
 * Stand-in for j$.util.Objects, which Android's desugaring makes inside the app: it hands on to
 * java.util.Objects.
 */
package j$.util;

public final class Objects {
    private Objects() {
    }

    public static boolean nonNull(Object object) {
        return java.util.Objects.nonNull(object);
    }
}
