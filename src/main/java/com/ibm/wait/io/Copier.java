/*
 * Copies data from classpath resources, files, readers and streams into files, writers and output
 * streams, as raw bytes, as text, or line by line through an Updater that can rewrite each line.
 * The many overloads narrow to a few workers: findResource locates a resource, and the copy and
 * copyToOutputStream loops move the data in fixed-size chunks. A method that opens a reader or
 * stream of its own closes it in a finally block, while a Writer or OutputStream passed in by the
 * caller is only flushed and left open.
 */
package com.ibm.wait.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Copier {

	/**
	 * Rewrites text line by line: reset is called once before a copy begins, then update is called
	 * for every line, and its result is written in place of that line.
	 */
	public interface Updater {
		void reset();
		String update(String line);
	}
	
	public static void copyToDirectory(String resource, File outputDirectory, String outputFilename) throws IOException {
		copyToDirectory(Copier.class, resource, outputDirectory, outputFilename);
	}
	
	public static void copyToDirectory(String resource, File outputDirectory, String outputFilename, Updater updater) throws IOException {
		copyToDirectory(Copier.class, resource, outputDirectory, outputFilename, updater);
	}
	
	/**
	 * The resource name doubles as the output file name, so a resource a/b.txt is written to
	 * outputDirectory/a/b.txt, whose parent directory must already exist for the file to open.
	 */
	public static void copyToDirectory(String resource, File outputDirectory) throws IOException {
		copyToDirectory(Copier.class, resource, outputDirectory, resource);
	}
	
	public static void copyToDirectory(String resource, File outputDirectory, Updater updater) throws IOException {
		copyToDirectory(Copier.class, resource, outputDirectory, resource, updater);
	}

	public static void copyToDirectory(Class<?> clazz, String resource, File outputDirectory) throws IOException {
		copyToDirectory(clazz, resource, outputDirectory, resource);
	}
	
	public static void copyToDirectory(Class<?> clazz, String resource, File outputDirectory, String outputFilename) throws IOException {
		copyToFile(clazz, resource, new File(outputDirectory, outputFilename));
	}
	
	private static void copyToDirectory(Class<?> clazz, String resource, File outputDirectory, String outputFilename, Updater updater) throws IOException {
		copyToFile(clazz, resource, new File(outputDirectory, outputFilename), updater);
	}
	
	public static void copyToFile(Class<?> clazz, String resource, File output) throws IOException {
		copyToFile(clazz, resource, output, false, false);
	}
	
	public static void copyToFile(Class<?> clazz, String resource, File output, Updater updater) throws IOException {
		copyToFile(clazz, resource, output, false, false, updater);
	}

	/**
	 * When gzip is set the data is compressed and .gz is added to the name, so output report.txt
	 * becomes report.txt.gz; append adds to an existing file instead of replacing it, and the
	 * bytes themselves are copied unchanged.
	 */
	public static void copyToFile(Class<?> clazz, String resource, File output, boolean gzip, boolean append) throws IOException {
		if (gzip) {
			output = new File(output.getPath()+".gz");
		}
		OutputStream os = new FileOutputStream(output, append);
		if (gzip) {
			os = new GZIPOutputStream(os);
		}
		BufferedOutputStream writer = new BufferedOutputStream(os);
		// The output file is already created or truncated before this lookup, which throws
		// IllegalArgumentException when the resource cannot be found.
		BufferedInputStream reader = new BufferedInputStream(findResource(clazz, resource));	
		try {
			copy(reader, writer);
		} finally {
			reader.close();
			writer.close();
		}
	}
	
	/**
	 * Unlike the byte copy above, this decodes and encodes with the platform default charset and
	 * passes each line through the updater, so line endings become the platform line separator.
	 */
	public static void copyToFile(Class<?> clazz, String resource, File output, boolean gzip, boolean append, Updater updater) throws IOException {
		if (gzip) {
			output = new File(output.getPath()+".gz");
		}
		OutputStream os = new FileOutputStream(output, append);
		if (gzip) {
			os = new GZIPOutputStream(os);
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		BufferedReader reader = new BufferedReader(new InputStreamReader(findResource(clazz, resource)));
		try {
			copy(reader, writer, updater);
		} finally {
			reader.close();
			writer.close();
		}
	}
	
	public static BufferedReader findResourceAsReader(String resource) throws UnsupportedEncodingException {
		return new BufferedReader(new InputStreamReader(findResource(Copier.class, resource), "UTF8"));
	}
	
	/**
	 * Tries the class-relative lookup first, where a name without a leading slash resolves inside
	 * the class's package, then the class loader, which resolves names from the classpath root; a
	 * resource found by neither causes IllegalArgumentException instead of a null return.
	 */
	public static InputStream findResource(Class<?> clazz, String resource) {
		InputStream s = clazz.getResourceAsStream(resource);
		if (s==null) {
			s = clazz.getClassLoader().getResourceAsStream(resource);
		}
		if (s==null) {
			throw new IllegalArgumentException("could not find "+resource);
		}
		return s;
	}
	
	/**
	 * Replaces any existing content and encodes with the platform default charset.
	 */
	public static void copyStringToFile(String string, File file) throws IOException {
		Writer writer = new BufferedWriter(new FileWriter(file));	
		try {
			writer.write(string);
		} finally {
			writer.close();
		}
	}
	
	public static void copyToWriter(String resource, Writer output) throws IOException {
		copyToWriter(Copier.class, resource, output);
	}
	
	public static void copyToWriter(Class<?> clazz, String resource, Writer writer) throws IOException {	
		BufferedReader reader;
		// A resource whose name ends in .gz is decompressed on the fly; either way the text is
		// decoded as UTF-8, and the caller's writer is flushed by copy but left open.
		if (resource.endsWith(".gz")) {
			reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(findResource(clazz, resource)), "UTF8"));
		} else {
			reader = new BufferedReader(new InputStreamReader(findResource(clazz, resource), "UTF8"));
		}
		try {
			copy(reader, writer);
		} finally {
			reader.close();
		}
	}

	public static void copyToWriter(File input, Writer output) throws IOException {
		copyToWriter(input, output, Integer.MAX_VALUE);
	}
	
	public static void copyToWriter(File input, Writer writer, int maxChars) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(input));
		try {
			copy(reader, writer, maxChars);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Reads up to 1024 bytes at a time until read reports end of stream; neither stream is flushed
	 * or closed here, which the callers handle.
	 */
	public static void copy(BufferedInputStream r, BufferedOutputStream w) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len=r.read(buf))>0) {
			w.write(buf,0,len);
		}
	}

	public static void copy(Reader r, Writer w) throws IOException {
		copy(r, w, Integer.MAX_VALUE);
	}
	
	public static void copy(Reader r, Writer w, int maxChars) throws IOException {
		// The chunk never exceeds the limit: maxChars 5000 gives 2048-char chunks, and maxChars 0
		// gives an empty buffer whose reads return 0, so the loop ends with nothing written.
		final int maxCharsAtATime = Math.min(maxChars,2048);
		char[] buf = new char[maxCharsAtATime];
		int len;
		int chars = 0;
		while ((len=r.read(buf,0,maxCharsAtATime))>0 && chars<maxChars) {
			// The last chunk is cut to the remaining allowance: with maxChars 5000, after 4096
			// chars only 904 of the next 2048 are written, and the count then passes the limit,
			// which stops the loop.
			w.write(buf,0,Math.min(len,maxChars-chars));
			chars += len;
		}
		w.flush();
	}

	public static void copy(BufferedReader r, BufferedWriter w, Updater updater) throws IOException {
		// Resetting before the first line keeps any state the updater held from an earlier copy
		// out of this one.
		updater.reset();
		PrintWriter pw = new PrintWriter(w);
		String line;
		while ((line=r.readLine())!=null) {
			// println ends every line with the platform separator whatever ending the input had,
			// and PrintWriter reports write errors through its error flag instead of throwing.
			pw.println(updater.update(line));
		}
		w.flush();
	}
	
	public static void copyToOutputStream(String resource, OutputStream w) throws IOException {
		copyToOutputStream(Copier.class, resource, w);
	}
	
	public static void copyToOutputStream(Class<?> clazz, String resource, OutputStream w) throws IOException {
		copyToOutputStream(findResource(clazz, resource), w, Integer.MAX_VALUE);
	}
	
	public static void copyToOutputStream(File input, OutputStream w) throws IOException {
		copyToOutputStream(input, w, Integer.MAX_VALUE);
	}
	
	public static void copyToOutputStream(File input, OutputStream w, int maxBytes) throws IOException {
		InputStream r = new BufferedInputStream(new FileInputStream(input));	
		try {
			copyToOutputStream(r, w, maxBytes);
		} finally {
			r.close();
		}
	}
	
	public static void copyToOutputStream(InputStream r, OutputStream w, int maxBytes) throws IOException {
		// Same chunked limit as the character copy but with 1024-byte chunks, so maxBytes 1500
		// writes 1024 bytes and then 476 of the next chunk.
		final int maxBytesAtATime = Math.min(maxBytes,1024);
		byte[] buf = new byte[maxBytesAtATime];
		int len;
		int bytes = 0;
		while ((len=r.read(buf,0,maxBytesAtATime))>0 && bytes<maxBytes) {
			w.write(buf,0,Math.min(len,maxBytes-bytes));
			bytes += len;
		}
		// Only flushes, leaving the stream open for the caller; Uploader relies on this to keep
		// writing the multipart body after the file bytes.
		w.flush();
	}
	
}
