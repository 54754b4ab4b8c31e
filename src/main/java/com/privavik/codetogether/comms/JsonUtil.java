/*
 * Converts between Java values and Gson JSON trees or text for the RPC layer. The shared GSON
 * serializes DiagnosticSeverity through lsp4j's enum adapter, and PRETTY_GSON pretty-prints
 * without that adapter. toJsonElement and fromJsonElement handle common scalars, strings and enums
 * themselves and pass every other value or type to GSON. The remaining methods are thin wrappers
 * for parsing strings, reading files and writing JSON text.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.eclipse.lsp4j.DiagnosticSeverity;
import com.privavik.eclipse.lsp4j.jsonrpc.json.adapters.EnumTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public final class JsonUtil {
	private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

	private static JsonParser jsonParser = new JsonParser();
	public static Gson GSON;

	static {
		// setAccessible lets the adapter's constructor be used even if it is not public. If any
		// step throws, the exception is only logged and GSON stays null.
		try {
			// DiagnosticSeverity is serialized through lsp4j's enum adapter
			Constructor<EnumTypeAdapter> declaredConstructor = EnumTypeAdapter.class.getDeclaredConstructor(Class.class);
			declaredConstructor.setAccessible(true);
			GSON = new GsonBuilder().registerTypeAdapter(DiagnosticSeverity.class,
					declaredConstructor.newInstance(DiagnosticSeverity.class)).create();
		} catch (Exception e) {
			CodeTogetherCore.log(e);		
		}
	}
	
	/**
	 * Strings, Booleans, Integers and Doubles become primitives directly, and null becomes
	 * JsonNull. Enums become their constant name without passing through GSON's adapters.
	 * Everything else, Lists and Maps included, goes through GSON.toJsonTree, so a Long, for
	 * example, is serialized by GSON.
	 */
	public static JsonElement toJsonElement(Object res) {
		JsonElement rc;
		if (res == null) {
			rc = JsonNull.INSTANCE;
		} else if (res instanceof String) {
			rc = new JsonPrimitive((String) res);
		} else if (res instanceof Boolean) {
			rc = new JsonPrimitive((Boolean) res);
		} else if (res instanceof Integer) {
			rc = new JsonPrimitive((Integer) res);
		} else if (res instanceof Double) {
			rc = new JsonPrimitive((Double) res);
		} else if (res instanceof List) {
			rc = GSON.toJsonTree(res);
		} else if (res instanceof Map) {
			rc = GSON.toJsonTree(res);
		} else if (res == null || !res.getClass().isEnum()) {
			rc = GSON.toJsonTree(res);
		} else {
			Enum<?> enumObject = (Enum<?>)res;
			rc = new JsonPrimitive(enumObject.name());
		}
		return rc;
	}

	/**
	 * The conversion is chosen by the target type. String, boolean, int, long and double, boxed or
	 * primitive, are read directly; parameterized types go to GSON; enums are matched by name;
	 * Void gives null. Anything else falls through to GSON at the end.
	 */
	public static Object fromJsonElement(JsonElement jsonObject, Type type) {
		if (type.equals(String.class)) {
			// A JSON object requested as a String is returned as its JSON text, so {"a":1} becomes
			// the string {"a":1}; JsonNull becomes null.
			if (jsonObject instanceof JsonObject) {
				return jsonObject.toString();
			} 
			return jsonObject instanceof JsonNull ? null :jsonObject.getAsString();
		} 
		if (type.equals(Boolean.class) || type.equals(boolean.class)) {
			return jsonObject.getAsBoolean();
		} 
		if (type.equals(Integer.class) || type.equals(int.class)) {
			return jsonObject.getAsInt();
		} 
		if (type.equals(Long.class) || type.equals(long.class))
			return jsonObject.getAsLong();
		if (type.equals(Double.class) || type.equals(double.class)) {
			return jsonObject.getAsDouble();
		} 
		if (type instanceof ParameterizedType) {
			return GSON.fromJson(jsonObject, type);
		}
		else if (((Class<?>)type).isArray()) {
			Class<?> componentType = ((Class<?>)type).getComponentType();
			if (int.class.isAssignableFrom(componentType)){
				return GSON.fromJson(jsonObject, type);
			}
			else if (int[].class.isAssignableFrom(componentType)){
				return GSON.fromJson(jsonObject, type);
			}
			else if (boolean.class.isAssignableFrom(componentType)){
				return GSON.fromJson(jsonObject, type);
			}
			else if (String.class.isAssignableFrom(componentType)){
				return GSON.fromJson(jsonObject, type);
			}
			else if (byte.class.isAssignableFrom(componentType) && jsonObject.isJsonObject() && jsonObject.getAsJsonObject().has("data")) {
				return GSON.fromJson(jsonObject.getAsJsonObject().get("data"), type);
			}
		}
		else if (type instanceof Class && Enum.class.isAssignableFrom((Class<?>) type)) {
			// An unknown name returns null rather than throwing.
			String asString = jsonObject.getAsString();
			for (Object c : ((Class<?>) type).getEnumConstants()) {
				if (((Enum<?>)c).name().equals(asString) ) {
					return c;
				}
			}
			return null;
		}
		else if (type.equals(Void.class)) {
			return null;
		}
		return GSON.fromJson(jsonObject, type);
	}

	public static JsonElement fromJson(String json) {
		return jsonParser.parse(json);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	public static <T> T fromJson(JsonElement json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	/**
	 * The reader is lenient, so it accepts input that is not strict JSON. The stream is closed in
	 * finally. Any failure, including a missing file, is logged and null is returned.
	 */
	public static <T> T readJsonFromFile(File file, Class<T> clazz) {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				JsonReader jsonReader = new JsonReader(
						new InputStreamReader(in, Charset.forName("UTF-8")));
				jsonReader.setLenient(true);
			
				return PRETTY_GSON.fromJson(jsonReader, clazz); 
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CodeTogetherCore.log("Unable to read json file" + file.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
	}

	public static JsonObject readJsonFromFile(File file) {
		return readJsonFromFile(file, JsonObject.class);
	}
	
	public static String toJson(Object src) {
		return toJson(src, false);
	}
	
	/**
	 * Compact output uses GSON with its DiagnosticSeverity adapter; pretty output uses
	 * PRETTY_GSON, which has none.
	 */
	public static String toJson(Object src, boolean pretty) {
		return pretty ? PRETTY_GSON.toJson(src) : GSON.toJson(src);
	}
}
