/*
 * Holds one string constant naming a C2D_MESSAGE permission, nested in a permission class.
 */
package android.support.percent;

public final class Manifest
{
    public static final class permission
    {

        public static final String C2D_MESSAGE = "jp.booby_trap.goth.permission.C2D_MESSAGE";
    }


    public Manifest()
    {
    }
}
