/*
 * Builds a Metrics plugin by reflection from its configured class name and fills its @Parameter
 * fields from the same config. The config is used both as a source for the class path and as a
 * name-to-value map. Values are matched to fields by field name. They are converted from Numbers,
 * Booleans and Strings into primitive fields, or assigned directly when the value's type fits the
 * field.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.annotation.Parameter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsLoader {

    private static final Logger logger = LoggerFactory.getLogger(MetricsLoader.class);

    /**
     * Requires a public-or-accessible no-argument constructor. A class that is not a Metrics fails
     * the cast with a ClassCastException, which is not wrapped.
     */
    public static Metrics load(Config.MetricsConfig config) {
        try {
            Class<?> cls = Class.forName(config.getClassPath());
            Metrics obj = (Metrics) cls.getDeclaredConstructor().newInstance();
            injectParameters(obj, config);
            return obj;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                 IllegalAccessException e) {
            // Wraps every checked reflection failure, including one thrown from the injection
            // step, in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private static void injectParameters(Metrics object, Map<String, ? extends Object> parameters) throws IllegalAccessException {
        // Reads only fields declared by the concrete class, so @Parameter fields inherited from a
        // superclass are never set.
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Needed because plugin fields such as throttle are package-private. It runs on every
            // field, annotated or not.
            field.setAccessible(true);
            Parameter annotation = field.getAnnotation(Parameter.class);
            if (annotation != null) {
                String name = field.getName();
                // A field with no matching key keeps its initializer value.
                if (parameters.containsKey(name)) {
                    Object val = parameters.get(name);
                    // Numbers are narrowed or widened to the field's primitive type, so 3.9
                    // becomes 3 in an int, and 70000 wraps to 4464 in a short. A Number aimed at
                    // any other field type, boxed wrappers included, sets nothing, because of the
                    // continue.
                    if (val instanceof Number) {
                        if (field.getType().equals(int.class)) {
                            field.setInt(object, ((Number) val).intValue());
                        } else if (field.getType().equals(float.class)) {
                            field.setFloat(object, ((Number) val).floatValue());
                        } else if (field.getType().equals(short.class)) {
                            field.setShort(object, ((Number) val).shortValue());
                        } else if (field.getType().equals(double.class)) {
                            field.setDouble(object, ((Number) val).doubleValue());
                        } else if (field.getType().equals(long.class)) {
                            field.setLong(object, ((Number) val).longValue());
                        }
                        continue;
                    }
                    // A Boolean for a non-boolean field falls through to the assignability check,
                    // so a Boolean or Object field still receives it.
                    if (val instanceof Boolean) {
                        if (field.getType().equals(boolean.class)) {
                            field.setBoolean(object, (Boolean) val);
                            continue;
                        }
                    }
                    // Covers exact and supertype matches, such as a String into a String field or
                    // a Map into a Map field. The value must be non-null here, or getClass throws
                    // NullPointerException.
                    if (field.getType().isAssignableFrom(val.getClass())) {
                        field.set(object, val);
                        continue;
                    }
                    if (String.class.isAssignableFrom(val.getClass())) {
                        String str = (String) val;
                        // Blank text, such as "" or spaces, leaves the field at its default value.
                        if (str.isBlank()) {
                            continue;
                        }
                        if (field.getType().equals(int.class)) {
                            try {
                                field.setInt(object, Integer.parseInt(str));
                            } catch (NumberFormatException e) {
                                // An unparsable number such as "12x" is only logged, and the field
                                // keeps its previous value.
                                logger.error("failed to set value to field {} of AssimilatedObject", name, e);
                            }
                            continue;
                        }
                        if (field.getType().equals(float.class)) {
                            try {
                                field.setFloat(object, Float.parseFloat(str));
                            } catch (NumberFormatException e) {
                                logger.error("failed to set value to field {} of AssimilatedObject", name, e);
                            }
                            continue;
                        }
                        if (field.getType().equals(short.class)) {
                            try {
                                field.setShort(object, Short.parseShort(str));
                            } catch (NumberFormatException e) {
                                logger.error("failed to set value to field {} of AssimilatedObject", name, e);
                            }
                            continue;
                        }
                        if (field.getType().equals(double.class)) {
                            try {
                                field.setDouble(object, Double.parseDouble(str));
                            } catch (NumberFormatException e) {
                                logger.error("failed to set value to field {} of AssimilatedObject", name, e);
                            }
                            continue;
                        }
                        if (field.getType().equals(long.class)) {
                            try {
                                field.setLong(object, Long.parseLong(str));
                            } catch (NumberFormatException e) {
                                logger.error("failed to set value to field {} of AssimilatedObject", name, e);
                            }
                            continue;
                        }
                        if (field.getType().equals(boolean.class)) {
                            // Any text other than "true", ignoring case, gives false, so "yes"
                            // sets false.
                            field.setBoolean(object, Boolean.parseBoolean(str));
                            continue;
                        }
                    }
                }
            }
        }
    }

}
