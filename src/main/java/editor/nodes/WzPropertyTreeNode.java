/*
 * Tree node for a single WZ property, such as a canvas, vector, number, string or UOL. Its
 * constructor marks link-type properties from the parent's node type and the property name, so
 * that the inherited `getReadableName` can resolve the referenced ID. `getEditor` picks the edit
 * component by property kind, and `toString` builds the tree label from the name, any inlink or
 * outlink marker, and the resolved name.
 */
package editor.nodes;

import editor.NodeType;
import editor.components.WzEditComponent;
import editor.views.WzCanvasEditPanel;
import editor.views.WzPropertyEditPanel;
import editor.views.WzUOLEditPanel;

import maple.provider.wz.WzString;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzUOLProperty;
import maple.provider.wz.property.WzVectorProperty;

public class WzPropertyTreeNode extends WzObjectTreeNode
{
	
	public WzPropertyTreeNode(WzObjectTreeNode parentNode, WzProperty data, boolean allowChildren)
	{
		super(data, allowChildren, data.getName());
		
		// Only the name and parent-type pairs listed here get a type; every other property keeps a
		// null `nodeType` and shows no resolved name.
		if (parentNode.getType() == NodeType.MOB_INFO)
		{
			if (data.getName().equals("link"))
				nodeType = NodeType.LINK_TO_MOB;
		}
		else if (parentNode.getType() == NodeType.MAP_INFO)
		{
			if (data.getName().equals("link"))
				nodeType = NodeType.LINK_TO_MAP;
			else if (data.getName().equals("returnMap"))
				nodeType = NodeType.LINK_TO_MAP;
			else if (data.getName().equals("forcedReturn"))
				nodeType = NodeType.LINK_TO_MAP;
		}
		else if (parentNode.getType() == NodeType.QUEST_INFO_CHILD)
		{
			if (data.getName().equals("npc"))
				nodeType = NodeType.LINK_TO_NPC;
		}
		else if (parentNode.getType() == NodeType.QUEST_ITEM_CHILD)
		{
			if (data.getName().equals("id"))
				nodeType = NodeType.LINK_TO_ITEM;
		}
		else if (parentNode.getType() == NodeType.QUEST_QUEST_CHILD)
		{
			if (data.getName().equals("id"))
				nodeType = NodeType.LINK_TO_QUEST;
		}
	}
	
	public WzEditComponent getEditor()
	{
		WzProperty prop = (WzProperty)this.getUserObject();
		if (prop instanceof WzCanvasProperty)
		{
			return WzCanvasEditPanel.getInstance();
		}
		else if (prop instanceof WzVectorProperty)
		{
			return WzPropertyEditPanel.getInstance().getVectorEditor();
		}
		else if (prop instanceof WzNumberProperty)
		{
			// A number property holding a `WzString` gets the string editor; any other value goes
			// to the number editor.
			Object value = ((WzNumberProperty)prop).getValue();
			if (value instanceof WzString)
				return WzPropertyEditPanel.getInstance().getStringEditor();
			return WzPropertyEditPanel.getInstance().getNumberEditor();
		}
		else if (prop instanceof WzUOLProperty)
		{
			return WzUOLEditPanel.getInstance().getUOLEditor();
		}
		// Property kinds not matched above have no editor and return null.
		return null;
	}
	
	@Override
	public String toString()
	{
		WzProperty prop = (WzProperty)this.getUserObject();
		String name = prop.getName();
		if (prop instanceof WzCanvasProperty)
		{
			WzCanvasProperty canvas = (WzCanvasProperty)prop;
			// `_inlink` is checked first, so a canvas that has both markers is labelled only
			// "(Inlink)".
			if (canvas.getProperty("_inlink") != null)
				name += " (Inlink)";
			else if (canvas.getProperty("_outlink") != null)
				name += " (Outlink)";
		}
		String stringWzName = getReadableName();
		if (stringWzName != null)
			name += " (" + stringWzName + ")";
		return name;
	}
	
}
