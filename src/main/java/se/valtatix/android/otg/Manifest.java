/*
 * Holds the app's custom permission name strings in a nested permission class so code can refer to
 * them as constants.
 */
package se.valtatix.android.otg;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "se.timetel.android.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "se.timetel.android.activity.nextgen.MAPS_RECEIVE";
    public static final String PERMISSION_SYNC_PROGRESS = "se.timetel.android.PERMISSION_SYNC_PROGRESS";
  }
}
