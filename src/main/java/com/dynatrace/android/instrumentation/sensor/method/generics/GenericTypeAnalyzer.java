package com.dynatrace.android.instrumentation.sensor.method.generics;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Analyzer class to resolve generic types for a specific {@link Class} used as parameter of
 * {@link GenericTypeAnalyzer#GenericTypeAnalyzer(Class)}.
 *
 * <p>
 * The type hierarchy between a target class and this generic class will be resolved. An instance of
 * {@link ResolvedGenericInfo} can be used later on to determine the actual type of a specific class (use)
 * for all of its declared methods.
 * </p>
 */
class GenericTypeAnalyzer {

    private final Class<?> genericClass;

    GenericTypeAnalyzer(Class<?> genericClass) {
        this.genericClass = genericClass;
    }

    /**
     * Each declared type variable starts out unresolved. The merge function exists only to allow
     * choosing HashMap, since one class never declares the same variable twice.
     */
    private static Map<TypeVariable, ResolvableType> resolveGenericParameters(Class<?> clazz) {
        return Arrays.stream(clazz.getTypeParameters())
                .collect(Collectors.toMap(
                        Function.identity(),
                        ResolvableTypeVariable::new,
                        (info, info1) -> info1,
                        HashMap::new));
    }

    /**
     * Returns null if targetClass is not a subtype of genericClass. While walking the
     * superclasses, each step replaces the map with one keyed by the next class's own variables,
     * so the result is keyed by the last class visited.
     */
    ResolvedGenericInfo resolveGenerics(Class<?> targetClass) {
        if (!genericClass.isAssignableFrom(targetClass)) {
            return null;
        }

        // "storage" for all actual types.
        Map<TypeVariable, ResolvableType> types = resolveGenericParameters(targetClass);
        if (targetClass.equals(genericClass)) {
            return new ResolvedGenericInfo(types);
        }

        Class<?> superClass = targetClass.getSuperclass();
        // Stops at genericClass itself or, when genericClass is an interface, at the topmost
        // superclass still implementing it.
        while (superClass != null && genericClass.isAssignableFrom(superClass)) {
            // targetClass is still the subclass of superClass here, so its generic superclass
            // carries the arguments given for superClass.
            Type genericSuperclass = targetClass.getGenericSuperclass();
            if (genericSuperclass instanceof ParameterizedType) {
                types = resolveGenericsForClass(superClass, (ParameterizedType) genericSuperclass, types);
            } else if (genericSuperclass instanceof Class) {
                // if genericSuperclass is a Class, then it must already be the same as superClass and thus a raw type.
                types = resolveGenericParameters(superClass);
            } else {
                // A direct superclass is only ever a Class or a ParameterizedType, so this is
                // reached only for other Type implementations.
                throw new UnsupportedOperationException("unsupported type " + genericSuperclass.getClass().getName());
            }

            targetClass = superClass;
            superClass = targetClass.getSuperclass();
        }

        // no need to look at interfaces
        if (!genericClass.isInterface()) {
            return new ResolvedGenericInfo(types);
        }

        // walk the interface hierarchy up to genericClass to resolve the remaining type arguments
        return new ResolvedGenericInfo(resolveGenericsForAllInterfaces(targetClass, types));
    }

    /**
     * Pairs declared variables with actual arguments by position. For example, Sub<X> extends
     * Base<X> maps Base's T to the resolution of X taken from types.
     */
    private Map<TypeVariable, ResolvableType> resolveGenericsForClass(
            Class<?> clazz,
            ParameterizedType genericType,
            Map<TypeVariable, ResolvableType> types) {

        TypeVariable[] declaration = clazz.getTypeParameters();
        Type[] arguments = genericType.getActualTypeArguments();

        Map<TypeVariable, ResolvableType> newTypes = new HashMap<>();
        for (int i = 0; i < declaration.length; ++i) {
            newTypes.put(declaration[i], determineActualType(declaration[i], arguments[i], types));
        }
        return newTypes;
    }

    /**
     * At each level, follows the first direct interface assignable to genericClass until
     * genericClass itself is reached. Throws if some level has no such interface; found is reset
     * before each new level.
     */
    private Map<TypeVariable, ResolvableType> resolveGenericsForAllInterfaces(
            Class<?> targetClass, Map<TypeVariable, ResolvableType> types) {

        boolean found = false;
        while (true) {

            Type[] genericInterfaces = targetClass.getGenericInterfaces();
            for (Type genericInterface : genericInterfaces) {
                if (genericInterface instanceof ParameterizedType) {
                    ParameterizedType genericType = (ParameterizedType) genericInterface;
                    Class<?> interfaceClass = (Class<?>) genericType.getRawType();
                    if (genericClass.isAssignableFrom(interfaceClass)) {
                        types = resolveGenericsForClass(interfaceClass, genericType, types);
                        targetClass = interfaceClass;
                        found = true;
                        break;
                    }
                } else if (genericInterface instanceof Class) {
                    Class<?> intf = (Class<?>) genericInterface;
                    if (genericClass.isAssignableFrom(intf)) {
                        types = resolveGenericParameters(intf);
                        targetClass = intf;
                        found = true;
                        break;
                    }
                } else {
                    throw new UnsupportedOperationException(
                            "unsupported type " + genericInterface.getClass().getName());
                }
            }

            if (!found) {
                throw new IllegalArgumentException(
                        "could not determine relationship between " + genericClass.getName()
                                + " and " + targetClass.getName());
            }

            if (targetClass.equals(genericClass)) {
                return types;
            } else {
                // ok, lets go a level up in the hierarchy.
                found = false;
            }
        }
    }

    /**
     * A variable argument is looked up in the subclass's map, a class is used as is, and a
     * parameterized type is reduced to its raw class. A generic array becomes its element variable
     * plus its dimension, so T[][] gives dimension 2; an array of a parameterized type becomes the
     * array class of its raw class, so List<String>[] gives List[].
     */
    private ResolvableTypeVariable determineActualType(
            TypeVariable<? extends Class<?>> declarationType,
            Type actualType,
            Map<TypeVariable, ResolvableType> types) {

        if (actualType instanceof TypeVariable) {
            // the type argument refers to a type variable of the subclass, use its already resolved type
            return new ResolvableTypeVariable(declarationType, types.get(actualType));
        } else if (actualType instanceof Class) {
            // e.g. extends String, a character sequence assigned as extends CharSequence in the base (generic) class
            return new ResolvableTypeVariable(declarationType, new ResolvableClass((Class<?>) actualType));
        } else if (actualType instanceof ParameterizedType) {
            // e.g. List<String> assigned in extends Iterable<I>
            // since we do not know the runtime representation of List<String> we simply set the raw type List
            ParameterizedType parameterizedType = (ParameterizedType) actualType;
            return new ResolvableTypeVariable(
                    declarationType, new ResolvableClass((Class<?>) parameterizedType.getRawType()));
        } else if (actualType instanceof GenericArrayType) {
            // e.g. T[] assigned as type argument
            GenericArrayType genericArrayType = (GenericArrayType) actualType;

            // unfold recursive type definition of version T[][][]
            int arrayDimension = 1;
            while (genericArrayType.getGenericComponentType() instanceof GenericArrayType) {
                genericArrayType = (GenericArrayType) genericArrayType.getGenericComponentType();
                arrayDimension += 1;
            }

            // now we finally have a TypeVariable or, e.g. for List<String>[], a ParameterizedType
            if (genericArrayType.getGenericComponentType() instanceof ParameterizedType) {
                Class<?> rawType = (Class<?>) ((ParameterizedType) genericArrayType.getGenericComponentType()).getRawType();
                return new ResolvableTypeVariable(declarationType,
                        new ResolvableClass(Array.newInstance(rawType, new int[arrayDimension]).getClass()));
            }
            TypeVariable genericComponentType = (TypeVariable) genericArrayType.getGenericComponentType();

            return new ResolvableTypeVariable(
                    declarationType, new ResolvableArrayType(types.get(genericComponentType), arrayDimension));
        }

        // Reached for any other Type kind.
        throw new UnsupportedOperationException("unsupported actualType " + actualType.getClass().getName());
    }
}
