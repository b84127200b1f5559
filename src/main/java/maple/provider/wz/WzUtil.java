package maple.provider.wz;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzConvexProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WzUtil {
    
    /**
     * Reads a WZ header from the specified file object
     * @param file The WZ file to read from.
     * @throws IOException if an I/O error occurs when reading the file.
     */
    public static WzHeader readHeader(WzRandomAccessFile file) throws IOException {
        WzReader reader = file.getReader();
        // The valid flag is set only on a "PKG1" match, but the other fields are read regardless.
        if (file.getFilePointer() != 0) {
            file.seek(0);
        }
        WzHeader ret = new WzHeader();
        if (reader.readFixedSizeString(4).equals("PKG1")) {
            ret.setValid(true);
        }
        ret.setFileSize(reader.readFullLong());
        ret.setContentPosition(reader.readFullInt() & (~0));
        ret.setDescription(reader.readNullTerminatedString());
        return ret;
    }

    /**
     * Calculates the hash used for the header by the WZ format. Also sets the versionhash for the given WzHeader instance
     * @param version The WZ version.
     * @param hashOut Where to store the versionhash for later use.
     * @return A calculated hash based on the version.
     */
    public static short calculateVersionHash(int version, WzHeader hashOut) {
        // The hash runs over the version's decimal digits. For example, 83 gives hash (57 << 5) +
        // 52 = 0x754, and the result is 0xFF ^ 0x07 ^ 0x54 = 0xAC.
        int hash = 0;
        for (byte cur : Integer.toString(version).getBytes()) {
            hash <<= 5;
            hash += cur + 1;
        }
        // The XOR of 0xFF with four masked bytes is always in 0..255.
        short ret = (short) 0xFF;
        ret ^= (hash >> 8 * 3) & 0xFF;
        ret ^= (hash >> 8 * 2) & 0xFF;
        ret ^= (hash >> 8 * 1) & 0xFF;
        ret ^= (hash >> 8 * 0) & 0xFF;
        hashOut.setVersionHash(hash);
        return ret;
    }

    /**
     * Gets the encoded size of a WZ int.
     * @param value The value.
     * @return The size in bytes.
     */
    public static int getWzIntSize(int value) {
        // -128 is the escape marker, so it needs the 5-byte form.
        return (value <= 127 && value >= -127) ? 1 : 5;
    }

    /**
     * Gets the encoded size of a WZ long.
     * @param value The value.
     * @return The size in bytes.
     */
    public static int getWzLongSize(long value) {
        // Outside -127..127 the marker byte is followed by the whole 8-byte long.
        return (value <= 127L && value >= -127L) ? 1 : 9;
    }
    
    /**
     * Gets the encoded size of a WZ string.
     * @param string The string.
     * @param unicode Whether it's unicode.
     * @return The size in bytes.
     */
    public static int getWzStringSize(String string, boolean unicode) {
        if (!unicode) {
            // A non-unicode length of 127 fits in one byte as -127. In the unicode form, 127 is
            // itself the escape, hence >= there.
            if (string.length() > 127) {
                return 5 + string.length();
            }
            return 1 + string.length();
        }
        if (string.length() >= 127) {
            return 5 + (string.length() * 2);
        }
        return 1 + (string.length() * 2);
    }
    
    /**
     * Gets the length of a directory string given the Wz writer and the string itself.
     * @param writer The writer the string gets added to.
     * @param string The string
     * @return 
     */
    public static int getDirectoryStringLength(WzWriter writer, String string, byte type) {
        // A cached string longer than four chars costs a type byte plus a 4-byte reference. Any
        // other string costs a type byte plus the inline non-unicode size.
        final boolean isCached = string.length() > 4 && writer.getStringCache().containsKey(string);
        return isCached ? 1 + 4 : 1 + getWzStringSize(string, false);
    }
    
    /**
     * Fully loads an image.
     * @param img
     * @throws IOException 
     */
    public static void fullyLoadImage(WzImage img) throws IOException {
        // An image already loading or loaded is not walked again.
        if (img.isLoading || img.isLoaded) {
            return;
        }
        WzRandomAccessFile file = img.getWzFile();
        img.load(file, file.getReader());
        for (WzProperty prop : img.getProperties()) {
            loadProperty(file, file.getReader(), prop);
        }
    }
    
    /**
     * Fully loads all subdirectories.
     * @param dir
     * @param wzFile
     * @throws IOException 
     */
    public static void fullyLoadSubDirectories(WzDirectory dir, WzRandomAccessFile wzFile) throws IOException {
        // Recursion follows directories only, and images inside them are not loaded.
        dir.load(wzFile, wzFile.getReader());
        if (dir.getProperties() == null) {
            return;
        }
        for (final WzProperty cur : dir.getProperties()) {
            if (cur instanceof WzDirectory) {
                final WzDirectory curDir = (WzDirectory) cur;
                fullyLoadSubDirectories(curDir, wzFile);
            }
        }
    }
    
    /**
     * Loads a property and all of its sub properties.
     * @param file
     * @param reader
     * @param prop
     * @throws IOException 
     */
    private static void loadProperty(WzRandomAccessFile file, WzReader reader, WzProperty prop) throws IOException {
        prop.load(file, reader);
        if (prop instanceof WzSubProperty) {
            WzSubProperty subProp = (WzSubProperty) prop;
            if (subProp.getProperties() == null) {
                return;
            }
            for (WzProperty cur : subProp.getProperties()) {
                loadProperty(file, reader, cur);
            }
        }
    }
    
    /**
     * Unrecognised tag names become number properties with the tag as their type. Every created
     * object is marked new.
     */
    public static WzObject createObjectFromXml(WzObject parent, Node node) {
        final String type = ((Element) node).getTagName();
        final String name = ((Element) node).getAttribute("name");
        WzObject ret;
        switch (type) {
            case "convex":
                ret = WzConvexProperty.fromXml(name, parent, node);
                break;
            case "canvas":
                ret = WzCanvasProperty.fromXml(name, parent, node);
                break;
            case "vector":
                ret = WzVectorProperty.fromXml(name, parent, node);
                break;
            case "imgdir":
                ret = WzSubProperty.fromXml(name, parent, node);
                break;
            case "wzdir":
                ret = WzDirectory.fromXml(name, parent, node);
                break;
            case "wzimg":
                ret = WzImage.fromXml(name, parent, node);
                break;
            case "uol":
                ret = WzUOLProperty.fromXml(name, parent, node);
                break;
            case "sound":
                ret = WzSoundProperty.fromXml(name, parent, node);
                break;
            default:
                ret = WzNumberProperty.fromXml(type, name, parent, node);
        }
        ret.setIsNew(true);
        return ret;
    }
    
    /**
     * Sets this WzObject and all sub WzObjects as new and processable.
     * @param start
     */
    public static void setObjectBranchNew(WzObject start) {
        start.setIsNew(true);
        if (start instanceof WzSubProperty) {
            WzSubProperty subProp = (WzSubProperty) start;
            if (subProp.getProperties() == null) {
                return;
            }
            for (WzProperty cur : subProp.getProperties()) {
                setObjectBranchNew(cur);
            }
        }
    }
    
    /**
     * Attempts to get the first WzImage for the given WzSubProperty.
     * @param start
     * @return The WzImage, if found. Otherwise null.
     * @throws IOException 
     */
    public static WzImage getFirstImage(WzRandomAccessFile file, WzSubProperty start) throws IOException {
        // The search is depth-first. Directories loaded only for the search are unloaded again on
        // every exit, while ones already loaded stay loaded. The found image itself is not loaded.
        WzImage ret;
        if (start instanceof WzImage) {
            return (WzImage) start;
        }
        boolean wasLoaded = true;
        if (start instanceof WzDirectory && !start.isLoaded()) {
            start.load(file, file.getReader());
            wasLoaded = false;
        }
        if (start.getProperties() != null) {
            for (WzProperty cur : start.getProperties()) {
                if (!(cur instanceof WzSubProperty)) {
                    continue;
                }
                ret = getFirstImage(file, (WzSubProperty) cur);
                if (ret != null) {
                    if (!wasLoaded && start instanceof WzDirectory) {
                        ((WzDirectory) start).unload();
                    }
                    return ret;
                }
            }
        }
        if (!wasLoaded && start instanceof WzDirectory) {
            ((WzDirectory) start).unload();
        }
        return null;
    }
    
    /**
     * Attempts to get the parent WzImage for the given WzObject.
     * @param start
     * @return The parent WzImage.
     */
    public static WzImage getParentImage(WzObject start) {
        if (start instanceof WzImage) {
            return (WzImage) start;
        }
        return getParentImage(start.getParent());
    }
    
    /**
     * Follows a chain of UOL references to its final target.
     * @param uol
     * @param target
     * @return The final non-UOL target.
     */
    public static WzObject resolveUOLChain(WzUOLProperty uol, WzObject target) {
        WzObject ret = target != null ? target : uol.getTarget();
        if (ret instanceof WzUOLProperty) {
            WzUOLProperty nextUol = (WzUOLProperty) ret;
            WzObject nextTarget = nextUol.getTarget();
            // A UOL whose next target points straight back to it throws instead of recursing.
            if (uol == nextTarget) {
                throw new IllegalStateException("Recursive UOL references - 1 : " + uol.getFullPath() + ", 2 : " + ret.getFullPath());
            }
            return resolveUOLChain(nextUol, nextTarget);
        }
        return ret;
    }
    
    /**
     * Creates the relative UOL path from the source to the target.
     * @param source
     * @param target
     * @return The relative path.
     */
    public static String createUOLPath(WzObject source, WzObject target) {
        // Colons are masked with a placeholder because Path may reject ':'. Backslash separators
        // are turned into '/'.
        Path current = Paths.get(source.getFullPath(false).replace(":", "#colon#"));
        Path targetPath = Paths.get(target.getFullPath().replace(":", "#colon#"));
        final String relativePath = current.relativize(targetPath).toString();
        return relativePath.replace("\\", "/").replace("#colon#", ":");
    }
    
    /**
     * Resolves an absolute path below the given start, loading objects on the way.
     * @param start
     * @param path
     * @return The object, or null if the path has no slash or a segment on the way is missing.
     * @throws IOException 
     */
    public static WzObject getWzObjectAbsolute(WzSubProperty start, String path, WzRandomAccessFile file) throws IOException {
        // Text up to the first slash is ignored. For example, "Map.wz/Map/Map0" looks up "Map" and
        // then "Map0" under start, and "x/" returns start.
        int firstSlashIndex = path.indexOf("/");
        if (firstSlashIndex == -1) {
            return null;
        }
        path = path.substring(firstSlashIndex + 1);
        if (path.length() == 0) {
            return start;
        }
        String[] paths = path.split("/");
        WzObject cur = start;
        for (int i = 0; i < paths.length; i++) {
            if (cur instanceof WzDirectory && !cur.isLoaded) {
                cur.load(file, file.getReader());
            } if (cur instanceof WzImage && !cur.isLoaded) {
                WzUtil.fullyLoadImage((WzImage) cur);
            }
            if (!(cur instanceof WzSubProperty)) {
                return null;
            }
            // Each object on the path is loaded before its child is looked up.
            cur = ((WzSubProperty) cur).getProperty(paths[i]);
        }
        if (cur instanceof WzImage && !cur.isLoaded) {
            WzUtil.fullyLoadImage((WzImage) cur);
        }
        return cur;
    }
}
