package maple.provider.wz;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link maple.provider.wz.WzObject} type that represents a subdirectory
 * of a WZ file.
 * 
 * This directory can have both subdirectories and {@link WzImage}s, mirroring
 * the operation of a directory on a hard drive.
 */
public class WzDirectory extends WzSubProperty {
    /**
     * The temporary offset to write to when saving.
     */
    protected int tempSaveOffset;

    /**
     * Only the factory methods and subclasses build directories; create and fromXml pass -1 as the
     * offset for a directory with no bytes in a file.
     */
    protected WzDirectory(String name, WzObject parent, long offsetToData) {
        super(name, parent, offsetToData, -1);
        currentProperties = new ArrayList<WzProperty>();
    }

    @Override
    public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
        // A repeated or re-entrant call does nothing, so entries are never listed twice.
        if (isLoading || isLoaded) {
            return;
        }
        isLoading = true;
        try {
            if (file.getFilePointer() != offsetToData) {
                file.seek(offsetToData);
            }

            // The header's file size bounds the entry count and every entry size; a value outside
            // 0 to fileSize stops loading with an IOException.
            long dataSize = file.getReader().getHeader().getFileSize();
            int entryCount = reader.readWzInt();
            if (entryCount < 0 || entryCount > dataSize) {
                throw new IOException("Invalid entry count " + entryCount + " in directory " + getFullPath());
            }
            for (int i = 0; i < entryCount; i++) {
                byte type = file.readByte();

                String name = null;
                switch (type) {
                    // A type 1 entry takes 10 more bytes and is skipped without adding a child or
                    // reading a size, checksum or offset.
                    case 1:
                        file.skipBytes(10);
                        System.out.println("WzEntry type 1 encountered?");
                        continue;
                    case 2:
                        // The name is stored elsewhere, relative to the content start
                        int stringOffset = reader.readFullInt();
                        long currentPos = file.getFilePointer();
                        // The byte at the name's location replaces the entry type, so it decides
                        // below whether the entry is a directory or an image. The position is
                        // restored so size, checksum and offset are read from the entry itself.
                        file.seek(file.getReader().getHeader().getContentPosition() + stringOffset);
                        type = file.readByte();
                        name = reader.readWzString().string;
                        file.seek(currentPos);
                        break;
                    // Type 3 is odd and becomes a directory; type 4 is even and becomes an image.
                    case 3:
                    case 4:
                        name = reader.readWzString().string;
                        break;
                    // An unknown type leaves the name null. Its size, checksum and offset are
                    // still read, and the low bit of the type decides its kind.
                    default:
                        System.out.println("Unknown WzEntry type " + type);
                        break;
                }

                int size = reader.readWzInt();
                if (size < 0 || size > dataSize) {
                    throw new IOException("Invalid entry size " + size + " in directory " + getFullPath());
                }
                int checksum = reader.readWzInt();
                long offset = reader.readWzOffset();

                if ((type & 1) != 0) { // directory
                    WzDirectory newDir = new WzDirectory(name, this, offset);
                    newDir.size = size;
                    newDir.checksum = checksum;
                    currentProperties.add(newDir);
                } else { // image
                    // Each image is counted on the file as it is listed, before it is loaded.
                    file.incrementTotalImages();
                    WzImage newImg = new WzImage(file, name, this, offset);
                    newImg.size = size;
                    newImg.checksum = checksum;
                    currentProperties.add(newImg);
                }
            }

        } catch (IOException e) {
            // Clearing isLoading lets a later call try again, while isLoaded stays false. The
            // entries listed so far are dropped, so the retry does not list them twice.
            currentProperties.clear();
            isLoading = false;
            throw e;
        }

