/*
 * Wraps a WZ object as a Swing tree node, and serves as the shared base for property and
 * sub-property nodes. Subclass constructors set `nodeType` from the file name, the parent's type
 * and the node's own name. `getReadableName` and `getReadableNameNode` then use that type to turn
 * an ID into a name, looked up through the `StringCache` of the enclosing WZ file node. A
 * highlight count is kept per node and pushed up to every `WzObjectTreeNode` ancestor, so a parent
 * shows as highlighted while any descendant is. `sortChildren` rebuilds the child list, either in
 * comparator order or in the underlying property order.
 */
package editor.nodes;

import editor.Config;
import editor.NodeType;
import editor.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import provider.FileLoader;
import provider.StringCache;

public class WzObjectTreeNode extends DefaultMutableTreeNode
{
	
	/**
	 * Shared by all nodes. Maps an item name to its ID, and is filled only by the static
	 * `getReadableName` for ITEM, EQUIP and PET lookups when `Config.CACHE_NAMES` is on. If two
	 * items share a name, the later lookup replaces the earlier ID.
	 */
	public static final Map<String, Integer> itemNames = new ConcurrentHashMap<String, Integer>();
	
	protected String wzName;
	/**
	 * Sum of every amount passed to `addHighlight` on this node and on its descendants, since each
	 * call also adds to all ancestors; any value above zero counts as highlighted.
	 */
	protected int highlight;
	
	/**
	 * Whether this node itself is highlighted, apart from its descendants.
	 */
	protected boolean ownHighlight;
	
	/**
	 * Stays null unless a subclass constructor assigns it; with null, both name lookups return
	 * null.
	 */
	protected NodeType nodeType;
	
	protected boolean sort = true;
	
	protected WzObjectTreeNode(Object data, boolean allowChildren, String wzName)
	{
		super(data, allowChildren);
		
		this.wzName = wzName;
	}
	
	public String getWzName()
	{
		return wzName;
	}
	
	public void setWzName(String newName)
	{
		wzName = newName;
	}
	
	public boolean getSortMode()
	{
		return sort;
	}
	
	public void setSortMode(boolean shouldSort)
	{
		sort = shouldSort;
	}
	
	/**
	 * Sorts the children nodes, or restores their WZ order if sorting is turned off.
	 */
	public void sortChildren()
	{
		// Children are copied out first because `removeAllChildren` detaches them, and they are
		// then re-added in the chosen order.
		List<WzObjectTreeNode> children = new ArrayList<WzObjectTreeNode>();
		Enumeration<TreeNode> iter = this.children();
		while (iter.hasMoreElements())
			children.add((WzObjectTreeNode)iter.nextElement());
		
		this.removeAllChildren();
		
		if (!sort) // If we're not supposed to sort Wz nodes, get it back to the WZ order
		{
			// Lookup table from each child's WZ object to its node, so the nodes can be laid out
			// again in the order the parent property lists its properties.
			Map<WzObject, WzObjectTreeNode> map = new HashMap<WzObject, WzObjectTreeNode>();
			for (WzObjectTreeNode curNode : children)
				map.put((WzObject)curNode.getUserObject(), curNode);
			
			WzSubProperty thisProp;
			// A file node's user object is the random access file, whose root directory holds the
			// top-level properties; any other node's user object is cast to a sub-property.
			if (this instanceof WzFileTreeNode)
				thisProp = ((WzRandomAccessFile)this.getUserObject()).getRootDirectory();
			else
				thisProp = (WzSubProperty)this.getUserObject();
			
			children.clear();
			// When the property list is null, the node ends up with no children at all.
			if (thisProp.getProperties() != null)
				for (WzProperty cur : thisProp.getProperties())
					children.add(map.get(cur));
		}
		else
			children.sort(FileLoader.sorterCache.get());
		for (DefaultMutableTreeNode cur : children)
		{
			// `add` appends at the end, so the final child order matches the list order.
			this.add(cur);
		}
	}
	
	public boolean isHighlighted()
	{
		if (highlight > 0)
			return true;
		return false;
	}
	
	/**
	 * Moves the count by one only when the node's own state actually changes, so repeated calls do
	 * not stack. A node whose descendants are still highlighted stays highlighted after false.
	 */
	public void setHighlighted(boolean highlight)
	{
		// Only a real change of this node's own flag moves the count. Example: `true`, `true`,
		// `false` adds 1 and then subtracts 1, leaving the count at 0 along the whole ancestor
		// chain.
		if (this.ownHighlight != highlight)
		{
			this.ownHighlight = highlight;
			this.addHighlight(highlight ? 1 : -1);
		}
	}
	
	/**
	 * Adds a highlight count to the current node, and its parents.
	 * @param amount the amount in which you wish to alter the highlight value
	 */
	public void addHighlight(int amount)
	{
		// Recurses upward until the root or a parent that is not a `WzObjectTreeNode`. Example:
		// `amount` 1 on a node two levels below the root adds 1 to that node, its parent and the
		// root.
		highlight += amount;
		if (this.getParent() != null && this.getParent() instanceof WzObjectTreeNode)
		{
			((WzObjectTreeNode)this.getParent()).addHighlight(amount);
		}
	}
	
