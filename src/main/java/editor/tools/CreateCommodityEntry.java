/*
 * Adds new entries to Commodity.img in the open Etc file, one for each selected tree node whose
 * name, with any ".img" removed, parses as an item id. The action reads sub-category names from
 * Category.img and shows one dialog for category, sub-category, class, count, price, period,
 * priority and sale flag. createCommodityEntries then names each entry with the next number after
 * the highest existing entry name. It gives each a serial number that is unused within the chosen
 * category and sub-category range. The matching tree nodes are inserted in one batch and the tree
 * model is told once.
 */
package editor.tools;

import editor.Editor;
import editor.Util;
import editor.nodes.WzFileTreeNode;
import editor.nodes.WzImageTreeNode;
import editor.nodes.WzObjectTreeNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import maple.provider.wz.WzDirectory;
import maple.provider.wz.WzImage;
import maple.provider.wz.WzRandomAccessFile;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;

import provider.FileLoader;
import provider.NaturalOrderComparator;

import scripting.ScriptHelper;

public class CreateCommodityEntry extends EditorMenuItem {

	/**
	 * A category's index here is its category number: it indexes the result of getCategories and
	 * forms the leading digits of an SN (category * 10000000).
	 */
	private static final String[] categoryNames = new String[] { "Main", "Event", "Equip", "Use", "Donor", "Etc.", "Pet", "Package" };
	/**
	 * The selected index minus one becomes the Class value, so "None" gives -1 and writes no Class
	 * property, while "New" through "Event" give 0 to 3.
	 */
	private static final String[] classTypes = new String[] { "None", "New", "Sale", "Hot", "Event" };

	public CreateCommodityEntry() {
		super("Create Commodity.img Entry");
	}

	@Override
	public void action(ActionEvent e) {
		String[][] categories = getCategories();
		if (categories == null) {
			Editor.showError("No Etc.wz open to add to.");
			return;
		}

		if (categories[1].length == 0) {
			Editor.showError("Category.img isn't loaded.");
			return;
		}

		int[] selectedIds = getSelectedIds();
		if (selectedIds.length == 0) {
			Editor.showError("No IDs selected.");
			return;
		}

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		final JComboBox<String> categoryComboBox = new JComboBox<>(categoryNames);
		// Starts with category 0's names to match the category box's initial selection.
		final JComboBox<String> subCategoryComboBox = new JComboBox<>(categories[0]);

		// Refills the sub-category box on each category change, so its selected index always
		// points into the selected category's name array.
		categoryComboBox.addActionListener(ev -> {
			String[] newItems = categories[categoryComboBox.getSelectedIndex()];
			subCategoryComboBox.removeAllItems();
			for (String cur : newItems) {
				subCategoryComboBox.addItem(cur);
			}
		});

		final JComboBox<String> classTypeComboBox = new JComboBox<>(classTypes);

		// Each field starts with its label as text, so Integer.parseInt throws
		// NumberFormatException on OK unless the user has typed a number.
		JTextField countTextField = new JTextField("Count");
		JTextField priceTextField = new JTextField("Price");
		JTextField durationTextField = new JTextField("Duration");
		JTextField priorityTextField = new JTextField("Priority");
		JCheckBox onSaleCheckbox = new JCheckBox("onSale", true);

		panel.add(categoryComboBox);
		panel.add(subCategoryComboBox);
		panel.add(classTypeComboBox);
		panel.add(countTextField);
		panel.add(priceTextField);
		panel.add(durationTextField);
		panel.add(priorityTextField);
		panel.add(onSaleCheckbox);

		if (JOptionPane.showConfirmDialog(Editor.getEditorFrame(), panel, "Create " + selectedIds.length + " Commodity entries", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			int count = Integer.parseInt(countTextField.getText());
			int price = Integer.parseInt(priceTextField.getText());
			int duration = Integer.parseInt(durationTextField.getText());
			int priority = Integer.parseInt(priorityTextField.getText());

			createCommodityEntries(selectedIds, categoryComboBox.getSelectedIndex(), subCategoryComboBox.getSelectedIndex(), classTypeComboBox.getSelectedIndex() - 1, count, price, duration, priority, onSaleCheckbox.isSelected());
		}
	}

	/**
	 * Returns one array per entry of categoryNames, where slot k holds the name of sub-category k,
	 * or null when no Etc file is found.
	 */
	private static String[][] getCategories() {
		WzFileTreeNode fileNode = Util.getRootDirectoryByFileName(ScriptHelper.getSelectedFileNode(true), "Etc");
		if (fileNode == null) {
			return null;
		}

		WzDirectory rootDir = ((WzRandomAccessFile) fileNode.getUserObject()).getRootDirectory();
		WzImage categoryImg = (WzImage) rootDir.getProperty("Category.img");

		// One map of sub category index to name per category
		List<Map<Integer, String>> categories = new ArrayList<>(categoryNames.length);
		for (int i = 0; i < categoryNames.length; i++) {
			categories.add(new HashMap<>());
		}

		// Read category names
		for (WzProperty cur : categoryImg.getProperties()) {
			WzSubProperty curCatProp = (WzSubProperty) cur;

			int category = ((WzNumberProperty) curCatProp.getProperty("Category")).intValue();
			int subCategory = ((WzNumberProperty) curCatProp.getProperty("CategorySub")).intValue();
			String name = ((WzNumberProperty) curCatProp.getProperty("Name")).stringValue();

			// Category.img entries with a category number past the known names are dropped.
			if (category >= categoryNames.length) {
				continue;
			}

			// If a sub-category number repeats, the later name overwrites the earlier one.
			categories.get(category).put(subCategory, name);
		}

		String[][] ret = new String[categoryNames.length][];
		for (int i = 0; i < categoryNames.length; i++) {
			final int ii = i;
			ret[i] = new String[categories.get(i).size()];
			// Sub-category numbers must run 0 to n-1 with no gaps: keys 0, 1 and 3 make a length-3
			// array, and writing slot 3 throws ArrayIndexOutOfBoundsException.
			categories.get(i).forEach((k, v) -> ret[ii][k] = v);
		}
		return ret;
	}

	/**
	 * Returns the selected node names as ints, so "01302000.img" becomes 1302000, or an empty
	 * array when nothing is selected; a non-numeric name throws NumberFormatException.
	 */
	private static int[] getSelectedIds() {
		TreePath[] selectedPaths = Editor.getTree().getSelectionPaths();
		if (selectedPaths == null) {
			return new int[0];
		}
		List<Integer> ids = new ArrayList<>(selectedPaths.length);
		for (TreePath curPath : selectedPaths) {
			WzObjectTreeNode curNode = (WzObjectTreeNode) curPath.getLastPathComponent();
			String name = curNode.getWzName();
			if (name.endsWith(".img")) {
				name = name.substring(0, name.length() - 4);
			}
			ids.add(Integer.parseInt(name));
		}

		int[] ret = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			ret[i] = ids.get(i);
		}
		return ret;
	}

