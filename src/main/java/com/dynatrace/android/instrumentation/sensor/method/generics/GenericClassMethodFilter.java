package com.dynatrace.android.instrumentation.sensor.method.generics;

import com.dynatrace.android.instrumentation.sensor.method.MethodFilter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Type;

/**
 * A {@link com.dynatrace.android.instrumentation.sensor.method.MethodFilter} implementation,
 * which supports generic types in the descriptor.
 *
 * <p>
 * Generic methods in the {@link java.lang.reflect} package have the type of all their arguments and return value
 * represented as {@link java.lang.Class}, {@link java.lang.reflect.Type} or {@link java.lang.reflect.ParameterizedType}
 * in a generic manner (depending on the generic type hierarchy). This {@link MethodFilter} implementation gets the
 * type of all arguments and the return value, and verifies that the specific descriptor matches the configured
 * method.
 * </p>
 */
public class GenericClassMethodFilter implements MethodFilter {

    private Method method;
    private GenericTypeAnalyzer analyzer;

    /**
     * The analyzer is bound to the configured method's declaring class, so only classes assignable
     * to that class can ever match.
     */
    public GenericClassMethodFilter(Method method) {
        this.method = method;
        analyzer = new GenericTypeAnalyzer(method.getDeclaringClass());
    }

    @Override
    public boolean matchMethod(Class<?> clazz, String name, String descriptor, boolean isStatic) {
        // Static methods are checked level by level up to the declaring class; instance methods
        // are checked only against the given class.
        if (isStatic) {
            return match(clazz, name, descriptor,
                    (info, c, args, returnValue) -> matchAllDescriptions(info, c, args, returnValue));
        } else {
            return match(clazz, name, descriptor,
                    (info, c, args, returnValue) -> matchMainDescription(info, c, args, returnValue));
        }
    }

    private boolean match(Class<?> clazz, String name, String descriptor, MethodDescriptionFilter descriptionMatcher) {
        // The name check comes first because it is the cheapest way to reject before descriptors
        // are parsed and generics resolved.
        if (!name.equals(method.getName())) {
            return false;
        }

        // cheap way to check parameter count
        // if parameter count is not the same, filter matcher can't be the same
        Type[] args = Type.getArgumentTypes(descriptor);
        if (method.getParameterCount() != args.length) {
            return false;
        }
        // Null means clazz is not a subtype of the declaring class, which counts as no match
        // rather than an error.
        ResolvedGenericInfo info = analyzer.resolveGenerics(clazz);
        if (info == null) {
            return false;
        }
        Type returnValue = Type.getReturnType(descriptor);

        return descriptionMatcher.matchMethodDescription(info, clazz, args, returnValue);
    }

    private boolean matchMainDescription(ResolvedGenericInfo info, Class<?> clazz, Type[] args, Type returnValue) {
        // use clazz instead of method.getDeclaringClass(). a non private method can be overwritten in the hierarchy.
        return verifyGenericDescription(info, clazz, args, returnValue);
    }

    /**
     * Returns true at the first level whose resolved description matches. Each step moves to the
     * superclass of the current class if it is assignable to the declaring class, else to such a
     * direct interface; if there is none, an IllegalArgumentException is thrown.
     */
    private boolean matchAllDescriptions(ResolvedGenericInfo info, Class<?> clazz, Type[] args, Type returnValue) {
        // resolve type for each class description of the hierarchy individually,
        // as a child class may overwrite any generic behavior, also types may change while walking up the hierarchy.
        // Example:
        // abstract class    Superclass<T> { abstract boolean doSomething(T value); }
        // abstract subclass extends Superclass<String> {
        //    boolean doSomething(String value) { return !value.isEmpty(); }
        // }
        // class             ChildClass extends subclass {
        //    boolean doSomething(Object value) { return value != null; }
        // }

        Class<?> stopClass = method.getDeclaringClass();
        while (!clazz.equals(stopClass)) {
            if (verifyGenericDescription(info, clazz, args, returnValue)) {
                return true;
            }

            // walk up the hierarchy via the superclass or an interface which is assignable to the declaring class
            Optional<Class<?>> lastInterface = Arrays.stream(clazz.getInterfaces())
                    .filter(stopClass::isAssignableFrom).findAny();
            if (clazz.getSuperclass() != null && stopClass.isAssignableFrom(clazz.getSuperclass())) {
                clazz = clazz.getSuperclass();
            } else if (lastInterface.isPresent()) {
                clazz = lastInterface.get();
            } else {
                throw new IllegalArgumentException(
                        "could not determine relationship between " + stopClass.getName() + " and " + clazz.getName());
            }
        }

        // the declaring class itself has to be checked as well
        return verifyGenericDescription(info, clazz, args, returnValue);
    }

    /**
     * match() has already checked that the descriptor has as many arguments as the configured
     * method, so indexing by the descriptor's count stays in range. Both sides are ASM types, so
     * equals compares descriptors.
     */
    private boolean verifyGenericDescription(
            ResolvedGenericInfo info, Class<?> clazz, Type[] arguments, Type returnValue) {
        List<Type> genericArguments = info.getResolvedArgumentTypes(method, clazz);
        for (int i = 0; i < arguments.length; i++) {
            if (!genericArguments.get(i).equals(arguments[i])) {
                return false;
            }
        }
        return returnValue.equals(info.getResolvedReturnType(method, clazz));
    }

    /**
     * Lets match() share its name, parameter count and resolution steps, while the static and
     * instance cases supply different final checks.
     */
    private interface MethodDescriptionFilter {
        boolean matchMethodDescription(ResolvedGenericInfo info, Class<?> clazz, Type[] args, Type returnValue);
    }

}
