/*
 * A Runnable that can take arguments: runWith stores them in args and then runs. argCount is 0
 * when none were given.
 */
package unnamed;

public abstract class ParamRunnable implements Runnable {
    protected Object[] args;

    public final void runWith(Object... args) {
        this.args = args;
        this.run();
    }

    public final int argCount() {
        return this.args == null ? 0 : this.args.length;
    }
}
