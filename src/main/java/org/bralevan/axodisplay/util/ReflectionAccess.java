/*
 * Looks up fields and methods by reflection, makes them accessible and caches each outcome per
 * owner class, failures included. ClassValue gives each Class one Members holder, and each public
 * method computes a Resolution once per name or signature through computeIfAbsent. Later calls
 * return the same member or rethrow the same stored exception. field walks the superclass chain
 * over declared fields, method resolves exact public signatures, and compatibleMethod matches
 * public methods against the runtime types of the arguments.
 */
package org.bralevan.axodisplay.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache de reflexión por clase que también guarda los fallos de búsqueda.
 */
public final class ReflectionAccess {

    /**
     * ClassValue computes one Members per Class lazily and returns that same instance on later
     * calls.
     */
    private static final ClassValue<Members> MEMBERS = new ClassValue<>() {
        @Override
        protected Members computeValue(Class<?> owner) {
            return new Members();
        }
    };

    private ReflectionAccess() {
    }

    private static final class Members {
        final Map<String, Resolution<Field>> fields = new ConcurrentHashMap<>();
        final Map<Signature, Resolution<Method>> methods = new ConcurrentHashMap<>();
        final Map<Signature, Resolution<Method>> compatibleMethods = new ConcurrentHashMap<>();
    }

    private record Signature(String name, List<Class<?>> parameters) {
    }

    /**
     * Holds either the member found or the lookup failure; get() rethrows the same stored
     * exception instance on every call.
     */
    private record Resolution<T>(T member, ReflectiveOperationException failure) {

        T get() throws ReflectiveOperationException {
            if (failure != null) throw failure;
            return member;
        }
    }

    @FunctionalInterface
    private interface Lookup<T> {
        T find() throws ReflectiveOperationException;
    }

    /**
     * Only ReflectiveOperationException is captured; any other exception propagates out of
     * computeIfAbsent and nothing is cached for that key.
     */
    private static <T> Resolution<T> resolve(Lookup<T> lookup) {
        try {
            return new Resolution<>(lookup.find(), null);
        } catch (ReflectiveOperationException error) {
            return new Resolution<>(null, error);
        }
    }

    public static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        return MEMBERS.get(owner).fields.computeIfAbsent(name, ignored -> resolve(() -> {
            Class<?> current = owner;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    // A field that is found but cannot be made accessible fails here without
                    // searching superclasses, and that failure is cached.
                    if (!field.trySetAccessible()) throw new IllegalAccessException(owner.getName() + '#' + name);
                    return field;
                } catch (NoSuchFieldException e) {
                    // Moves to the superclass; getSuperclass never returns interfaces, so
                    // interface fields are not searched.
                    current = current.getSuperclass();
                }
            }
            throw new NoSuchFieldException(owner.getName() + '#' + name);
        })).get();
    }

    public static Method method(Class<?> owner, String name, Class<?>... parameters) throws ReflectiveOperationException {
        // List.copyOf gives an immutable list compared by value, so calls with the same parameter
        // types share one cache key.
        Signature signature = new Signature(name, List.copyOf(Arrays.asList(parameters)));
        return MEMBERS.get(owner).methods.computeIfAbsent(signature, ignored -> resolve(() -> {
            Method method = owner.getMethod(name, parameters);
            if (!method.trySetAccessible()) throw new IllegalAccessException(owner.getName() + '#' + name);
            return method;
        })).get();
    }

    public static Method compatibleMethod(Class<?> owner, String name, Object... arguments) throws ReflectiveOperationException {
        // The key uses runtime argument classes, with Void.class for null, so (null) and ("x") get
        // separate entries; the first method found for a key is reused for every later call with
        // the same argument classes.
        Signature signature = new Signature(name, Arrays.stream(arguments)
            .map(argument -> argument == null ? Void.class : argument.getClass())
            .toList());
        return MEMBERS.get(owner).compatibleMethods.computeIfAbsent(signature, ignored -> resolve(() -> {
            // When several public overloads fit, the one picked is whichever getMethods lists
            // first.
            for (Method method : owner.getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameters.length; index++) {
                    // A null argument fits any reference parameter but no primitive; a non-null
                    // argument must be an instance of the boxed parameter type, so an Integer fits
                    // int, Integer or Number.
                    if (arguments[index] == null ? parameters[index].isPrimitive()
                        : !boxed(parameters[index]).isInstance(arguments[index])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    if (!method.trySetAccessible()) throw new IllegalAccessException(owner.getName() + '#' + name);
                    return method;
                }
            }
            throw new NoSuchMethodException(owner.getName() + '#' + name);
        })).get();
    }

    /**
     * Maps primitives to their wrappers so isInstance can test boxed arguments; void matches none
     * of the checks and is returned unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == long.class) return Long.class;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
