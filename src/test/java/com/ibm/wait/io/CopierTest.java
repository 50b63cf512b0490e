/*
 * Exercises Copier on the agent.properties classpath resource, whose text must equal CONTENT
 * exactly. It checks gzipped output, appending, per-line rewriting through an Updater, the byte
 * and character caps, and the message for a missing resource.
 */
package com.ibm.wait.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class CopierTest {
	private static final String RESOURCE = "agent.properties";
	private static final String CONTENT = "stackSleepInterval=5\nvmstatSleepInterval=1\n";

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void copiesAResourceGzippedAppendedAndThroughAnUpdater() throws Exception {
		File dir = Files.createTempDirectory("copier").toFile();
		File out = new File(dir, "out.txt");

		// With these flags the copy is expected in out.txt.gz beside out, which is why the gzip
		// file is read back next.
		Copier.copyToFile(Copier.class, RESOURCE, out, true, false);
		ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
		Copier.copyToOutputStream(new GZIPInputStream(new FileInputStream(new File(dir, "out.txt.gz"))), unzipped, Integer.MAX_VALUE);
		assertEquals(CONTENT, unzipped.toString());

		// The first copy puts CONTENT into out.txt, and the append that follows adds a second copy
		// after it.
		Copier.copyToDirectory(RESOURCE, dir, "out.txt");
		Copier.copyToFile(Copier.class, RESOURCE, out, false, true);
		assertEquals(CONTENT+CONTENT, read(out));

		Copier.copyToDirectory(RESOURCE, dir, new Copier.Updater() {
			private int n;
			// The expected 0: and 1: prefixes require update to see each line once, in order, with
			// n starting at 0.
			public void reset() { n = 0; }
			public String update(String line) { return (n++)+":"+line; }
		});
		assertEquals("0:stackSleepInterval=5\n1:vmstatSleepInterval=1\n", read(new File(dir, RESOURCE)));
	}

	@Test
	public void copiesNoMoreThanTheCap() throws Exception {
		byte[] input = new byte[4000];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 4000 input bytes against a cap of 1500 must give exactly 1500.
		Copier.copyToOutputStream(new ByteArrayInputStream(input), out, 1500);
		assertEquals(1500, out.size());

		File file = File.createTempFile("copier", ".txt");
		// 5000 'x' characters are written, then read back with a cap of 3000 characters.
		Copier.copyStringToFile(new String(new char[5000]).replace('\0', 'x'), file);
		StringWriter writer = new StringWriter();
		Copier.copyToWriter(file, writer, 3000);
		assertEquals(3000, writer.toString().length());
	}

	@Test
	public void aMissingResourceIsNamed() throws Exception {
		try {
			Copier.copyToDirectory("no-such-resource", Files.createTempDirectory("copier").toFile());
			fail();
		} catch (IllegalArgumentException expected) {
			// The message must name the resource exactly as it was asked for.
			assertEquals("could not find no-such-resource", expected.getMessage());
		}
	}
}
