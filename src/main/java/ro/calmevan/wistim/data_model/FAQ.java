package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

/**
 * One question and its answer, shown under the chat category it belongs to before the patient
 * writes a new message.
 */
public class FAQ {

	/**
	 * Gson maps these fields by their SerializedName keys, so a Java field can be renamed freely,
	 * but each key must match the server's JSON.
	 */
	@SerializedName("id")
	private int id;

	/**
	 * The id of the ChatCategory, under the same key Chat uses.
	 */
	@SerializedName("id_cat")
	private int categoryId;

	@SerializedName("question")
	private String question;

	@SerializedName("response")
	private String response;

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

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
