/*
 * Tree node for a WZ sub-property, meaning a container of further properties. Its constructor
 * first picks a `nodeType` from the owning WZ file's name and the parent object, and then refines
 * it from the parent tree node's type. This builds chains such as MAP → `life` → spawn point, or
 * QUEST → info child → `item` → item child. `toString` appends the readable name that this type
 * allows.
 */
package editor.nodes;

import editor.NodeType;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzString;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzSubProperty;

public class WzSubPropertyTreeNode extends WzObjectTreeNode
{
	
	public WzSubPropertyTreeNode(WzObjectTreeNode parentNode, WzSubProperty data, boolean allowChildren)
	{
		super(data, allowChildren, data.getName());
		
		WzImage image = WzUtil.getParentImage(data);
		// The file name is lowercased, so the prefix and equality checks ignore case.
		String filename = image.getWzFile().getFile().getName().toLowerCase();
		if (filename.startsWith("skill"))
		{
			// In skill files, only sub-properties directly under a parent named "skill" become
			// SKILL nodes.
			if (data.getParent().getName().equals("skill"))
				nodeType = NodeType.SKILL;
		}
		else if (filename.equals("item.wz") && data.getParent() instanceof WzImage)
		{
			try
			{
				// Only numeric names directly under an image in item.wz become ITEM; a name that
				// fails to parse leaves the type unset.
				Integer.parseInt(data.getName());
				nodeType = NodeType.ITEM;
			}
			catch (Exception e)
			{}
		}
		else if (filename.startsWith("quest") && data.getParent() instanceof WzImage)
		{
			nodeType = NodeType.QUEST;
		}
		else if (filename.startsWith("etc") && data.getParent().getName().equals("Commodity.img"))
		{
			nodeType = NodeType.COMMODITY;
		}
		
		// This second chain runs after the file-based checks and overrides their result whenever
		// the parent's type matches.
		if (parentNode.getType() == NodeType.MAP)
		{
			if (data.getName().equals("info"))
				nodeType = NodeType.MAP_INFO;
			else if (data.getName().equals("life"))
				nodeType = NodeType.SPAWN_POINT_PARENT;
			else if (data.getName().equals("portal"))
				nodeType = NodeType.PORTAL_PARENT;
		}
		else if (parentNode.getType() == NodeType.MOB)
		{
			if (data.getName().equals("info"))
				nodeType = NodeType.MOB_INFO;
		}
		else if (parentNode.getType() == NodeType.PORTAL_PARENT)
		{
			nodeType = NodeType.PORTAL;
		}
		else if (parentNode.getType() == NodeType.SPAWN_POINT_PARENT)
		{
			// Spawn points default to mob, and become NPC only when their "type" child is the
			// string "n".
			nodeType = NodeType.SPAWN_POINT_MOB;
			
			WzNumberProperty typeProp;
			if ((typeProp = (WzNumberProperty)data.getProperty("type")) != null)
				if (typeProp.getValue() instanceof WzString && ((WzString)typeProp.getValue()).string.equals("n"))
					nodeType = NodeType.SPAWN_POINT_NPC;
		}
		else if (parentNode.getType() == NodeType.QUEST)
		{
			nodeType = NodeType.QUEST_INFO_CHILD;
		}
		else if (parentNode.getType() == NodeType.QUEST_INFO_CHILD)
		{
			if (data.getName().equals("item"))
				nodeType = NodeType.QUEST_ITEM;
			else if (data.getName().equals("quest"))
				nodeType = NodeType.QUEST_QUEST;
		}
		else if (parentNode.getType() == NodeType.QUEST_ITEM)
		{
			nodeType =  NodeType.QUEST_ITEM_CHILD;
		}
		else if (parentNode.getType() == NodeType.QUEST_QUEST)
		{
			nodeType =  NodeType.QUEST_QUEST_CHILD;
		}
	}
	
	@Override
	public String toString()
	{
		WzSubProperty prop = (WzSubProperty)this.getUserObject();
		String stringWzName = getReadableName();
		if (stringWzName != null)
			return prop.getName() + " (" + stringWzName + ")";
		return prop.getName();
	}
	
}
