/*
 * Extracts zip and gzip-compressed tar archives, deletes directory trees, finds files by name and
 * copies trees. Each method that takes a SubMonitor makes one from a no-op monitor when given
 * null, and reports progress through it. Both extractors pass every entry name through
 * resolveEntry, so no entry is written outside the output directory. They measure progress in
 * compressed bytes read from the archive file. A cancelled extraction ends by calling delete on
 * the whole output directory, root included.
 */
package com.samsung.artik.ide.core.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FileUtils {
	
	/**
	 * Deletes the entire folder including the root folder 
	 */
	public static void delete(File file, SubMonitor sm) throws Exception {
		if (sm == null) sm = SubMonitor.convert(new NullProgressMonitor());
		
		sm.subTask("Deleting " + file.getAbsolutePath());
		// The budget equals the number of entries that doDelete will remove, so each successful
		// deletion reports exactly one unit of work.
		sm.setWorkRemaining(calculateWork(file));
		
		doDelete(file, sm);
	}
	
	/**
	 * Depth-first: children are removed before their directory, because a non-empty directory
	 * can't be deleted. A symbolic link is removed itself, never what it points to. Stops at the
	 * first failure and leaves the rest in place.
	 */
	private static void doDelete(File file, SubMonitor sm) throws Exception {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			for (File child : file.listFiles()) {
				// A child that is a symbolic link to a directory also takes this branch, but the
				// recursive call deletes only the link.
				if (child.isDirectory()) {
					doDelete(child, sm);
				}
				else {
					if (child.delete()) {
						sm.worked(1);
					}
					else {
						throw new Exception("Failed to delete " + child.getAbsolutePath());
					}
				}
			}
		}
		if (file.delete()) {
			sm.worked(1);
		}
		else {
			throw new Exception("Failed to delete " + file.getAbsolutePath());
		}
	}
	
	/**
	 * Counts the entries doDelete will remove, the given one included. A directory holding two
	 * files and one subdirectory with one file gives 1 + 2 + (1 + 1) = 5. A symbolic link to a
	 * directory counts as one, as in doDelete.
	 */
	private static int calculateWork(File file) throws Exception {
		int work = 1; // +1 for this folder/file
		
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			for (File child : file.listFiles()) {
				if (child.isDirectory()) {
					work += calculateWork(child);
				}
				else {
					work += 1;
				}
			}
		}
		return work;
	}
	
	/**
	 * Unzips the archive file given to the specified directory.
	 */
	public static void unzip(File zip, File outputDirectory, SubMonitor sm) throws Exception {
		if (sm == null) sm = SubMonitor.convert(new NullProgressMonitor());
	    ZipInputStream zis = null;
	    try {
		    FileInputStream is = new FileInputStream(zip.getCanonicalFile());
		    FileChannel channel = is.getChannel();
		    // The channel position tracks how many compressed bytes the buffered stream has pulled
		    // from disk. Progress is the growth of that position per entry, not the size of the
		    // extracted data.
		    long lastPosition = channel.position();
		    
		    sm.subTask("Extracting " + zip.getAbsolutePath());
		    sm.setWorkRemaining((int)channel.size());
		     
		    zis = new ZipInputStream(new BufferedInputStream(is));
		    ZipEntry nextEntry;
		     
		    byte[] buff = new byte[10000];
		    // Cancellation is checked once per entry, so an entry already being written finishes
		    // first.
		    while ((nextEntry = zis.getNextEntry()) != null && !sm.isCanceled()) {
		       FileOutputStream fos = null;
		       if (nextEntry.isDirectory()) {
		          File dir = resolveEntry(outputDirectory, nextEntry.getName());
		          dir.mkdirs();
		       }
		       else {
		          File f = resolveEntry(outputDirectory, nextEntry.getName());
				  // Parent directories are created here because an archive need not list directory
				  // entries before the files inside them.
				  if(!f.getParentFile().exists())
				       f.getParentFile().mkdirs();
		          try {
		             fos = new FileOutputStream(f);
		             int cnt;
		             while ((cnt = zis.read(buff)) != -1) {
		                fos.write(buff,0,cnt);
		             }
		             zis.closeEntry();
		          }
		          finally {
		             if (fos != null) {
		            	 fos.close();
		             }
		          }
		       }
		       
		       // Because of buffering, the position moves in chunks, so some entries report zero
		       // and others report several entries' worth of bytes.
		       int w = (int)(channel.position()-lastPosition);
		       sm.worked(w);
		       lastPosition = channel.position();
		     }

		    if (sm.isCanceled()) {
			    // This removes the output directory itself and anything it held before extraction,
			    // not only the extracted entries.
			    delete(outputDirectory, null);
		    }
	    }
	    finally {
	    	if (zis != null) zis.close();
	    }
	}

	/**
	 * Follows the same flow as unzip for a gzip-compressed tar, and also handles symbolic links,
	 * modification times and the execute permission taken from each entry's header.
	 */
	public static void untar(File tar, File outputDirectory, SubMonitor sm) throws Exception {
		if (sm == null) sm = SubMonitor.convert(new NullProgressMonitor());
		TarArchiveInputStream tis = null;
		FileInputStream is = null;
		
	    try {
		    is = new FileInputStream(tar.getCanonicalFile());
		    FileChannel channel = is.getChannel();
		    long lastPosition = channel.position();

		    sm.subTask("Extracting " + tar.getAbsolutePath());
		    sm.setWorkRemaining((int)channel.size());
		     
		    tis = new TarArchiveInputStream(new GZIPInputStream(is));
		    TarArchiveEntry nextEntry;
		     
		    byte[] buff = new byte[10000];
		    while ((nextEntry = (TarArchiveEntry)tis.getNextEntry()) != null && !sm.isCanceled()) {
		       FileOutputStream fos = null;
		       if (nextEntry.isDirectory()) {
		          File dir = resolveEntry(outputDirectory, nextEntry.getName());
		          dir.mkdirs();
		       }
		       else {
		          File f = resolveEntry(outputDirectory, nextEntry.getName());
				  if(!f.getParentFile().exists())
				       f.getParentFile().mkdirs();
				  if (nextEntry.isSymbolicLink()) {
					  Path link = Paths.get(f.getAbsolutePath());
					  // The target is stored as given, so a relative target is resolved against
					  // the link's directory. The check below resolves it the same way, so a link
					  // out/a/l with target ../../x is rejected because it normalizes to a path
					  // beside out rather than inside it.
					  Path target = Paths.get(nextEntry.getLinkName());
					  Path base = outputDirectory.getAbsoluteFile().toPath().normalize();
					  if (!link.getParent().resolve(target).normalize().startsWith(base)) {
						  throw new IOException("Archive link points outside of output directory: " + nextEntry.getName());
					  }
					  Files.createSymbolicLink(link, target);
				  }
				  else {
				      try {
				         fos = new FileOutputStream(f);
				         int cnt;
				         while ((cnt = tis.read(buff)) != -1) {
				            fos.write(buff,0,cnt);
				         }
				      }
				      finally {
				         if (fos != null) {
				        	 fos.close();
				         }
				      }
				  }
				  f.setLastModified(nextEntry.getLastModifiedDate().getTime());
				  int mode = nextEntry.getMode();
				  // owner-executable bit; executable for everyone only if others may execute too
				  if ((mode & 0100) > 0) {
					  f.setExecutable(true, (mode & 0001) == 0);
				  }
		       }
		       
		       int w = (int)(channel.position()-lastPosition);
		       sm.worked(w);
		       lastPosition = channel.position();
		     }

		    if (sm.isCanceled()) {
			    delete(outputDirectory, null);
		    }
	    }
	    finally {
	    	// Closing the tar stream also closes the gzip and file streams beneath it. The raw
	    	// file stream is closed directly only when the tar stream was never created.
	    	if (tis != null) tis.close();
	    	else if (is != null) is.close();
	    }
	}
	
	/**
	 * Both paths are made canonical, which resolves .. and symbolic links, before they are
	 * compared. Path.startsWith matches whole name elements, so the name ../out2/x under /tmp/out
	 * gives /tmp/out2/x and fails, even though its text begins with /tmp/out. The returned File is
	 * the non-canonical one.
	 */
	private static File resolveEntry(File outputDirectory, String name) throws IOException {
		File f = new File(outputDirectory, name);
		Path base = outputDirectory.getCanonicalFile().toPath();
		if (!f.getCanonicalFile().toPath().startsWith(base)) {
			throw new IOException("Archive entry outside of output directory: " + name);
		}
		return f;
	}

	/**
	 * Finds all files with the specified name in the directory given.
	 * Walks with no depth limit and without following symlinks. With skipSubTree, a match skips
	 * the not-yet-visited entries of the same directory, subdirectories included.
	 * 
	 * @param rootDir directory to search
	 * @param filename filename to search for
	 * @param skipSubTree if true, the remaining entries of the directory containing a found file will not be searched
	 * @return a collection of all files with the specified name
	 * 
	 */
	public static Collection<File> findFiles(IPath rootDir, final String filename, final boolean skipSubTree) throws IOException {
		final Collection<File> files = new ArrayList<File>();
		Files.walkFileTree(rootDir.toFile().toPath(), EnumSet.noneOf(FileVisitOption.class),
			    Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {

			@Override 
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if (file.toFile().getName().equals(filename)) {
					files.add(file.toFile());
					return skipSubTree ? FileVisitResult.SKIP_SIBLINGS : FileVisitResult.CONTINUE;
				}
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
				// Unreadable entries are skipped rather than aborting the walk.
				return FileVisitResult.CONTINUE;
			}
		}); 

		return files;
	}

	/**
	 * Overwrites dest if it exists. Both streams are closed by try-with-resources even when a read
	 * or write fails.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
			byte buffer[] = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}
	}
	/**
	 * The filter applies only to the children listed in each directory, so from itself is never
	 * filtered. A directory the filter rejects is skipped with its whole subtree. When from is a
	 * file, it is copied straight to to, so to must name the target file, not its directory.
	 */
	public static void copyTree(File from, File to, FileFilter filter) throws IOException {
		if (!from.exists()) throw new IOException(from.getAbsolutePath() + " doesn't exist");
		if (from.isDirectory()) {
			to.mkdirs();
			for (File file : from.listFiles(filter)) {
				File dest = new File(to, file.getName());
				copyTree(file, dest, filter);
			}
		}
		else {
			copyFile(from, to);
		}
	}

	
}
