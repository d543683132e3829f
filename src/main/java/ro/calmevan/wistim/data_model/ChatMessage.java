/*
 * Gson model of a single chat message. Sender and doctor title arrive as raw JSON values and are
 * converted through the MessageType and DoctorType enums of the chat UI. The send, seen and
 * received times stay as server strings and are parsed on demand by one static formatter. Each
 * parse sets that formatter to UTC first.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.date.UDate;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.DoctorType;
import ro.calmevan.wistim.wistim_main_ui.Chat.Chat.MessageType;

public class ChatMessage {

	@SerializedName("id")
	private int id;

	@SerializedName("id_discussion")
	private int chatId;

	@SerializedName("message")
	private String messageText;

	@SerializedName("sender")
	private int sender;

	@SerializedName("send_date")
	private String sendDate;

	@SerializedName("seen_date")
	private String seenDate;

	@SerializedName("receive_date")
	private String receivedDate;

	@SerializedName("deleted")
	private int deleted;

	@SerializedName("dest_title")
	private String doctorType;

	@SerializedName("dest_name")
	private String doctorName;

	/**
	 * One formatter shared by all messages, pattern "yyyy-MM-dd HH:mm:ss" in the app locale; each
	 * getter sets it to UTC before parsing.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", WistimApp.locale);


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public MessageType getSender() {
		 // The stored int becomes an enum value through MessageType.fromRawValue, and setSender
		 // stores the enum's raw value back.
		 return MessageType.fromRawValue(this.sender);
	}

	public void setSender(MessageType sender) {
		this.sender = sender.getRawValue();
	}

	/**
	 * A null or unparsable send date prints the stack trace and yields the current time, so
	 * callers cannot tell a failure from a message sent now.
	 */
	public Date getSendAsDate() {
		Date date = new Date();
		try {
			df.setTimeZone(UDate.utcTimeZone());
			date = df.parse(this.sendDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public String getSendAsString() {
		return this.sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	/**
	 * Same fallback as the send date: on failure the current time is returned.
	 */
	public Date getReceivedAsDate() {
		Date date = new Date();
		try {
			df.setTimeZone(UDate.utcTimeZone());
			date = df.parse(this.receivedDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public String getReceivedAsString() {
		return this.receivedDate;
	}

	public void setReceivedDate(String receivedDate) {
		this.receivedDate = receivedDate;
	}

	/**
	 * Same fallback: a missing seen date still produces the current time rather than null.
	 */
	public Date getSeenAsDate() {
		Date date = new Date();
		try {
			df.setTimeZone(UDate.utcTimeZone());
			date = df.parse(this.seenDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public String getSeenAsString() {
		return this.seenDate;
	}

	public void setSeenDate(String seenDate) {
		this.seenDate = seenDate;
	}

	public boolean isDeleted() {
		return deleted == 1;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted ? 1 : 0;
	}

	public DoctorType getDoctorType() {
		// The stored title string is converted through DoctorType.fromRawValue.
		return DoctorType.fromRawValue(this.doctorType);
	}

	public void setDoctorType(DoctorType value) {
		// A null type is stored as null, not passed to getRawValue.
		if (value == null) {
			this.doctorType = null;
		} else {
			this.doctorType = value.getRawValue();
		}
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
}
