/*
 * Maps Profile objects to and from rows of the SQLite "profile" table through one writable
 * database handle shared by every method. Writes go through getProfileContentValues, which
 * flattens the profile, its patient and its optional conjoint into prefixed columns (pat_ and
 * cnj_). Reads run a query and hand the first row to parse, which rebuilds the patient, the
 * conjoint and their addresses with the parse helpers and looks up the linked doctor through
 * DoctorsDS. Small getters and setters read or write a single link column (doctor, pending doctor,
 * pending center, center) by row id without loading the whole profile. Every method that opens a
 * Cursor closes it in a finally block, so early returns and exceptions do not leave it open.
 */
package ro.calmevan.wistim.data_sets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import ro.calmevan.wistim.data_model.Address;
import ro.calmevan.wistim.data_model.Doctor;
import ro.calmevan.wistim.data_model.EAlcohol;
import ro.calmevan.wistim.data_model.ESexualActivity;
import ro.calmevan.wistim.data_model.ESmoking;
import ro.calmevan.wistim.data_model.ESporting;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_model.Sex;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.database.ProfileTable;

public class ProfileDS {

	/**
	 * Created lazily by getInstance; creating it also opens the writable database.
	 */
	private static ProfileDS instance = null;
	/**
	 * Opened once in the constructor and shared by every query and write below; no method here
	 * closes it.
	 */
	private SQLiteDatabase db = null;
	private DatabaseOpenHelper dbOpenHelper;

	/**
	 * Builds the instance on the first call; later calls return the same object and its already
	 * open database.
	 */
	public static ProfileDS getInstance() {
		if (instance == null) {
			instance = new ProfileDS();
		}
		return instance;
	}

	private ProfileDS() {
		this.dbOpenHelper = DatabaseOpenHelper.getInstance();
		db = dbOpenHelper.getWritableDatabase();
	}

	/**
	 * Inserts a new row and returns the row id SQLite assigns, or -1 on failure as
	 * SQLiteDatabase.insert reports. No _id is put here, so the row id comes from the table, not
	 * from profile.getId().
	 */
	public long createProfile(Profile profile) {
		ContentValues values = getProfileContentValues(profile);
		return db.insert("profile", null, values);
	}

