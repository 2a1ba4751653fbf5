/*
 * Wraps a local File together with the relative path it is sent under, and reads the file's
 * metadata and content on demand, so every getter asks the file system again and nothing is
 * cached. Creation and access times come from readAttributes, which returns null on IOException,
 * so those two getters give null when the attributes cannot be read; the last write time comes
 * from File.lastModified instead.
 */
package com.ixvara.screenconnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * A local file or folder as VirtualFileSender registers it: the file and the relative path it is
 * sent under.
 */
public class FileData
{
	File file;
	String filePath;

	public FileData(File file, String filePath) {
		this.file = file;
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public Date getCreationTime() {
		BasicFileAttributes attributes = readAttributes();
		return attributes == null ? null : new Date(attributes.creationTime().toMillis());
	}

	public Date getLastWriteTime() {
		return new Date(file.lastModified());
	}

	public Date getLastAccessTime() {
		BasicFileAttributes attributes = readAttributes();
		return attributes == null ? null : new Date(attributes.lastAccessTime().toMillis());
	}

	/**
	 * Directories report a null size; a missing file is not a directory and File.length gives 0
	 * for it.
	 */
	public Long getSize() {
		return file.isDirectory() ? null : file.length();
	}

	public Boolean getIsDirectory() {
		return file.isDirectory();
	}

	public InputStream openReadStream() throws IOException {
		return new FileInputStream(file);
	}

	BasicFileAttributes readAttributes() {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		} catch ( IOException ex ) {
			return null;
		}
	}
}
