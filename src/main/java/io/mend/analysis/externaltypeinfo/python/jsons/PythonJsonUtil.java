/*
 * Turns parsed JSON trees into the Python info records. The "kind" field picks the record type.
 * Module and type entries recurse into their "children" and sort each translated child into member
 * lists by record class. Anything malformed or of unknown kind yields null instead of an
 * exception.
 */
package io.mend.analysis.externaltypeinfo.python.jsons;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class PythonJsonUtil {

	/**
	 * One shared Gson instance reads the argument specs and callback bindings.
	 */
	private final static Gson GSON = new Gson();

	/**
	 * Recursive. A null result means the element is not an object, has no text "kind", or has an
	 * unknown kind.
	 */
	public static IJsonPythonInfo translateFromJsonElementOrNull(JsonElement jsonElement) {
		if (!jsonElement.isJsonObject()) {
			return null;
		}
		JsonObject jsonObj = jsonElement.getAsJsonObject();

		// A "kind" that is a nested object or JSON null reads as null, so the element is skipped.
		String kind = mkFieldAsStringOrNull(jsonObj, "kind");
		if (null == kind) {
			return null;
		}

		switch (kind) {
		case "module": {
			final JsonPythonModuleInfo result = new JsonPythonModuleInfo();
			result.fqn = mkFieldAsStringOrNull(jsonObj, "fqn");

			// A missing or non-array "children" is treated as having no children.
			JsonArray children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			if (null != children) {
				for (JsonElement child : children) {
					final IJsonPythonInfo translatedChildInfo = translateFromJsonElementOrNull(child);
					if (null != translatedChildInfo) {
						// Children that are not functions, classes or variables, such as module
						// references, are dropped.
						if (translatedChildInfo instanceof JsonPythonFunctionInfo functionInfo) {
							result.methods.add(functionInfo);
						} else if (translatedChildInfo instanceof JsonPythonClassInfo classInfo) {
							result.classes.add(classInfo);
						} else if (translatedChildInfo instanceof JsonPythonVariableInfo variableInfo) {
							result.variables.add(variableInfo);
						}
					}
				}
			}
			return result;
		}
		case "function": {
			final JsonPythonFunctionInfo result = new JsonPythonFunctionInfo();

			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.return_type_fqn = mkFieldAsStringOrNull(jsonObj, "return_type_fqn");

			// An explicit JSON null is not Java null here, and Gson then returns null for the map.
			final JsonElement callbackBindingsJson = jsonObj.get("callbackBindings");
			if (null != callbackBindingsJson) {
				// Gson turns the object keys into integers, so {"0":{"1":2}} becomes {0={1=2}}.
				result.callbackBindings = GSON.fromJson(callbackBindingsJson,
						new TypeToken<Map<Integer, Map<Integer, Integer>>>() {}.getType());
			}

			final JsonElement fullargspecJson = jsonObj.get("inspect.getfullargspec(fun)");
			if (null != fullargspecJson) {
				// This replaces the default spec entirely; a JSON null here leaves fullargspec
				// null.
				result.fullargspec = GSON.fromJson(fullargspecJson, JsonPythonFunctionInfo.Fullargspec.class);
			}

			JsonArray children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			if (null != children) {
				for (JsonElement child : children) {
					// children of a function are translated but not kept
					translateFromJsonElementOrNull(child);
				}
			}
			return result;
		}
		// Builtins get a plain function record with only a name, so no return type, argument spec
		// or bindings.
		case "builtin_function_or_method": {
			final JsonPythonFunctionInfo result = new JsonPythonFunctionInfo();
			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			return result;
		}
		case "type": {
			final JsonPythonClassInfo result = new JsonPythonClassInfo();

			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.python_class = mkFieldAsStringOrNull(jsonObj, "class");

			JsonArray children = mkFieldAsJsonArrayOrNull(jsonObj, "children");
			// Children are sorted into methods, fields and nested classes; other kinds are
			// dropped.
			if (null != children) {
				for (JsonElement child : children) {
					final IJsonPythonInfo translatedChild = translateFromJsonElementOrNull(child);
					if (null != translatedChild) {
						if (translatedChild instanceof JsonPythonFunctionInfo functionInfo) {
							result.methods.add(functionInfo);
						} else if (translatedChild instanceof JsonPythonVariableInfo fieldInfo) {
							result.fields.add(fieldInfo);
						} else if (translatedChild instanceof JsonPythonClassInfo classInfo) {
							result.classes.add(classInfo);
						}
					}
				}
			}

			JsonArray superclass_fqns = mkFieldAsJsonArrayOrNull(jsonObj, "superclass_fqns");
			if (null != superclass_fqns) {
				for (JsonElement superclass_fqn : superclass_fqns) {
					// Only text or number entries are kept, so nested arrays or objects in the
					// list are skipped.
					if (superclass_fqn.isJsonPrimitive()) {
						result.superclass_fqns.add(superclass_fqn.getAsString());
					}
				}
			}
			return result;
		}
		case "field": {
			// type_fqn may stay null and is then reported as the root class.
			final JsonPythonVariableInfo result = new JsonPythonVariableInfo();
			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.python_class = mkFieldAsStringOrNull(jsonObj, "class");
			result.value = mkFieldAsStringOrNull(jsonObj, "value");
			result.type_fqn = mkFieldAsStringOrNull(jsonObj, "type_fqn");
			return result;
		}
		case "module_reference": {
			final JsonPythonModuleReferenceInfo result = new JsonPythonModuleReferenceInfo();
			result.name = mkFieldAsStringOrNull(jsonObj, "name");
			result.refed_module_fqn = mkFieldAsStringOrNull(jsonObj, "refed_module_fqn");
			return result;
		}
		// Unknown kinds give null, which callers skip.
		default:
			return null;
		}
	}

	/**
	 * Returns null both when the field is absent and when it is not an array.
	 */
	private static JsonArray mkFieldAsJsonArrayOrNull(JsonObject jsonObj, String fieldName) {
		final JsonElement fieldElement = jsonObj.get(fieldName);
		if (null != fieldElement && fieldElement.isJsonArray()) {
			return fieldElement.getAsJsonArray();
		}
		return null;
	}

	/**
	 * Numbers and booleans come back as text, e.g. true becomes "true". Objects, arrays and JSON
	 * null give null.
	 */
	private static String mkFieldAsStringOrNull(JsonObject jsonObj, String fieldName) {
		final JsonElement fieldElement = jsonObj.get(fieldName);
		if (null == fieldElement) {
			return null;
		}
		if (!fieldElement.isJsonPrimitive()) {
			return null;
		}
		return fieldElement.getAsString();
	}
}