	public NodeType getType()
	{
		return nodeType;
	}
	
	/**
	 * Gets the readable name of this WZ node, typically by 'resolving' IDs to names, where applicable.
	 * @return a String object that represents the readable name of this WZ node.  Null if nothing needed to be done
	 */
	public String getReadableName()
	{
		if (nodeType != null)
		{
			WzObject obj = (WzObject)this.getUserObject();
			
			// Names come from the string cache of the WZ file this node belongs to, so the same ID
			// can resolve differently in different files.
			WzFileTreeNode fileNode = Util.getWzFileTreeNode(this);
			
			StringCache stringCache = fileNode.getStringCache();
			
			// Named types use the node's own name as the ID; for example, a MOB node named
			// "100100" is looked up as mob 100100.
			if (nodeType.isNamed())
			{
				return getReadableName(stringCache, nodeType, obj.getName());
			}
			else
				switch (nodeType)
				{
					// Children of mobs
					case MOB_INFO:
						break;
					
					// Children of maps
					case MAP_INFO:
						break;
					case SPAWN_POINT_PARENT:
						break;
					case PORTAL_PARENT:
						break;
					case SPAWN_POINT_MOB:
					case SPAWN_POINT_NPC:
						WzSubProperty subProp = (WzSubProperty)obj;
						// The spawn point's "id" child supplies the ID, and the "MOB : " or "NPC :
						// " prefix is added only when a name was found.
						String ret = getReadableName(stringCache, nodeType == NodeType.SPAWN_POINT_MOB ? NodeType.MOB : NodeType.NPC, idFromNumberProperty((WzNumberProperty)subProp.getProperty("id")));
						if (ret != null)
							ret = (nodeType == NodeType.SPAWN_POINT_MOB ? "MOB : " : "NPC : ") + ret;
						return ret;
					case PORTAL:
						subProp = (WzSubProperty)obj;
						// "pn" is the portal's own name and "tm" is the target map ID. Example:
						// "sp" with target "Street : Map" gives "sp : Street : Map"; the target
						// alone gives " : Street : Map"; "sp" alone gives "sp".
						String portalName = subProp.getProperty("pn") != null ? ((WzString)((WzNumberProperty)subProp.getProperty("pn")).getValue()).string : "";
						String portalTargetName = getReadableName(stringCache, NodeType.MAP, idFromNumberProperty((WzNumberProperty)subProp.getProperty("tm")));
						if (portalName.length() == 0 && portalTargetName == null)
							return null;
						if (portalName.length() > 0)
							return portalName + (portalTargetName != null ? " : " + portalTargetName : "");
						return " : " + portalTargetName;
					
					// Children of quests.wz
					case QUEST:
						return getQuestName(fileNode, obj.getName());
					case QUEST_INFO_CHILD:
						break;
					case QUEST_ITEM:
						break;
					case QUEST_QUEST:
						break;
					case QUEST_ITEM_CHILD:
						break;
					case QUEST_QUEST_CHILD:
						break;
					
					// etc.img
					case COMMODITY:
						subProp = (WzSubProperty)obj;
						int sn = subProp.getNumberProperty("SN").intValue();
						// Label is the "SN" number, then " : ", then the name of the item given by
						// "ItemId".
						return sn + " : " + getReadableName(stringCache, NodeType.ITEM, idFromNumberProperty((WzNumberProperty)subProp.getProperty("ItemId")));
					
					// Links
					case LINK_TO_MAP:
						// Link nodes are number properties whose own value is the referenced ID.
						return getReadableName(stringCache, NodeType.MAP, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_MOB:
						return getReadableName(stringCache, NodeType.MOB, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_ITEM:
						return getReadableName(stringCache, NodeType.ITEM, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_NPC:
						return getReadableName(stringCache, NodeType.NPC, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_QUEST:
						return getQuestName(fileNode, idFromNumberProperty((WzNumberProperty)obj));
				}
		}
		return null;
	}
	
	/**
	 * Parses `name` as an int and reads the matching child of the string-cache node. A non-numeric
	 * or null name makes `parseInt` throw `NumberFormatException`, which is printed and turned
	 * into a null result; types with no case also give null.
	 */
	protected static String getReadableName(StringCache stringCache, NodeType type, String name)
	{
		if (type != null && stringCache != null)
		{
			try
			{
				String itemName = null;
				
				WzSubPropertyTreeNode itemNode = null;
				WzPropertyTreeNode nameNode = null;
				switch (type)
				{
					case MOB:
						int mobId = Integer.parseInt(name);
						itemNode = stringCache.getMobNameNode(mobId);
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "name");
						if (nameNode != null)
							itemName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						break;
					case NPC:
						int npcId = Integer.parseInt(name);
						itemNode = stringCache.getNpcNameNode(npcId);
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "name");
						if (nameNode != null)
							itemName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						break;
					case MAP:
						int mapId = Integer.parseInt(name);
						itemNode = stringCache.getMapNameNode(mapId);
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "mapName");
						String mapName = null;
						if (nameNode != null)
							mapName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						String streetName = null;
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "streetName");
						if (nameNode != null)
							streetName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						
						// Example: street "Road" and map "Town" give "Road : Town"; map only gives
						// " : Town"; street only gives "Road : ".
						if (mapName != null || streetName != null)
						{
							itemName = (streetName != null ? streetName : "");
							itemName += " : ";
							if (mapName != null)
								itemName += mapName;
						}
						break;
					case SKILL:
						// Fall-through
					case JOB:
						int jobId = Integer.parseInt(name);
						itemNode = stringCache.getSkillNameNode(jobId);
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "name");
						// When there is no "name" child, the "bookName" child is tried next.
						if (nameNode == null)
							nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "bookName");
						if (nameNode != null)
							itemName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						break;
					case EQUIP:
						// Fall-through
					case PET:
						// Fall-through
					case ITEM:
						int itemId = Integer.parseInt(name);
						itemNode = stringCache.getItemNameNode(itemId);
						nameNode = (WzPropertyTreeNode)Util.getNodeChild(itemNode, "name");
						if (nameNode != null)
							itemName = ((WzString)((WzNumberProperty)nameNode.getUserObject()).getValue()).string;
						if (Config.CACHE_NAMES && itemName != null)
							itemNames.put(itemName, itemId); // Cache the names to their ID's
						break;
				}
				return itemName;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Follows the same type dispatch as `getReadableName`, but returns the string-cache node
	 * itself rather than text; for portals, only the target map is used.
	 */
	public WzSubPropertyTreeNode getReadableNameNode()
	{
		if (nodeType != null)
		{
			WzObject obj = (WzObject)this.getUserObject();
			
			StringCache stringCache = Util.getWzFileTreeNode(this).getStringCache();
			if (nodeType.isNamed())
			{
				return getReadableNameNode(stringCache, nodeType, obj.getName());
			}
			else
				switch (nodeType)
				{
					// Children of mobs
					case MOB_INFO:
						break;
					
					// Children of maps
					case MAP_INFO:
						break;
					case SPAWN_POINT_PARENT:
						break;
					case PORTAL_PARENT:
						break;
					case SPAWN_POINT_MOB:
					case SPAWN_POINT_NPC:
						WzSubProperty subProp = (WzSubProperty)obj;
						return getReadableNameNode(stringCache, nodeType == NodeType.SPAWN_POINT_MOB ? NodeType.MOB : NodeType.NPC, idFromNumberProperty((WzNumberProperty)subProp.getProperty("id")));
					case PORTAL:
						subProp = (WzSubProperty)obj;
						return getReadableNameNode(stringCache, NodeType.MAP, idFromNumberProperty((WzNumberProperty)subProp.getProperty("tm")));
					
					// Children of quests.wz
					case QUEST:
					case QUEST_INFO_CHILD:
					case QUEST_ITEM:
						break;
					case QUEST_QUEST:
						break;
					case QUEST_QUEST_CHILD:
					case QUEST_ITEM_CHILD:
						break;
					
					
					// Links
					case LINK_TO_MAP:
						return getReadableNameNode(stringCache, NodeType.MAP, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_MOB:
						return getReadableNameNode(stringCache, NodeType.MOB, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_ITEM:
						return getReadableNameNode(stringCache, NodeType.ITEM, idFromNumberProperty((WzNumberProperty)obj));
					case LINK_TO_NPC:
						return getReadableNameNode(stringCache, NodeType.NPC, idFromNumberProperty((WzNumberProperty)obj));
				}
		}
		return null;
	}
	
	/**
	 * Given a {@link WzNumberProperty}, get the value and convert it to a string.
	 * @param prop the Wz property to get the value from that may be a WzString or an Integer
	 * @return the value as a string
	 */
	public String idFromNumberProperty(WzNumberProperty prop)
	{
		// A `WzString` value yields its text and an `Integer` yields its decimal form; a null
		// property or any other value type yields null, which the name lookups then treat as an
		// unparseable ID.
		if (prop == null)
			return null;
		Object value = prop.getValue();
		if (value instanceof WzString)
			return ((WzString)value).string;
		if (value instanceof Integer)
			return Integer.toString((Integer)value);
		return null;
	}
	
	public String getQuestName(WzFileTreeNode fileNode, String questId)
	{
		return null;
	}
	
	protected static WzSubPropertyTreeNode getReadableNameNode(StringCache stringCache, NodeType type, String name)
	{
		if (type != null && stringCache != null)
		{
			try
			{
				// Parsing happens before the switch, so a non-numeric name ends in null for every
				// type.
				int id = Integer.parseInt(name);
				
				switch (type)
				{
					case MOB:
						return stringCache.getMobNameNode(id);
					case NPC:
						return stringCache.getNpcNameNode(id);
					case MAP:
						return stringCache.getMapNameNode(id);
					case SKILL:
						// Fall-through
					case JOB:
						return stringCache.getSkillNameNode(id);
					case EQUIP:
						// Fall-through
					case PET:
						// Fall-through
					case ITEM:
						return stringCache.getItemNameNode(id);
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
