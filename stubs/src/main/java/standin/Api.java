package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Part of the LuckPerms stand-in: it implements LuckPerms API interfaces over plain objects whose
 * public methods carry the same names and parameter types. A method the plain object lacks runs
 * the interface's default body, or else throws UnsupportedOperationException naming it. A plain
 * method that returns its own object returns the proxy.
 */
final class Api implements InvocationHandler {

    private final Object target;

    private Api(Object target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    static <T> T of(Object target, Class<?>... types) {
        return (T) Proxy.newProxyInstance(types[0].getClassLoader(), types, new Api(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && method.getParameterCount() == 1) {
            return args[0] instanceof Proxy other && Proxy.getInvocationHandler(other) instanceof Api api
                    && target.equals(api.target);
        }
        Method own;
        try {
            own = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            throw new UnsupportedOperationException(
                    method.getDeclaringClass().getSimpleName() + "." + method.getName());
        }
        own.setAccessible(true);
        try {
            Object result = own.invoke(target, args);
            return result == target ? proxy : result;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
