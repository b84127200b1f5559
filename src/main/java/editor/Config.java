/*
 * Loads editor settings from config.props into one shared static Properties object, and when the
 * file is missing it fills in a default set of keys and writes them back. getBoolean reads a key
 * and falls back to a caller default, so until load has run every lookup returns that default. The
 * class also holds build-wide constants and a tree-node comparator that orders nodes by the names
 * of their WzObject user objects.
 */
package editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.WzObject;

import provider.NaturalOrderComparator;

public class Config {
	public  static final int     WZ_LINKS_VERSION = 156;
	public  static final boolean GIMPED          = true;
	public  static       boolean CACHE_NAMES     = true;
	
	/**
	 * A relative name, so the file is read from and written to the process's working directory.
	 */
	private static final String      configFilename = "config.props";
	public  static       Properties  props          = new Properties();
	/**
	 * Properties.store writes this text as comment lines at the top of the saved file.
	 */
	private static       String      COMMENTS       = "loaderThreads : Number of threads to use to concurrently load .wz files, set to 1 for a hard drive. (-1 = same as number of cpu cores)\r\n" + 
			"#useDeferredLoading : false = Loads entire file at once (takes longer). true = Only loads list of sub-nodes, loads the rest when needed.#" + 
			"imgPreview : Whether or not selecting an unloaded node should force it to load and show a preview.";
	
	public static void load(){
		try (FileInputStream in = new FileInputStream(new File(configFilename))) {
			props.load(in);
		} catch(FileNotFoundException e){
			// Only a missing file triggers the defaults. On any other read error, props keeps
			// whatever it had loaded, and lookups fall back to the callers' defaults.
			createDefault();
		} catch(IOException e){
			System.err.println("Couldn't read config file \"" + configFilename + "\".");
			e.printStackTrace();
		}
	}
	
	private static void createDefault(){
		props.setProperty("loaderThreads",           "-1");
		props.setProperty("useDeferredLoading",      "true");
		props.setProperty("imgPreview",              "true");
		props.setProperty("loadStringWz",            "true");
		props.setProperty("fixImportedLinks",        "true");
		props.setProperty("createStringOnImport",    "true");
		props.setProperty("popupOnInvalidInlink",    "true");
		
		save();
	}
	
	public static void save(){
		try (FileOutputStream out = new FileOutputStream(new File(configFilename))) {
			props.store(out, COMMENTS);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any stored value other than "true" (in any letter case) reads as false. def is used only
	 * when the key is absent.
	 */
	public static boolean getBoolean(String name, boolean def){
		String ret = props.getProperty(name);
		return ret != null ? Boolean.parseBoolean(ret) : def;
	}

	/**
	 * Sorts tree nodes by lowercased object name and leaves the ordering itself to
	 * NaturalOrderComparator. Every compared node must hold a WzObject as its user object, or the
	 * cast throws.
	 */
	public static class WzSorter implements Comparator<DefaultMutableTreeNode>{
		private static final Pattern wzSortPattern = Pattern.compile("\\d+");
		private static Comparator<String> comparator = new NaturalOrderComparator();
		private final Matcher matcher = wzSortPattern.matcher("");

		@Override
		public int compare(DefaultMutableTreeNode node1, DefaultMutableTreeNode node2) {
			WzObject obj1 = ((WzObject) node1.getUserObject());
			WzObject obj2 = ((WzObject) node2.getUserObject());
			return comparator.compare(obj1.getName().toLowerCase(), obj2.getName().toLowerCase());
		}
	}
}
