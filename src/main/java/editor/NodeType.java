/*
 * Lists the kinds of tree node the editor tells apart, and each kind carries a fixed flag read
 * through isNamed. Only the first eight constants, MOB through EQUIP, set the flag. The map parts,
 * spawn points, quest parts, commodity and link kinds leave it false.
 */
package editor;

public enum NodeType {
	MOB             (true),
	NPC             (true),
	MAP             (true),
	SKILL           (true),
	JOB             (true),
	ITEM            (true),
	PET             (true),
	EQUIP           (true),
	
	MAP_INFO                (false),
	PORTAL_PARENT           (false),
	SPAWN_POINT_PARENT      (false),
	PORTAL                  (false),
	SPAWN_POINT_MOB         (false),
	SPAWN_POINT_NPC         (false),
	
	MOB_INFO        (false),
	
	QUEST                     (false),
	QUEST_INFO_CHILD          (false),
	QUEST_ITEM                (false),
	QUEST_ITEM_CHILD          (false),
	QUEST_QUEST               (false),
	QUEST_QUEST_CHILD         (false),
	
	COMMODITY                 (false),

	LINK_TO_MAP               (false),
	LINK_TO_MOB               (false),
	LINK_TO_ITEM              (false),
	LINK_TO_NPC               (false),
	LINK_TO_QUEST             (false);
	
	private final boolean isNamedType;
	
	private NodeType(boolean isNamedType){
		this.isNamedType = isNamedType;
	}
	
	public boolean isNamed(){
		return isNamedType;
	}
}
