/*
 * An int version with two path strings, one per platform named by its field. version reads 0 and
 * both paths are null until set.
 */
package com.melnevel.gipsy.medula.dto;

public class SimplifiedPerSignVersion {

	private int version;
	private String windowsPath;
	private String osxPath;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getWindowsPath() {
		return windowsPath;
	}

	public void setWindowsPath(String windowsPath) {
		this.windowsPath = windowsPath;
	}

	public String getOsxPath() {
		return osxPath;
	}

	public void setOsxPath(String osxPath) {
		this.osxPath = osxPath;
	}
}
