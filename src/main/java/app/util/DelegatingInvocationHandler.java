/*
 * Implements InvocationHandler by re-resolving each called method, by name and parameter types, in
 * the target's class loader and invoking it on target. This lets proxy calls reach an object whose
 * classes come from another loader. equals and hashCode delegate to target, so a handler can
 * compare equal to its wrapped object.
 */
package app.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Forwards proxy calls to a target object whose classes may live in another class loader. */
public final class DelegatingInvocationHandler implements InvocationHandler {
    public final Object target;

    public DelegatingInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other instanceof DelegatingInvocationHandler) {
            return target.equals(((DelegatingInvocationHandler) other).target);
        }
        return target.equals(other);
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader loader = target.getClass().getClassLoader();
        try {
            // Resolve the same method on the target's side of the class loader boundary
            Class<?> methodClass = Class.forName(method.getDeclaringClass().getName(), true, loader);
            // The lookup sees only methods declared directly on that class, not inherited ones.
            Method reflected = methodClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return reflected.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the caller sees the target's own exception instead of
            // InvocationTargetException.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            // Lookup failures, such as a missing class or method, surface as an unchecked
            // RuntimeException.
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
