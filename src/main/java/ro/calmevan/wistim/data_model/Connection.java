/*
 * Parcelable record of a signed-in session: id, email, secret, token, connect time in
 * milliseconds, and a keep-login flag. It can be created fresh through newConnection or in full
 * through the public constructor. It is sent between Android components by writing and reading a
 * Parcel in one fixed field order.
 */
package ro.calmevan.wistim.data_model;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {

	private long id;
	private String email;
	private String secret;
	private String token;
	private long timeConnect;
	private boolean keepLogin;

	public static final Creator<Connection> CREATOR = new Creator<Connection>() {
		@Override
		public Connection createFromParcel(Parcel in) {
			return new Connection(in);
		}

		@Override
		public Connection[] newArray(int size) {
			return new Connection[size];
		}
	};

	/**
	 * Stamps the current time in milliseconds and sets keep-login to false; id keeps its default
	 * of 0 until setId is called.
	 */
	public static final Connection newConnection(String email, String secret, String token) {
		return new Connection(email, secret, token, System.currentTimeMillis(), false);
	}

	/**
	 * Leaves id at its default of 0; the public constructor sets it afterwards.
	 */
	private Connection(
			String email,
			String secret,
			String token,
			long timeConnect,
			boolean keepLogin) {
		this.email = email;
		this.secret = secret;
		this.token = token;
		this.timeConnect = timeConnect;
		this.keepLogin = keepLogin;
	}

	public Connection(
			long id,
			String email,
			String secret,
			String token,
			long timeConnect,
			boolean keepLogin) {
		this(email, secret, token, timeConnect, keepLogin);
		this.id = id;
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them; the keep-login flag comes
	 * back true only for the int 1.
	 */
	protected Connection(Parcel in) {
		id = in.readLong();
		email = in.readString();
		secret = in.readString();
		token = in.readString();
		timeConnect = in.readLong();
		keepLogin = in.readInt() == 1;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}


	public boolean isKeepLogin() {
		return keepLogin;
	}

	public void setKeepLogin(boolean keepLogin) {
		this.keepLogin = keepLogin;
	}

	public long getTimeConnect() {
		return timeConnect;
	}

	public void setTimeConnect(long timeConnect) {
		this.timeConnect = timeConnect;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(email);
		dest.writeString(secret);
		dest.writeString(token);
		dest.writeLong(timeConnect);
		// Booleans go into the parcel as the int 1 or 0, matching the read in the Parcel
		// constructor.
		dest.writeInt(keepLogin? 1: 0);
	}
}
