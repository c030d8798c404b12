package engine7.engine.detail;

import engine7.common.NumVector;

/**
 * Flat int stack. A scope takes three entries (name hash, start, jumper) and pushValue adds one,
 * so values must be popped before popScope.
 */
public class ScopeStack {
    public NumVector stack;

    public ScopeStack() {
        this.stack = new NumVector();
    }

    public ScopeStack(int size) {
        this.stack = new NumVector(size);
    }

    public void pushScope(String name, int start, int jumper) {
        // Only the name's hash is kept.
        stack.push(name.hashCode());
        stack.push(start);
        stack.push(jumper);
    }

    public void pushValue(int start) {
        stack.push(start);
    }

    public void popValue() {
        stack.pop();
    }

    public void popScope() {
        stack.pop();
        stack.pop();
        stack.pop();
    }

    public ScopeStack copy() {
        ScopeStack copy = new ScopeStack(stack.size());
        for (int i = 0; i < stack.size(); i++)
            copy.stack.push(stack.get(i));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both hold the same entries in the same order. o must be a ScopeStack.
        NumVector old = ((ScopeStack) o).stack;
        if (stack.size() != old.size()) return false;
        for (int i = 0; i < stack.size(); i++)
            if (stack.get(i) != old.get(i)) return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < stack.size(); i++) {
            buf.append(stack.get(i));
            if (i < stack.size() - 1) buf.append(',');
        }
        buf.append(']');
        return buf.toString();
    }

}
