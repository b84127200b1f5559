package maple.provider.wz.property;

import java.io.IOException;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A WZ property which contains a 2D vector of 2 x int32 values.
 */
public class WzVectorProperty extends WzProperty {
	/**
	 * The <code>x</code> value.
	 */
	private int currentX;
	
	/**
	 * The <code>y</code> value.
	 */
	private int currentY;
	
	/**
	 * The original <code>x</code> value.
	 */
	private int originalX;
	
	/**
	 * The original <code>y</code> value.
	 */
	private int originalY;
	
	/**
	 * Creates a <code>WzVectorProperty</code> with the specified name, parent
	 * and coordinates. This instance is always loaded.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param parent
	 *            The parent of the property.
	 * @param x
	 *            The <code>x</code> value.
	 * @param y
	 *            The <code>y</code> value.
	 */
	public WzVectorProperty(String name, WzObject parent, int x, int y) {
		// Offsets of -1 mark in-memory values. The instance is loaded at construction, so load has
		// nothing to read.
		super(name, parent, -1, -1);
		originalX = x;
		originalY = y;
		currentX = x;
		currentY = y;
		isLoaded = true;
	}


	@Override
	public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
	}
	
	/**
	 * Gets the <code>x</code> value stored by this
	 * <code>WzVectorProperty</code>. Includes changes.
	 * 
	 * @return The <code>x</code> value stored by this <code>WzVectorProperty</code>.
	 */
	public int getX() {
		return currentX;
	}
	
	/**
	 * Sets the <code>x</code> value that is stored by this
	 * <code>WzVectorProperty</code>.
	 * 
	 * @param x
	 *            The new <code>x</code> value.
	 */
	public void setX(int x) {
		// The dirty mark is cleared only when both coordinates match their originals. Restoring x
		// while y still differs keeps it dirty.
		currentX = x;
		if (x != originalX) {
			if (!isOnlyDirty()) {
				addDirtiness(1);
			}
		} else {
			if (currentY == originalY && isOnlyDirty()) {
				addDirtiness(-1);
			}
		}
	}
	
	/**
	 * @return The <code>y</code> value stored by this
	 *         <code>WzVectorProperty</code>. Includes changes.
	 */
	public int getY() {
		return currentY;
	}
	
	/**
	 * Sets the <code>y</code> value that is stored by this
	 * <code>WzVectorProperty</code>.
	 * 
	 * @param y
	 *            The new <code>y</code> value.
	 */
	public void setY(int y) {
		// This mirrors setX: clean again only when x also equals originalX.
		currentY = y;
		if (y != originalY) {
			if (!isOnlyDirty()) {
				addDirtiness(1);
			}
		} else {
			if (currentX == originalX && isOnlyDirty()) {
				addDirtiness(-1);
			}
		}
	}
	
	/**
	 * @return The <code>x</code> value for this <code>WzVectorProperty</code>
	 *         before any changes were made.
	 */
	public int getOriginalX() {
		return originalX;
	}
	
	/**
	 * @return The <code>y</code> value for this <code>WzVectorProperty</code>
	 *         before any changes were made.
	 */
	public int getOriginalY() {
		return originalY;
	}

	@Override
	public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
		// Write type
		writer.writeDuplicatedString("Shape2D#Vector2D", 0x73, 0x1B,imgStart);

		// Write x and y
		writer.writeWzInt(currentX);
		// x is written before y, each as a WZ int.
		writer.writeWzInt(currentY);
		
		finishedSaving();
		// After saving, the written coordinates become the baseline for later setters and reset.
		originalX = currentX;
		originalY = currentY;
	}

	@Override
	public Node toXml(Document document, Element parent, boolean includeData) {
		Element element = document.createElement("vector");
		element.setAttribute("name", getName());
		element.setAttribute("x", Integer.toString(currentX));
		element.setAttribute("y", Integer.toString(currentY));
		parent.appendChild(element);
		return element;
	}
	
	/**
	 * Creates a loaded <code>WzVectorProperty</code> instance whose
	 * coordinates are the "x" and "y" attributes of the specified XML node.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param parent
	 *            The parent of the property.
	 * @param root
	 *            The XML element that this instance should store.
	 * @return The created <code>WzVectorProperty</code> instance.
	 */
	public static WzVectorProperty fromXml(String name, WzObject parent, Node root) {
		Element element = (Element) root;
		// Attributes that are not valid integers throw NumberFormatException.
		WzVectorProperty ret = new WzVectorProperty(name, parent,
				Integer.parseInt(element.getAttribute("x")),
				Integer.parseInt(element.getAttribute("y")));
		ret.isLoaded = true;
		
		return ret;
	}
	
	@Override
	public boolean isExtendedProperty() {
		return true;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (!this.getClass().equals(obj.getClass())) {
			return false;
		}
		
		WzVectorProperty o = (WzVectorProperty) obj;
		if (currentX == o.currentX &&
				currentY == o.currentY &&
				getName().equals(o.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void reset() {
		setName(originalName);
		currentX = originalX;
		currentY = originalY;
		addDirtiness(-getDirtiness());
	}
	
	@Override
	public WzVectorProperty deepCopy() {
		// The copy takes the original coordinates, so unsaved changes are not copied.
		return new WzVectorProperty(getName(), getParent(), originalX, originalY);
	}
}
