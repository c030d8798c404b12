package platform;

/**
 * Takes actions for the game: the array's first element names the action, the rest are its
 * arguments. Callable from any thread; the game runs them before its next frame.
 */
public interface Actionable {
    void putAction(Object[] parm);
}
