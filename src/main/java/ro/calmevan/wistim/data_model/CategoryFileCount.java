/*
 * Gson model of a category's file counts: id, label, number not seen and total, read from
 * underscore-prefixed JSON keys.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

public class CategoryFileCount  {
	@SerializedName("_id")
	private long id;
    
	@SerializedName("_libelle")
	private String label;

	@SerializedName("_not_seen")
	private Integer notSeen;

	@SerializedName("_total")
	private Integer totalCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String name) {
		this.label = name;
	}

	/**
	 * The count is boxed so a key missing from the JSON stays null; the getter turns that into 0.
	 */
	public int getNotSeen() {
		return (this.notSeen == null)? 0 : this.notSeen;
	}
	
	public void setNotSeen(int notSeen) {
		this.notSeen = notSeen;
	}

	public int getTotalCount() {
		return (this.totalCount == null)? 0 : this.totalCount;
	}
	
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
