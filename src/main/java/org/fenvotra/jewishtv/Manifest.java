/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package org.fenvotra.JewishTV;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.fenvotra.JewishTV.permission.C2D_MESSAGE";
    }
}
