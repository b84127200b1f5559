/*
 * Wraps one scalar value: null, Short, Integer, Long, Float, Double or WzString. It tracks edits
 * against the value the property was created with. setValue moves the dirtiness counter only when
 * the value crosses between matching the original and differing from it. save writes a type tag
 * and body in the layout parsePropertyList reads back, then makes the saved value the new
 * original. toXml and fromXml use one element name per value type, with the value in a "value"
 * attribute.
 */
package maple.provider.wz.property;

import java.io.IOException;
import java.util.Objects;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzString;
import maple.provider.wz.WzWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WzNumberProperty extends WzProperty {
  protected Object currentValue;
  protected Object originalValue;

  /**
   * The value is already known at construction, so the property counts as loaded with no file
   * offsets (-1).
   */
  public WzNumberProperty(String name, WzObject parent, Object value) {
    super(name, parent, -1, -1);
    isLoaded = true;
    currentValue = value;
    originalValue = value;
  }

  @Override
  public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
    // Numbers are loaded by WzProperty.
    // This load function is here for compatibility
  }

  public Object getValue() {
    return currentValue;
  }

  public Object getOriginalValue() {
    return originalValue;
  }

  public void setValue(Object newValue) {
    // Going back to the original value lowers dirtiness by one, but only if isOnlyDirty() is true;
    // a first change away raises it by one, but only if isOnlyDirty() is false. For example, with
    // original 5, setValue(7) takes the second branch and setValue(5) the first.
    if (Objects.equals(originalValue, newValue)) {
      if (isOnlyDirty()) {
        addDirtiness(-1);
      }
    } else {
      if (!isOnlyDirty()) {
        addDirtiness(+1);
      }
    }
    currentValue = newValue;
  }

  public int intValue() {
    // A Long is narrowed by Number.intValue; a WzString must hold a decimal integer, or parseInt
    // throws NumberFormatException.
    if (currentValue instanceof Number) {
      return ((Number) currentValue).intValue();
    }
    return Integer.parseInt(((WzString) currentValue).string);
  }

  public String stringValue() {
    if (currentValue instanceof WzString) {
      return ((WzString) currentValue).string;
    }
    // Any other value, including null, is turned into text by concatenation, so null gives "null".
    return currentValue + "";
  }

  @Override
  public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
    // The tag bytes match the cases in parsePropertyList: 0 null, 2 short, 3 int, 0x14 (20) long,
    // 4 float, 5 double, 8 string.
    if (currentValue == null) {
      file.write(0x00);
    } else if (currentValue instanceof Short) {
      file.write(0x02);
      writer.writeFullShort((Short) currentValue);
    } else if (currentValue instanceof Integer) {
      file.write(0x03);
      writer.writeWzInt((Integer) currentValue);
    } else if (currentValue instanceof Long) {
      file.write(0x14);
      writer.writeWzLong((Long) currentValue);
    } else if (currentValue instanceof Float) {
      file.write(0x04);
      float value = (Float) currentValue;
      // Zero is stored as a lone 0x00 marker with no body. Since -0.0f == 0.0f, negative zero is
      // saved this way too and reads back as 0f.
      if (value == 0.0f) {
        file.write(0x00);
      } else {
        file.write(0x80);
        writer.writeFullFloat(value);
      }
    } else if (currentValue instanceof Double) {
      file.write(0x05);
      writer.writeFullDouble((Double) currentValue);
    } else if (currentValue instanceof WzString) {
      WzString string = (WzString) currentValue;
      file.write(0x08);
      writer.writeDuplicatedString(string.string, 0x00, 0x01, string.unicode, imgStart);
    }
    finishedSaving();
    // After a save the written value becomes the baseline that reset and setValue compare against.
    originalValue = currentValue;
  }

  @Override
  public Node toXml(Document document, Element parent, boolean includeData) {
    Element element;
    // A null value fails every instanceof test and falls through to the "null" branch; any other
    // type throws.
    if (currentValue instanceof Short) {
      element = document.createElement("short");
    } else if (currentValue instanceof Integer) {
      element = document.createElement("int");
    } else if (currentValue instanceof Long) {
      element = document.createElement("long");
    } else if (currentValue instanceof Float) {
      element = document.createElement("float");
    } else if (currentValue instanceof Double) {
      element = document.createElement("double");
    } else if (currentValue instanceof WzString) {
      element = document.createElement("string");
    } else if (currentValue == null) {
      element = document.createElement("null");
    } else {
      throw new IllegalStateException(
          "Unknown value in WzNumberProperty : " + currentValue);
    }
    element.setAttribute("name", getName());
    if (currentValue instanceof WzString) {
      WzString str = (WzString) currentValue;
      element.setAttribute("value", str.string);
      if (str.unicode)
        element.setAttribute("unicode", "true");
    } else {
      // For a null value the attribute becomes "null"; fromXml ignores it for the "null" type.
      element.setAttribute("value", currentValue + "");
    }
    parent.appendChild(element);
    return element;
  }

  public static WzNumberProperty fromXml(String type, String name, WzObject parent, Node root) {
    Element element = (Element) root;
    // The element name picks the parser, so a malformed value attribute throws
    // NumberFormatException.
    switch (type) {
      case "short":
        return new WzNumberProperty(name, parent, Short.parseShort(element.getAttribute("value")));
      case "int":
        return new WzNumberProperty(name, parent, Integer.parseInt(element.getAttribute("value")));
      case "long":
        return new WzNumberProperty(name, parent, Long.parseLong(element.getAttribute("value")));
      case "float":
        return new WzNumberProperty(name, parent, Float.parseFloat(element.getAttribute("value")));
      case "double":
        return new WzNumberProperty(name, parent, Double.parseDouble(element.getAttribute("value")));
      case "string":
        String unicode = element.getAttribute("unicode");
        // A missing unicode attribute does not equal "true", so the string is read as non-unicode.
        if (unicode != null && unicode.equalsIgnoreCase("true"))
          return new WzNumberProperty(name, parent, new WzString(element.getAttribute("value"), true));
        return new WzNumberProperty(name, parent, new WzString(element.getAttribute("value"), false));
      case "null":
        return new WzNumberProperty(name, parent, null);
    }
    throw new IllegalArgumentException(
        "Unknown type " + type + " encountered while parsing XML.");
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only for the same runtime class, name and value. Boxed equals checks the type, so
    // Short 1 and Integer 1 differ; two null values compare by name alone.
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    WzNumberProperty o = (WzNumberProperty) obj;
    if (currentValue == null && o.currentValue == null) return getName().equals(o.getName());
    if (currentValue != null && o.currentValue != null) {
      if (currentValue.equals(o.currentValue) && getName().equals(o.getName())) return true;
    }
    return false;
  }

  @Override
  public void reset() {
    setName(originalName);
    // Dirtiness is brought to zero by subtracting its own current level.
    currentValue = originalValue;
    addDirtiness(-getDirtiness());
  }

  @Override
  public WzNumberProperty deepCopy() {
    // Built from originalValue, so an unsaved edit is not carried over, and the copy starts with
    // current and original equal.
    return new WzNumberProperty(this.getName(), this.getParent(), this.originalValue);
  }

}
