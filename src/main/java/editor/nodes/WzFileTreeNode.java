/*
 * Tree node for an opened WZ file, kept as a direct child of the editor tree's root. It holds the
 * file's string cache, its load timings, a counter of loaded child nodes and optional replacement
 * encryption keys. Its label appends the file's load-status text. unload closes the file, marks it
 * UNLOAD and detaches the node. If the file is the string file, unload also clears that shared
 * cache from every other file node.
 */
package editor.nodes;

import editor.Editor;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzKeys;
import maple.provider.wz.WzRandomAccessFile;

import provider.StringCache;

public class WzFileTreeNode extends WzObjectTreeNode {

    private long loadStartTime;
    private long fullLoadStartTime;
    /**
     * Both durations stay at -1 until their setters record a measured time.
     */
    private long initialLoadTimeTaken = -1l;
    private long fullLoadTimeTaken = -1l;
    private StringCache stringCache;
    private volatile int loadedNodes;
    private boolean isFullyLoaded;
    private WzKeys newEncryptionKeys = null;

    public WzFileTreeNode(WzRandomAccessFile data, boolean allowChildren) {
        super(data, allowChildren, data.getFile().getName());
    }

    @Override
    public String toString() {
        WzRandomAccessFile file = (WzRandomAccessFile) getUserObject();
        String fileName = file.getFile().getName();
        WzRandomAccessFile.WzLoadStatus loadStatus = file.getLoadingStatus();
        // A null status text shows the bare file name. Otherwise the text follows in parentheses
        // with no space before it.
        return loadStatus.text == null ? fileName : fileName + "(" + loadStatus.text + ")";
    }

    public StringCache getStringCache() {
        return stringCache;
    }

    public void setStringCache(StringCache stringCache) {
        this.stringCache = stringCache;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public long getFullLoadStartTime() {
        return fullLoadStartTime;
    }

    public void setFullLoadStartTime(long loadStartTime) {
        this.fullLoadStartTime = loadStartTime;
    }

    public long getInitialLoadTimeTaken() {
        return initialLoadTimeTaken;
    }

    public void setInitialLoadTimeTaken(long initialLoadTimeTaken) {
        this.initialLoadTimeTaken = initialLoadTimeTaken;
    }

    public long getFullLoadTimeTaken() {
        return fullLoadTimeTaken;
    }

    public void setFullLoadTimeTaken(long fullLoadTimeTaken) {
        this.fullLoadTimeTaken = fullLoadTimeTaken;
    }

    public void unload() {
        WzRandomAccessFile file = (WzRandomAccessFile) getUserObject();
        // A file still loading in the background is left open, but it is still marked UNLOAD and
        // detached below.
        if (file.getLoadingStatus() != WzRandomAccessFile.WzLoadStatus.LOADING_IN_BACKGROUND) {
            try {
                file.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        file.setLoadingStatus(WzRandomAccessFile.WzLoadStatus.UNLOAD);
        // Detaching first means the loop below visits only the remaining file nodes, so this node
        // keeps its own cache reference.
        remove();

        // drop other files' references to this string cache (isStringWz still holds once a save
        // has moved the file aside under another name)
        if (file.isStringWz()) {
            // Every root child is cast to WzFileTreeNode, so the root must hold only file nodes.
            // Caches are compared by identity, so only nodes sharing this exact cache lose it.
            Enumeration<TreeNode> iter = ((DefaultMutableTreeNode) Editor.getTreeModel().getRoot()).children();
            while (iter.hasMoreElements()) {
                WzFileTreeNode cur = (WzFileTreeNode) iter.nextElement();
                if (cur.getStringCache() == this.getStringCache()) {
                    cur.setStringCache(null);
                }
            }
        }
    }

    public boolean remove() {
        // An already detached node returns false and leaves the model untouched.
        if (getParent() == null) {
            return false;
        }
        // The node is removed from the model root rather than from getParent(), which relies on
        // file nodes sitting directly under the root.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) Editor.getTreeModel().getRoot();
        root.remove(this);
        Editor.getTreeModel().nodeStructureChanged(root); // update view
        return true;
    }

    public void incrementLoadedNodes() {
        loadedNodes++;
    }

    public boolean isFullyLoaded() {
        if (isFullyLoaded) {
            return true;
        }
        // This works like the directory check but uses the file's root directory. Null properties
        // mean complete, and otherwise the counter must reach the original property count.
        WzDirectory dir = ((WzRandomAccessFile) getUserObject()).getRootDirectory();
        if (dir.getProperties() != null) {
            if (loadedNodes >= dir.getOriginalProperties().size()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public void setNewEncryptionKeys(WzKeys keyInfo) {
        newEncryptionKeys = keyInfo;
    }

    public WzKeys getNewEncryptionKeys() {
        return newEncryptionKeys;
    }
}
