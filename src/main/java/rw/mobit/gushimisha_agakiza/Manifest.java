/*
 * Constant holding the package-scoped C2D_MESSAGE permission name.
 */
package rw.mobit.gushimisha_agakiza;

public final class Manifest {
    public static final class permission {
        public static final String 	C2D_MESSAGE="rw.mobit.gushimisha_agakiza.permission.C2D_MESSAGE";
    }
}
