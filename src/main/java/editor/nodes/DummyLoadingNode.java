/*
 * Placeholder child, holding no data object, shown while real children are unread.
 */
package editor.nodes;

public class DummyLoadingNode extends WzObjectTreeNode {

    protected DummyLoadingNode() {
        super(null, false, "");
    }

    @Override
    public String toString() {
        return "Loading...";
    }
}
