package it.ixnolix.goatturboattack.resources;

/** Structure containing the references to the app's manifest elements.
 *
 */
public final class Manifest {

    public static final class permission {
        /**
         * Must match the permission name declared in the app's manifest.
         */
        public final static String C2D_MESSAGE = "it.ixnolix.goatturboattack.permission.C2D_MESSAGE";

    }
}
