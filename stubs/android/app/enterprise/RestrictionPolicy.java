/*
 * Stand-in for the restriction policy of the vendor enterprise policy service.
 */
package android.app.enterprise;

public class RestrictionPolicy {
    public boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        return true;
    }
}
