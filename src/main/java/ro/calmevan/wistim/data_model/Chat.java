/*
 * Gson and Serializable model of one discussion and its summary fields. The archived, new and
 * deleted-by-patient flags arrive as JSON ints: exactly 1 reads as true, any other value as false,
 * and the setters write back 1 or 0. The send date is kept as the raw server string and parsed on
 * request. The static filter drops chats the patient has deleted.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.utils.date.UDate;

public class Chat implements Serializable {

	public interface FilterChats {
		/**
		 * @return the chats that were not deleted by the patient
		 */
		List<Chat> notDeletedChats(List<Chat> chats);
	}

	@SerializedName("id")
	private int id;

	@SerializedName("id_cat")
	private int categoryId;

	@SerializedName("sujet")
	private String categoryName;

	@SerializedName("archived")
	private int archived;

	/**
	 * Stored under the JSON key "new"; only the value 1 counts as having new messages.
	 */
	@SerializedName("new")
	private int hasNewMessages;

	@SerializedName("dest_name")
	private String doctorName;

	@SerializedName("dest_title")
	private String doctorType;

	@SerializedName("delete_patiente")
	private int deletedByPatiente;

	@SerializedName("last_message")
	private String lastMessage;

	@SerializedName("send_date")
	private String sendDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isArchived() {
		return archived == 1;
	}

	public void setArchived(boolean archived) {
		this.archived = archived ? 1 : 0;
	}

	public boolean hasNewMessages() {
		return hasNewMessages == 1;
	}

	public void setHasNewMessages(boolean hasNewMessages) {
		this.hasNewMessages = hasNewMessages ? 1 : 0;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorType() {
		return doctorType;
	}

	public void setDoctorType(String doctorType) {
		this.doctorType = doctorType;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	/**
	 * Parses the raw string with the web service date-time format, read as UTC. A null or
	 * malformed value prints the stack trace and returns the current time instead.
	 */
	public Date getSendDate() {
		Date date = new Date();
		try {
			SimpleDateFormat df = WSUtils.newDateTimeFormatter();
			df.setTimeZone(UDate.utcTimeZone());
			date = df.parse(this.sendDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns the server string unchanged, or null when none was set.
	 */
	public String getSendDateAsString() {
		return this.sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public boolean isDeletedByPatiente() {
		return deletedByPatiente == 1;
	}

	public void setDeletedByPatiente(boolean deletedByPatiente) {
		this.deletedByPatiente = deletedByPatiente ? 1 : 0;
	}


	/**
	 * Walks the list in order and adds every chat whose deleted-by-patient flag is not 1 to a new
	 * list, leaving the input list unchanged; an empty input gives an empty result.
	 */
	public static FilterChats filter = chats -> {
		List<Chat> filteredChats = new ArrayList<>();

		for (int i = 0; i < chats.size(); i++) {
			Chat chat = chats.get(i);

			// add to the list only if deleted by patient flag is false
			if (!chat.isDeletedByPatiente()) {
				filteredChats.add(chat);
			}
		}

		return filteredChats;
	};

}
