/*
 * Contract for panels editing the values of a list of tree nodes.
 */
package editor.components;

import editor.nodes.WzObjectTreeNode;

import java.util.List;

public interface WzEditComponent {

    void setContent(List<WzObjectTreeNode> content);

    boolean hasContent();

    void resetValue();
}
