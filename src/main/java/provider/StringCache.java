/*
 * Indexes the name entries of a string archive by numeric id, with one map per category, and
 * creates new blank entries. addStringData is fed image nodes and files their children under their
 * names parsed as ints. The getters look up by id and return null for ids not indexed.
 * createNewStringNode uses getNodeForStringType to find the parent, builds a sub-property whose
 * fields depend on the type, and attaches it to both the data object and the tree node. It then
 * registers the node in the matching map and notifies the tree model.
 */
package provider;

import editor.Editor;
import editor.NodeType;
import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;
import editor.nodes.WzSubPropertyTreeNode;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.TreeNode;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.WzString;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

public class StringCache {
	private WzFileTreeNode stringWzNode;
	private WzRandomAccessFile stringWzFile;

	/**
	 * Keyed by the numeric id that names each entry. skillNames also holds JOB entries.
	 */
	private final Map<Integer, WzSubPropertyTreeNode> itemNames, skillNames, mobNames, npcNames, mapNames;

	public StringCache(WzFileTreeNode stringWzNode) {
		itemNames = new HashMap<>();
		skillNames = new HashMap<>();
		mobNames = new HashMap<>();
		npcNames = new HashMap<>();
		mapNames = new HashMap<>();

		this.stringWzNode = stringWzNode;
		stringWzFile = (WzRandomAccessFile) stringWzNode.getUserObject();
	}

	public WzRandomAccessFile getFile() {
		return stringWzFile;
	}

	public WzFileTreeNode getFileNode() {
		return stringWzNode;
	}

	public WzSubPropertyTreeNode getItemNameNode(int itemId) {
		return itemNames.get(itemId);
	}

	public WzSubPropertyTreeNode getSkillNameNode(int skillId) {
		return skillNames.get(skillId);
	}

	public WzSubPropertyTreeNode getMobNameNode(int mobId) {
		return mobNames.get(mobId);
	}

	public WzSubPropertyTreeNode getNpcNameNode(int npcId) {
		return npcNames.get(npcId);
	}

	public WzSubPropertyTreeNode getMapNameNode(int mapId) {
		return mapNames.get(mapId);
	}

