package zalsaTix.LocalServer;

/**
 *  interface for localtion with this object
 */
public abstract class IFunction {
    
    /**
     * The default returns null. DB.lock calls this with argCount 1 and the lock object.
     */
    public Object execute(int argCount, Object[] args) {
        return null;
    }
}
