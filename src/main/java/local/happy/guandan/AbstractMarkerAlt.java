/*
 * Declares a second empty abstract base class, also without any members.
 */
package local.happy.guandan;

public abstract class AbstractMarkerAlt {
}
