package com.fendavel.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchivesTest extends ExplorerTestBase {

	private File start() throws Exception {
		File root = temp.newFolder("start");
		write(new File(root, "a.txt"), "alpha");
		write(new File(root, "dir/sub/inner.txt"), "inner");
		launch(root);
		return root;
	}

	/** Selects one entry and compresses it with the given button of the compress dialog. */
	private void compress(String name, int which) throws Exception {
		longPress(name);
		click(R.id.button_compress);
		press(which);
		awaitWorker();
	}

	/** Compresses notes, a name with no ending, in the folder v1.2. */
	private void compressBelowADottedFolder(File root, int which) throws Exception {
		write(new File(root, "v1.2/notes"), "n");
		FileExplorer.provider.refresh();
		tap("v1.2");
		compress("notes", which);
	}

	@Test
	public void compressFolderToZip() throws Exception {
		File root = start();
		compress("dir", AlertDialog.BUTTON_POSITIVE);
		assertTrue(names().contains("dir.zip"));
		ZipInputStream in = new ZipInputStream(new FileInputStream(new File(root, "dir.zip")));
		ZipEntry entry;
		while (!(entry = in.getNextEntry()).getName().equals("dir/sub/inner.txt")) {
		}
		assertEquals("inner", new String(in.readAllBytes(), "UTF-8"));
		in.close();
		compressBelowADottedFolder(root, AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "v1.2/notes.zip").isFile());
	}

	@Test
	public void compressFolderToTarGz() throws Exception {
		File root = start();
		compress("dir", AlertDialog.BUTTON_NEUTRAL);
		TarArchiveInputStream in = new TarArchiveInputStream(
				new GzipCompressorInputStream(new FileInputStream(new File(root, "dir.tar.gz"))));
		TarArchiveEntry entry;
		while (!(entry = in.getNextEntry()).getName().equals("dir/sub/inner.txt")) {
		}
		assertEquals("inner", new String(in.readAllBytes(), "UTF-8"));
		in.close();
		compressBelowADottedFolder(root, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(new File(root, "v1.2/notes.tar.gz").isFile());
	}

	@Test
	public void compressFileToXz() throws Exception {
		File root = start();
		compress("a.txt", AlertDialog.BUTTON_NEGATIVE);
		XZInputStream in = new XZInputStream(new FileInputStream(new File(root, "a.txt.xz")));
		assertEquals("alpha", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}

	/** Taps the archive, checks the suggested name, extracts and finishes; returns the target. */
	private File extract(File root, String archive, String suggested) throws Exception {
		FileExplorer.provider.refresh();
		tap(archive);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		final UnzipActivity unzip = Robolectric.buildActivity(UnzipActivity.class, intent).setup().get();
		assertEquals(suggested, ((TextView) unzip.findViewById(R.id.edittext_zipfilename)).getText().toString());
		unzip.findViewById(R.id.button_zipfilename_ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unzip.findViewById(R.id.button_zipfilename_finish).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, unzip.findViewById(R.id.progressBar).getVisibility());
		unzip.findViewById(R.id.button_zipfilename_finish).performClick();
		assertTrue(unzip.isFinishing());
		// The list is refreshed: it shows the target where there is one.
		assertEquals(new File(root, suggested).exists(), names().contains(suggested));
		return new File(root, suggested);
	}

	private static void zip(File archive, boolean stored) throws IOException {
		byte[] data = "zipped".getBytes("UTF-8");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
		ZipEntry entry = new ZipEntry("in/z.txt");
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		out.write(data);
		out.close();
	}

	@Test
	public void extractZip() throws Exception {
		File root = start();
		zip(new File(root, "z.zip"), false);
		assertEquals("zipped", read(new File(extract(root, "z.zip", "z"), "in/z.txt")));
	}

	@Test
	public void extractZipThroughTheFallbackWhereTheFirstReaderRefuses() throws Exception {
		File root = start();
		File archive = new File(root, "f.zip");
		zip(archive, true);
		// A stored entry that says its sizes follow its data: reading in order refuses it.
		byte[] bytes = Files.readAllBytes(archive.toPath());
		bytes[6] |= 8;
		Files.write(archive.toPath(), bytes);
		assertEquals("zipped", read(new File(extract(root, "f.zip", "f"), "in/z.txt")));
	}

	private static void tar(File archive, OutputStream compressed) throws IOException {
		byte[] data = "tarred".getBytes("UTF-8");
		TarArchiveOutputStream out = new TarArchiveOutputStream(compressed);
		TarArchiveEntry entry = new TarArchiveEntry("in/t.txt");
		entry.setSize(data.length);
		out.putArchiveEntry(entry);
		out.write(data);
		out.closeArchiveEntry();
		out.close();
	}

	@Test
	public void extractTarPlainGzipAndBzip2() throws Exception {
		File root = start();
		tar(new File(root, "p.tar"), new FileOutputStream(new File(root, "p.tar")));
		tar(new File(root, "g.tar.gz"), new GzipCompressorOutputStream(new FileOutputStream(new File(root, "g.tar.gz"))));
		tar(new File(root, "b.tar.bz2"),
				new BZip2CompressorOutputStream(new FileOutputStream(new File(root, "b.tar.bz2"))));
		assertEquals("tarred", read(new File(extract(root, "p.tar", "p"), "in/t.txt")));
		assertEquals("tarred", read(new File(extract(root, "g.tar.gz", "g"), "in/t.txt")));
		assertEquals("tarred", read(new File(extract(root, "b.tar.bz2", "b"), "in/t.txt")));
	}

	@Test
	public void extractXz() throws Exception {
		File root = start();
		XZOutputStream out = new XZOutputStream(new FileOutputStream(new File(root, "note.txt.xz")), new LZMA2Options());
		out.write("xzed".getBytes("UTF-8"));
		out.close();
		assertEquals("xzed", read(extract(root, "note.txt.xz", "note.txt")));
	}

	/** A RAR 4 block: CRC16 (the low half of the CRC32 of what follows it), then the header. */
	private static void block(ByteArrayOutputStream out, byte[] header) {
		CRC32 crc = new CRC32();
		crc.update(header);
		out.write((int) crc.getValue());
		out.write((int) crc.getValue() >> 8);
		out.write(header, 0, header.length);
	}

	private static byte[] le(long value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void extractRarWithAStoredEntry() throws Exception {
		File root = start();
		byte[] data = "rarred".getBytes("UTF-8");
		byte[] name = "r.txt".getBytes("UTF-8");
		CRC32 crc = new CRC32();
		crc.update(data);
		ByteArrayOutputStream rar = new ByteArrayOutputStream();
		rar.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		block(rar, join(new byte[] { 0x73 }, le(0, 2), le(13, 2), le(0, 6)));
		// File header: packed and unpacked size, host MS-DOS, CRC, DOS time, version 2.0, stored.
		block(rar, join(new byte[] { 0x74 }, le(0x8000, 2), le(32 + name.length, 2), le(data.length, 4),
				le(data.length, 4), new byte[] { 0 }, le(crc.getValue(), 4), le(0x21210000, 4),
				new byte[] { 20, 0x30 }, le(name.length, 2), le(0x20, 4), name));
		rar.write(data);
		block(rar, join(new byte[] { 0x7b }, le(0x4000, 2), le(7, 2)));
		Files.write(new File(root, "r.rar").toPath(), rar.toByteArray());
		assertEquals("rarred", read(new File(extract(root, "r.rar", "r"), "r.txt")));
	}

	@Test
	public void corruptArchiveEndsWithTheFinishButton() throws Exception {
		File root = start();
		write(new File(root, "bad.tar.gz"), "not an archive");
		assertFalse(new File(extract(root, "bad.tar.gz", "bad"), "in").exists());
	}
}
