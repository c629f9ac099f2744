/*
 * Tests ZipProcessor against real files in a temporary folder. One test builds a zip with a
 * directory entry, a nested file and a top-level file, extracts it into a folder that does not
 * exist yet, and checks the contents. It then expects a non-zip file to be refused. The other test
 * checks that fixMapFile writes the value 136 at offset 28 of the map file produced by
 * MapsforgeMapsActivityTest.map. It also checks that fixMapFile refuses a plain text file, leaving
 * it byte for byte unchanged, and refuses a missing file.
 */
package com.torsaria.oamdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's runner, so that the native library is bound to the same class loader as in the
// other tests.
@RunWith(RobolectricTestRunner.class)
public class ZipProcessorTest {
	/**
	 * A new folder is made for each test and deleted afterwards, so the files of one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsNestedEntriesIntoNewFolderAndRefusesNonZip() throws Exception {
		File zip = tmp.newFile("style.zip");
		// putNextEntry closes the previous entry, so no closeEntry calls are needed, and the try
		// block finishes the archive before it is read.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("theme/icons/"));
			out.putNextEntry(new ZipEntry("theme/icons/peak.svg"));
			out.write("<svg/>".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("theme.xml"));
			out.write("<rendertheme/>".getBytes("UTF-8"));
		}
		// This folder does not exist yet, so the extraction must create it and its subfolders
		// itself.
		File dest = new File(tmp.getRoot(), "Locus/mapsVector/_themes/");
		assertTrue(ZipProcessor.extractZipToPath(zip.getPath(), dest.getPath() + "/"));
		assertEquals("<svg/>", read(new File(dest, "theme/icons/peak.svg")));
		assertEquals("<rendertheme/>", read(new File(dest, "theme.xml")));

		// theme.xml holds plain XML rather than a zip archive, so extraction must fail and return
		// false.
		assertFalse(ZipProcessor.extractZipToPath(new File(dest, "theme.xml").getPath(), tmp.getRoot().getPath()));
	}

	@Test
	public void fixMapFileWritesTheRealLengthOnlyIntoMapsforgeFiles() throws Exception {
		File map = MapsforgeMapsActivityTest.map(new File(tmp.getRoot(), "alps.map"));
		assertTrue(ZipProcessor.fixMapFile(map.getPath()));
		try (RandomAccessFile f = new RandomAccessFile(map, "r")) {
			// readLong reads the 8 big-endian bytes that start at offset 28.
			f.seek(28);
			assertEquals(136, f.readLong());
		}

		File other = tmp.newFile("notes.map");
		// Plain text with no map structure, made long enough that reading a header does not run
		// out of bytes first.
		byte[] text = "just some text, long enough to hold a map header".getBytes("US-ASCII");
		Files.write(other.toPath(), text);
		assertFalse(ZipProcessor.fixMapFile(other.getPath()));
		assertArrayEquals(text, Files.readAllBytes(other.toPath()));
		// A missing file must give false rather than an exception.
		assertFalse(ZipProcessor.fixMapFile(new File(tmp.getRoot(), "missing.map").getPath()));
	}

	static String read(File file) throws Exception {
		// Decodes with UTF-8 because the zip entries were written with UTF-8.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
