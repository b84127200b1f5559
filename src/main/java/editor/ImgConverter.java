/*
 * Rewrites parsed image trees. fixImages resolves canvas _inlink and _outlink entries by copying
 * in the linked canvas and dropping the link, and it also drops _hash entries. deduplicateImages
 * swaps repeated canvases for UOL references to their first occurrence. removeUselessNodes and
 * fixMob strip or reshape info nodes, but only when the target version is at or below
 * WZ_LINKS_VERSION. Link lookups share two helpers: getInlinkedCanvas walks inside one image, and
 * getOutlinkedImage finds an image in the same file. Canvases that change are marked dirty, and
 * properties that are added are flagged as new.
 */
package editor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import maple.provider.wz.WzImage;
import maple.provider.wz.WzObject;
import maple.provider.wz.WzString;
import maple.provider.wz.WzUtil;
import maple.provider.wz.property.WzCanvasProperty;
import maple.provider.wz.property.WzNumberProperty;
import maple.provider.wz.property.WzProperty;
import maple.provider.wz.property.WzSubProperty;
import maple.provider.wz.property.WzUOLProperty;

public class ImgConverter {

	/**
	 * Returns true if any canvas under parent changed. Non-canvas containers are searched
	 * recursively, but the children of a canvas are only scanned for link and hash entries, not
	 * searched deeper.
	 */
	public static boolean fixImages(WzImage img, WzSubProperty parent) {
		// Chooses between an error dialog and a stderr line for inlinks that cannot be resolved.
		boolean popup = Config.getBoolean("popupOnInvalidInlink", true);
		boolean ret = false;
		if (parent instanceof WzCanvasProperty) {
			WzCanvasProperty canvas = (WzCanvasProperty) parent;
			if (canvas.getProperties() != null) {
				int originalPropertyCount = canvas.getProperties().size();
				// An explicit iterator lets matched entries be removed in the middle of the walk.
				Iterator<WzProperty> iter = canvas.getProperties().iterator();
				while (iter.hasNext()) {
					WzProperty cur = iter.next();
					if (cur.getName().equals("_inlink")) {
						// The link value must be a WzNumberProperty holding a WzString; anything
						// else throws ClassCastException.
						WzString link = (WzString) ((WzNumberProperty) cur).getValue();
						WzCanvasProperty linked = getInlinkedCanvas(img, link.string);
						if (linked != null) {
							canvas.copyFromLinked(linked);
							iter.remove();
							ret = true;
						} else if (popup) {
							Editor.showError("<html>Invalid Inlink found :<br>Location : " + cur.getFullPath() + "<br>Link to : " + link.string + "</html>");
						} else {
							System.err.println("Invalid inlink - Location : " + cur.getFullPath() + ", Links to : " + link.string);
						}
					} else if (cur.getName().equals("_outlink")) {
						WzString link = (WzString) ((WzNumberProperty) cur).getValue();
						WzImage targetImg = getOutlinkedImage(img, link.string);
						if (targetImg != null) {
							// Cuts the image's own path off the link. For example, if the image
							// path without ".wz" is "Mob/100.img" (11 characters), the link
							// "Mob/100.img/stand/0" becomes "stand/0"; the +1 skips the slash.
							// Outlinks that cannot be resolved stay in place without any message.
							int imgNameLength = targetImg.getFullPath().toLowerCase().replace(".wz", "").length();
							String internalPath = link.string.substring(imgNameLength + 1);
							WzCanvasProperty target = getInlinkedCanvas(targetImg, internalPath);
							if (target != null) {
								canvas.copyFromLinked(target);
								iter.remove();
								ret = true;
							}
						}
					} else if (cur.getName().equals("_hash")) {
						iter.remove();
						ret = true;
					}
				}
				// Dirtiness is added once per canvas whose entry count changed, and it is skipped
				// when isOnlyDirty() already holds.
				if (canvas.getProperties().size() != originalPropertyCount && !canvas.isOnlyDirty()) {
					canvas.addDirtiness(1);
				}
				return ret;
			}
		} else {
			if (parent.getProperties() != null) {
				for (WzProperty cur : parent.getProperties()) {
					if (cur instanceof WzSubProperty) {
						if (fixImages(img, (WzSubProperty) cur)) {
							ret = true;
						}
					}
				}
			} else return ret;
		}
		return ret;
	}

