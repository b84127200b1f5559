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
 * A property whose string value is a "/"-separated path, resolved by getTarget relative to the
 * parent.
 */
public class WzUOLProperty extends WzProperty {
	/**
	 * The <code>String</code> that this <code>WzUOLProperty</code> embeds. This includes
	 * changes and will be saved to WZ files.
	 */
	public String currentValue;
	
	/**
	 * The <code>String</code> that this <code>WzUOLProperty</code> originally
	 * embedded. Changes are only included after they are saved.
	 */
	public String originalValue;
	
	/**
	 * Creates a <code>WzUOLProperty</code> with the specified name, parent and
	 * value. This instance is always loaded.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param parent
	 *            The parent of the property.
	 * @param value
	 *            The <code>String</code> value of this property.
	 */
	public WzUOLProperty(String name, WzObject parent, String value) {
		// Offsets of -1 mark a value that is held in memory, which is why load does nothing.
		super(name, parent, -1, -1);
		currentValue = value;
		originalValue = value;
		isLoaded = true;
	}


	@Override
	public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
		// UOL properties are always loaded when created
	}
	
	/**
	 * @return The <code>String</code> this <code>WzUOLProperty</code> holds.
	 *         Includes changes.
	 */
	public String getValue() {
		return currentValue;
	}
	
	/**
	 * @return The <code>String</code> this <code>WzUOLProperty</code> originally
	 *         held. Does not include changes.
	 */
	public String getOriginalValue() {
		return originalValue;
	}
	
	/**
	 * Sets the value of this <code>WzUOLProperty</code>.
	 * 
	 * @param newValue
	 *            The new value.
	 */
	public void setValue(String newValue) {
		// The dirty mark is added once while the value differs and removed when it is set back to
		// the original. A null newValue throws.
		if (newValue.equals(originalValue)) {
			if (isOnlyDirty()) {
				addDirtiness(-1);
			}
		} else {
			if (!isOnlyDirty()) {
				addDirtiness(1);
			}
		}
		
		currentValue = newValue;
	}

	@Override
	public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
		// The type name, a zero byte, then the path string.
		writer.writeDuplicatedString("UOL", 0x73, 0x1B, imgStart);
		file.write(0);
		writer.writeDuplicatedString(currentValue, 0, 1, imgStart);

		// Tell the object it has been successfully saved
		finishedSaving();
		
		// The saved value becomes the baseline for later setValue and reset calls.
		originalValue = currentValue;
	}

	@Override
	public Node toXml(Document document, Element parent, boolean includeData) {
		Element rootElement = document.createElement("uol");
		rootElement.setAttribute("name", getName());
		rootElement.setAttribute("value", currentValue);
		parent.appendChild(rootElement);
		return rootElement;
	}
	
	/**
	 * Creates a loaded <code>WzUOLProperty</code> instance whose value is the
	 * "value" attribute of the specified XML node.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param parent
	 *            The parent of the property.
	 * @param root
	 *            The XML element that this instance should store.
	 * @return The created <code>WzUOLProperty</code> instance.
	 */
	public static WzUOLProperty fromXml(String name, WzObject parent, Node root) {
		Element element = (Element) root;
		WzUOLProperty ret = new WzUOLProperty(name, parent, element.getAttribute("value"));
		ret.isLoaded = true;
		
		return ret;
	}
	
	public WzObject getTarget() {
		// Resolution starts at the parent, so a ".." segment moves above the containing property.
		WzObject cur = getParent();
		String[] paths = currentValue.split("/");
		for (int i = 0; i < paths.length; i++) {
			String curPath = paths[i];
			if (curPath.equals("..")) {
				cur = cur.getParent();
			} else {
				if (cur instanceof WzSubProperty) {
					WzSubProperty subProp = (WzSubProperty) cur;
					
					if (subProp.getProperties() == null) {
						return null;
					}
					
					boolean found = false;
					for (WzProperty curProp : subProp.getProperties()) {
						if (curPath.equals(curProp.getName())) {
							cur = curProp;
							found = true;
							break;
						}
					}
					if (!found) {
						return null;
					}
				}
			}
		}
		return cur;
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
		
		WzUOLProperty o = (WzUOLProperty) obj;
		if (currentValue.equals(o.currentValue) &&
				getName().equals(o.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void reset() {
		setName(originalName);
		currentValue = originalValue;
		addDirtiness(-getDirtiness());
	}
	@Override
	public WzUOLProperty deepCopy() {
		// The copy is built from originalValue, so unsaved changes are not copied.
		return new WzUOLProperty(getName(), getParent(), originalValue);
	}
}
