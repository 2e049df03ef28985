/*
 * A stack of Commands states that calls the provider's onShow on push and onHide on pop, skipping
 * states without a provider. The initial state given to the constructor stays at the bottom: pop
 * throws when fewer than two states remain, and clear pops back down to that state, hiding each
 * provider in turn.
 */
package unnamed;

import java.util.Stack;

public final class StateStack {
  private final Stack stack = new Stack();
  
  public StateStack(final Commands init) {
    push(init);
  }
  
  public final Commands current() {
    return (Commands)stack.peek();
  }
  
  public final void pop() {
    if (stack.size() < 2) throw new RuntimeException("No more state to pop");
    Commands cmd = (Commands)stack.pop();
    if (cmd.provider != null) cmd.provider.onHide();
  }
  
  public final void push(final Commands menu) {
    stack.push(menu);
    if (menu.provider != null) menu.provider.onShow();
  }
  
  public final void clear() {
    while (stack.size() > 1) {
      pop();
    }
  }
}
