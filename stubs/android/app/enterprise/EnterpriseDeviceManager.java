/*
 * Stand-in for the vendor enterprise policy service, which this host does not have: its
 * restriction policy allows the USB media player.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }
}
