/*
 * Builds AssimilatedObject instances by reflection and fills their fields from a map of values. A
 * class is taken directly or resolved by name, then created with its no-argument constructor.
 * Fields marked Property receive the whole map. Fields marked Parameter receive the entry whose
 * key equals the field name, converted to the field's primitive type when needed. fromCSV repeats
 * this for each row of a CSV file, which may be gzip-compressed, merges fixed parameters over the
 * row, and hands the row's id column and the new object to a consumer.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.Property;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectLoader {
  private static final Logger logger = LoggerFactory.getLogger(ObjectLoader.class);

  /**
   * Id column read from each row when fromCSV gets a null oidKey or is called through the overload
   * without one.
   */
  private static final String DEFAULT_OID_KEY = "oid";

  /**
   * The cast is unchecked, so a class that is not a T is not rejected here.
   */
  static <T extends AssimilatedObject> T load(String className, Map parameters)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
          InstantiationException, IllegalAccessException {
    Class<T> cls = (Class<T>) Class.forName(className);
    return load(cls, parameters);
  }

  /**
   * Needs a declared no-argument constructor; without one NoSuchMethodException is thrown, and an
   * exception inside the constructor arrives wrapped in InvocationTargetException.
   */
  static <T extends AssimilatedObject> T load(Class<T> cls, Map parameters)
      throws NoSuchMethodException, InvocationTargetException, InstantiationException,
          IllegalAccessException {
    T obj = cls.getDeclaredConstructor().newInstance();
    injectParameters(obj, parameters);
    return obj;
  }

  /**
   * Only fields declared by the object's own class are visited, not inherited ones, and each is
   * made accessible so private fields can be written.
   */
  private static void injectParameters(AssimilatedObject object, Map parameters)
      throws IllegalAccessException {
    Field[] fields = object.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      Property propertyAnnotation = field.getAnnotation(Property.class);
      // The raw map itself is stored, so the field's type must accept a Map. A field with both
      // annotations gets the map first and may then be overwritten by the Parameter handling
      // below.
      if (propertyAnnotation != null) {
        field.set(object, parameters);
      }
      Parameter annotation = field.getAnnotation(Parameter.class);
      if (annotation == null) {
        continue;
      }

      String name = field.getName();
      Object value = parameters.get(name);
      // A missing key or a null value leaves the field at whatever the constructor set.
      if (value == null) {
        continue;
      }
      // Numbers are narrowed to the primitive field type, so 3.7 into an int field stores 3. A
      // Number aimed at any field that is not int, float, short, double or long is not set.
      if (value instanceof Number) {
        if (field.getType().equals(int.class)) field.setInt(object, ((Number) value).intValue());
        else if (field.getType().equals(float.class))
          field.setFloat(object, ((Number) value).floatValue());
        else if (field.getType().equals(short.class))
          field.setShort(object, ((Number) value).shortValue());
        else if (field.getType().equals(double.class))
          field.setDouble(object, ((Number) value).doubleValue());
        else if (field.getType().equals(long.class))
          field.setLong(object, ((Number) value).longValue());
      } else if (value instanceof Boolean && field.getType().equals(boolean.class)) {
        field.setBoolean(object, (Boolean) value);
      } else if (field.getType().isAssignableFrom(value.getClass())) {
        field.set(object, value);
      } else if (String.class.isAssignableFrom(value.getClass())) {
        String stringValue = (String) value;
        if (stringValue.isBlank()) continue;

        // When CSV file is loaded, all values are in string format.
        // Whereas, when a map directly has values, their type are not forced to
        // String.
        // So, this note is important to be careful of parameter types.
        if (field.getType().equals(int.class)) {
          // A parse failure is logged and the field keeps its earlier value, so "12" sets 12 but
          // "abc" leaves the field unchanged and loading goes on.
          try {
            field.setInt(object, Integer.parseInt(stringValue));
          } catch (NumberFormatException e) {
            logger.error("failed to set value to field {} of AssimilatedObject", name, e);
          }
        } else if (field.getType().equals(float.class)) {
          try {
            field.setFloat(object, Float.parseFloat(stringValue));
          } catch (NumberFormatException e) {
            logger.error("failed to set value to field {} of AssimilatedObject", name, e);
          }
        } else if (field.getType().equals(short.class)) {
          try {
            field.setShort(object, Short.parseShort(stringValue));
          } catch (NumberFormatException e) {
            logger.error("failed to set value to field {} of AssimilatedObject", name, e);
          }
        } else if (field.getType().equals(double.class)) {
          try {
            field.setDouble(object, Double.parseDouble(stringValue));
          } catch (NumberFormatException e) {
            logger.error("failed to set value to field {} of AssimilatedObject", name, e);
          }
        } else if (field.getType().equals(long.class)) {
          try {
            field.setLong(object, Long.parseLong(stringValue));
          } catch (NumberFormatException e) {
            logger.error("failed to set value to field {} of AssimilatedObject", name, e);
          }
        } else if (field.getType().equals(boolean.class)) {
          // parseBoolean yields true only for "true" in any letter case, so "yes" or "1" sets
          // false.
          field.setBoolean(object, Boolean.parseBoolean(stringValue));
        }
      }
    }
  }

  /**
   * Reads rows as header-keyed maps, builds one object per row with load, and passes the value of
   * the key column together with the object to the consumer.
   */
  public static <T extends AssimilatedObject> void fromCSV(Class<T> cls, String filePath,
      String oidKey, Map<String, ?> parameters, BiConsumer<String, T> consumer)
      throws IOException, InvocationTargetException, NoSuchMethodException, InstantiationException,
          IllegalAccessException {
    String key;
    if (oidKey != null) {
      key = oidKey;
    } else {
      key = DEFAULT_OID_KEY;
    }
    Path path = Path.of(filePath);
    BufferedReader br;
    // Only the ".gz" suffix selects gzip decoding. That path decodes with the platform's default
    // charset, while Files.newBufferedReader decodes UTF-8.
    if (filePath.endsWith(".gz")) {
      br =
          new BufferedReader(
              new InputStreamReader(new GZIPInputStream(Files.newInputStream(path))));
    } else {
      br = Files.newBufferedReader(path);
    }

    CSVFormat format =
        CSVFormat.Builder.create(CSVFormat.DEFAULT)
            .setCommentMarker('#')
            .setHeader()
            .build(); // header names are read from the first record
    // Lines starting with '#' are skipped and the first remaining record supplies the column
    // names. The reader and parser are closed when the load ends, also when a row fails.
    try (br; CSVParser records = format.parse(br)) {
      for (CSVRecord record : records) {
        try {
          // Entries in parameters overwrite a CSV column of the same name, because putAll runs
          // after the row map is built.
          Map map = record.toMap();
          map.putAll(parameters);
          consumer.accept(record.get(key), load(cls, map));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Uses "oid" as the id column.
   */
  static <T extends AssimilatedObject> void fromCSV(String className, String filePath,
      Map<String, ?> parameters, BiConsumer<String, T> consumer)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
          InstantiationException, IllegalAccessException, IOException {
    fromCSV(className, filePath, DEFAULT_OID_KEY, parameters, consumer);
  }

  static <T extends AssimilatedObject> void fromCSV(String className, String filePath,
      String oidKey, Map<String, ?> parameters, BiConsumer<String, T> consumer)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
          InstantiationException, IllegalAccessException, IOException {
    // Unchecked cast, as in the name-based load.
    Class<T> cls = (Class<T>) Class.forName(className);
    fromCSV(cls, filePath, oidKey, parameters, consumer);
  }
}
