package maple.provider.wz;

import java.io.IOException;
import java.util.ArrayList;

import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link maple.provider.wz.WzObject} type that represents a collection of
 * {@link maple.provider.wz.property.WzProperty}s within a WZ file.
 */
public class WzImage extends WzSubProperty {

    /**
     * The file this image comes from.
     */
    protected WzRandomAccessFile file;

    /**
     * The temporary offset to write to when saving.
     */
    protected int tempSaveOffset;

    /**
     * If the offset points to the Temp WzFile when saving.
     */
    protected boolean isTemp;

    /**
     * Both lists start empty, so an image built here has no properties until load or addProperty.
     */
    public WzImage(WzRandomAccessFile file, String name, WzObject parent, long offsetToData) {
        super(name, parent, offsetToData, -1);
        this.file = file;
        currentProperties = new ArrayList<WzProperty>(10);
        originalProperties = new ArrayList<WzProperty>(10);
    }

    @Override
    public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
        if (isLoading || isLoaded) {
            return;
        }
        isLoading = true;

        try {
            if (file.getFilePointer() != offsetToData) {
                file.seek(offsetToData);
            }

            // Image data must start with tag byte 0x73, the string "Property" and a 16-bit zero.
            // Anything else is rejected before any property is parsed.
            byte tag = file.readByte();
            String propertyStr = reader.readWzString().string;
            // Masked so that the unsigned 16-bit value is compared.
            int propertyValue = reader.readFullShort() & 0xFFFF;

            if ((tag != 0x73) || !propertyStr.equals("Property") || (propertyValue != 0)) {
                isLoading = false;
                throw new IOException("Malformed \"Property\" in WZ file, Value : " + propertyStr + ". (IMG : "
                        + getFullPath() + ")");
            }

            // Properties are parsed with the image start as their base offset.
            currentProperties.addAll(WzProperty.parsePropertyList(file, reader, this, this.offsetToData));

            originalProperties = new ArrayList<WzProperty>(currentProperties);
        } catch (IOException e) {
            isLoading = false;
            throw e;
        }

        isLoaded = true;
        isLoading = false;
    }

    @Override
    public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
        // The image start in the output is recorded first. Properties are saved relative to it,
        // and the size is measured from it.
        this.offsetToData = file.getFilePointer();
        super.save(file, writer, this.offsetToData);
        // The string cache is cleared after each image, so no cached entry carries over into the
        // next one.
        writer.getStringCache().clear();
        // Size is the number of bytes just written for this image.
        size = (int) (file.getFilePointer() - this.offsetToData);
        finishedSaving();

    }

    @Override
    public Node toXml(Document document, Element root, boolean includeData) {
        Element rootElement = document.createElement("wzimg");
        rootElement.setAttribute("name", getName());

        for (WzProperty prop : getProperties()) {
            prop.toXml(document, rootElement, includeData);
        }

        return root.appendChild(rootElement);
    }

    /**
     * Unloads the current property list, unless it is not loaded or still
     * loading.
     */
    public void unload() {
        if (!isLoaded || isLoading) {
            return;
        }

        currentProperties = new ArrayList<WzProperty>();
        originalProperties = new ArrayList<WzProperty>();
        isLoaded = false;
    }

    public WzRandomAccessFile getWzFile() {
        return this.file;
    }

    public void setWzFile(WzRandomAccessFile file) {
        this.file = file;
    }

    public void setOffsetToData(long offsetToData) {
        this.offsetToData = offsetToData;
    }

    public static WzImage fromXml(String name, WzObject parent, Node root) {
        // Has no source file and offset -1; it is marked loaded so that load never reads.
        WzImage ret = new WzImage(null, name, parent, -1);

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node cur = children.item(i);
            if (cur.getNodeType() == Node.TEXT_NODE) {
                continue;
            }
            ret.addProperty(WzProperty.class.cast(WzUtil.createObjectFromXml(ret, cur)));
        }

        ret.originalProperties = new ArrayList<WzProperty>(ret.currentProperties);
        ret.isLoaded = true;

        return ret;
    }

    /**
     * Creates a new Wz image file with the given name and parent element.
     * 
     * @param file
     *            The file to create the image in.
     * @param name
     *            The name of the new image file.
     * @param parent
     *            The parent of the new image file.
     * @return The wz image with the given name and parent and no properties.
     */
    public static WzImage create(WzRandomAccessFile file, String name, WzObject parent) {
        WzImage ret = new WzImage(file, name, parent, -1);
        // Marked loaded so that load never reads from offset -1.
        ret.isLoaded = true;
        return ret;
    }

}
