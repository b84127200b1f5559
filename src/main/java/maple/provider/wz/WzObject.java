package maple.provider.wz;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Basic entry of a Wz directory.
 */
public abstract class WzObject {

    /**
     * The offset to data of this entry.
     */
    public long offsetToData;

    /**
     * The name of this {@link WzObject}.
     */
    private String name;

    /**
     * The name of this {@link WzObject}, as given on construction.
     */
    protected String originalName;

    protected int checksum;
    protected int size;

    protected WzObject parent;

    /**
     * Flag that is {@code true} when this object has been loaded.
     */
    protected volatile boolean isLoaded;

    /**
     * Flag that is {@code true} while this object is loading.
     */
    protected volatile boolean isLoading;

    /**
     * Flag that is {@code true} when this object has not been saved to a file
     * yet.
     */
    protected volatile boolean isNew;

    /**
     * The level of dirtiness of this object. Dirtiness is how much has changed
     * since the last save. An object is dirty when the dirtiness is greater
     * than {@code 0}.
     */
    protected volatile int dirtiness;

    /**
     * originalName keeps the name given here; setName changes only name.
     */
    protected WzObject(String name, WzObject parent, long offsetToData) {
        this.name = name;
        this.originalName = name;
        this.parent = parent;
        this.offsetToData = offsetToData;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Load the data of this {@link WzObject}.
     *
     * @throws IOException
     *             when an I/O error occurred.
     */
    protected abstract void load(WzRandomAccessFile file, WzReader reader) throws IOException;

    protected abstract void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException;

    /**
     * Add the XML node structure for this object to the given parent node.
     * 
     * @param document
     *            the document to create nodes with
     * @param parent
     *            parent node of new node
     * @param includeData
     *            whether to include the data
     * @return the new xml node
     */
    public abstract Node toXml(Document document, Element parent, boolean includeData);

    /**
     * Gets the parent of this {@link WzObject}.
     * 
     * @return The parent.
     */
    public WzObject getParent() {
        return this.parent;
    }

    /**
     * Sets the parent of this {@link WzObject}.
     * 
     * @param newParent
     *            The new parent.
     */
    public void setParent(WzObject newParent) {
        this.parent = newParent;
    }

    /**
     * Gets the name of this {@link WzObject}.
     * 
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this {@link WzObject}.
     * 
     * @param newName
     *            The new name.
     */
    public void setName(String newName) {
        this.name = newName;
    }

    public String getFullPath() {
        return getFullPath(true);
    }

    /**
     * Walks up to the root and includes the root's name. For 0100.img under Weapon under
     * Character, the result is Character/Weapon/0100.img; with includeThis false it is
     * Character/Weapon/.
     */
    public String getFullPath(boolean includeThis) {
        String ret = (includeThis ? name : "");
        WzObject parent = this.parent;

        while (parent != null) {
            ret = parent.getName() + "/" + ret;
            parent = parent.getParent();
        }

        return ret;
    }

    /**
     * Gets the full path of <b>this</b> with a stopping point at <b>stop</b>.
     * For example, for the object {@code /Character/Weapon/0100.img}, the
     * path to stop of {@code Weapon} would be {@code Weapon/0100.img}.
     * 
     * @param stop
     *            The object to stop at.
     * @return The full path from <b>stop</b> to <b>this</b>.
     */
    public String getPathTo(WzObject stop) {
        // The name of stop is included. If stop is not an ancestor, the whole path up to the root
        // is returned.
        String ret = name;
        WzObject parent = this.parent;

        while (parent != null) {
            ret = parent.getName() + "/" + ret;
            if (parent == stop) {
                return ret;
            }
            parent = parent.getParent();
        }

        return ret;
    }

    /**
     * Gets the depth from the current object to the root object.
     * 
     * @return The number of ancestors of this {@link WzObject}.
     */
    public int getDepth() {
        // Recurses once per ancestor, and a root has depth 0.
        if (parent != null) {
            return parent.getDepth() + 1;
        }
        return 0;
    }

    /**
     * Gets the checksum of this {@link WzObject} as an integer. Only applicable
     * for {@link WzImage}s and {@link WzDirectory}s.
     * 
     * @return The checksum.
     */
    public int getChecksum() {
        return checksum;
    }

    /**
     * Gets the size of this {@link WzObject}. Only applicable for
     * {@link WzImage}s and {@link WzDirectory}s.
     * 
     * @return The size.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isDirty() {
        // A new, never-saved object counts as dirty even with zero dirtiness; isOnlyDirty ignores
        // isNew.
        return (dirtiness > 0) || isNew;
    }

    public boolean isOnlyDirty() {
        return dirtiness > 0;
    }

    public int getDirtiness() {
        return dirtiness;
    }

    /**
     * Each change is also added to every ancestor, so a directory reads as dirty whenever anything
     * below it changed.
     */
    public void addDirtiness(int toAdd) {
        dirtiness += toAdd;
        WzObject parent = getParent();
        if (parent != null) {
            parent.addDirtiness(toAdd);
        }
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void finishedSaving() {
        // Resets only this object; ancestors keep the amounts added by addDirtiness until their
        // own save.
        dirtiness = 0;
        isNew = false;
    }

}
