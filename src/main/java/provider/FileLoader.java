/*
 * Runs one daemon dispatcher thread, started in the static initializer, that drains a shared
 * deque. File entries go to WzLoader; single tree nodes and node lists go to BackgroundLoader, as
 * a partial load and a full load respectively. All of this work runs on a fixed daemon thread
 * pool. Producers put priority nodes and files at the front of the deque, put node lists at the
 * back, and notify the dispatcher. The same initializer builds the key-choice file filters.
 */
package provider;

import editor.Config;
import editor.nodes.WzImageTreeNode;

import java.io.File;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

import maple.provider.wz.MapleRegion;
import maple.provider.wz.WzKeys;

public class FileLoader implements Runnable {
	public static WzKeyInfoFileFilter[] wzEncFileFilters;
	/**
	 * One sorter per thread, read by BackgroundLoader on each pool thread.
	 */
	public static final ThreadLocal<Config.WzSorter> sorterCache = new ThreadLocal<>() {
		@Override
		protected Config.WzSorter initialValue() {
			return new Config.WzSorter();
		}
	};
	private static Deque<Object> fileQueue = new ConcurrentLinkedDeque<>();
	/**
	 * Volatile so that shutdown() on another thread is seen by the dispatcher loop.
	 */
	private static volatile boolean isRunning = true;
	
	// Start the loader thread and build the key file filters, including custom keys.
	static {
		Thread mainLoaderThread = new Thread(new FileLoader());
		mainLoaderThread.setDaemon(true);
		mainLoaderThread.start();
		
		List<CustomWzKeys> customKeys = CustomWzKeys.getCustomKeys();
		// Custom keys are read once, when this class initializes, so CustomWzKeys.load must run
		// earlier or only the six built-in filters exist. With two custom keys, the array length
		// is 8 and they sit at indexes 6 and 7.
		wzEncFileFilters = new WzKeyInfoFileFilter[6 + customKeys.size()];
		// A null key marks the automatic choice.
		wzEncFileFilters[0] = new WzKeyInfoFileFilter("Auto", null);
		wzEncFileFilters[1] = new WzKeyInfoFileFilter("Global (old)", WzKeys.getDefault(MapleRegion.GLOBAL));
		wzEncFileFilters[2] = new WzKeyInfoFileFilter("GMS/EMS/SEA/BMS/JMS/KMS", WzKeys.getDefault(MapleRegion.BMS));
		wzEncFileFilters[3] = new WzKeyInfoFileFilter("Classic", WzKeys.getDefault(MapleRegion.CLASSIC));
		wzEncFileFilters[4] = new WzKeyInfoFileFilter("SEA", WzKeys.getDefault(MapleRegion.SEA));
		wzEncFileFilters[5] = new WzKeyInfoFileFilter("SEA2", WzKeys.getDefault(MapleRegion.SEA2));
		
		for (int i = 0; i < customKeys.size(); i++) {
			CustomWzKeys keys = customKeys.get(i);
			
			wzEncFileFilters[6+i] = new WzKeyInfoFileFilter(keys.getName(), keys);
		}
	}
	
	private static class WzFileInfo {
		private final File file;
		private final WzKeys keyInfo;
		
		private WzFileInfo(File file, WzKeys keyInfo) {
			this.file = file;
			this.keyInfo = keyInfo;
		}
	}
	
	public static void priorityLoad(DefaultMutableTreeNode node) {
		// Pushed to the front so it is handled before any queued background lists.
		fileQueue.addFirst(node);
		
		// Notifies on the deque's own monitor, which is the one the dispatcher waits on.
		synchronized (FileLoader.fileQueue) {
			FileLoader.fileQueue.notifyAll();
		}
	}
	
	public static void loadInBackground(List<WzImageTreeNode> nodes) {
		fileQueue.add(nodes);
		
		synchronized (FileLoader.fileQueue) {
			FileLoader.fileQueue.notifyAll();
		}
	}
	
	public static void loadFile(File file, WzKeys keyInfo) {
		loadFile(new File[]{file}, keyInfo);
	}
	
	public static void loadFile(File[] files, WzKeys keyInfo) {
		// Pushing to the front in reverse keeps the given order: for a, b, c, the deque starts a,
		// b, c.
		int i = files.length-1;
		
		while (i >= 0) {
			fileQueue.addFirst(new WzFileInfo(files[i], keyInfo));
			i--;
		}
		
		synchronized (FileLoader.fileQueue) {
			FileLoader.fileQueue.notifyAll();
		}
	}
	
	/**
	 * Drops only pending entries; tasks already on the pool keep running.
	 */
	public static void clearQueue() {
		fileQueue.clear();
	}
	
	public static void shutdown() {
		// The dispatcher leaves its loop on its next check; shutdownNow then interrupts the pool
		// threads.
		isRunning = false;
		
		synchronized (fileQueue) {
			fileQueue.notifyAll();
		}
	}
	
	@Override
	public void run() {
		int numCores = Runtime.getRuntime().availableProcessors();
		// -1 means one thread per core; other values are clamped to between 1 and the core count,
		// so 0 becomes 1 and 16 on 8 cores becomes 8. A missing or non-numeric value throws and
		// ends this thread.
		int loaderThreads = Integer.parseInt(Config.props.getProperty("loaderThreads"));
		
		if (loaderThreads == -1) {
			loaderThreads = numCores;
		} else {
			loaderThreads = Math.min(Math.max(loaderThreads, 1), numCores);
		}
		
		ExecutorService exs = Executors.newFixedThreadPool(loaderThreads, r -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		});
		
		while (isRunning) {
			// poll returns null on an empty deque, and null matches none of the instanceof checks
			// below.
			Object toLoad = fileQueue.poll();
			
			if (toLoad instanceof WzFileInfo) {
				WzFileInfo fileInfo = (WzFileInfo) toLoad;
				
				File file = fileInfo.file;
				
				// Directories are skipped without loading.
				if (file != null && !file.isDirectory()) {
					System.out.println("Loading file : " + file.getAbsolutePath());
					
					exs.execute(new WzLoader(file, fileInfo.keyInfo));
				}
			} else {
				if (toLoad instanceof DefaultMutableTreeNode) {
					// A single node gets a partial load, which keeps the file open and does no
					// done-loading steps.
					exs.execute(new BackgroundLoader(Collections.singletonList((WzImageTreeNode) toLoad), false));
				} else {
					if (toLoad instanceof List) {
						exs.execute(new BackgroundLoader((List<WzImageTreeNode>) toLoad, true));
					}
				}
			}

			try {
				// Waits only when nothing is queued, for at most two minutes, or until a
				// producer's notifyAll.
				if (fileQueue.isEmpty()) {
					synchronized (fileQueue) {
						fileQueue.wait(120_000);
					}
				}
			} catch (InterruptedException ie) {}
		}
		
		exs.shutdownNow();
	}
	
	/**
	 * Accepts directories and any .wz or .img file regardless of case; the key is only carried
	 * along for the loader.
	 */
	public static class WzKeyInfoFileFilter extends FileFilter {
		private final String name;
		private final WzKeys keyInfo;
		
		public WzKeyInfoFileFilter(String name, WzKeys keyInfo) {
			this.name = name;
			this.keyInfo = keyInfo;
		}
		
		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			} else {
				String filename = f.getName().toLowerCase();
				
				if (filename.endsWith(".wz") || filename.endsWith(".img")) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		@Override
		public String getDescription() {
			return name;
		}
		
		public WzKeys getKeyInfo() {
			return keyInfo;
		}
	}
}
