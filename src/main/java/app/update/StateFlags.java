/*
 * Plain mutable lifecycle flags, with no synchronization of their own.
 */
package app.update;

public final class StateFlags {
    public boolean destroyed;
    public boolean started;
    public boolean frameShown;
    public boolean engineReady;
    public boolean resumed;
}
