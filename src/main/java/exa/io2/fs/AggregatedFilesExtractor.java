/*
 * Command-line tool that copies the files held in aggregate generations back out as plain files.
 * It walks the data directory's build tree breadth-first to collect every directory named "slots".
 * It opens each one as an aggregated WormFS and walks its listing breadth-first, recreating
 * directories and piping file contents to disk. Files already present under the slot are skipped,
 * and counts of extracted and skipped files and bytes are printed at the end.
 */
package exa.io2.fs;

import exa.io2.FileByteWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class AggregatedFilesExtractor {

	public static void main(String[] args) throws IOException {

		// Only one or two arguments are accepted; anything else prints usage and returns without
		// doing any work.
		if (args.length < 1 || args.length > 2) {
			System.out.println("Usage: exa.io2.fs.AggregatedFilesExtractor DATADIR [TARGET]");
			System.out.println("       extract files from the aggregated generations to proper location in DATADIR by default");
			System.out.println("       an alternative directory TARGET may be specified");
			System.out.println("       Don't forget to:");
			System.out.println("       - stop CV instance before running extraction");
			System.out.println("       - remove all awormfsgen* files from DATADIR afterwards");
			return;
		}

		String datadir = args[0];
		String prefix = null;
		// A null prefix means files are extracted back into each slot directory itself.
		if (args.length > 1) prefix = args[1];

		File folder = new File(datadir);
		if (!folder.exists() || !folder.isDirectory() || !folder.canRead()) {
			System.out.println("[error]\tcan't open CloudView data directory root " + datadir + " for reading");
			return;
		}

		ArrayList<String> slots = new ArrayList<String>();
		LinkedList<File> directories = new LinkedList<File>();
		// The search starts from the build subdirectory, not the data directory root.
		folder = new File(datadir + "/build");
		if (!folder.exists() || !folder.isDirectory()) {
			System.out.println("[error]\t" + datadir + " doesn't seem to be a CloudView data directory root: can't find subdirectory build");
			return;
		}

		directories.add(folder);
		// Breadth-first walk over a queue: a directory named "slots" is recorded and not descended
		// into, and any other directory is queued at the end.
		while (!directories.isEmpty()) {
			File directory = directories.poll();
			for (File file: directory.listFiles()) {
				if (file.isDirectory()) {
					if (file.getName().equals("slots")) {
						slots.add(file.getAbsolutePath());
					} else {
						directories.addLast(file);
					}
				}
			}
		}

		if (slots.isEmpty()) {
			System.out.println("[error]\t" + datadir + " doesn't seem to be a CloudView data directory root: can't find any subdirectory slots");
			return;
		}

		System.out.println("[info]\tfound " + slots.size() + " slots subdirectories");

		long extractedFiles = 0;
		long extractedBytes = 0;
		long skippedFiles = 0;
		long skippedBytes = 0;

		for (String slot: slots) {

			System.out.println("[info]\tprocessing " + slot);
			// The cast to AggregatedWormFS throws ClassCastException if the factory returns
			// another type for this URI.
			AggregatedWormFS fss = (AggregatedWormFS)WormFSFactory.get("file://" + slot + "#aggregated=true", true);

			LinkedList<String> paths = new LinkedList<String>();
			// The listing walk starts at the aggregate's root, and subdirectory paths are queued
			// breadth-first.
			paths.add("/");

			String target = slot;
			if (prefix != null) {
				File s = new File(slot);
				// Only the slot's parent directory name is kept, so for example slot
				// /d/build/a/b/u1/slots with prefix /out becomes /out/build/index-unit/u1/slots.
				target = prefix + "/build/index-unit/" + s.getParentFile().getName() + "/slots";
				new File(target).mkdirs();
			}

			while (!paths.isEmpty()) {
				for(WormFSDEntry entry: fss.list(paths.poll())) {
					// Invalid entries are only logged; they are still handled below as a directory
					// or a file.
					if (entry.isInvalid()) {
						System.out.println("[warn]\tinvalid entry " + entry.path + " (size " + entry.size + ")");
					}
					if (entry.isDirectory()) {
						// entry.path is appended directly to target, so it is used as a path under
						// it.
						String targetPath = target + entry.path;
						File directory = new File(targetPath);
						if (!directory.exists()) {
							System.out.println("[info]\tcreating directory " + targetPath);
							directory.mkdirs();
						}
						paths.addLast(entry.path);
					} else {							
						// Existence is checked under the slot even when a separate target is
						// given.
						if (new File(slot + entry.path).exists()) {
							System.out.println("[info]\tskipping " + entry.path + " (size " + entry.size + ")");
							skippedBytes += entry.size;
							skippedFiles++;
						} else {
							System.out.println("[info]\textracting " + target + entry.path + " (size " + entry.size + ")");
							WormFSReader reader = fss.openFile(entry.path);
							FileByteWriter writer = new FileByteWriter(target + entry.path);
							// pipeBytes returns the number of bytes copied, which feeds the byte
							// total; an IOException at any step ends the whole run.
							extractedBytes += reader.pipeBytes(writer);
							extractedFiles++;
							writer.flush();
							writer.close();
							reader.close();
						}
					}
				}
			}
		}

		// The totals cover all slots.
		System.out.println("[info]\textracted " + extractedFiles + " files, " + extractedBytes + " bytes");
		System.out.println("[info]\tskipped " + skippedFiles + " files, " + skippedBytes + " bytes");
	}
}
