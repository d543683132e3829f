/*
 * Sends the app's HTTP requests to its JSON web service and converts between app objects and the
 * JSON sent or received. setEnvironment must run first: it fills the static endpoint fields from
 * the server address, and callers pass those URLs to getData, the three postData overloads or
 * getFileStream. Each request method opens an HttpURLConnection with 10 s connect and 30 s read
 * timeouts and writes an optional body. It reads the reply as one UTF-8 string through
 * ConvertStreamToString and turns failures into WSException. The builders produce request bodies,
 * the parse methods turn a response's "server_time_" day into a WSResponse, and the date helpers
 * format times for display.
 */
package ro.calmevan.wistim.asyncTasks;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ro.calmevan.wistim.Environment;
import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException.Type;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_model.Period;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.utils.BasePart;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.utils.date.UDate;

public class WSUtils {
    /**
     * Null until setEnvironment stores the chosen environment; getEnvironment returns it
     * unchanged.
     */
    private static Environment environment;

    /**
     * All endpoint fields below stay null until setEnvironment runs. Each one is SERVER_ADDRESS
     * joined to a path with no separator added, so an address ending in "/" joined to "api/login"
     * gives ".../api/login".
     */
    public static String SERVER_ADDRESS;
    public static String PROFILE_CREATE;
    public static String PROFILE_GET;
    public static String PROFILE_UPDATE;
    public static String UPDATE_VITAL_DATA;
    public static String GET_VITAL_DATA;
    public static String LOGIN;
    public static String GET_PERIODS;
    public static String SET_PERIODS;
    public static String GET_DOCTORS;
    public static String SELECT_DOCTOR;
    public static String HAS_DOCTOR;
    public static String GET_MEDICAMENTS;
    public static String GET_MEDICAMENT_CATEGORIES;
    public static String GET_RENDEZVOUS;
    public static String GET_STIMULATIONS;
    public static String GET_LAB_TESTS;
    public static String GET_TREATMENT;
    public static String SEE_TREATMENTS;
    public static String VALIDATE_TREATMENTS;
    public static String FORGOT_PASSWORD;
    public static String CHANGE_PASSWORD;
    public static String UPLOAD_PROFILE_PHOTOS;
    public static String GET_PROFILE_PHOTO;
    public static String GET_MED_FILE_LIST;
    public static String UPLOAD_MED_FILE;
    public static String DOWNLOAD_MED_FILE;
    public static String GET_MESSAGES;
    public static String GET_MEDICAL_CENTERS;
    public static String GET_SUBSCRIPTION_PLANS;
    public static String BEGIN_SUBSCRIPTION;
    public static String CONFIRM_SUBSCRIPTION;
    public static String GET_SUBSCRIPTION;
    public static String CANCEL_SUBSCRIPTION;
    public static String GET_FILE;
    public static String GET_STIMULATION_DETAILS;
    public static String CHECK_VERSION;
    public static String CHECK_MAIL;
    public static String MARK_MESSAGES_AS_READ;
    public static String MARK_ADVICES_AS_READ;
    public static String GET_INFO_FILES;
    public static String GET_DOCTOR_FILES;

    /**
     * Day-only pattern used to build request dates and to parse the "server_time_" values in
     * responses.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DAY_FIRST_DATE_FORMAT = "dd-MM-yyyy";

	/**
	 * Zone given to the request and response day formatters, so a day string such as yyyy-MM-dd
	 * maps to midnight UTC of that day.
	 */
	private static final TimeZone utcTimeZone = UDate.utcTimeZone();

    /**
     * Only newDateTimeFormatter uses this zone; every other formatter in this class uses UTC or
     * the device default.
     */
    public static final TimeZone franceTimeZone = TimeZone.getTimeZone("Europe/Paris");
	
	/**
	 * Milliseconds: up to 10 s to open the connection and up to 30 s of waiting on any single
	 * read, applied by every request method below.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

    /**
     * Returns a fresh instance on each call because SimpleDateFormat keeps mutable parse state. It
     * keeps the device default time zone.
     */
    public static SimpleDateFormat newDateFormatter() {
        return new SimpleDateFormat(DATE_FORMAT, WistimApp.locale);
    }

