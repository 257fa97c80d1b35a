package app.update;

/**
 * Plain flags with no synchronization. All of them start false.
 */
public final class StateFlags {
    public boolean first;
    public boolean second;
    public boolean third;
    public boolean fourth;
    public boolean fifth;
}
