/*
 * Base of view properties whose getter is called by name through reflection and whose setter is
 * named by a serializable method reference. methodOf turns such a reference into the Method it
 * points at, so that the setter can be hooked. It does this by taking the reference's
 * SerializedLambda and matching the method name and JVM descriptor against the public methods of
 * the owning class.
 */
package com.apptimize;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;

/**
 * A view property read through its getter (found by name) and written by the subclass;
 * the subclass names its setter by a method reference so that the setter can be hooked.
 */
abstract class MutableProperty<T, V> implements ReflectiveProperty<T, V> {
    private final Class<V> viewClass;
    private final String getterName;

    /** A two-argument setter named by a method reference. */
    interface Setter2<V, A, B> extends Serializable {
        void call(V target, A first, B second);
    }

    /** A four-int setter named by a method reference. */
    interface Setter4<V> extends Serializable {
        void call(V target, int first, int second, int third, int fourth);
    }

    /** A getter named by a method reference. */
    interface Getter<V, T> extends Serializable {
        T call(V target);
    }

    /**
     * returnType is not kept; only the view class and the getter's name are.
     */
    MutableProperty(Class viewClass, Class returnType, String getterName) {
        this.viewClass = viewClass;
        this.getterName = getterName;
    }

    @Override
    public Class<V> getViewType() {
        return viewClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V instance) {
        try {
            // The getter is looked up on every call and must be public with no parameters. Any
            // failure, including an exception thrown inside the getter, comes out as
            // ApplyException.
            return (T) viewClass.getMethod(getterName).invoke(instance);
        } catch (Exception e) {
            throw new ApplyException(e);
        }
    }

    /** The method a method reference points at. */
    static Method methodOf(Serializable reference) throws NoSuchMethodException {
        final SerializedLambda lambda = lambdaOf(reference);
        try {
            // SerializedLambda names the class in slash form, such as android/view/View, so the
            // slashes become dots. false means the class is not initialized here.
            final Class<?> owner = Class.forName(lambda.getImplClass().replace('/', '.'), false,
                    reference.getClass().getClassLoader());
            for (Method method : owner.getMethods()) {
                // Both the name and the full descriptor must match, so overloads such as
                // setPadding with four ints and another arity are told apart.
                if (method.getName().equals(lambda.getImplMethodName())
                        && descriptor(method).equals(lambda.getImplMethodSignature())) {
                    return method;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException(e.getMessage());
        }
        throw new NoSuchMethodException(lambda.getImplMethodName());
    }

    /** The name of the method a method reference points at. */
    static String nameOf(Getter<?, ?> reference) {
        try {
            return lambdaOf(reference).getImplMethodName();
        } catch (NoSuchMethodException e) {
            throw new ApplyException(e);
        }
    }

    /** The only public method of the class taking exactly the given parameter types. */
    static Method findByParameters(Class<?> type, Class<?>[] parameters) throws NoSuchMethodException {
        Method found = null;
        for (Method method : type.getMethods()) {
            // Arrays.equals needs the exact types in order, with no widening or boxing: int.class
            // does not match Integer.class.
            if (java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                // A second match is ambiguous and is reported the same way as no match.
                if (found != null) {
                    throw new NoSuchMethodException(type.getName());
                }
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(type.getName());
        }
        return found;
    }

    private static SerializedLambda lambdaOf(Serializable reference) throws NoSuchMethodException {
        try {
            // A serializable method reference carries a private writeReplace method that returns
            // its SerializedLambda. A reference without one fails here with NoSuchMethodException.
            final Method replace = reference.getClass().getDeclaredMethod("writeReplace");
            replace.setAccessible(true);
            return (SerializedLambda) replace.invoke(reference);
        } catch (ReflectiveOperationException e) {
            throw new NoSuchMethodException(e.getMessage());
        }
    }

    private static String descriptor(Method method) {
        // Builds the JVM descriptor to compare with getImplMethodSignature; for example,
        // setPadding(int,int,int,int) gives (IIII)V.
        final StringBuilder result = new StringBuilder("(");
        for (Class<?> parameter : method.getParameterTypes()) {
            result.append(descriptor(parameter));
        }
        return result.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class<?> type) {
        if (type.isArray()) {
            // An array's getName is already in descriptor form except for its dots:
            // [Ljava.lang.String; becomes [Ljava/lang/String;.
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == byte.class) return "B";
        if (type == char.class) return "C";
        if (type == short.class) return "S";
        if (type == int.class) return "I";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        // double is the only primitive left, so it falls through to D.
        return "D";
    }
}