	/**
	 * Dispatches on the image name and ignores unlisted images. A cast failure or non-numeric
	 * child name is printed and swallowed, and entries filed before the failure stay in the map.
	 */
	public void addStringData(WzImageTreeNode imgNode) {
		try {
			WzImage img = (WzImage) imgNode.getUserObject();
			switch (img.getName()) {
				case "Cash.img":
				case "Pet.img":
				case "Ins.img":
				case "Consume.img":
					addNames(imgNode, itemNames);
					break;
				// Eqp.img is nested: its Eqp child holds category nodes, and each category holds
				// the ids.
				case "Eqp.img": {
					Enumeration<TreeNode> iter = Util.getNodeChild(imgNode, "Eqp").children();
					while (iter.hasMoreElements()) {
						WzSubPropertyTreeNode curNode = (WzSubPropertyTreeNode) iter.nextElement();
						addNames(curNode, itemNames);
					}
					break;
				}
				case "Etc.img":
					addNames(Util.getNodeChild(imgNode, "Etc"), itemNames);
					break;
				case "Skill.img":
					addNames(imgNode, skillNames);
					break;
				case "Mob.img":
					addNames(imgNode, mobNames);
					break;
				case "Npc.img":
					addNames(imgNode, npcNames);
					break;
				// Map.img's children are region nodes, and each region holds map ids.
				case "Map.img": {
					Enumeration<TreeNode> iter = imgNode.children();
					while (iter.hasMoreElements()) {
						WzSubPropertyTreeNode curNode = (WzSubPropertyTreeNode) iter.nextElement();
						addNames(curNode, mapNames);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the parent is the archive's file node, the new property goes under the archive's root
	 * directory. The data object is updated before the tree, and the tree model is notified last.
	 */
	public WzSubPropertyTreeNode createNewStringNode(WzObject source, NodeType type, int id) {
		WzObjectTreeNode parent = getNodeForStringType(type, id);
		WzSubProperty parentObj = parent instanceof WzFileTreeNode ? ((WzRandomAccessFile) parent.getUserObject()).getRootDirectory() : (WzSubProperty) parent.getUserObject();
		WzSubPropertyTreeNode newNode = createStringSubPropNode(parent, source, parentObj, type, id);
		parentObj.addProperty((WzProperty) newNode.getUserObject());
		parent.add(newNode);
		addNewStringNode(type, newNode, id);
		Editor.getTreeModel().nodeStructureChanged(parent);
		return newNode;
	}

	/**
	 * The entry is named by its id. The switch falls through on purpose: PET gets descD, desc and
	 * name, ITEM and EQUIP get desc and name, and MOB and NPC get only name.
	 */
	private WzSubPropertyTreeNode createStringSubPropNode(WzObjectTreeNode parentNode, WzObject source, WzSubProperty parent, NodeType type, int id) {
		WzSubProperty subProp = new WzSubProperty(Integer.toString(id), parent, -1, -1);
		WzString defaultString = new WzString("", false);
		switch (type) {
			case PET:
				subProp.addProperty(new WzNumberProperty("descD", subProp, defaultString));
			case ITEM:
			case EQUIP:
				subProp.addProperty(new WzNumberProperty("desc", subProp, defaultString));
			case MOB:
			case NPC:
				subProp.addProperty(new WzNumberProperty("name", subProp, defaultString));
				break;
			case MAP:
				subProp.addProperty(new WzNumberProperty("mapName", subProp, defaultString));
				subProp.addProperty(new WzNumberProperty("streetName", subProp, defaultString));
				break;
			case SKILL: {
				subProp.addProperty(new WzNumberProperty("name", subProp, defaultString));
				subProp.addProperty(new WzNumberProperty("desc", subProp, defaultString));
				// For SKILL the source must be a sub-property with a "level" child. One hN field
				// is added per level, e.g. three levels give h1 to h3 holding "Level 1" to "Level
				// 3".
				WzSubProperty skillProp = (WzSubProperty) source;
				WzSubProperty levelsProp = (WzSubProperty) skillProp.getProperty("level");
				if (levelsProp.getProperties() != null) {
					for (int i = 0; i < levelsProp.getProperties().size(); i++) {
						subProp.addProperty(new WzNumberProperty("h" + (i + 1), subProp, "Level " + (i + 1)));
					}
				}
				break;
			}
			case JOB:
				subProp.addProperty(new WzNumberProperty("bookName", subProp, defaultString));
				break;
		}

		// The new entry is flagged as new before tree nodes are built for it with the shared
		// sorter.
		subProp.setIsNew(true);
		return (WzSubPropertyTreeNode) Util.buildNodes(parentNode, subProp, FileLoader.sorterCache.get());
	}

	/**
	 * JOB shares the skill map. Other types are ignored, and an existing id is overwritten.
	 */
	public void addNewStringNode(NodeType type, WzSubPropertyTreeNode newNode, int id) {
		switch (type) {
			case MOB :
				mobNames.put(id, newNode); break;
			case NPC:
				npcNames.put(id, newNode); break;
			case MAP:
				mapNames.put(id, newNode); break;
			case SKILL:
			case JOB:
				skillNames.put(id, newNode); break;
			case ITEM:
			case PET:
			case EQUIP:
				itemNames.put(id, newNode); break;
			default: break;
		}
	}

	/**
	 * Each child's name must parse as an int; otherwise NumberFormatException reaches the caller.
	 * A duplicate id keeps the last child seen.
	 */
	private void addNames(WzObjectTreeNode node, Map<Integer, WzSubPropertyTreeNode> cache) {
		Iterator<TreeNode> iter = node.children().asIterator();
		while (iter.hasNext()) {
			WzSubPropertyTreeNode curNode = (WzSubPropertyTreeNode) iter.next();
			int id = Integer.parseInt(curNode.getWzName());
			cache.put(id, curNode);
		}
	}

	/**
	 * Returns null for a null type.
	 */
	public WzObjectTreeNode getNodeForStringType(NodeType type, int id) {
		if (type == null) {
			return null;
		}

		switch (type) {
			case MOB:
				return Util.getNodeChild(stringWzNode, "Mob.img");
			case NPC:
				return Util.getNodeChild(stringWzNode, "Npc.img");
			case MAP:
				// Map names are read from the regions of Map.img; a new one goes into the first.
				return (WzObjectTreeNode) Util.getNodeChild(stringWzNode, "Map.img").getFirstChild();
			case SKILL:
			case JOB:
				return Util.getNodeChild(stringWzNode, "Skill.img");
			case ITEM:
				// Etc names are read from Etc.img/Etc, the other items' from their image itself.
				WzObjectTreeNode itemImg = Util.getNodeChild(stringWzNode, getItemNodeName(id) + ".img");
				// Example: id 4000123 maps to "Etc", so the Etc child of Etc.img is returned,
				// while 2000000 returns Consume.img itself.
				return getItemNodeName(id).equals("Etc") ? Util.getNodeChild(itemImg, "Etc") : itemImg;
			case PET:
				return Util.getNodeChild(stringWzNode, "Pet.img");
			case EQUIP:
				return Util.getNodeChild(Util.getNodeChild(Util.getNodeChild(stringWzNode, "Eqp.img"), "Eqp"), getEquipNodeName(id));
		}
		return null;
	}

	/**
	 * Ranges are half-open: below 2,000,000 (negatives included) gives Eqp, then Consume, Ins and
	 * Etc per million up to 5,000,000, and anything at or above that gives Cash.
	 */
	private static String getItemNodeName(int id) {
		if (id < 2000000) {
			return "Eqp";
		} else if (id < 3000000) {
			return "Consume";
		} else if (id < 4000000) {
			return "Ins";
		} else if (id < 5000000) {
			return "Etc";
		}
		return "Cash";
	}

	private static String getEquipNodeName(int id) {
		// The prefix is the id divided by 10000, e.g. 1302000 gives 130, which is Weapon, and
		// 1040002 gives 104, which is Coat.
		int prefix = id / 10000;
		if ((prefix >= 130 && prefix < 160) || prefix == 170) {
			return "Weapon";
		}
		switch (prefix) {
			case 100: return "Cap";
			case 101: case 102: case 103: case 112: case 113: case 114: case 115:
			case 116: case 118: case 119: case 120: return "Accessory";
			case 104: return "Coat";
			case 105: return "Longcoat";
			case 106: return "Pants";
			case 107: return "Shoes";
			case 108: return "Glove";
			case 109: return "Shield";
			case 110: return "Cape";
			case 111: return "Ring";
			case 117: return "MonsterBook";
			case 180: case 181: return "PetEquip";
			case 190: case 191: case 193: case 198: case 199: return "Taming";
			case 194: case 195: case 196: case 197: return "Dragon";
			case 161: case 162: case 163: case 164: case 165: return "Mechanic";
			case 166: case 167: return "Android";
			case 168: return "Bits";
			case 171: return "ArcaneForce";
		}

		// Face and Hair test the raw id because their prefixes match no case above, e.g. 20000
		// gives prefix 2 and Face, and 30000 gives Hair. Any other id returns null.
		if ((id >= 20000 && id < 30000) || (id >= 50000 && id < 60000)) {
			return "Face";
		} else if (id >= 30000 && id < 50000) {
			return "Hair";
		}
		return null;
	}
}
