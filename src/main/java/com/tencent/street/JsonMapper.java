/*
 * Fills a target object from JSON by field name, using reflection. Only public, non-static fields
 * of String, int, long, double, float or boolean type are set. Keys that are missing and fields of
 * other types leave the target unchanged.
 */
package com.tencent.street;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Copies JSON values into the public scalar fields (numbers, booleans, strings) of the same name.
 */
public final class JsonMapper {

	public static Object map(JSONObject json, Object target) {
		// getFields includes public fields inherited from superclasses.
		for (Field field : target.getClass().getFields()) {
			String name = field.getName();
			// A key absent from the JSON leaves the field at its current value rather than
			// resetting it.
			if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
				continue;
			}
			Class<?> type = field.getType();
			try {
				if (type == String.class) {
					field.set(target, json.optString(name));
				} else if (type == int.class) {
					// optInt coerces numbers and numeric strings, and gives 0 for a value it
					// cannot convert.
					field.setInt(target, json.optInt(name));
				} else if (type == long.class) {
					field.setLong(target, json.optLong(name));
				} else if (type == double.class) {
					// optDouble gives NaN for a value it cannot convert.
					field.setDouble(target, json.optDouble(name));
				} else if (type == float.class) {
					field.setFloat(target, (float) json.optDouble(name));
				} else if (type == boolean.class) {
					// optBoolean gives false for a value it cannot convert.
					field.setBoolean(target, json.optBoolean(name));
				}
			} catch (IllegalAccessException e) {
				// The failure is printed and the remaining fields are still mapped.
				e.printStackTrace();
			}
		}
		return target;
	}

	/**
	 * Returns null when the class has no public no-argument constructor.
	 */
	public static Object map(JSONObject json, Class<?> type) {
		try {
			// Any exception from creating the instance, including one thrown by its constructor,
			// gives null.
			return map(json, type.newInstance());
		} catch (Exception e) {
			return null;
		}
	}
}
