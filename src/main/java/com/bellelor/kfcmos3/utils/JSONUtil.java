/*
 * Converts between org.json trees and plain Java collections, recursing through nesting. Parsing
 * goes from a string to a JSONArray or JSONObject, then to a List or Map via toJavaObject, which
 * descends into nested arrays and objects and passes scalars through. Building goes the other way
 * via fromJavaObject, which turns any Map or List back into JSON.
 */
package com.bellelor.kfcmos3.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

  private static String	TAG	= JSONUtil.class.getName();

  private JSONUtil() {
  }

  /**
   * Keeps element order; a JSON null element stays as the JSONObject.NULL sentinel, because
   * toJavaObject only replaces arrays and objects.
   */
  public static List<Object> toArrayList(JSONArray jsonArray) {
    int count = jsonArray.length();
    List<Object> list = new ArrayList<Object>(count);
    for ( int i = 0; i < count; i++ ) {
      Object obj = jsonArray.opt(i);
      list.add(toJavaObject(obj));
    }
    return list;
  }
  
  /**
   * The result is a HashMap, so key order is not kept.
   */
  public static Map<String, Object> toHashMap(JSONObject jsonObject) {
    Map<String, Object> map = new HashMap<String, Object>();
    Iterator<?> iter = jsonObject.keys();
    while ( iter.hasNext() ) {
      String key = (String)iter.next();
      Object value = jsonObject.opt(key);
      map.put(key, toJavaObject(value));
    }
    return map;
  }
  
  public static List<Object> toArrayList(String jsonArray) {
    List<Object> list = null;
    // Null and empty input return null, while malformed text such as "[1," returns an empty list,
    // so a bad payload looks the same as an empty array.
    if ( TextUtils.isEmpty(jsonArray) ) {
      return null;
    }
    else {
      try {
        JSONArray array = new JSONArray(jsonArray);
        list = toArrayList(array);
      }
      catch ( JSONException e ) {
        list = new ArrayList<Object>();
      }
    }
    return list;
  }
  
  public static Map<String, Object> toHashMap(String jsonObject) {
    Map<String, Object> map = null;
    if ( TextUtils.isEmpty(jsonObject) ) {
      return null;
    }
    else {
      try {
        JSONObject jsonObj = new JSONObject(jsonObject);
        map = toHashMap(jsonObj);
      }
      catch ( JSONException e ) {
        // Same split as the list version: a parse failure gives an empty map, not null.
        map = new HashMap<String, Object>();
      }
    }
    return map;
  }

  /**
   * 判断并转换JSON类型
   */
  public static Object toJavaObject(Object o) {
    if ( (o instanceof JSONArray) ) {
      o = toArrayList((JSONArray)o);
    }
    else if ( (o instanceof JSONObject) ) {
      o = toHashMap((JSONObject)o);
    }
    return o;
  }

  public static JSONObject fromJavaMap(Map<?, ?> map) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    for ( Map.Entry<?, ?> entry : map.entrySet() ) {
      Object value = entry.getValue();
      value = fromJavaObject(value );
      // putOpt skips null values, so an entry mapped to null is left out; a null key fails at
      // toString() with NullPointerException.
      jsonObject.putOpt(entry.getKey().toString(), value);
    }
    return jsonObject;
  }

  public static JSONArray fromJavaList(List<?> list) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    for ( Object obj : list ) {
      jsonArray.put(fromJavaObject(obj));
    }
    return jsonArray;
  }

  /**
   * 判断并转换JAVA类型
   */
  public static Object fromJavaObject(Object o) throws JSONException {
    if ( o instanceof Map ) {
      o = fromJavaMap((Map<?, ?>)o);
    }
    else if ( o instanceof List ) {
      o = fromJavaList((List<?>)o);
    }
    return o;
  }
}