	private static void createCommodityEntries(int[] ids, int category, int subCategory, int classType, int count, int price, int duration, int priority, boolean onSale) {
		WzFileTreeNode fileNode = Util.getRootDirectoryByFileName(ScriptHelper.getSelectedFileNode(true), "Etc");
		WzImageTreeNode commodityNode = (WzImageTreeNode) Util.getNodeChild(fileNode, "Commodity.img");
		WzImage commodityImg = (WzImage) commodityNode.getUserObject();

		// New entry names continue upward from the highest existing name.
		int highestId = getHighestCommodityId(commodityImg);
		// Starts one below the range base because the loop increments before use: category 2,
		// sub-category 3 gives 20299999, so the first candidate is 20300000.
		int SNCounter = category * 10000000 + subCategory * 100000 - 1;
		List<Integer> existingSNs = getExistingSNs(commodityImg, category, subCategory);

		List<WzObjectTreeNode> newNodes = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			highestId++;

			WzSubProperty entry = new WzSubProperty(highestId + "", commodityImg, -1L, -1L);

			entry.addProperty(new WzNumberProperty("ItemId", entry, ids[i]));
			entry.addProperty(new WzNumberProperty("Count", entry, count));
			entry.addProperty(new WzNumberProperty("Price", entry, price));
			entry.addProperty(new WzNumberProperty("Period", entry, duration));
			entry.addProperty(new WzNumberProperty("Priority", entry, priority));
			entry.addProperty(new WzNumberProperty("Gender", entry, 2));
			entry.addProperty(new WzNumberProperty("OnSale", entry, onSale ? 1 : 0));

			if (classType >= 0) {
				entry.addProperty(new WzNumberProperty("Class", entry, classType));
			}

			// Skips SNs already taken in this range; adding each new SN to the list keeps later
			// entries in the same batch from reusing it.
			do {
				SNCounter++;
			} while (existingSNs.contains(SNCounter));
			existingSNs.add(SNCounter);

			entry.addProperty(new WzNumberProperty("SN", entry, SNCounter));

			commodityImg.addProperty(entry);

			// Nodes are built here but attached after the loop, so the tree model is notified only
			// once.
			newNodes.add(Util.buildNodes(commodityNode, entry, FileLoader.sorterCache.get()));
		}

		newNodes.forEach(newNode -> commodityNode.add(newNode));
		Editor.getTreeModel().nodeStructureChanged(commodityNode);
	}

	/**
	 * Natural ordering puts "10" after "9", so the last name is the numerically highest; an image
	 * with no properties or a non-numeric name throws.
	 */
	private static int getHighestCommodityId(WzImage commodityImg) {
		final List<String> allNames = new ArrayList<>(commodityImg.getProperties().size());
		commodityImg.getProperties().forEach(prop -> allNames.add(prop.getName()));
		allNames.sort(new NaturalOrderComparator());

		return Integer.parseInt(allNames.get(allNames.size() - 1));
	}

	/**
	 * Keeps only the SNs whose digits match the range: 20312345 / 10000000 = 2 is the category,
	 * and (20312345 % 10000000) / 100000 = 3 is the sub-category; every entry must have an SN
	 * property.
	 */
	private static List<Integer> getExistingSNs(WzImage commodityImg, int category, int subCategory) {
		List<Integer> allSNs = new ArrayList<>(commodityImg.getProperties().size());
		for (WzProperty entry : commodityImg.getProperties()) {
			WzSubProperty subProp = (WzSubProperty) entry;
			allSNs.add(((WzNumberProperty) subProp.getProperty("SN")).intValue());
		}

		for (Iterator<Integer> iter = allSNs.iterator(); iter.hasNext();) {
			int sn = iter.next();
			if (sn / 10000000 != category) {
				iter.remove();
				continue;
			}
			if ((sn % 10000000) / 100000 != subCategory) {
				iter.remove();
			}
		}

		return allSNs;
	}
}
