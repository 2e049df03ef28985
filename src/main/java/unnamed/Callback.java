/*
 * Declares one action with no arguments and no result, run through invoke().
 */
package unnamed;

public interface Callback {
	public void invoke();
}
