/*
 * Tree node for a WZ image. It classifies itself by file name and parent directory name, then uses
 * that type to look up a readable name in the owning file's string cache. load reads the image's
 * properties into child nodes. Sub-properties get full subtrees, and the rest become leaves. When
 * loading is deferred, it adds only a placeholder child.
 */
package editor.nodes;

import editor.Config;
import editor.NodeType;
import editor.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzReader;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSoundProperty;
import maple.provider.wz.property.WzSubProperty;

import provider.StringCache;
import provider.WzLoader;

public class WzImageTreeNode extends WzObjectTreeNode {

    public WzImageTreeNode(WzObjectTreeNode parentNode, WzImage data, boolean allowChildren) {
        super(data, allowChildren, data.getName());

        // image names carry a 4-character extension that is cut off to get the id
        String filename = data.getWzFile().getFile().getName().toLowerCase();
        // In Character.wz, a numeric id of at least 20000 marks an equip. For example,
        // "01302000.img" gives 1302000, which is EQUIP. Non-numeric names throw, and the exception
        // is swallowed, so the inherited type stays.
        if (filename.equals("character.wz")) {
            try {
                int itemId = Integer.parseInt(data.getName().substring(0, data.getName().length() - 4));
                if (itemId >= 20000) {
                    nodeType = NodeType.EQUIP;
                }
            } catch (Exception e) {
            }
        } else if (filename.startsWith("mob")) {
            // Only mob images whose parent directory has no parent of its own are typed MOB.
            if (data.getParent().getParent() == null) {
                nodeType = NodeType.MOB;
            }
        } else if (filename.equals("npc.wz")) {
            nodeType = NodeType.NPC;
        } else if (filename.startsWith("skill")) {
            try {
                Integer.parseInt(data.getName().substring(0, data.getName().length() - 4));
                nodeType = NodeType.JOB;
            } catch (Exception e) {
            }
        } else if (data.getParent().getName().startsWith("Map") && data.getParent().getName().length() == 4) {
            nodeType = NodeType.MAP;
        } else if (filename.startsWith("item") && data.getParent().getName().equals("Pet")) {
            nodeType = NodeType.PET;
        }
    }

    @Override
    public String getReadableName() {
        if (nodeType != null) {
            WzImage img = (WzImage) getUserObject();
            // The file node owning this image supplies the string cache. The lookup key is the
            // image name with its last four characters removed.
            StringCache stringCache = Util.getFileTreeNode(img.getWzFile()).getStringCache();
            return getReadableName(stringCache, nodeType, img.getName().substring(0, img.getName().length() - 4));
        }
        return null;
    }

    @Override
    public WzSubPropertyTreeNode getReadableNameNode() {
        if (nodeType != null) {
            WzImage img = (WzImage) getUserObject();
            StringCache stringCache = Util.getFileTreeNode(img.getWzFile()).getStringCache();
            return getReadableNameNode(stringCache, nodeType, img.getName().substring(0, img.getName().length() - 4));
        }
        return null;
    }

    @Override
    public String toString() {
        WzImage img = (WzImage) getUserObject();
        String stringWzName = getReadableName();
        if (stringWzName != null) {
            return img.getName() + " (" + stringWzName + ")";
        }
        return img.getName();
    }

    public void load(WzObjectTreeNode parentNode, WzRandomAccessFile file, WzReader reader, boolean load,
            Config.WzSorter sorter) throws IOException {
        WzImage img = (WzImage) getUserObject();
        // An image that is already loaded returns at once, keeping its current children.
        if (img.isLoaded()) {
            return;
        }
        if (load) {
            img.load(file, reader);
        }
        // Existing children, including an earlier placeholder, are cleared before the list is
        // rebuilt.
        removeAllChildren();
        Collection<WzProperty> props = img.getProperties();
        List<DefaultMutableTreeNode> children = new ArrayList<>(props.size());
        if (load) {
            for (WzProperty cur : props) {
                if (cur instanceof WzSubProperty) {
                    // Sub-properties are expanded recursively through WzLoader. Other properties
                    // become leaf nodes, and unloaded sound properties are read eagerly first.
                    children.add(WzLoader.loadSubProperty(this, file, reader, (WzSubProperty) cur, true, sorter));
                } else {
                    if (cur instanceof WzSoundProperty && !cur.isLoaded()) {
                        cur.load(file, reader);
                    }
                    children.add(new WzPropertyTreeNode(this, cur, false));
                }
            }
        }
        // Sorting happens before the placeholder is appended. With load false the list is empty,
        // so the placeholder is the only child.
        children.sort(sorter);
        if (!load) {
            children.add(new DummyLoadingNode());
        }
        for (DefaultMutableTreeNode child : children) {
            add(child);
        }
    }
}
