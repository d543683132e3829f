package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

/**
 * A chat subject the patient can open a discussion on. Like Chat, the active flag arrives from the
 * server as an int, and only 1 reads as true.
 */
public class ChatCategory {

	@SerializedName("id")
	private int id;

	@SerializedName("sujet")
	private String name;

	@SerializedName("active")
	private int active;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		// Any other value, such as 2 or -1, reads as inactive; setActive only ever writes 0 or 1.
		return active == 1;
	}

	public void setActive(boolean active) {
		this.active = active ? 1 : 0;
	}
}
