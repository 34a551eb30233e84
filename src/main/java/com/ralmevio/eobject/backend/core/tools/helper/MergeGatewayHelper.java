package com.ralmevio.eobject.backend.core.tools.helper;

import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.core.model.Gateway;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MergeGatewayHelper {

    // tools
    private static final Logger LOGGER = LoggerFactory.getLogger(MergeGatewayHelper.class);
    private static final Pattern PATTERN = Pattern.compile("\\$\\{[a-zA-Z]+\\}");

    // method to merge results
    public static String merge(final String stringToTest) {

        // get the gateway interface
        Gateway gateway = GatewayManager.getInstance().getGateway();

        // initialise result
        String result = new String(stringToTest);

        // prepare the pattern
        Matcher matcher = MergeGatewayHelper.PATTERN.matcher(result);

        // test if the pattern exist on a field
        while (matcher.find()) {

            // get the detected match value
            String detectedMatch = matcher.group();
            String fieldToFind = detectedMatch.substring(2, detectedMatch.length() - 1);

            // trace
            LOGGER.debug("detectedMatch={}, fieldName={}", detectedMatch, fieldToFind);

            try {

                // get the field interface
                Field field = MergeGatewayHelper.getFieldRecursively(gateway.getClass(), fieldToFind);
                field.setAccessible(true);

                // only primitive types, strings, integers, longs and enums can be substituted
                if (!field.getType().isPrimitive() && field.getType() != String.class && field.getType() != Integer.class
                        && field.getType() != Long.class && !field.getType().isEnum()) {

                    // trace
                    LOGGER.warn("detectedMatch {} CAN not be replaced by fieldName's value because it is not a primitive type (or an enum)",
                            detectedMatch);

                    // continue loop
                    continue;

                }

                // get the value
                String value = "";
                if (field.get(gateway) != null) {

                    // get all values (can not use NULL values)
                    value = field.get(gateway).toString();

                }

                // trace
                LOGGER.debug("detectedMatch {} is replaced by [{}]", detectedMatch, value);

                // search and replace the value by another
                result = result.replace(detectedMatch, value);

            } catch (NoSuchFieldException exception) {

                // trace
                LOGGER.warn("following exception was thrown", exception);

            } catch (IllegalArgumentException exception) {

                // trace
                LOGGER.warn("following exception was thrown", exception);

            } catch (IllegalAccessException exception) {

                exception.printStackTrace();

            }
        }

        // return the result as a string
        return result;

    }

    // get a field interface
    private static Field getFieldRecursively(final Class<?> clazz, final String fieldName)
            throws NoSuchFieldException {

        try {

            // try to return the field, if it is present
            return clazz.getDeclaredField(fieldName);

        } catch (NoSuchFieldException exception) {

            // if it is not present in this class, look in the super class

            // get the super class, if it is not null
            Class<?> superToGet = clazz.getSuperclass();

            // if super class is null, it no more super and then it is impossible to have the field
            if (superToGet == null) {

                // we can throw the exception because we will not be able
                // to find the field
                throw exception;

            } else {

                // return the value
                return getFieldRecursively(superToGet, fieldName);

            }

        }

    }

}
