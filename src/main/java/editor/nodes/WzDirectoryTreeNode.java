/*
 * Tree node wrapping a WzDirectory and labelled by the directory's name. It counts the child nodes
 * loaded so far, so that isFullyLoaded can tell when the directory's subtree is complete.
 */
package editor.nodes;

import maple.provider.wz.WzDirectory;

public class WzDirectoryTreeNode extends WzObjectTreeNode {

    private volatile int loadedNodes;
    private boolean isFullyLoaded;

    public WzDirectoryTreeNode(WzObjectTreeNode parentNode, WzDirectory data, boolean allowChildren) {
        super(data, allowChildren, data.getName());
    }

    @Override
    public String toString() {
        WzDirectory dir = (WzDirectory) getUserObject();
        return dir.getName();
    }

    public void incrementLoadedNodes() {
        loadedNodes++;
    }

    /**
     * A directory with null properties counts as complete. Otherwise it is complete once the
     * counter reaches the original property count: 11 of 12 gives false, and 12 of 12 gives true.
     */
    public boolean isFullyLoaded() {
        if (isFullyLoaded) {
            return true;
        }
        WzDirectory dir = (WzDirectory) getUserObject();
        if (dir.getProperties() != null) {
            if (loadedNodes >= dir.getOriginalProperties().size()) {
                return true;
            }
            return false;
        }
        return true;
    }
}
