/*
 * Gson model of a doctor's information file. The raw _pdf value is reduced on demand to the text
 * after "path=" and cached in a separate field. Visibility is true for any nonzero int.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

public class DoctorInfoFile {

	@SerializedName("_id")
	private long id;

	@SerializedName("_id_doc")
	private long doctorId;

	@SerializedName("_pdf")
	private String filePath = "";
	
	@SerializedName("_titre")
	private String title;

	@SerializedName("visible")
	private int visible;

	private String parsedFilePath = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(long doctorId) {
		this.doctorId = doctorId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public String getFilePath() {
		// The cache is filled on first use; when parsing gives null, the next call parses the raw
		// value again.
		if (this.parsedFilePath == null || this.parsedFilePath.isEmpty()) {
			parsedFilePath = getFilePath(this.filePath);
		}
		return parsedFilePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isVisible() {
		return this.visible != 0;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	private String getFilePath(String s) {
		if (s != null) {
			// For "view?path=docs/a.pdf" this gives "docs/a.pdf". A value without "path=" gives
			// null, and with more than one occurrence only the text up to the next "path=" is
			// kept.
			String[] parts = s.split("path=");
			if (parts.length > 1) {
				return parts[1];
			}
		}
		return null;
	}

	/**
	 * Sets the cached value directly; a non-empty value is returned by getFilePath without
	 * parsing.
	 */
	public void setParsedFilePath(String parsedFilePath) {
		this.parsedFilePath = parsedFilePath;
	}
}
