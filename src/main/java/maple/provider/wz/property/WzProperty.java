/*
 * Base for the properties inside an image. parsePropertyList reads an entry count, then for each
 * entry a name, a type byte and a value. Scalar types become WzNumberProperty. Type 9 goes to
 * parseExtendedProperty, which reads how the type name is stored, and then to parseProperty, which
 * dispatches on that name. After an extended entry the pointer is moved to the entry's recorded
 * end, so bytes left unread for later loading are skipped.
 */
package maple.provider.wz.property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzString;
import maple.provider.wz.WzWriter;

public abstract class WzProperty extends WzObject {
  /**
   * Set from the offset the parser was given, the same base used to resolve deduplicated strings.
   */
  public final long startOfData;

  protected WzProperty(String name, WzObject parent, long offset, long startOfData) {
    super(name, parent, offset);
    this.startOfData = startOfData;
  }

  @Override
  public boolean isLoading() {
    return isLoading;
  }

  @Override
  public boolean isLoaded() {
    return isLoaded;
  }

  @Override
  public abstract void load(WzRandomAccessFile file, WzReader reader) throws IOException;

  @Override
  public abstract void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException;

  /**
   * offset is the base for deduplicated string references within the image. Unknown type bytes are
   * reported and add no entry.
   */
  public static List<WzProperty> parsePropertyList(
      WzRandomAccessFile file, WzReader reader, WzObject parent, long offset) throws IOException {
    int entryCount = reader.readWzInt();
    List<WzProperty> ret = new ArrayList<WzProperty>();
    for (int i = 0; i < entryCount; i++) {
      file.incrementTotalNodes();
      String name = reader.readDeduplicatedString(offset).string;
      // Interning makes entries with the same name share one String instance.
      name = name.intern();
      byte type = file.readByte();
      switch (type) {
        case 0:
          ret.add(new WzNumberProperty(name, parent, null));
          break;
        // TODO: Figure how 0x0B is different from 0x02
        case 2:
        // Tags 2 and 11 are both read as a full short.
        case 11:
          ret.add(new WzNumberProperty(name, parent, reader.readFullShort()));
          break;
        case 3:
        // Tags 3 and 19 are both read as a WzInt.
        case 19:
          ret.add(new WzNumberProperty(name, parent, reader.readWzInt()));
          break;
        case 4:
          byte floatType = file.readByte();
          // The marker matches save: 0x80 means a full float follows, 0x00 means zero with no
          // body. Any other marker adds nothing.
          if (floatType == (byte) 0x80) {
            ret.add(new WzNumberProperty(name, parent, reader.readFullFloat()));
          } else if (floatType == 0x00) {
            ret.add(new WzNumberProperty(name, parent, 0f));
          }
          break;
        case 5:
          ret.add(new WzNumberProperty(name, parent, reader.readFullDouble()));
          break;
        case 8:
          WzString str = reader.readDeduplicatedString(offset);
          if (name.endsWith(".atlas")) {
            System.out.println("Spine found : " + parent.getFullPath() + "/" + name);
          }
          ret.add(new WzNumberProperty(name, parent, str));
          break;
        case 9: // Extended
          long endOfData = reader.readFullInt() & 0xFFFFFFFF;
          // The stored length is relative to the pointer just after it. For example, a pointer at
          // 1000 after reading length 64 gives an end of 1064.
          endOfData += file.getFilePointer();
          ret.add(parseExtendedProperty(file, reader, name, parent, offset, endOfData));
          // Property, Canvas and Sound entries only record where their contents start, so their
          // bodies are skipped here and read later by load.
          if (file.getFilePointer() != endOfData) {
            file.seek(endOfData);
          }
          break;
        case 20:
          ret.add(new WzNumberProperty(name, parent, reader.readWzLong()));
          break;
        default:
          System.out.println("Unknown property type " + type + " under node " + parent.getFullPath());
          break;
      }
    }

    return ret;
  }

  public static WzProperty parseExtendedProperty(WzRandomAccessFile file, WzReader reader,
      String name, WzObject parent, long offset, long endOfData) throws IOException {
    // Tags 0x00 and 0x73 mean the type name follows inline. Tags 0x01 and 0x1B mean a 4-byte
    // offset from offset points to it: with offset 500 and a stored 40, the name is read at 540.
    switch (file.readByte()) {
      case 0x0:
      case 0x73:
        // An empty type tells parseProperty to read the name inline.
        return parseProperty(file, reader, name, parent, "", offset, endOfData);
      case 0x1:
      case 0x1B:
        return parseProperty(file, reader, name, parent,
            reader.readWzStringAtOffset(offset + reader.readFullInt()).string, offset, endOfData);
      default:
        System.out.println("Unknown extended property type.");
        return null;
    }
  }

  public static WzProperty parseProperty(WzRandomAccessFile file, WzReader reader, String name,
      WzObject parent, String propertyType, long offset, long endOfData) throws IOException {
    // Only the empty string triggers an inline read; a name resolved by parseExtendedProperty is
    // used as given.
    if (propertyType.length() == 0) {
      propertyType = reader.readWzString().string;
    }
    switch (propertyType) {
      case "Property":
        // These types record the current pointer as where their contents begin; nothing more is
        // read now.
        return new WzSubProperty(name, parent, file.getFilePointer(), offset);
      case "Canvas":
        return new WzCanvasProperty(name, parent, file.getFilePointer(), offset);
      case "Shape2D#Vector2D":
        // Java evaluates the arguments left to right, so the first WzInt read is the first
        // constructor value.
        return new WzVectorProperty(name, parent, reader.readWzInt(), reader.readWzInt());
      case "Shape2D#Convex2D":
        // Convex children are parsed at once, each as an extended property, with 0 passed as their
        // end since no per-child length is read here.
        int entryCount = reader.readWzInt();
        WzConvexProperty convexProp =
            new WzConvexProperty(name, parent, file.getFilePointer(), offset, entryCount);
        for (int i = 0; i < entryCount; i++) {
          // TODO: Verify that the current property is extended...?
          WzProperty childProp = parseExtendedProperty(file, reader, "Convex Prop #" + i, convexProp, offset, 0);
          convexProp.getProperties().add(childProp);
        }
        // Called after all children are added so that load's snapshot includes them.
        convexProp.load(file, reader);
        return convexProp;
      case "Sound_DX8":
        return new WzSoundProperty(name, parent, file.getFilePointer(), offset);
      case "UOL":
        // One byte sits before the link string and is read and discarded.
        file.readByte(); // unused byte
        return new WzUOLProperty(name, parent, reader.readDeduplicatedString(offset).string);
      case "RawData":
        // RawData contents are not parsed; a null value stands in for them.
        return new WzNumberProperty(name, parent, null);
    }
    // The null returned here is added to the caller's list as it is.
    System.out.println(
        "Unknown extended property type : " + propertyType + " under node " + parent.getFullPath());
    return null;
  }

  /**
   * WzConvexProperty and WzSoundProperty override this to return true.
   */
  public boolean isExtendedProperty() {
    return false;
  }

  /**
   * The implementations shown restore the original name, zero the dirtiness and, for numbers, the
   * original value.
   */
  public abstract void reset();

  /**
   * WzNumberProperty's copy starts from its original value; WzSoundProperty's copies the byte
   * arrays.
   */
  public abstract WzProperty deepCopy();
}
