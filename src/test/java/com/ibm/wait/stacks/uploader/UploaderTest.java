/*
 * Sends a zip through Uploader to a local HTTPS upload service that the class starts once, as a
 * child JVM with user tester and password secret. It checks that the stored file equals the zip
 * byte for byte and that a wrong password gets no session.
 */
package com.ibm.wait.stacks.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the stand-in in stubs/, started with the user and password that the pom puts in
 * AUTOMATION_KEYS; the pom points uploads.example and the trust store at it.
 */
public class UploaderTest {
	private static final File FOLDER = new File("target/upload-service");
	private static Process service;

	@BeforeClass
	public static void startTheStandIn() throws Exception {
		// The service is a single Java source file run directly by the java launcher; its errors
		// appear in this test's output.
		service = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/UploadService.java",
				"tester", "secret", FOLDER.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The service prints its first line only after its server socket is bound, so tests start
		// after it listens. A null line means it exited first.
		String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		assertNotNull("the stand-in did not start", line);
	}

	@AfterClass
	public static void stopTheStandIn() {
		// The service accepts connections in an endless loop, so it must be destroyed.
		service.destroy();
	}

	@Test
	public void uploadDeliversTheZipByteForByte() throws Exception {
		File zip = File.createTempFile("stacks", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		byte[] data = new byte[5000];
		// Seed 1 gives the same 5000 bytes on every run, and random bytes make any corrupted byte
		// fail the comparison.
		new Random(1).nextBytes(data);
		zos.putNextEntry(new ZipEntry("sunDump.1.ITER_0.txt"));
		zos.write(data);
		zos.close();

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		Uploader.upload(zip, answer);
		// The service keeps each upload under uploads/ with the name it was sent as.
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(FOLDER, "uploads/"+zip.getName()).toPath()));
		// The answer must report one zip entry and the user autouploader, taken from the user
		// cookie the upload carries.
		assertTrue(answer.toString(), answer.toString().endsWith("1 entries, from user autouploader\n"));
	}

	@Test
	public void aWrongPasswordGetsNoSession() throws Exception {
		// The service answers a wrong password with 401, and establishSession is expected to
		// return null for that.
		assertNull(Uploader.establishSession("https://uploads.example/api/add", "tester", "wrong"));
	}
}