        // The snapshot of the loaded children is taken only after every entry has been parsed.
        originalProperties = new ArrayList<WzProperty>(currentProperties);
        isLoaded = true;
        isLoading = false;
    }

    @Override
    public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
        // Records where this directory's data begins in the output.
        this.offsetToData = file.getFilePointer();

        if (currentProperties.isEmpty()) {
            // An empty directory's size is just its encoded entry count.
            size = WzUtil.getWzIntSize(currentProperties.size());
            finishedSaving();
            return;
        }

        // Size starts with the encoded entry count. Each child then adds its name, its encoded
        // size, its own size, its encoded checksum and a 4-byte offset.
        size = WzUtil.getWzIntSize(currentProperties.size());

        // First, save all images, because we need their size.
        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzImage)) {
                continue;
            }
            WzImage img = (WzImage) prop;
            // Only changed or new images are rewritten. isTemp makes writeImages copy their bytes
            // from the temp file instead of the original.
            if (img.isDirty()) {
                img.save(file, writer, imgStart);
                img.isTemp = true;
            }

            size += WzUtil.getDirectoryStringLength(writer, img.getName(), (byte) 4);
            size += WzUtil.getWzIntSize(img.size);
            size += img.size; // The size of the image
            size += WzUtil.getWzIntSize(img.checksum); // the checksum
            size += 4; // the offset, we write a fullint because we don't know
                       // what the offset will be yet
        }
        // Each subdirectory is saved before its size is added here, so the size it reports is
        // final.
        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzDirectory)) {
                continue;
            }
            WzDirectory dir = (WzDirectory) prop;

            dir.save(file, writer, imgStart); // Call recursively

            size += WzUtil.getDirectoryStringLength(writer, dir.getName(), (byte) 3);
            size += WzUtil.getWzIntSize(dir.size); // As an int.
            size += dir.size; // The size of the dir.
            size += WzUtil.getWzIntSize(dir.checksum); // the checksum, also an
                                                       // int
            size += 4; // The offset as a four byte integer
        }
        // Clears dirtiness and isNew on this directory only; children were reset by their own save
        // calls.
        finishedSaving();
    }

    /**
     * Writes the directory to the WzFile. This is a separate step from
     * {@link WzDirectory#save(WzRandomAccessFile, WzWriter, long)} because we
     * write the whole tree first, then each image.
     * 
     * @param file
     *            The file to write to.
     * @param writer
     *            The writer used for the file.
     * @param rFile
     *            Passed on to subdirectories.
     * @throws IOException
     *             If an I/O error occurs.
     */
    public void writeDirectory(WzRandomAccessFile file, WzWriter writer, WzRandomAccessFile rFile)
            throws IOException {

        // An empty directory is written as its encoded entry count alone.
        if (currentProperties.isEmpty()) {
            size = WzUtil.getWzIntSize(currentProperties.size());
            writer.writeWzInt(currentProperties.size());
            return;
        }

        writer.writeWzInt(currentProperties.size());

        // Entries are written images first, then directories, in the same order save used to
        // compute the size.
        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzImage)) {
                continue;
            }
            WzImage img = (WzImage) prop;

            writer.writeDirectoryString(img.getName(), (byte) 4);
            writer.writeWzInt(img.getSize());
            writer.writeWzInt(img.getChecksum());
            // The position of the offset placeholder is kept so that writeImages can fill it in
            // once the image bytes are placed.
            img.tempSaveOffset = (int) file.getFilePointer();
            writer.writeFullInt(0); // the offset, we write a fullint because we
                                    // don't know what the offset will be yet
        }

        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzDirectory)) {
                continue;
            }
            WzDirectory dir = (WzDirectory) prop;

            writer.writeDirectoryString(dir.getName(), (byte) 3);
            writer.writeWzInt(dir.getSize());
            writer.writeWzInt(dir.getChecksum());
            dir.tempSaveOffset = (int) file.getFilePointer();
            writer.writeFullInt(0); // placeholder for the offset, filled in
                                    // once the subdirectory is written
        }

        // Subdirectory contents follow all of this directory's entries. After each one is written,
        // the placeholder recorded above is patched with its start offset and the pointer goes
        // back to the end.
        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzDirectory)) {
                continue;
            }
            WzDirectory dir = (WzDirectory) prop;

            if (dir.getSize() > 0) {
                long offset = file.getFilePointer();
                dir.writeDirectory(file, writer, rFile);

                long returnOffset = file.getFilePointer();
                file.seek(dir.tempSaveOffset);
                writer.writeWzOffset(offset);
                file.seek(returnOffset);
            } else {
                file.write(0); // empty directories get a single zero byte
            }

        }

    }

    /**
     * Must run after writeDirectory has recorded the placeholder positions. It copies this
     * directory's images, then recurses depth first, and fills each placeholder with where the
     * image landed.
     */
    public void writeImages(WzRandomAccessFile file, WzWriter writer, WzRandomAccessFile tempFile,
            WzRandomAccessFile originalFile) throws IOException {

        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzImage)) {
                continue;
            }
            WzImage img = (WzImage) prop;

            // Images rewritten by save are read from the temp file at the offset save gave them.
            // The rest are copied unchanged from the original file.
            WzRandomAccessFile writeFile = img.isTemp ? tempFile : originalFile;
            long imgStart = file.getFilePointer();
            writeFile.seek(img.offsetToData);
            if (img.size < 0) {
                throw new IOException("Invalid image size " + img.size + " for " + img.getFullPath());
            }
            byte[] buf = new byte[img.size];

            int bytesRead = 0;

            // read may return fewer bytes than asked, so this loops until the whole image is
            // buffered. Reaching end of file first is an error.
            while (bytesRead < img.size) {
                int read = writeFile.read(buf, bytesRead, img.size - bytesRead);
                if (read < 0) {
                    throw new EOFException("Unexpected end of file while reading " + img.getFullPath());
                }
                bytesRead += read;
            }

            file.write(buf);
            long returnOffset = file.getFilePointer();
            file.seek(img.tempSaveOffset);
            writer.writeWzOffset(imgStart);
            file.seek(returnOffset);

            // One count per copied image.
            writer.getHeader().incrementSavedImages();
        }

        for (WzProperty prop : getProperties()) {
            if (!(prop instanceof WzDirectory)) {
                continue;
            }
            WzDirectory dir = (WzDirectory) prop;

            dir.writeImages(file, writer, tempFile, originalFile);
        }

    }

    @Override
    public Node toXml(Document document, Element parent, boolean includeData) {
        Element rootElement = document.createElement("wzdir");
        rootElement.setAttribute("name", getName());

        for (WzProperty prop : getProperties()) {
            prop.toXml(document, rootElement, includeData);
        }

        parent.appendChild(rootElement);
        return rootElement;
    }

    public static WzDirectory fromXml(String name, WzObject parent, Node root) {
        WzDirectory ret = new WzDirectory(name, parent, -1);

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node cur = children.item(i);
            // Text nodes, such as whitespace between elements, are skipped.
            if (cur.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            ret.addProperty(WzProperty.class.cast(WzUtil.createObjectFromXml(ret, cur)));
        }

        // Marked loaded so that load never tries to read from offset -1.
        ret.originalProperties = new ArrayList<WzProperty>(ret.currentProperties);
        ret.isLoaded = true;

        return ret;
    }

    /**
     * {@inheritDoc}
     * 
     * This method throws an object of type {@link IllegalArgumentException}
     * when newProp is not of type {@link maple.provider.wz.WzDirectory} or
     * {@link maple.provider.wz.WzImage}.
     */
    @Override
    public void addProperty(WzProperty newProp) {
        if ((newProp instanceof WzDirectory) || (newProp instanceof WzImage)) {
            super.addProperty(newProp);
        } else {
            throw new IllegalArgumentException(
                    "WzDirectory cannot have children of types other than WzDirectory and WzImage.");
        }
    }

    /**
     * Unloads the current property list.
     */
    public void unload() {
        // After this, load reads the entries again from offsetToData.
        currentProperties = new ArrayList<WzProperty>();
        originalProperties = new ArrayList<WzProperty>();
        isLoaded = false;
    }

    /**
     * Creates a new (empty) directory.
     * 
     * @param name
     *            The name of the new directory.
     * @param parent
     *            The new directory's parent.
     * @return A new WzDirectory with the given name and parent.
     */
    public static WzDirectory create(String name, WzObject parent) {
        WzDirectory ret = new WzDirectory(name, parent, -1);
        // isLoaded keeps load from reading at offset -1.
        ret.originalProperties = new ArrayList<WzProperty>(ret.currentProperties);
        ret.isLoaded = true;
        return ret;
    }

}