    /**
     * Fixed to Paris time, so an instant at 10:00:00 UTC in winter (UTC+1) formats as "...
     * 11:00:00".
     */
    public static SimpleDateFormat newDateTimeFormatter() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_TIME_FORMAT, WistimApp.locale);
        f.setTimeZone(franceTimeZone);
        return f;
    }

    /**
     * Caller-supplied pattern in the app locale and device default zone, e.g. "dd-MM-yyyy" as in
     * DAY_FIRST_DATE_FORMAT.
     */
    public static SimpleDateFormat newDateFormatter(String format) {
        return new SimpleDateFormat(format, WistimApp.locale);
    }

    /**
     * Formats the date to whole seconds in the device default zone and parses it back with the
     * same formatter. The result is the same instant with its milliseconds dropped, or null if
     * parsing throws.
     */
    public static Date UTCtoLocal(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", WistimApp.locale);

        Date d = null;
        try {
            d = sdf.parse(sdf.format(date));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Chooses the label from the elapsed milliseconds. Today and 90 min ago: 5,400,000 ≥
     * 3,600,000, so 5,400,000 / 3,600,000 = 1 and the label gets "1h". Today and 5 min ago:
     * 300,000 / 60,000 = "5m". Today with 60 s or less elapsed gives the "maintenant" string. Any
     * other day gives the yesterday string or "dd MMM yyyy".
     */
    public static String timePastUntilNow(Date date, Context context) {
        Date now = new Date();
        // Negative when the date lies in the future. A future time today fails both range tests
        // and falls to the "maintenant" branch.
        long time = now.getTime()-date.getTime();

        if (DateUtils.isToday(date.getTime())) {

            if (time >= 60 * 60 * 1000 && time < DateUtils.DAY_IN_MILLIS) {
                // Integer division truncates, so 119 minutes still reads as "1h".
                return context.getString(R.string.x_time_ago, time/(60*60*1000)+"h");
            } else if (time < 60 * 60 * 1000 && time > 60*1000) {
                return context.getString(R.string.x_time_ago, time/(60*1000)+"m");
            } else {
                return context.getString(R.string.maintenant);
            }
        } else {
            if (isYesterday(UTCtoLocal(date))) {
                return context.getString(R.string.yesterday);
            } else {
                // Built with WistimApp.locale, so month abbreviations follow the app's language.
                SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy", WistimApp.locale);
                return f.format(UTCtoLocal(date));
            }
        }
    }

    /**
     * Today shows only "HH:mm", and any other day adds "dd MMM yyyy". Both formatters use the
     * device default locale and zone, not WistimApp.locale.
     */
    public static String timePastUntilNowForMessage(Date date) {
        if (DateUtils.isToday(date.getTime())) {
            return new SimpleDateFormat("HH:mm").format(UTCtoLocal(date));
        } else {
            return new SimpleDateFormat("dd MMM yyyy HH:mm").format(UTCtoLocal(date));
        }
    }

    /**
     * Shifts the date forward one day and asks whether that lands today. 23:30 yesterday plus 24 h
     * is 23:30 today, so the result is true; a date two days back gives false.
     */
    public static boolean isYesterday(Date date) {
        return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    public static Environment getEnvironment() {
        return environment;
    }

    /**
     * Must run before any request; it rebuilds every endpoint URL from the new address, so calling
     * it again switches all of them together.
     */
    public static void setEnvironment(Environment environment) {
        WSUtils.environment = environment;

        // The system property wistim.server.url points the app at another server (a stand-in).
        SERVER_ADDRESS = System.getProperty("wistim.server.url", environment.url);
        PROFILE_CREATE = SERVER_ADDRESS + "api/new-account";
        PROFILE_GET = SERVER_ADDRESS + "api/get-user-details";
        PROFILE_UPDATE = SERVER_ADDRESS + "api/update-profile";
        UPDATE_VITAL_DATA = SERVER_ADDRESS + "api/dossier-update-vital-data";
        GET_VITAL_DATA = SERVER_ADDRESS + "api/dossier-get-vital-data";
        LOGIN = SERVER_ADDRESS + "api/login";
        GET_PERIODS = SERVER_ADDRESS + "api/treatment-get-period";
        SET_PERIODS = SERVER_ADDRESS + "api/add-period";
        GET_DOCTORS = SERVER_ADDRESS + "api/get-doctors";
        SELECT_DOCTOR = SERVER_ADDRESS + "api/select-doctor";
        HAS_DOCTOR = SERVER_ADDRESS + "api/has-doctor";
        GET_MEDICAMENTS = SERVER_ADDRESS + "api/treatment-get-generic-medicaments";
        GET_MEDICAMENT_CATEGORIES = SERVER_ADDRESS + "api/treatment-get-generic-medicament-categories";
        GET_RENDEZVOUS = SERVER_ADDRESS + "api/index/treatment-get-rdvv2";
        GET_STIMULATIONS = SERVER_ADDRESS + "api/treatment-get-tdb";
        GET_LAB_TESTS = SERVER_ADDRESS + "api/treatment-get-lab-tests";
        GET_TREATMENT = SERVER_ADDRESS + "api/index/treatment-get-medicamentsv2";
        SEE_TREATMENTS = SERVER_ADDRESS + "api/seen-treatment";
        VALIDATE_TREATMENTS = SERVER_ADDRESS + "api/validate-treatment";
        FORGOT_PASSWORD = SERVER_ADDRESS + "api/forgot-password";
        CHANGE_PASSWORD = SERVER_ADDRESS + "api/change-password";
        UPLOAD_PROFILE_PHOTOS = SERVER_ADDRESS + "api/upload-photo";
        GET_PROFILE_PHOTO = SERVER_ADDRESS + "api/get-image";
        GET_MED_FILE_LIST = SERVER_ADDRESS + "api/classeur-get-file-lists";
        UPLOAD_MED_FILE = SERVER_ADDRESS + "api/classeur-upload-file";
        DOWNLOAD_MED_FILE = SERVER_ADDRESS + "api/classeur-get-file";
        GET_MESSAGES = SERVER_ADDRESS + "api/msg-get-list";
        // This path starts with "/", unlike the others, so the result has two slashes when the
        // address ends with one.
        GET_STIMULATION_DETAILS = SERVER_ADDRESS + "/history/mobileshow";
        GET_MEDICAL_CENTERS = SERVER_ADDRESS + "api/get-centre";
        GET_SUBSCRIPTION_PLANS = SERVER_ADDRESS + "api/hipay/get-subscription-plans";
        BEGIN_SUBSCRIPTION = SERVER_ADDRESS + "api/hipay/get-signature";
        CONFIRM_SUBSCRIPTION = SERVER_ADDRESS + "api/hipay/confirm-subscription";
        GET_SUBSCRIPTION = SERVER_ADDRESS + "api/hipay/get-subscription";
        CANCEL_SUBSCRIPTION = SERVER_ADDRESS + "api/hipay/cancel-subscription";
        // Ends at "path=", so callers append the file path as the query value; nothing here
        // encodes that value.
        GET_FILE = SERVER_ADDRESS + "file/?path=";

        CHECK_VERSION = SERVER_ADDRESS + "api/lastversion";
        CHECK_MAIL = SERVER_ADDRESS + "api/index/check-mail";

        MARK_MESSAGES_AS_READ = SERVER_ADDRESS + "api/index/msg-seen";

        MARK_ADVICES_AS_READ = SERVER_ADDRESS + "api/index/consigne-seen";

        GET_INFO_FILES = SERVER_ADDRESS + "api/fiche/ficheinfo";
        GET_DOCTOR_FILES = SERVER_ADDRESS + "api/fiche/medicdocument";
    }
	
	/**
	 * Plain GET. A 2xx reply returns the whole body as a string. Any other status throws
	 * WSException with the server's response message and Type.SERVER_ERROR. Malformed URLs,
	 * timeouts and I/O failures become Type.GET. The body is fully read before the finally block
	 * disconnects, so the string stays valid afterwards.
	 */
	public static String getData(String url) throws WSException {
		HttpURLConnection connection = null;

		try {
			Log.e(WSUtils.class.getName(), url);
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			
			connection.setDoInput(true);
			connection.setDoOutput(false);
			
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			connection.connect();
			Log.i(WSUtils.class.getName(), "Response code = " + connection.getResponseCode());

			// Integer division groups the status codes: 200 to 299 give 2 and are accepted, while
			// 304 gives 3 and 404 gives 4 and both throw.
			if (connection.getResponseCode() / 100 == 2) {
				return ConvertStreamToString(connection.getInputStream());
			}
			
			throw new WSException(connection.getResponseMessage(), Type.SERVER_ERROR);
		} catch (WSException wsException) {
			throw wsException;
		} catch (Exception exception) {
			throw new WSException(exception, Type.GET);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Form-encoded POST with the same success and error rules as getData, except transport
	 * failures are tagged Type.POST. Pairs follow HashMap iteration order, not insertion order. A
	 * null key or value makes URLEncoder.encode throw NullPointerException, which ends up as a
	 * Type.POST WSException.
	 */
	public static String postData(HashMap<String, String> params, String url) throws WSException {
		HttpURLConnection connection = null;

		try {
            Log.e(WSUtils.class.getName(), url);
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Connection", "close");

			if (params != null) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Adds "&" before every pair except the first, so {a=1, b="x y"} becomes
					// "a=1&b=x+y", possibly with the pairs in the other order.
					if (sb.length()>0) {
						sb.append("&");
					}
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append("=");
					sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}

				String requestParams = sb.toString();

				// Opening the output stream starts the request. The body must be written before
				// getResponseCode is read, and the connect() call below does nothing once the
				// connection is open.
				DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(requestParams);
				writer.flush();
				// Closing the writer closes the underlying output stream, which completes the
				// request body.
				writer.close();
			}
			
			connection.connect();
			Log.i(WSUtils.class.getName(), "Response code = " + connection.getResponseCode());
			
			if (connection.getResponseCode() / 100 == 2) {
				return ConvertStreamToString(connection.getInputStream());
			}
			
			throw new WSException(connection.getResponseMessage(), Type.SERVER_ERROR);
		} catch (WSException wsException) {
			throw wsException;
		} catch (IOException ioException) {
			throw new WSException(ioException, Type.POST);
		} catch (Exception exception) {
			throw new WSException(exception, Type.POST);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

    /**
     * JSON POST that does not throw on a non-2xx status. A code of 400 or more returns the
     * error-stream body, and 1xx or 3xx codes return the normal body, so callers must inspect the
     * text themselves. WSException comes only from thrown failures, tagged Type.POST.
     */
    public static String postData(JSONObject params, String url) throws WSException {
        HttpURLConnection connection = null;

        try {
            Log.e(WSUtils.class.getName(), url);
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");

            if (params != null) {
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(params.toString());
                writer.flush();
                writer.close();
            }

            connection.connect();

            Log.i(WSUtils.class.getName(), "Response code = " + connection.getResponseCode() + ", message = " + connection.getResponseMessage());

            if (connection.getResponseCode() / 100 == 2) {
                return ConvertStreamToString(connection.getInputStream());
            } else {
                // error responses still carry a body the caller parses
                if (connection.getResponseCode() >= 400) {
                    // getErrorStream can return null when the server sends no body. The reader
                    // constructor then fails, and the generic catch below wraps that as Type.POST.
                    return ConvertStreamToString(connection.getErrorStream());
                } else {
                    return ConvertStreamToString(connection.getInputStream());
                }
            }
        } catch (WSException wsException) {
            throw wsException;
        } catch (Exception exception) {
            throw new WSException(exception, Type.POST);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Multipart POST. Each BasePart writes its own section to the stream using the shared boundary
     * and UTF-8. A null or empty list sends no body. Status handling matches the JSON overload:
     * non-2xx bodies are returned, not thrown.
     */
    public static String postData(List<BasePart> params, String url) throws WSException {
        HttpURLConnection connection = null;

        try {
            Log.e(WSUtils.class.getName(), url);
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            String boundary = "*****";
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The parts receive this same boundary string, so the header and the written sections
            // agree on the separator.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary); //This is needed for Multiple part

            if (params != null && !params.isEmpty()) {
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                for (BasePart p : params) {
                    // Parts are written in list order, and any IOException from a part becomes a
                    // Type.POST WSException.
                    p.write(outputStream, boundary, "UTF-8");
                }
            }

            connection.connect();

            Log.i(WSUtils.class.getName(), "Response code = " + connection.getResponseCode() + ", message = " + connection.getResponseMessage());

            if (connection.getResponseCode() / 100 == 2) {
                return ConvertStreamToString(connection.getInputStream());
            } else {
                // error responses still carry a body the caller parses
                if (connection.getResponseCode() >= 400) {
                    return ConvertStreamToString(connection.getErrorStream());
                } else {
                    return ConvertStreamToString(connection.getInputStream());
                }
            }
        } catch (WSException wsException) {
            throw wsException;
        } catch (IOException ioException) {
            throw new WSException(ioException, Type.POST);
        } catch (Exception exception) {
            throw new WSException(exception, Type.POST);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads line by line and appends '\n' after every line, including the last. "a\r\nb" becomes
     * "a\nb\n", and an empty stream gives "". The stream is closed in all cases. Read or close
     * failures are tagged Type.POST whatever HTTP method produced the stream.
     */
    public static String ConvertStreamToString(java.io.InputStream inputStream) throws WSException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
		StringBuilder response = new StringBuilder();
		
		String line = "";
		try {
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\n');
			}
		} catch (IOException exception) {
			throw new WSException(exception, Type.POST);
		} finally {
			try {
				inputStream.close();
			} catch (IOException exception) {
				throw new WSException(exception, Type.POST);
			}
		}
		
		return response.toString();
	}

	/**
	 * True only when the key exists, is not JSON null and its string form is not "null" in any
	 * letter case, so {"id":"NULL"} gives false. The last test checks the tag name itself, so an
	 * empty tag name always gives false.
	 */
	public static boolean hasTagAndIsNotNull(JSONObject json, String tag) throws JSONException {
		return json.has(tag) && 
				!json.isNull(tag) && 
				!"null".equalsIgnoreCase(json.getString(tag)) && 
				!"".equals(tag);
	}

	/**
	 * Parses source and returns the tag's value as a long, so {"id":42} gives 42. It returns -1
	 * when source is not JSON, the tag is absent or null, or the value cannot be read as a long,
	 * as in {"id":"abc"}. A stored -1 looks the same as a failure.
	 */
	public static long getLong(String source, String tag) {
		try {
			JSONObject json = new JSONObject(source);
			if (hasTagAndIsNotNull(json, tag)) {
				return json.getLong(tag);
			}
		} catch (JSONException ignored) {
		}
		return -1;
	}

	/**
	 * Body of the form {"user_sid_": token}, used by endpoints that only need the session token.
	 */
	public static JSONObject getTokenJson(String token) throws WSException {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_sid_", token);
		} catch (JSONException exception) {
			throw new WSException(exception, Type.JSON_PARAMS);
		}
		
		return jsonObject;
	}

    /**
     * A null body makes the overload below issue a GET.
     */
    public static InputStream getFileStream(String url) throws WSException {
        return getFileStream(null,url);
    }

    /**
     * Returns the open response stream rather than a string, so the connection is not disconnected
     * here and the caller must close the stream. A non-null params switches the request to POST
     * with a JSON text body. A non-2xx status throws Type.GET, even for POST, and I/O failures
     * throw Type.POST_EXCEPTION.
     */
    public static InputStream getFileStream(JSONObject params, String url) throws WSException {
        HttpURLConnection connection;
        boolean post = params != null;

        try {
            Log.e(WSUtils.class.getName(), url);
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(post);

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(post? "POST": "GET");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Accept-Ranges", "bytes");

            if (post) {
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(params.toString());
                writer.flush();
                writer.close();
            }

            connection.connect();

            Log.i(WSUtils.class.getName(), "Response code = " + connection.getResponseCode());

            if (connection.getResponseCode() / 100 == 2) {
                return connection.getInputStream();
            }

            throw new WSException(connection.getResponseMessage(), Type.GET);
        } catch (IOException ioException) {
            throw new WSException(ioException, Type.POST_EXCEPTION);
        } catch (Exception exception) {
            // Passes the WSException raised for a non-2xx status through unwrapped when it reaches
            // this catch.
            if (exception instanceof WSException) {
                throw (WSException) exception;
            }
            throw new WSException(exception, Type.POST_EXCEPTION);
        }
    }

	/**
	 * Builds {"account_": {...}, "_mdp": password}. Patient fields use the "_f_" prefix and
	 * partner fields the "_m_" prefix. A null profile returns null. The patient birthday is always
	 * formatted, while the partner birthday and both address blocks are added only when non-null.
	 * Birthdays are written as yyyy-MM-dd in UTC.
	 */
	public static JSONObject getJson(Profile profile, String password) throws WSException {
		if (profile == null) {
			return null;
		}

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale);
        simpleDateFormat.setTimeZone(UDate.utcTimeZone());

		JSONObject jsonBig = new JSONObject();
		
		try {
			JSONObject jsonObject = new JSONObject();
			// Added before it is filled; the later puts still reach the request because jsonBig
			// holds a reference to this same object.
			jsonBig.put("account_", jsonObject);
			jsonObject.put("_f_prenom", profile.getPatient().getFirstName());
			jsonObject.put("_f_nom", profile.getPatient().getLastName());
			jsonObject.put("_f_mail", profile.getPatient().getEmail());
			jsonObject.put("_f_telephone", profile.getPatient().getPhoneNumber());
			jsonObject.put("_f_profession", profile.getPatient().getProfession());
            jsonObject.put("_f_date_naissance", simpleDateFormat.format(profile.getPatient().getBirthday()));
			if (profile.getPatient().getAddress() != null) {
				jsonObject.put("_f_rue_numero", profile.getPatient().getAddress().getNumber());
				jsonObject.put("_f_rue", profile.getPatient().getAddress().getStreet());
				jsonObject.put("_f_code_postal", profile.getPatient().getAddress().getPostalCode());
				jsonObject.put("_f_ville", profile.getPatient().getAddress().getCity());
				jsonObject.put("_f_pays", profile.getPatient().getAddress().getCountry());
			}

            if (profile.getConjoint() != null) {
                jsonObject.put("_m_prenom", profile.getConjoint().getFirstName());
                jsonObject.put("_m_nom", profile.getConjoint().getLastName());
                jsonObject.put("_m_mail", profile.getConjoint().getEmail());
                jsonObject.put("_m_telephone", profile.getConjoint().getPhoneNumber());
                jsonObject.put("_m_profession", profile.getConjoint().getProfession());
                if (profile.getConjoint().getBirthday() != null) {
                    jsonObject.put("_m_date_naissance", simpleDateFormat.format(profile.getConjoint().getBirthday()));
                }

                if (profile.getConjoint().getAddress() != null) {
                    jsonObject.put("_m_rue_numero", profile.getConjoint().getAddress().getNumber());
                    jsonObject.put("_m_rue", profile.getConjoint().getAddress().getStreet());
                    jsonObject.put("_m_code_postal", profile.getConjoint().getAddress().getPostalCode());
                    jsonObject.put("_m_ville", profile.getConjoint().getAddress().getCity());
                    jsonObject.put("_m_pays", profile.getConjoint().getAddress().getCountry());
                }
            }

			jsonBig.put("_mdp", password);
		} catch (JSONException exception) {
			throw new WSException(exception, Type.JSON_PARAMS);
		}
		
		return jsonBig;
	}

	/**
	 * Login body with username and password, plus a push alias derived from the username through
	 * Security.getMD5, so the same username always yields the same alias.
	 */
	public static JSONObject getAuthenticationParamsJson(String username, String password) throws WSException {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("login_user_", username);
			jsonObject.put("login_pass_", password);
			jsonObject.put("mobile_push_alias_", Security.getMD5(username));
		} catch (JSONException exception) {
			throw new WSException(exception, Type.JSON_PARAMS);
		}
		
		return jsonObject;
	}

    /**
     * Reads the session token from "user_sid_" and the day in "server_time_" (UTC midnight) into a
     * WSResponse holding a new Connection. parse(String) stops once the pattern is matched, so a
     * value such as "yyyy-MM-dd HH:mm:ss" keeps only its day. Any failure (bad JSON, a missing
     * key, an unparsable date) returns a WSResponse stamped with the current time and built
     * without setObject, instead of throwing.
     */
    public static WSResponse<Connection> parseAuthenticationResponse(String username, String password, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, WistimApp.locale);
            simpleDateFormat.setTimeZone(utcTimeZone);

            String token = jsonObject.getString("user_sid_");
            Date date = simpleDateFormat.parse(jsonObject.getString("server_time_"));

            WSResponse<Connection> wsResponse = new WSResponse<>(date.getTime());
            wsResponse.setObject(Connection.newConnection(username, password, token));
            return wsResponse;
        } catch (Exception exception) {
            return new WSResponse<>(new Date().getTime());
        }
    }
	
	/**
	 * Body of the form {"user_sid_": token, "period_": {"_date_to_add": day}}, with the day
	 * formatted in UTC.
	 */
	public static JSONObject getAddPeriodParameters(String token, Date date) throws WSException {
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, WistimApp.locale);
			simpleDateFormat.setTimeZone(utcTimeZone);
			
			jsonObject.put("user_sid_", token);

			JSONObject jsonPeriod = new JSONObject();
			jsonObject.put("period_", jsonPeriod);
			
			jsonPeriod.put("_date_to_add", simpleDateFormat.format(date));
		} catch (JSONException exception) {
			throw new WSException(exception, Type.JSON_PARAMS);
		}
		
		return jsonObject;
	}
	
	/**
	 * Unlike the login parser, this one throws Type.JSON_RESPONSE on any failure. The Period comes
	 * from the caller's id and date; only the server time is read from the response.
	 */
	public static WSResponse<Period> parseAddPeriodResponse(long id, Date date, String content) throws WSException {
		try {
			JSONObject jsonObject = new JSONObject(content);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, WistimApp.locale);
			simpleDateFormat.setTimeZone(utcTimeZone);
			
			Date lastModifiedDate = simpleDateFormat.parse(jsonObject.getString("server_time_"));
			WSResponse<Period> period = new WSResponse<Period>(lastModifiedDate.getTime());
			period.setObject(Period.newInstance(id, date));
			
			return period;
		} catch (Exception exception) {
			throw new WSException(exception, Type.JSON_RESPONSE);
		}
	}
	
	/**
	 * For replies that only carry "server_time_": returns a WSResponse with no object set, or
	 * throws Type.JSON_RESPONSE when the JSON or the date cannot be read.
	 */
	public static WSResponse parseResponse(String content) throws WSException {
		try {
			JSONObject jsonObject = new JSONObject(content);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, WistimApp.locale);
			simpleDateFormat.setTimeZone(utcTimeZone);
			
			Date lastModifiedDate = simpleDateFormat.parse(jsonObject.getString("server_time_"));
			
			return new WSResponse<Void>(lastModifiedDate.getTime());
		} catch (Exception exception) {
			throw new WSException(exception, Type.JSON_RESPONSE);
		}
	}
}
