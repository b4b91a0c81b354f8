/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a constant.
 */
package jp.co.melvovo.android.localplayer;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.melvovo.android.localplayer.permission.C2D_MESSAGE";

    }
}
