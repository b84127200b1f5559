/*
 * Keeps a static list of named encryption keys read from a text file and hands out copies, so
 * callers never receive the stored instances. The region defaults plus these custom keys form the
 * ordered key list that getDefaultKeys returns.
 */
package provider;

import editor.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import maple.provider.wz.MapleRegion;
import maple.provider.wz.WzKeys;

public class CustomWzKeys extends WzKeys {
	private static final List<CustomWzKeys> customKeys = new ArrayList<>();
	
	private final String name;
	
	private CustomWzKeys(String name, byte[] key, byte[] iv) {
		// The parent constructor takes the IV first and the key second, the reverse of this
		// constructor's parameters.
		super(iv, key);
		
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public static List<CustomWzKeys> getCustomKeys() {
		// Each call builds new instances from the stored name, key and IV.
		return customKeys.stream().map(ck -> new CustomWzKeys(ck.getName(), ck.getKey(), ck.getIv())).collect(Collectors.toList());
	}
	
	public static CustomWzKeys getByName(String name) {
		// The name match ignores case, and null is returned when no key matches; with duplicate
		// names, findAny may return any one of them.
		CustomWzKeys keys = customKeys.stream().filter(ck -> ck.getName().equalsIgnoreCase(name)).findAny().orElse(null);
		
		if (keys != null) {
			keys = new CustomWzKeys(keys.getName(), keys.getKey(), keys.getIv());
		}
		return keys;
	}
	
	public static WzKeys[] getDefaultKeys() {
		List<WzKeys> ret = new ArrayList<>();
		
		ret.add(WzKeys.getDefault(MapleRegion.GLOBAL));
		// Custom keys go right after the GLOBAL default and before BMS, SEA and SEA2; CLASSIC is
		// not in this list.
		ret.addAll(getCustomKeys());
		ret.add(WzKeys.getDefault(MapleRegion.BMS));
		ret.add(WzKeys.getDefault(MapleRegion.SEA));
		ret.add(WzKeys.getDefault(MapleRegion.SEA2));
		
		return ret.toArray(i -> new WzKeys[i]);
	}
	
	/**
	 * A missing file is ignored silently. Each line must read name,keyHex,ivHex: the name is not
	 * trimmed, and a line with fewer than three fields throws. Keys are appended, so loading twice
	 * duplicates them.
	 */
	public static void load(String filename) throws IOException {
		File f = new File(filename);
		
		if (!f.exists()) {
			return;
		}
		
		try (Stream<String> lines = Files.lines(Path.of(filename))) {
			customKeys.addAll(lines.map(s -> {
				String[] splitted = s.split(",");
				
				return new CustomWzKeys(splitted[0], Util.hexStringToBytes(splitted[1].trim()), Util.hexStringToBytes(splitted[2].trim()));
			}).collect(Collectors.toList()));
		}
	}
}
