/*
 * Reflective bean merge that walks the source's class chain up to Object and copies the instance
 * fields of each class the target also belongs to.
 */
package com.elterix.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

public class ObjectUtil {
    /**
     * Copies every non-null field of source into target (same class or a subclass of source's
     * declaring classes), except the fields named in excludedFields.
     */
    public static void updateAllValueOfBean(Object target, Object source, String... excludedFields) {
        List<String> excluded = Arrays.asList(excludedFields);
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(target)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped. Excluded names keep the target's own value, so
                // passing "id" leaves the target's id untouched.
                if (Modifier.isStatic(field.getModifiers()) || excluded.contains(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(source);
                    // A null in the source never overwrites the target, so a partial bean only
                    // changes the fields it sets.
                    if (value != null) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
