/*
 * Prints each base hair or face id among the selected images, with its readable name and how many
 * of its color variants are selected.
 */
package editor.tools;

import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import scripting.ScriptHelper;

public class PrintUniqueCosmetics extends EditorMenuItem {

	public PrintUniqueCosmetics() {
		super("Print Unique Cosmetics", "Hold Shift for faces.");
	}

	@Override
	public void action(ActionEvent e) {
		// Holding Shift switches to face mode.
		boolean face = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;

		// Hair colors vary in the last digit and face colors in the hundreds digit; in mode 100,
		// face 20005 gives 20005 % 1000 = 5 < 100 and is a base, while 20105 gives 105 and is not.
		int colorMod = face ? 100 : 1;
		int colorMod2 = colorMod * 10;
		List<Integer> ids = new ArrayList<>();

		// Each name is assumed to end in ".img", and its last four characters are cut off.
		ScriptHelper.forEachSelectedWzImageNode((node, img) -> ids.add(Integer.parseInt(img.getName().substring(0, img.getName().length() - 4))));
		ids.sort(Integer::compareTo);

		WzFileTreeNode fileNode = ScriptHelper.getSelectedFileNode(true);
		for (Integer curId : ids) {
			int id = curId;
			boolean isBase = (id % colorMod2) < colorMod;
			if (!isBase) {
				continue;
			}

			int colors = 0;
			// Counts the base id itself plus up to nine variants, one step of colorMod apart.
			for (int i = 0; i < 10; i++) {
				if (ids.contains(id + colorMod * i)) {
					colors++;
				}
			}

			WzImageTreeNode imgNode = (WzImageTreeNode) Util.findRelativeNode(fileNode, (face ? "Face/" : "Hair/") + String.format("%08d", id) + ".img");
			System.out.println(id + " - Name : " + imgNode.getReadableName() + ", Colors : " + colors);
		}
	}
}