	/**
	 * Writes the profile keyed on its own id. If exists finds the row, it updates it and succeeds
	 * only when exactly one row changed. Otherwise it inserts with _id forced to profile.getId()
	 * and succeeds only when the returned row id equals that id. For example, inserting id 42
	 * returns 42, giving true; a failed insert returns -1, giving false.
	 */
	public boolean synchronizeProfile(Profile profile) {
		ContentValues values = getProfileContentValues(profile);

		if (exists(profile.getId())) {
			long updated = db.update("profile", values, "_id=?", new String[]{Long.toString(profile.getId())});

			if (updated == 1) {
				return true;
			}
			return false;
		}
		else {
			// Forcing _id keeps the local row id equal to the profile id, which is what the insert
			// result is compared against below.
			values.put("_id", profile.getId());

			long inserted = db.insert("profile", null, values);

			if (inserted == profile.getId()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Flattens a profile into column values. Keys are added only for parts that exist. Without
	 * vital data, sexual activity and all health columns are left out; without a conjoint or an
	 * address, those columns are left out too. An update therefore keeps their stored values,
	 * while an insert gets the column defaults.
	 */
	private ContentValues getProfileContentValues(Profile profile) {
		ContentValues values = new ContentValues();

		// sexual_activity is written only with vital data, so getSexualActivity() is needed only
		// in that case.
		if (profile.hasVitalData()) {
			values.put("sexual_activity", profile.getSexualActivity().getIndex());
		}
		// Booleans are stored as 1 or 0; parse turns them back by testing == 1, so any other
		// stored value reads as false.
		values.put("accepted_gdpr", profile.getAcceptedGdpr() ? 1 : 0);
		values.put("accepted_newsletter", profile.getAcceptedNewsletter() ? 1 : 0);
		values.put("accepted_terms", profile.getAcceptedTermsAndConditions() ? 1 : 0);

		values.put("pat_first_name", profile.getPatient().getFirstName());
		values.put("pat_last_name", profile.getPatient().getLastName());
		values.put("pat_marital_name", profile.getPatient().getMaritalName());
		// The patient birthday must be non-null because getTime() is called on it. It is stored as
		// epoch milliseconds, and parsePatient rebuilds it with new Date(long).
		values.put("pat_birthday", profile.getPatient().getBirthday().getTime());
		values.put("pat_email", profile.getPatient().getEmail());

		// Optional values are written as an explicit NULL rather than skipped, so an update also
		// clears a stored column when the field was cleared.
		if (profile.getPatient().getSex() != null) {
			values.put("pat_sex", profile.getPatient().getSex().getId());
		} else {
			values.putNull("pat_sex");
		}

		if (profile.getPatient().getProfession() != null) {
			values.put("pat_profession", profile.getPatient().getProfession());
		} else {
			values.putNull("pat_profession");
		}

		if (profile.getPatient().getPhoneNumber() != null) {
			values.put("pat_phone_number", profile.getPatient().getPhoneNumber());
		} else {
			values.putNull("pat_phone_number");
		}

		if (profile.getPatient().getPhotoPath() != null) {
			values.put("pat_photo_path", profile.getPatient().getPhotoPath());
		} else {
			values.putNull("pat_photo_path");
		}

		// The address block is written only when an address is present. Number, street and postal
		// code are null-checked; city and country are put as returned.
		if (profile.getPatient().getAddress() != null) {
			if (profile.getPatient().getAddress().getNumber() != null) {
				values.put("pat_address_no", profile.getPatient().getAddress().getNumber());
			} else {
				values.putNull("pat_address_no");
			}

			if (profile.getPatient().getAddress().getStreet() != null) {
				values.put("pat_address_street", profile.getPatient().getAddress().getStreet());
			} else {
				values.putNull("pat_address_street");
			}

			if (profile.getPatient().getAddress().getPostalCode() != null) {
				values.put("pat_address_postal_code", profile.getPatient().getAddress().getPostalCode());
			} else {
				values.putNull("pat_address_postal_code");
			}

			values.put("pat_address_city", profile.getPatient().getAddress().getCity());
			values.put("pat_address_country", profile.getPatient().getAddress().getCountry());
		}

		// With vital data, the tobacco, alcohol and sport values must be non-null because
		// getIndex() is called on each.
		if (profile.hasVitalData()) {
			Integer weight = profile.getPatient().getWeight();
			// A zero or negative weight counts as unknown and is stored as NULL. parsePatient
			// reads NULL back as 0, so both 0 and -5 come back as 0.
			if (weight != null && weight > 0) {
				values.put("pat_weight", profile.getPatient().getWeight());
			} else {
				values.putNull("pat_weight");
			}

			Double height = profile.getPatient().getHeight();
			if (height != null && height > 0) {
				values.put("pat_height", height);
			} else {
				values.putNull("pat_height");
			}

			// BMI is stored as the Person returns it; it is not recomputed here from weight and
			// height.
			Double imc = profile.getPatient().getBMI();
			if (imc != null && imc > 0) {
				values.put("pat_imc", profile.getPatient().getBMI());
			} else {
				values.putNull("pat_imc");
			}

			values.put("pat_tabac", profile.getPatient().getTobacco().getIndex());
			values.put("pat_alcohol", profile.getPatient().getAlcohol().getIndex());
			values.put("pat_sport", profile.getPatient().getSport().getIndex());
			values.put("pat_toxic", profile.getPatient().isToxicConsume() ? 1 : 0);
			values.put("pat_toxic_cannabis", profile.getPatient().isToxicCannabis() ? 1 : 0);
			values.put("pat_toxic_other", profile.getPatient().getToxicOther());
		}

		// The conjoint is optional. Every conjoint field except city and country is null-checked,
		// and unlike the patient's, its birthday may be null.
		if (profile.getConjoint() != null) {
			if (profile.getConjoint().getFirstName() != null) {
				values.put("cnj_first_name", profile.getConjoint().getFirstName());
			} else {
				values.putNull("cnj_first_name");
			}

			if (profile.getConjoint().getLastName() != null) {
				values.put("cnj_last_name", profile.getConjoint().getLastName());
			} else {
				values.putNull("cnj_last_name");
			}

			// A missing conjoint birthday is stored as NULL; parseConjoint maps a read value of 0
			// to a null Date.
			if (profile.getConjoint().getBirthday() != null) {
				values.put("cnj_birthday", profile.getConjoint().getBirthday().getTime());
			} else {
				values.putNull("cnj_birthday");
			}

			if (profile.getConjoint().getSex() != null) {
				values.put("cnj_sex", profile.getConjoint().getSex().getId());
			} else {
				values.putNull("cnj_sex");
			}

			if (profile.getConjoint().getEmail() != null) {
				values.put("cnj_email", profile.getConjoint().getEmail());
			} else {
				values.putNull("cnj_email");
			}

			if (profile.getConjoint().getProfession() != null) {
				values.put("cnj_profession", profile.getConjoint().getProfession());
			} else {
				values.putNull("cnj_profession");
			}

			if (profile.getConjoint().getPhoneNumber() != null) {
				values.put("cnj_phone_number", profile.getConjoint().getPhoneNumber());
			} else {
				values.putNull("cnj_phone_number");
			}

			if (profile.getConjoint().getPhotoPath() != null) {
				values.put("cnj_photo_path", profile.getConjoint().getPhotoPath());
			} else {
				values.putNull("cnj_photo_path");
			}

			if (profile.getConjoint().getAddress() != null) {
				if (profile.getConjoint().getAddress().getNumber() != null) {
					values.put("cnj_address_no", profile.getConjoint().getAddress().getNumber());
				} else {
					values.putNull("cnj_address_no");
				}

				if (profile.getConjoint().getAddress().getStreet() != null) {
					values.put("cnj_address_street", profile.getConjoint().getAddress().getStreet());
				} else {
					values.putNull("cnj_address_street");
				}

				if (profile.getConjoint().getAddress().getPostalCode() != null) {
					values.put("cnj_address_postal_code", profile.getConjoint().getAddress().getPostalCode());
				} else {
					values.putNull("cnj_address_postal_code");
				}

				values.put("cnj_address_city", profile.getConjoint().getAddress().getCity());
				values.put("cnj_address_country", profile.getConjoint().getAddress().getCountry());
			}

			// Conjoint vital data is gated by the profile's flag, not by anything on the conjoint,
			// so the conjoint's tobacco, alcohol and sport must then be non-null as well.
			if (profile.hasVitalData()) {
				Integer weight = profile.getConjoint().getWeight();
				if (weight != null && weight > 0) {
					values.put("cnj_weight", profile.getConjoint().getWeight());
				} else {
					values.putNull("cnj_weight");
				}

				Double height = profile.getConjoint().getHeight();
				if (height != null && height > 0) {
					values.put("cnj_height", height);
				} else {
					values.putNull("cnj_height");
				}

				Double imc = profile.getConjoint().getBMI();
				if (imc != null && imc > 0) {
					values.put("cnj_imc", profile.getConjoint().getBMI());
				} else {
					values.putNull("cnj_imc");
				}

				values.put("cnj_tabac", profile.getConjoint().getTobacco().getIndex());
				values.put("cnj_alcohol", profile.getConjoint().getAlcohol().getIndex());
				values.put("cnj_sport", profile.getConjoint().getSport().getIndex());
				values.put("cnj_toxic", profile.getConjoint().isToxicConsume() ? 1 : 0);
				values.put("cnj_toxic_cannabis", profile.getConjoint().isToxicCannabis() ? 1 : 0);
				values.put("cnj_toxic_other", profile.getConjoint().getToxicOther());
			}
		}
		return values;
	}

	/**
	 * Loads the first row of the table, with no filter or ordering. Returns null when the table is
	 * empty.
	 */
	public Profile getProfileWithPerson() {
		Cursor cursor = null;
		try {
			cursor = db.query("profile", ProfileTable.COLUMNS, null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				return parse(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Looks up a profile by primary key and returns null when no row matches. parse reads from
	 * ProfileTable.COLUMNS, so that list must contain every column parse asks for, or
	 * getColumnIndexOrThrow throws.
	 */
	public Profile findById(long profileId) {
		Cursor cursor = null;
		try {
			cursor = db.query("profile", ProfileTable.COLUMNS, "_id=?", new String[]{Long.toString(profileId)}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				return parse(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Matches case-insensitively by lower-casing both the stored patient email in SQL and the
	 * argument in Java; email must be non-null. When several rows match, only the first is parsed.
	 */
	public Profile findByEmail(String email) {
		Cursor cursor = null;
		try {
			cursor = db.query("profile", ProfileTable.COLUMNS, "lower(pat_email) = ?", new String[]{email.toLowerCase()}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				return parse(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts rows with this id and returns true only when the count is exactly 1. A missing row
	 * gives a count of 0 and returns false.
	 */
	public boolean exists(long profileId) {
		Cursor cursor = null;
		try {
			// check if profile already exist in our database
			cursor = db.query("profile", new String[] {"COUNT (*)"}, "_id=?", new String[]{Long.toString(profileId)}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int recordNo = cursor.getInt(0);
				if (recordNo == 1) {
					return true;
				}
				return false;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds a Profile from the cursor's current row, so the caller must already have moved the
	 * cursor onto a row. Reads the consent flags, resolves doctor_id to a Doctor through
	 * DoctorsDS, and keeps the pending doctor, pending center and center ids as nullable Longs. It
	 * then passes the patient and conjoint to their parsers.
	 */
	private Profile parse(Cursor cursor) {
		long profileId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		boolean receiveGdpr = cursor.getInt(cursor.getColumnIndexOrThrow("accepted_gdpr")) == 1;
		boolean receiveNewsletter = cursor.getInt(cursor.getColumnIndexOrThrow("accepted_newsletter")) == 1;
		boolean acceptTerms = cursor.getInt(cursor.getColumnIndexOrThrow("accepted_terms")) == 1;

		// doctor
		int doctorId =cursor.getColumnIndexOrThrow("doctor_id");
		Doctor doctor = null;
		// Each link column is checked with isNull first, so a NULL stays null instead of being
		// read as a number and the Profile can tell a missing link from id 0.
		if (!cursor.isNull(doctorId)) {
			 doctor = DoctorsDS.getInstance().findById(cursor.getInt(doctorId));
		}

		int pendingDoctorId =cursor.getColumnIndexOrThrow("pending_doctor_id");
		Long pendingDoctor = null;
		if (!cursor.isNull(pendingDoctorId)) {
			pendingDoctor = cursor.getLong(pendingDoctorId);
		}

		int pendingCenterId =cursor.getColumnIndexOrThrow("pending_center_id");
		Long pendingCenter = null;
		if (!cursor.isNull(pendingCenterId)) {
			pendingCenter = cursor.getLong(pendingCenterId);
		}

		// The center_id value is carried in personalDoctor and passed to setCenterId.
		int centerId =cursor.getColumnIndexOrThrow("center_id");
		Long personalDoctor = null;
		if (!cursor.isNull(centerId)) {
			personalDoctor = cursor.getLong(centerId);
		}

		// sexual activity
		int sexualActivityInd = cursor.getInt(cursor.getColumnIndexOrThrow("sexual_activity"));
		// Reverses the getIndex() value written by getProfileContentValues.
		ESexualActivity sexualActivity =  ESexualActivity.get(sexualActivityInd);

		Person patient = parsePatient(cursor);

		Person conjoint = parseConjoint(cursor);

		// The constructor takes the id, activity, people and doctor; the link ids and consent
		// flags are set afterwards.
		Profile profile = new Profile(profileId, sexualActivity, patient, conjoint, doctor);
		profile.setPendingDoctorId(pendingDoctor);
		profile.setPendingCenterId(pendingCenter);
		profile.setCenterId(personalDoctor);
		profile.setAcceptedNewsletter(receiveNewsletter);
		profile.setAcceptedTermsAndConditions(acceptTerms);
		profile.setAcceptedGdpr(receiveGdpr);

		return profile;
	}

	/**
	 * Rebuilds the patient from the pat_ columns. Profession, phone and photo are null when their
	 * column is NULL. Weight, height and BMI default to 0 for NULL, matching how non-positive
	 * values were stored.
	 */
	private Person parsePatient(Cursor cursor) {
		// patient
		String patFirstNname = cursor.getString(cursor.getColumnIndexOrThrow("pat_first_name"));
		String patLastNname = cursor.getString(cursor.getColumnIndexOrThrow("pat_last_name"));
		String patMaritalNname = cursor.getString(cursor.getColumnIndexOrThrow("pat_marital_name"));
		Date patBirthday = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("pat_birthday")));

		String patSexIndex = cursor.getString(cursor.getColumnIndexOrThrow("pat_sex"));
		// Sex was stored from getId() and is read back as a string for Sex.fromId.
		Sex patSex =  Sex.fromId(patSexIndex);

		String patProfession = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_profession"))) {
			patProfession = cursor.getString(cursor.getColumnIndexOrThrow("pat_profession"));
		}

		String patPhoneNumber = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_phone_number"))) {
			patPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("pat_phone_number"));
		}

		String patPhotoPath = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_photo_path"))) {
			patPhotoPath = cursor.getString(cursor.getColumnIndexOrThrow("pat_photo_path"));
		}

		String patEmail = cursor.getString(cursor.getColumnIndexOrThrow("pat_email"));

		int weigth = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_weight"))) {
			weigth = cursor.getInt(cursor.getColumnIndexOrThrow("pat_weight"));
		}
		double height = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_height"))) {
			height = cursor.getDouble(cursor.getColumnIndexOrThrow("pat_height"));
		}
		double imc = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("pat_imc"))) {
			imc = cursor.getDouble(cursor.getColumnIndexOrThrow("pat_imc"));
		}

		int tabacInt = cursor.getInt(cursor.getColumnIndexOrThrow("pat_tabac"));
		ESmoking tabac = ESmoking.get(tabacInt);

		int alcoholInt = cursor.getInt(cursor.getColumnIndexOrThrow("pat_alcohol"));
		EAlcohol alcohol =  EAlcohol.get(alcoholInt);

		int sportInt = cursor.getInt(cursor.getColumnIndexOrThrow("pat_sport"));
		ESporting sport =  ESporting.get(sportInt);

		boolean isToxic = cursor.getInt(cursor.getColumnIndexOrThrow("pat_toxic")) == 1;
		boolean isCanabis = cursor.getInt(cursor.getColumnIndexOrThrow("pat_toxic_cannabis")) == 1;
		String toxicOther =  cursor.getString(cursor.getColumnIndexOrThrow("pat_toxic_other"));

		Person patient = new Person(patFirstNname, patLastNname, patEmail, patBirthday, patSex, patProfession, patPhoneNumber, patPhotoPath, parsePatienteAddress(cursor), weigth, height, imc, tabac, alcohol, sport, isToxic, isCanabis, toxicOther);
		// The marital name is not a constructor argument, so it is set separately; parseConjoint
		// sets none.
		patient.setMaritalName(patMaritalNname);

		return patient;
	}

	/**
	 * Mirrors parsePatient for the cnj_ columns. A Person is always returned, even when no
	 * conjoint was ever written, so callers get an object with null or zero fields rather than
	 * null.
	 */
	private Person parseConjoint(Cursor cursor) {
		// conjoint
		String cnjFirstName = cursor.getString(cursor.getColumnIndexOrThrow("cnj_first_name"));
		String cnjLastName = cursor.getString(cursor.getColumnIndexOrThrow("cnj_last_name"));
		Long cnjBirthdayLong = cursor.getLong(cursor.getColumnIndexOrThrow("cnj_birthday"));
		// A value of 0 means no birthday: a stored 86400000 becomes that Date, while 0 yields
		// null.
		Date cnjBirthday = cnjBirthdayLong == 0 ? null : new Date(cnjBirthdayLong);

		String cnjSexIndex = cursor.getString(cursor.getColumnIndexOrThrow("cnj_sex"));
		Sex cnjSex =  Sex.fromId(cnjSexIndex);

		String cnjProfession = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_profession"))) {
			cnjProfession = cursor.getString(cursor.getColumnIndexOrThrow("cnj_profession"));
		}

		String cnjPhoneNumber = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_phone_number"))) {
			cnjPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("cnj_phone_number"));
		}

		String cnjPhotoPath = null;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_photo_path"))) {
			cnjPhotoPath = cursor.getString(cursor.getColumnIndexOrThrow("cnj_photo_path"));
		}

		String cnjEmail = cursor.getString(cursor.getColumnIndexOrThrow("cnj_email"));

		int weigth = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_weight"))) {
			weigth = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_weight"));
		}
		double height = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_height"))) {
			height = cursor.getDouble(cursor.getColumnIndexOrThrow("cnj_height"));
		}
		double imc = 0;
		if (!cursor.isNull(cursor.getColumnIndexOrThrow("cnj_imc"))) {
			imc = cursor.getDouble(cursor.getColumnIndexOrThrow("cnj_imc"));
		}

		int tabacInt = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_tabac"));
		ESmoking tabac = ESmoking.get(tabacInt);

		int alcoholInt = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_alcohol"));
		EAlcohol alcohol =  EAlcohol.get(alcoholInt);

		int sportInt = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_sport"));
		ESporting sport =  ESporting.get(sportInt);

		boolean isToxic = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_toxic")) == 1;
		boolean isCanabis = cursor.getInt(cursor.getColumnIndexOrThrow("cnj_toxic_cannabis")) == 1;
		String toxicOther =  cursor.getString(cursor.getColumnIndexOrThrow("cnj_toxic_other"));

		// Uses the same constructor argument order as the patient, with the conjoint address
		// parsed from the cnj_ columns.
		Person conjoint = new Person(cnjFirstName, cnjLastName, cnjEmail, cnjBirthday, cnjSex, cnjProfession, cnjPhoneNumber, cnjPhotoPath, parseConjointAddress(cursor), weigth, height, imc, tabac, alcohol, sport, isToxic, isCanabis, toxicOther);

		return conjoint;
	}

	/**
	 * Always returns an Address, with null for each NULL column, even when the patient had no
	 * address when saved.
	 */
	private Address parsePatienteAddress(Cursor cursor) {
		String patAddressNo = cursor.getString(cursor.getColumnIndexOrThrow("pat_address_no"));
		String patAddressStreet = cursor.getString(cursor.getColumnIndexOrThrow("pat_address_street"));
		String patAddressPostalCode = cursor.getString(cursor.getColumnIndexOrThrow("pat_address_postal_code"));
		String patAddressCity = cursor.getString(cursor.getColumnIndexOrThrow("pat_address_city"));
		String patAddressCountry = cursor.getString(cursor.getColumnIndexOrThrow("pat_address_country"));

		return new Address(patAddressNo, patAddressStreet, patAddressPostalCode, patAddressCity, patAddressCountry);
	}
	/**
	 * Same as parsePatienteAddress for the cnj_ address columns.
	 */
	private Address parseConjointAddress(Cursor cursor) {
		String cnjAddressNo = cursor.getString(cursor.getColumnIndexOrThrow("cnj_address_no"));
		String cnjAddressStreet = cursor.getString(cursor.getColumnIndexOrThrow("cnj_address_street"));
		String cnjAddressPostalCode = cursor.getString(cursor.getColumnIndexOrThrow("cnj_address_postal_code"));
		String cnjAddressCity = cursor.getString(cursor.getColumnIndexOrThrow("cnj_address_city"));
		String cnjAddressCountry = cursor.getString(cursor.getColumnIndexOrThrow("cnj_address_country"));

		return new Address(cnjAddressNo, cnjAddressStreet, cnjAddressPostalCode, cnjAddressCity, cnjAddressCountry);
	}

	/**
	 * Reads only doctor_id for one profile, with limit 1 since _id selects a single row. Returns
	 * null only when no row has this id; when the row exists, the column is read with getLong.
	 */
	public Long getDoctorId(long profileId) {
		String[] columns = new String[]{"doctor_id"};
		String[] whereArgs = new String[]{Long.toString(profileId)};

		Cursor cursor = null;
		try {
			cursor = db.query("profile", columns, "_id = ?", whereArgs, null, null, null, "1");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndexOrThrow("doctor_id"));
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same single-column read as getDoctorId, for pending_doctor_id.
	 */
	public Long getPendingDoctorId(long profileId) {
		String[] columns = new String[]{"pending_doctor_id"};
		String[] whereArgs = new String[]{Long.toString(profileId)};

		Cursor cursor = null;
		try {
			cursor = db.query("profile", columns, "_id = ?", whereArgs, null, null, null, "1");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndexOrThrow("pending_doctor_id"));
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same single-column read as getDoctorId, for pending_center_id.
	 */
	public Long getPendingCenterId(long profileId) {
		String[] columns = new String[]{"pending_center_id"};
		String[] whereArgs = new String[]{Long.toString(profileId)};

		Cursor cursor = null;
		try {
			cursor = db.query("profile", columns, "_id = ?", whereArgs, null, null, null, "1");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndexOrThrow("pending_center_id"));
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same single-column read as getDoctorId, for center_id.
	 */
	public Long getCenterId(long profileId) {
		String[] columns = new String[]{"center_id"};
		String[] whereArgs = new String[]{Long.toString(profileId)};

		Cursor cursor = null;
		try {
			cursor = db.query("profile", columns, "_id = ?", whereArgs, null, null, null, "1");
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndexOrThrow("center_id"));
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Sets doctor_id on one row; a null doctorId writes NULL and so clears the link. Returns true
	 * only when exactly one row changed, so an unknown profileId gives false.
	 */
	public boolean updateDoctorId(long profileId, Long doctorId) {
		ContentValues values = new ContentValues();
		values.put("doctor_id", doctorId);

		long updated = db.update("profile", values, "_id = ?", new String[]{Long.toString(profileId)});

		if (updated == 1) {
			return true;
		}
		return  false;
	}

	/**
	 * Same single-column update as updateDoctorId, for pending_doctor_id.
	 */
	public boolean updatePendingDoctorId(long profileId, Long doctorId) {
		ContentValues values = new ContentValues();
		values.put("pending_doctor_id", doctorId);

		long updated = db.update("profile", values, "_id = ?", new String[]{Long.toString(profileId)});

		if (updated == 1) {
			return true;
		}
		return  false;
	}

	/**
	 * Same single-column update as updateDoctorId, for pending_center_id.
	 */
	public boolean updatePendingCenterId(long profileId, Long centerId) {
		ContentValues values = new ContentValues();
		values.put("pending_center_id", centerId);

		long updated = db.update("profile", values, "_id = ?", new String[]{Long.toString(profileId)});

		if (updated == 1) {
			return true;
		}
		return  false;
	}

	/**
	 * Same single-column update as updateDoctorId, for center_id, which parse passes to
	 * Profile.setCenterId.
	 */
	public boolean updateCenterId(long profileId, Long centerId) {
		ContentValues values = new ContentValues();
		values.put("center_id", centerId);

		long updated = db.update("profile", values, "_id = ?", new String[]{Long.toString(profileId)});

		if (updated == 1) {
			return true;
		}
		return  false;
	}
}
