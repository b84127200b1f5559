/*
 * Holds a convex shape as an ordered list of child properties. parseProperty reads each child,
 * adds it, then calls load, which snapshots the children as the original list. save writes the
 * type name, the child count and each child in order. toXml and fromXml round-trip the children
 * under a "convex" element.
 */
package maple.provider.wz.property;

import java.io.IOException;
import java.util.ArrayList;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.WzUtil;
import maple.provider.wz.WzWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WzConvexProperty extends WzSubProperty {
  protected WzConvexProperty(
      String name, WzObject parent, long offset, long startOfData, int entryCount) {
    super(name, parent, offset, startOfData);
    // Both lists start empty; children are added after construction, by parseProperty or by
    // fromXml.
    currentProperties = new ArrayList<WzProperty>();
    originalProperties = new ArrayList<WzProperty>();
  }

  @Override
  public void load(WzRandomAccessFile file, WzReader reader) throws IOException {
    // Returns at once when already loaded or loading, so repeated calls keep the first snapshot.
    if (isLoading || isLoaded) return;
    isLoading = true;
    try {
      // A new list, so later adds or removes on currentProperties leave the snapshot unchanged;
      // the child objects themselves are shared.
      originalProperties = new ArrayList<WzProperty>(currentProperties);
    } catch (Exception e) {
      // Clears the flag so a failed load can be tried again.
      isLoading = false;
      throw e;
    }
    isLoaded = true;
    isLoading = false;
  }

  @Override
  public void save(WzRandomAccessFile file, WzWriter writer, long imgStart) throws IOException {
    // The tags 0x73 and 0x1B are the ones parseExtendedProperty accepts for an inline type name
    // and an offset-referenced one.
    writer.writeDuplicatedString("Shape2D#Convex2D", 0x73, 0x1B, imgStart);
    writer.writeWzInt(currentProperties.size());
    for (WzProperty cur : currentProperties) {
      cur.save(file, writer, imgStart);
    }
    finishedSaving();
  }

  @Override
  public Node toXml(Document document, Element parent, boolean includeData) {
    Element rootElement = document.createElement("convex");
    rootElement.setAttribute("name", getName());
    for (WzProperty prop : getProperties()) {
      prop.toXml(document, rootElement, includeData);
    }
    parent.appendChild(rootElement);
    return rootElement;
  }

  public static WzConvexProperty fromXml(String name, WzObject parent, Node root) {
    NodeList children = root.getChildNodes();
    WzConvexProperty ret = new WzConvexProperty(name, parent, -1, -1, children.getLength());
    for (int i = 0; i < children.getLength(); i++) {
      Node cur = children.item(i);
      // Skips whitespace text between child elements; other node kinds are passed to
      // createObjectFromXml.
      if (cur.getNodeType() == Node.TEXT_NODE) continue;
      ret.addProperty((WzProperty) WzUtil.createObjectFromXml(ret, cur));
    }
    // fromXml never calls load, so the snapshot and loaded flag are set here the same way load
    // would set them.
    ret.originalProperties = new ArrayList<WzProperty>(ret.currentProperties);
    ret.isLoaded = true;
    return ret;
  }

  @Override
  public boolean isExtendedProperty() {
    return true;
  }
}