	/**
	 * Returns how many canvases were replaced. The map keys canvases by WzCanvasProperty's own
	 * equality, and the first equal canvas met in depth-first order becomes the shared target.
	 * createdSet spans the whole image.
	 */
	public static int deduplicateImages(WzImage img) {
		Map<WzCanvasProperty, WzCanvasProperty> map = new HashMap<>();
		Set<String> createdSet = new HashSet<>();
		return deduplicateRecursive(img, map, createdSet);
	}

	private static int deduplicateRecursive(WzSubProperty parent, Map<WzCanvasProperty, WzCanvasProperty> map, Set<String> createdSet) {
		int ret = 0;
		WzProperty curProp;
		List<WzProperty> properties = parent.getProperties();
		if (properties != null) {
			for (int i = 0; i < properties.size(); i++) {
				curProp = properties.get(i);
				if (curProp instanceof WzSubProperty) {
					if (curProp instanceof WzCanvasProperty) {
						WzCanvasProperty canvas = (WzCanvasProperty) curProp;
						// Returns null for a first occurrence, which is kept, and returns the
						// earlier canvas for each later equal one.
						WzCanvasProperty targetCanvas = map.putIfAbsent(canvas, canvas);
						if (targetCanvas != null) {
							String uolPath = WzUtil.createUOLPath(curProp, targetCanvas);
							// For 1x1 RGBA4 targets, a UOL is made only if its path is under 14
							// characters, such as "../0", or if that exact path was already used.
							// A path like "../../stand/0/0" (15 characters) leaves the duplicate
							// in place.
							if (targetCanvas.getOriginalWidth() == 1 && targetCanvas.getOriginalHeight() == 1 && targetCanvas.getOriginalImageFormat() == WzCanvasProperty.ImageFormat.RGBA4 && !createdSet.contains(uolPath)) { // Check for annoying 1x1 RGBA4 images
								if (uolPath.length() >= 14) {
									continue;
								}
								createdSet.add(uolPath);
							}
							WzUOLProperty uol = new WzUOLProperty(curProp.getName(), parent, uolPath);
							uol.setIsNew(true);
							// Replacing by index keeps the list size the same, so the loop index
							// stays valid.
							properties.set(i, uol);
							if (!canvas.isOnlyDirty()) canvas.addDirtiness(1);
							ret += 1;
						}
					} else {
						ret += deduplicateRecursive((WzSubProperty) curProp, map, createdSet);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the first WzImage reached while walking the segments after the file name, so any
	 * segments inside the image are ignored. For example, in file "Mob.wz", the path
	 * "Mob/100.img/stand/0" returns image "100.img". The result is null if the first segment is
	 * not the owning file's name, or if a segment is missing or is not a container.
	 */
	public static WzImage getOutlinkedImage(WzImage fromImage, String path) {
		// replace removes every ".wz" in the name, not only a trailing one.
		String filename = fromImage.getWzFile().getFile().getName().replace(".wz", "");
		String[] paths = path.split("/");
		if (!paths[0].equals(filename)) {
			return null;
		}

		WzProperty next;
		WzSubProperty cur = fromImage.getWzFile().getRootDirectory();
		for (int i = 1; i < paths.length; i++) {
			next = cur.getProperty(paths[i]);
			if (next instanceof WzImage) {
				return (WzImage) next;
			}
			if (next instanceof WzSubProperty) {
				cur = (WzSubProperty) next;
			} else return null;
		}
		return null;
	}

	/**
	 * Follows "/" segments from img. A UOL on the way ends the walk, and any remaining segments
	 * are ignored. Returns null if a segment is missing or is not a container, or if the path
	 * ends at a container that is not a canvas.
	 */
	public static WzCanvasProperty getInlinkedCanvas(WzImage img, String path) {
		WzSubProperty start = img;
		
		String curPath;
		WzObject target;
		WzProperty nextProp;
		
		String[] paths = path.split("/");
		for (int i = 0; i < paths.length; i++) {
			curPath = paths[i];
			if (start == null) {
				return null;
			}

			nextProp = start.getProperty(curPath);
			if (nextProp instanceof WzUOLProperty) {
				// The UOL chain is resolved with null as the second argument. A null result comes
				// back as null, because the canvas check below accepts it.
				target = WzUtil.resolveUOLChain((WzUOLProperty) nextProp, null);
				if (target instanceof WzCanvasProperty || target == null) {
					return (WzCanvasProperty) target;
				}
				System.err.println("Inlink pointing to non-canvas UOL : Location : " + nextProp.getFullPath() + ", Path : " + target.getFullPath());
				return null;
			} else if (nextProp instanceof WzSubProperty) {
				start = (WzSubProperty) nextProp;
			} else return null;
		}

		return start instanceof WzCanvasProperty ? (WzCanvasProperty) start : null;
	}

	/**
	 * Returns false only when "component" was found; in that case "componentNPC" is removed with
	 * it. Every info child whose name starts with "illustration" is removed either way. Versions
	 * above WZ_LINKS_VERSION leave the image untouched and return true.
	 */
	public static boolean removeUselessNodes(WzImage img, int toVer) {
		boolean ret = true;
		if (toVer <= Config.WZ_LINKS_VERSION) {
			WzObject node = img.getProperty("info");
			if (node instanceof WzSubProperty) {
				WzSubProperty infoNode = (WzSubProperty) node;
				WzObject oldCombatMonster = infoNode.getProperty("component");
				if (oldCombatMonster != null) {
					infoNode.removeProperty("component");
					infoNode.removeProperty("componentNPC");
					ret = false;
				}
				List<WzProperty> illustrationProps = infoNode.getPropertiesStartingWith("illustration");
				for (WzProperty cur : illustrationProps) {
					infoNode.removeProperty(cur);
				}
			}
		}
		return ret;
	}
	/**
	 * Always returns true. Moves the properties of each numbered info/attack/N child into
	 * attack(N+1)/info, then removes info/attack entirely, including entries that could not be
	 * moved. Finally it adds PDDamage and MDDamage when they are missing.
	 */
	public static boolean fixMob(WzImage img, int toVer) {
		boolean ret = true;
		if (toVer <= Config.WZ_LINKS_VERSION) {
			WzObject node = img.getProperty("info");
			if (node instanceof WzSubProperty) {
				WzSubProperty infoNode = (WzSubProperty) node;
				// If "attack" is present, it must be a container or the cast throws.
				WzSubProperty attackInfoNode = (WzSubProperty) infoNode.getProperty("attack");
				WzSubProperty copyToInfo;
				WzSubProperty copyTo;
				WzProperty curProp;
				if (attackInfoNode != null) {
					if ((attackInfoNode.getProperties() != null)) {
						for (WzProperty curAttackInfoProp : attackInfoNode.getProperties()) {
							if (curAttackInfoProp instanceof WzSubProperty && ((WzSubProperty) curAttackInfoProp).getProperties() != null) {
								try {
									// info/attack/N moves into attack(N+1)/info
									int attackIndex = Integer.parseInt(curAttackInfoProp.getName());
									// For example, info/attack/0 moves into the info node of
									// top-level "attack1".
									copyTo = (WzSubProperty) img.getProperty("attack" + (attackIndex + 1));
									if (copyTo != null) {
										copyToInfo = (WzSubProperty) copyTo.getProperty("info");
										if (copyToInfo != null) {
											Iterator<WzProperty> iter = ((WzSubProperty) curAttackInfoProp).getProperties().iterator();
											while (iter.hasNext()) {
												curProp = iter.next();
												// Added, removed from the old list, then
												// re-parented, so each property is moved rather than
												// copied.
												copyToInfo.addProperty(curProp);
												iter.remove();
												curProp.setParent(copyToInfo);
											}
										}
									}
								} catch (NumberFormatException e) {
									// Children with non-numeric names are reported and skipped,
									// and they are still deleted along with info/attack.
									System.err.println("Error formatting info/attack node name \"" + curAttackInfoProp.getName() + "\" in img " + img.getName() + ".");
								}
							}
						}
					}
					infoNode.removeProperty("attack");
				}
				if (infoNode.getProperty("PDDamage") == null) createDefenseProperty(infoNode, "PDDamage");
				if (infoNode.getProperty("MDDamage") == null) createDefenseProperty(infoNode, "MDDamage");
			}
		}
		return ret;
	}

	private static void createDefenseProperty(WzSubProperty infoNode, String name) {
		WzNumberProperty levelProp = (WzNumberProperty) infoNode.getProperty("level");
		if (levelProp != null) {
			int level = (int) levelProp.getValue();
			// whole-number multiplier between 1 and 10
			float newDefMod = (int) Math.max(Math.min((float) (level - 20) / 100f, 10f), 1f);
			addNewProperty(infoNode, new WzNumberProperty(name, infoNode, (int) (level * newDefMod)));
		} else {
			// Without a level entry, the defense value defaults to 0.
			addNewProperty(infoNode, new WzNumberProperty(name, infoNode, 0));
		}
	}

	private static void addNewProperty(WzSubProperty parent, WzProperty newProp) {
		newProp.setIsNew(true);
		parent.addProperty(newProp);
	}
}
