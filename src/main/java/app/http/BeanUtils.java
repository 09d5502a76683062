/*
 * Copies values between a map and a Java bean by reflection. mapToObject creates the bean with its
 * no-argument constructor and walks its public one-argument set methods. It derives a property key
 * from each method name and passes any matching map value to invokeSetter, which converts the
 * value to the setter's parameter type and uses parseDate for dates. objectToMap and
 * objectToStringMap go the other way, reading the object's own declared fields directly instead of
 * calling getters. A failure on one property is swallowed, so callers get a partly filled result
 * rather than an exception.
 */
package app.http;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Bean与Map转换工具类。
 */
public final class BeanUtils {

    /**
     * 将map中内容转换到bean中。
     */
    public static Object mapToObject(HashMap<?, ?> map, Class<?> beanClass) {
        // Stays null if the class cannot be instantiated; every setter call then fails inside the
        // loop's catch, and the method returns null.
        Object obj = null;
        try {
            obj = beanClass.newInstance();
        } catch (Exception e) {
        }
        // getMethods includes inherited public methods, so setters declared in superclasses are
        // filled too.
        Method[] methods = beanClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            String methodName = methods[i].getName();
            Class<?>[] parameterTypes = methods[i].getParameterTypes();
            // Only one-argument methods starting with set count as setters. The parameter's simple
            // name, such as int, Integer, Date or byte[], selects the conversion in invokeSetter.
            if (parameterTypes.length == 1 && methodName.startsWith("set")) {
                String parameterType = parameterTypes[0].getSimpleName();
                try {
                    // Lower-cases the fourth character to form the key, so setUserName looks up
                    // userName. A method named just set throws here and is skipped by the catch.
                    String field = methodName.substring(3, 4).toLowerCase()
                            .concat(methodName.substring(4));
                    // containsKey lets a key mapped to null reach invokeSetter, which then ignores
                    // it.
                    if (map.containsKey(field)) {
                        invokeSetter(parameterType, map.get(field), i, methods, obj);
                    }
                } catch (Exception e) {
                    // 赋值不成功跳过去。
                }
            }
        }
        return obj;
    }

    /**
     * Converts value to the setter's parameter type and invokes methods[methodIndex] on obj. Null
     * values, empty strings and parameter types not listed below are silently ignored. Numbers are
     * parsed from the value's string form, so an Integer 42 and the string 42 both become new
     * Integer("42"). Text that is not a number throws NumberFormatException to mapToObject, which
     * skips that property.
     */
    private static void invokeSetter(String parameterType, Object value,
                                     int methodIndex, Method[] methods, Object obj) throws Exception {
        if (value == null)
            return;

        if (value.equals(""))
            return;

        try {
            //String
            if (parameterType.equals("String")) {
                methods[methodIndex].invoke(obj, value);
            }
            //int
            else if (parameterType.equals("int") || parameterType.equals("Integer")) {
                methods[methodIndex].invoke(obj, new Integer(value + ""));
            }
            //BigDecimal
            else if (parameterType.equals("BigDecimal")) {
                BigDecimal bigDecimal = new BigDecimal(value + "");
                methods[methodIndex].invoke(obj, bigDecimal);
            }
            //long
            else if (parameterType.equals("long") || parameterType.equals("Long")) {
                methods[methodIndex].invoke(obj, new Long(value + ""));
            }
            //Boolean
            else if (parameterType.equals("boolean") || parameterType.equals("Boolean")) {
                // Boolean.valueOf gives true only for the text true, in any letter case; any other
                // value, such as 1 or yes, sets false.
                methods[methodIndex].invoke(obj, Boolean.valueOf(value + ""));
            } else if (parameterType.equals("Date")) {
                Date date = null;
                // Only an exact java.util.Date is passed through. Any other value, subclasses
                // included, is turned into text and parsed according to its length.
                if (value.getClass().getName().equals("java.util.Date")) {
                    date = (Date) value;
                } else if (value.toString().length() > 14) {
                    date = parseDate(value + "", "yyyy-MM-dd HH:mm:ss");
                } else if (value.toString().length() == 10) {
                    date = parseDate(value + "", "yyyy-MM-dd");
                } else if (value.toString().length() == 8) {
                    date = parseDate(value + "", "yyyyMMdd");
                } else if (value.toString().length() == 14) {
                    date = parseDate(value + "", "yyyyMMddHHmmss");
                } else if (value.toString().length() == 6) {
                    date = parseDate(value + "", "HHmmss");
                }


                // A value that matched no length or failed to parse leaves the property untouched
                // instead of setting it to null.
                if (date != null)
                    methods[methodIndex].invoke(obj, date);

            } else if (parameterType.equals("byte[]")) {
                // The bytes come from the value's string form, encoded in the platform default
                // charset.
                methods[methodIndex].invoke(obj, (new String(value + "")).getBytes());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns null instead of throwing when s does not match the pattern. A new SimpleDateFormat
     * is built on each call, so calls never share a formatter, which is not thread-safe.
     */
    private static Date parseDate(String s, String parse) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(parse);
        try {
            return dateFormat.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将bean中的内容转入Map中。
     * <p>
     * 返回新建立的Map Object。
     */
    public static HashMap<String, Object> objectToMap(Object obj) {
        if (obj == null) {
            return null;
        }
        // getDeclaredFields returns the class's own fields, including private and static ones but
        // not inherited ones. setAccessible lets the private ones be read.
        Field[] fields = obj.getClass().getDeclaredFields();
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                // A null field value is stored as a null entry; a field that cannot be read is
                // left out.
                map.put(field.getName(), field.get(obj));
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return map;
    }

    /**
     * Walks the fields in the same way as objectToMap, but turns each non-null value into text
     * with String.valueOf so it can serve as a query parameter.
     */
    public static HashMap<String, String> objectToStringMap(Object obj) {
        if (obj == null) {
            return null;
        }
        Field[] fields = obj.getClass().getDeclaredFields();
        HashMap<String, String> map = new HashMap<String, String>();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                // An unset field is left out, so no literal "null" is sent.
                Object value = field.get(obj);
                if (value != null) {
                    map.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return map;
    }

}
