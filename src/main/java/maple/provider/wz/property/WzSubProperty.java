package maple.provider.wz.property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzUtil;
import maple.provider.wz.WzWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WZ property which contains other properties. A property has a name and a
 * value. For <code>WzSubProperty</code> the value is a list of
 * <code>WzProperty</code> instances.
 */
public class WzSubProperty extends WzProperty {
	/**
	 * The properties stored by this <code>WzSubProperty</code> before any changes were made.
	 */
	protected List<WzProperty> originalProperties;
	
	/**
	 * The properties stored by this <code>WzSubProperty</code>. If no changes
	 * have been made then this will be identical to
	 * <code>originalProperties</code>.
	 */
	protected List<WzProperty> currentProperties;
	
	/**
	 * Call
	 * {@link WzProperty#WzProperty(java.lang.String, maple.provider.wz.WzObject, long, long)}
	 * with the specified parameters.
	 * 
	 * @param name
	 *            See stated parameter in super.
	 * @param parent
	 *            See stated parameter in super.
	 * @param offset
	 *            See stated parameter in super.
	 * @param startOfData
	 *            See stated parameter in super.
	 */
	public WzSubProperty(String name, WzObject parent, long offset, long startOfData) {
		super(name, parent, offset, startOfData);
	}

	@Override
	public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
		// A load already in progress or already finished is not repeated, so a re-entrant call
		// returns without reading.
		if (!isLoading && !isLoaded) {
			isLoading = true;
			
			try {
				// Seeking only when needed keeps a sequential read from issuing a redundant seek.
				if (file.getFilePointer() != offsetToData) {
					file.seek(offsetToData);
				}

				// Skip 2 bytes unknown
				file.readShort();
				
				// currentProperties is a separate list, so edits to it never change
				// originalProperties and reset can restore the loaded children.
				originalProperties = parsePropertyList(file, reader, this, startOfData);
				currentProperties = new ArrayList<>(originalProperties);
			} catch (IOException e) {
				// Clearing the flag while isLoaded stays false lets a later call try the load
				// again.
				isLoading = false;
				throw e;
			}
			
			isLoaded = true;
			isLoading = false;
		}
	}

	@Override
	public void save(WzRandomAccessFile file, WzWriter writer, long imgStart)
			throws IOException {
		// Write type
		writer.writeDuplicatedString("Property", 0x73, 0x1B, imgStart);

		saveProperties(file, writer, imgStart);

		// Tell the property the save was successful
		finishedSaving();
	}

	
	public void saveProperties(WzRandomAccessFile file, WzWriter writer, long imgStart)
			throws IOException {
		// Write unknown short 0
		file.writeShort(0);
		
		// The entry count precedes the entries, so currentProperties must be non-null here and is
		// written in list order.
		writer.writeWzInt(currentProperties.size());
		for (WzProperty prop : currentProperties) {
			// Write the property's name
			writer.writeDuplicatedString(prop.getName(), 0, 1, imgStart);
			
			// Write extended property differently
			if (prop.isExtendedProperty()) {
				// Write the indicator
				file.write(9);
				
				// Create a placeholder for the length of the extended property
				long startPos = file.getFilePointer();
				// Four placeholder bytes reserve room for the length, which is known only after
				// the child has written itself.
				file.writeInt(0);

				// Write the extended property's data
				prop.save(file, writer, imgStart);

				// Go back and replace the placeholder with the proper length
				int size = (int) (file.getFilePointer() - startPos);
				// The end position must be captured before seeking back, or writing would resume
				// at the placeholder.
				long currentPos = file.getFilePointer();
				file.seek(startPos);
				// The measured size includes the 4 placeholder bytes. If the child writes 20
				// bytes, the pointer moves 24 from startPos and 20 is stored.
				writer.writeFullInt(size - 4);
				
				// Now go back to the current position
				file.seek(currentPos);
			} else {
				// If it's not extended, write it directly
				prop.save(file, writer, imgStart);
			}
		}
		
		// Mark this property as saved
		finishedSaving();
		
		// The saved children become the new baseline, so a later reset returns to this saved
		// state.
		originalProperties = new ArrayList<>(currentProperties);
	}

	@Override
	public Node toXml(Document document, Element parent, boolean includeData) {
		Element rootElement = document.createElement("imgdir");
		rootElement.setAttribute("name", getName());
		// Children are emitted as nested elements in list order.
		for (WzProperty prop : getProperties()) {
			prop.toXml(document, rootElement, includeData);
		}
		parent.appendChild(rootElement);
		return rootElement;
	}
	
	/**
	 * Creates a loaded <code>WzSubProperty</code> instance whose children are
	 * created from the non-text child nodes of the specified XML node.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param parent
	 *            The parent of the property.
	 * @param root
	 *            The XML node that this instance should store.
	 * @return The created <code>WzSubProperty</code> instance.
	 */
	public static WzSubProperty fromXml(String name, WzObject parent, Node root) {
		// Create the instance
		WzSubProperty ret = new WzSubProperty(name, parent, -1, -1);

		// Add the children contained in the XML element
		NodeList children = root.getChildNodes();
		// Text nodes, such as whitespace between elements, are skipped. Every other child node is
		// turned into a property.
		ret.currentProperties = new ArrayList<>(children.getLength());
		for (int i = 0; i < children.getLength(); i++) {
			Node cur = children.item(i);
			if (cur.getNodeType() != Node.TEXT_NODE) {
				ret.addProperty((WzProperty) WzUtil.createObjectFromXml(ret, cur));
			}
		}

		// The original value is all the children
		ret.originalProperties = new ArrayList<>(ret.currentProperties);

		// Everything is loaded from XML
		ret.isLoaded = true;

		return ret;
	}
	
	/**
	 * This returns the live list, so changes made through it bypass the dirtiness tracking in
	 * addProperty and removeProperty.
	 */
	public List<WzProperty> getProperties() {
		return currentProperties;
	}

	/**
	 * A list that was never loaded yields no calls to the consumer.
	 */
	public void forEachSubProperty(Consumer<WzSubProperty> consumer) {
		if (currentProperties == null) {
			return;
		}
		currentProperties.forEach(prop -> {
			if (prop instanceof WzSubProperty) {
				consumer.accept((WzSubProperty) prop);
			}
		});
	}

	public void forEachNumberProperty(Consumer<WzNumberProperty> consumer) {
		if (currentProperties == null) {
			return;
		}
		currentProperties.forEach(prop -> {
			if (prop instanceof WzNumberProperty) {
				consumer.accept((WzNumberProperty) prop);
			}
		});
	}
	
	public List<WzProperty> getOriginalProperties() {
		return originalProperties;
	}
	
	/**
	 * The first property with the name wins. The result is null when nothing is loaded or no name
	 * matches, and name must be non-null.
	 */
	public WzProperty getProperty(String name) {
		if (currentProperties == null) {
			return null;
		}
		for (WzProperty cur : currentProperties) {
			if (name.equals(cur.getName())) {
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * A property of another type under this name throws ClassCastException, while null passes
	 * through.
	 */
	public WzSubProperty getSubProperty(String name) {
		return (WzSubProperty) getProperty(name);
	}
	
	public WzNumberProperty getNumberProperty(String name) {
		return (WzNumberProperty) getProperty(name);
	}
	
	/**
	 * A new list is returned, so callers may modify it without touching this property.
	 */
	public List<WzProperty> getPropertiesStartingWith(String text) {
		if (currentProperties == null) {
			return Collections.emptyList();
		}
		List<WzProperty> ret = new ArrayList<>();
		
		for (WzProperty cur : currentProperties) {
			if (cur.getName().startsWith(text)) {
				ret.add(cur);
			}
		}
		return ret;
	}
	
	/**
	 * Adds the specified <code>WzProperty</code> to this
	 * <code>WzSubProperty</code>'s list of properties.
	 * 
	 * @param newProp
	 *            The new <code>WzProperty</code>.
	 */
	public void addProperty(WzProperty newProp) {
		// The list is created lazily, while originalProperties is left as it is.
		if (currentProperties == null) {
			currentProperties = new ArrayList<>();
		}
		
		currentProperties.add(newProp);
		
		if (!isOnlyDirty()) {
			addDirtiness(1);
		}
	}
	
	/**
	 * Removes the specified <code>WzProperty</code> from this
	 * <code>WzSubProperty</code>'s list of properties.
	 * 
	 * @param prop
	 *            The <code>WzProperty</code> to remove.
	 * @return True if <code>prop</code> was found in this
	 *         <code>WzSubProperty</code>. Returns false otherwise.
	 */
	public boolean removeProperty(WzProperty prop) {
		// List.remove matches by equals, which compares name and content, so an equal but distinct
		// instance can be removed.
		boolean ret = currentProperties.remove(prop);
		
		if (ret && !isOnlyDirty()) {
			addDirtiness(1);
		}
		
		return ret;
	}
	
	/**
	 * Attempts to remove the first <code>WzProperty</code> inside of this
	 * <code>WzSubProperty</code> which has the specified name.
	 * 
	 * @param name
	 *            The name of the <code>WzProperty</code> to remove.
	 * @return True if a <code>WzProperty</code> with the specified name was
	 *         found inside of this <code>WzSubProperty</code>. Returns false
	 *         otherwise.
	 */
	public boolean removeProperty(String name) {
		if (currentProperties == null) {
			return false;
		}
		
		Iterator<WzProperty> iter = currentProperties.iterator();
		while (iter.hasNext()) {
			WzProperty cur = iter.next();
			// Only the first property with a matching name is removed.
			if (cur.getName().equals(name)) {
				iter.remove();
				
				if (!isOnlyDirty()) {
					addDirtiness(1);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Iterates over the properties stored by this <code>WzSubProperty</code>
	 * and its children, searching for a path specified by a <code>String</code>
	 * relative to this <code>WzSubProperty</code>. This relative path must
	 * contain "/" for accessing a sub property and ".." for accessing the
	 * parent property.
	 * 
	 * @param path
	 *            The relative path from this <code>WzSubProperty</code>.
	 * @return The resulting <code>WzObject</code> or null if it could not be
	 *         found.
	 */
	public WzObject getRelative(String path) {
		// "..": moves to the parent. Other segments are looked up only while the current object is
		// a WzSubProperty. Under any other type a segment leaves the position unchanged.
		WzObject cur = this;
		String[] paths = path.split("/");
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
		// Always extended, so a containing WzSubProperty writes it with the 9 marker and a length
		// prefix.
		return true;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!this.getClass().equals(obj.getClass())) {
			return false;
		}
		
		WzSubProperty o = (WzSubProperty) obj;
		if (currentProperties == null && o.currentProperties == null) {
			return true;
		} else if (currentProperties != null && o.currentProperties != null) {
			if (getName().equals(o.getName()) && currentProperties.equals(o.currentProperties)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public void reset() {
		setName(originalName);
		currentProperties = new ArrayList<>(originalProperties);
		addDirtiness(-1);
	}
	
	/**
	 * Offsets of -1 mark an instance that was never read from a file. Both lists start empty, so
	 * there is nothing to load.
	 */
	public static WzSubProperty create(String name, WzObject parent) {
		WzSubProperty ret = new WzSubProperty(name, parent, -1, -1);
		ret.isLoaded = true;
		ret.currentProperties = new ArrayList<>();
		ret.originalProperties = new ArrayList<>();
		return ret;
	}
	
	@Override
	public WzSubProperty deepCopy() {
		// The children are deep copies too, so editing the copy leaves this instance as it is.
		// Unsaved edits are not carried over, because the copy starts from originalProperties.
		WzSubProperty ret = new WzSubProperty(getName(), getParent(), offsetToData, startOfData);
		
		if (originalProperties != null) {
			ret.originalProperties = new ArrayList<>(originalProperties.size());
			for (WzProperty curProp : originalProperties) {
				ret.originalProperties.add(curProp.deepCopy());
			}
			
			ret.currentProperties = new ArrayList<>(ret.originalProperties);
		}
		
		return ret;
	}
}
