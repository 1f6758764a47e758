package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding<S, T, V> {
    private static final String[] sz;

    static {
        // strings are stored XOR-masked with a repeating five-value key
        final String[] masked = { "", "", "", "", "", "", "" };
        final int[] key = { 100, 124, 112, 73, 81 };
        sz = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            final char[] chars = masked[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            sz[i] = new String(chars).intern();
        }
    }

    private static final String logTag = ViewBinding.class.getSimpleName();

    /**
     * The name of the property that this {@code ViewBinding} captures.
     */
    private String name;

    /**
     * The {@link ValueCodec} for the source property
     */
    private ValueCodec<S> source;

    /**
     * The type conversion from source to target
     */
    private TypeConverter<S, T> converter;

    /**
     * The {@link ReflectiveProperty} for the destination property
     */
    private ReflectiveProperty<T, V> mapper;

    private List<Method> methods = new ArrayList<Method>();

    private ViewBinding(String name, ValueCodec<S> source, TypeConverter<S, T> converter, ReflectiveProperty<T, V> mapper) {
        this.name = name;
        this.source = source;
        this.converter = converter;
        this.mapper = mapper;
    }

    /**
     * Gets the name of the property that this {@code ViewBinding} captures.
     *
     * @return the name of the property that this {@code ViewBinding} captures
     */
    public String getName() {
        return name;
    }

    public TypeConverter<S, T> getConverter() {
        return converter;
    }

    public ReflectiveProperty<T, V> getMapper() {
        return mapper;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(String name, ValueCodec<S> source, TypeConverter<S, T> converter, ReflectiveProperty<T, V> mapper) {
        return new ViewBinding<S, T, V>(name, source, converter, mapper);
    }

    public static <V> ViewBinding<Number, Integer, V> createNumeric(String name, NumberCodec source, ReflectiveProperty<Integer, V> mapper) {
        return create(name, source, new JsonIntegerConverter(source.getFormat()), mapper);
    }

    public static <V> ViewBinding<Number, Integer, V> createFromClass(String name, NumberCodec source, Class<V> viewClass) {
        ReflectiveProperty<Integer, V> mapper = PropertyAdapter.forProperty(viewClass, int.class, name);
        return createNumeric(name, source, mapper);
    }

    public S readValue(View view) throws JSONException {
        if (!mapper.getViewType().isInstance(view)) {
            throw new JSONException(String.format(sz[6], name, mapper.getViewType(), view));
        }

        T value = mapper.getValue((V) mapper.getViewType().cast(view));
        return converter.encode(value);
    }

    public void writeValue(View view, Object value) {
        try {
            Class<S> sourceType = source.getValueClass();
            if (!sourceType.isInstance(value)) throw new JSONException(String.format(sz[2], name, source.getValueClass(), value, value == null ? null : value.getClass()));
            if (!mapper.getViewType().isInstance(view)) throw new JSONException(String.format(sz[3], name, mapper.getViewType(), view));

            T decodedValue = converter.decode(sourceType.cast(value));
            mapper.setValue((V) mapper.getViewType().cast(view), decodedValue);
        }
        catch (JSONException e) {
            ApptimizeLogger.infoTaggedThrowable(logTag, String.format(sz[0], name), e);
        }
        catch (ApplyException e) {
            ApptimizeLogger.infoTaggedThrowable(logTag, String.format(sz[1], name), e);
        }
    }

    public JSONObject toJson(View view) throws JSONException {
        S valueOfObject = readValue(view);
        if (valueOfObject == null) return null;
        return source.toJson(name, valueOfObject);
    }

    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }
    public void addMethod(final Method e) {
        methods.add(e);
    }

    /**
     * Binds an existing method through the given resolver.
     * @param resolver used to perform the bind
     * @param method method to bind
     */
    public ViewBinding bindMethod(PropertyResolver resolver, Method method)
    {
        resolver.bind(this, method);
        return this;
    }

    /**
     * Same as {@link #bindMethod(PropertyResolver, Method)} but looks the method up by name on the mapped view type.
     * @param resolver used to perform the bind
     * @param name name of method to call
     * @param args to match method against
     */
    public ViewBinding bindMethodByName(PropertyResolver resolver, final String name, final Class<?>... args)
    {
        try
        {
            bindMethod(resolver, mapper.getViewType().getDeclaredMethod(name, args));
        }
        catch (NoSuchMethodException e)
        {
            ApptimizeLogger.warning(logTag, sz[4] + name + sz[5] + mapper.getViewType());
        }
        return this;
    }
}
