/*
 * Declares the profile table, which holds the user's consents, doctor and center links, personal,
 * contact, address and lifestyle data, and a matching set of fields for a partner under the CNJ
 * prefix. Writers use these constants as content keys, and readers pass COLUMNS as the projection.
 */
package ro.calmevan.wistim.database;

/**
 * table 'profile'
 */
public class ProfileTable {

    public static final String TABLE_NAME = "profile";

    /**
     * Unlike the other table classes, these constants carry no KEY_ prefix; the id column is
     * "_id".
     */
    public static final String ID = "_id";
    /**
     * This flag and the three acceptance flags below are integers that default to 0, so a newly
     * inserted profile counts as not accepted unless the insert sets them.
     */
    public static final String SEXUAL_ACTIVITY = "sexual_activity";
    public static final String ACCEPTED_NEWSLETTER = "accepted_newsletter";
    public static final String ACCEPTED_TERMS = "accepted_terms";
    public static final String ACCEPTED_GDPR = "accepted_gdpr";
    /**
     * The current doctor and center ids may be null. The pending ids in the columns below are
     * separate, so in the schema a pending choice does not overwrite the current one.
     */
    public static final String DOCTOR_ID = "doctor_id";
    public static final String PENDING_DOCTOR_ID = "pending_doctor_id";
    public static final String PENDING_CENTER_ID = "pending_center_id";
    public static final String CENTER_ID = "center_id";
    /**
     * First name, last name, birthday and email are the only patient fields declared NOT NULL
     * without a default, so an insert that leaves any of them out fails.
     */
    public static final String PAT_FIRST_NAME = "pat_first_name";
    public static final String PAT_LAST_NAME = "pat_last_name";
    public static final String PAT_MARITAL_NAME = "pat_marital_name";
    /**
     * Stored as an integer in a required column, unlike the partner birthday, which may be null.
     */
    public static final String PAT_BIRTHDAY = "pat_birthday";
    public static final String PAT_SEX = "pat_sex";
    public static final String PAT_PROFESSION = "pat_profession";
    public static final String PAT_PHONE_NUMBER = "pat_phone_number";
    public static final String PAT_PHOTO_PATH = "pat_photo_path";
    public static final String PAT_EMAIL = "pat_email";
    public static final String PAT_SSN = "pat_ssn";
    public static final String PAT_ADDRESS_NO = "pat_address_no";
    public static final String PAT_ADDRESS_STREET = "pat_address_street";
    public static final String PAT_ADDRESS_POSTAL_CODE = "pat_address_postal_code";
    public static final String PAT_ADDRESS_CITY = "pat_address_city";
    public static final String PAT_ADDRESS_COUNTRY = "pat_address_country";
    /**
     * Weight is declared INTEGER, while height and imc are declared REAL, so code reading them
     * should use the matching cursor getters.
     */
    public static final String PAT_WEIGHT = "pat_weight";
    public static final String PAT_HEIGHT = "pat_height";
    public static final String PAT_IMC = "pat_imc";
    /**
     * These lifestyle flags and the cannabis flag default to 0; the free-text other column below
     * is the only nullable one in the group.
     */
    public static final String PAT_TABAC = "pat_tabac";
    public static final String PAT_ALCOHOL = "pat_alcohol";
    public static final String PAT_SPORT = "pat_sport";
    public static final String PAT_TOXIC = "pat_toxic";
    public static final String PAT_TOXIC_CANNABIS = "pat_toxic_cannabis";
    public static final String PAT_TOXIC_OTHER = "pat_toxic_other";
    //spouse/partner
    public static final String CNJ_FIRST_NAME = "cnj_first_name";
    /**
     * The partner columns mirror the patient ones, but there is no partner counterpart to the
     * marital name.
     */
    public static final String CNJ_LAST_NAME = "cnj_last_name";
    public static final String CNJ_BIRTHDAY = "cnj_birthday";
    public static final String CNJ_SEX = "cnj_sex";
    public static final String CNJ_PROFESSION = "cnj_profession";
    public static final String CNJ_PHONE_NUMBER = "cnj_phone_number";
    public static final String CNJ_PHOTO_PATH = "cnj_photo_path";
    public static final String CNJ_EMAIL = "cnj_email";
    public static final String CNJ_SSN = "cnj_ssn";
    public static final String CNJ_ADDRESS_NO = "cnj_address_no";
    public static final String CNJ_ADDRESS_STREET = "cnj_address_street";
    public static final String CNJ_ADDRESS_POSTAL_CODE = "cnj_address_postal_code";
    public static final String CNJ_ADDRESS_CITY = "cnj_address_city";
    public static final String CNJ_ADDRESS_COUNTRY = "cnj_address_country";
    public static final String CNJ_WEIGHT = "cnj_weight";
    public static final String CNJ_HEIGHT = "cnj_height";
    public static final String CNJ_IMC = "cnj_imc";
    /**
     * As for the patient, the partner lifestyle flags default to 0, and only the other text column
     * may be null.
     */
    public static final String CNJ_TABAC = "cnj_tabac";
    public static final String CNJ_ALCOHOL = "cnj_alcohol";
    public static final String CNJ_SPORT = "cnj_sport";
    public static final String CNJ_TOXIC = "cnj_toxic";
    public static final String CNJ_TOXIC_CANNABIS = "cnj_toxic_cannabis";
    public static final String CNJ_TOXIC_OTHER = "cnj_toxic_other";

    /**
     * The projection order differs from the CREATE order at the start, where the acceptance flags
     * and the current and pending ids are rearranged, so index-based cursor reads must follow this
     * array.
     */
    public static final String[] COLUMNS = new String[] {
        ID, ACCEPTED_GDPR, ACCEPTED_NEWSLETTER, ACCEPTED_TERMS, SEXUAL_ACTIVITY,
        DOCTOR_ID, CENTER_ID, PENDING_DOCTOR_ID, PENDING_CENTER_ID, PAT_FIRST_NAME,
        PAT_LAST_NAME, PAT_MARITAL_NAME, PAT_BIRTHDAY, PAT_SEX, PAT_PROFESSION,
        PAT_PHONE_NUMBER, PAT_PHOTO_PATH, PAT_EMAIL, PAT_SSN, PAT_ADDRESS_NO,
        PAT_ADDRESS_STREET, PAT_ADDRESS_POSTAL_CODE, PAT_ADDRESS_CITY,
        PAT_ADDRESS_COUNTRY, PAT_WEIGHT, PAT_HEIGHT, PAT_IMC, PAT_TABAC,
        PAT_ALCOHOL, PAT_SPORT, PAT_TOXIC, PAT_TOXIC_CANNABIS, PAT_TOXIC_OTHER,
        CNJ_FIRST_NAME, CNJ_LAST_NAME, CNJ_BIRTHDAY, CNJ_SEX, CNJ_PROFESSION,
        CNJ_PHONE_NUMBER, CNJ_PHOTO_PATH, CNJ_EMAIL, CNJ_SSN, CNJ_ADDRESS_NO,
        CNJ_ADDRESS_STREET, CNJ_ADDRESS_POSTAL_CODE, CNJ_ADDRESS_CITY,
        CNJ_ADDRESS_COUNTRY, CNJ_WEIGHT, CNJ_HEIGHT, CNJ_IMC, CNJ_TABAC,
        CNJ_ALCOHOL, CNJ_SPORT, CNJ_TOXIC, CNJ_TOXIC_CANNABIS, CNJ_TOXIC_OTHER
    };

    /**
     * Every partner column is nullable or defaults to 0, so a profile row can be created from
     * patient data alone. The id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite
     * assigns one when the insert leaves it out.
     */
    public static final String CREATE = 
        "CREATE TABLE " + TABLE_NAME + " (" + 
            ID + " INTEGER PRIMARY KEY, " +
            SEXUAL_ACTIVITY + " INTEGER NOT NULL DEFAULT 0, " +
            ACCEPTED_NEWSLETTER + " INTEGER NOT NULL DEFAULT 0, " +
            ACCEPTED_TERMS + " INTEGER NOT NULL DEFAULT 0, " +
            ACCEPTED_GDPR + " INTEGER NOT NULL DEFAULT 0, " +
            DOCTOR_ID + " INTEGER NULL, " +
            PENDING_DOCTOR_ID + " INTEGER NULL, " +
            PENDING_CENTER_ID + " INTEGER NULL, " +
            CENTER_ID + " INTEGER NULL, " +

            //patient(user) data
            PAT_FIRST_NAME + " TEXT NOT NULL, " +
            PAT_LAST_NAME + " TEXT NOT NULL, " +
            PAT_MARITAL_NAME + " TEXT NULL, " +
            PAT_BIRTHDAY + " INTEGER NOT NULL, " +
            PAT_SEX + " TEXT NULL, " +
            PAT_PROFESSION + " TEXT NULL, " +
            PAT_PHONE_NUMBER + " TEXT NULL, " +
            PAT_PHOTO_PATH + " TEXT NULL, " +
            PAT_EMAIL + " TEXT NOT NULL, " +
            PAT_SSN + " TEXT NULL, " +
            PAT_ADDRESS_NO + " TEXT NULL, " +
            PAT_ADDRESS_STREET + " TEXT NULL, " +
            PAT_ADDRESS_POSTAL_CODE + " TEXT NULL, " +
            PAT_ADDRESS_CITY + " TEXT NULL, " +
            PAT_ADDRESS_COUNTRY + " TEXT NULL, " +
            PAT_WEIGHT + " INTEGER NULL, " +
            PAT_HEIGHT + " REAL NULL, " +
            PAT_IMC + " REAL NULL, " +
            PAT_TABAC + " INTEGER NOT NULL DEFAULT 0, " +
            PAT_ALCOHOL + " INTEGER NOT NULL DEFAULT 0, " +
            PAT_SPORT + " INTEGER NOT NULL DEFAULT 0, " +
            PAT_TOXIC + " INTEGER NOT NULL DEFAULT 0, " +
            PAT_TOXIC_CANNABIS + " INTEGER NOT NULL DEFAULT 0, " +
            PAT_TOXIC_OTHER + " TEXT NULL, " +

            //conjoint/partner data
            CNJ_FIRST_NAME + " TEXT NULL, " +
            CNJ_LAST_NAME + " TEXT NULL, " +
            CNJ_BIRTHDAY + " INTEGER NULL, " +
            CNJ_SEX + " TEXT NULL, " +
            CNJ_PROFESSION + " TEXT NULL, " +
            CNJ_PHONE_NUMBER + " TEXT NULL, " +
            CNJ_PHOTO_PATH + " TEXT NULL, " +
            CNJ_EMAIL + " TEXT NULL, " +
            CNJ_SSN + " TEXT NULL, " +
            CNJ_ADDRESS_NO + " TEXT NULL, " +
            CNJ_ADDRESS_STREET + " TEXT NULL, " +
            CNJ_ADDRESS_POSTAL_CODE + " TEXT NULL, " +
            CNJ_ADDRESS_CITY + " TEXT NULL, " +
            CNJ_ADDRESS_COUNTRY + " TEXT NULL, " +
            CNJ_WEIGHT + " INTEGER NULL, " +
            CNJ_HEIGHT + " REAL NULL, " +
            CNJ_IMC + " REAL NULL, " +
            CNJ_TABAC + " INTEGER NOT NULL DEFAULT 0, " +
            CNJ_ALCOHOL + " INTEGER NOT NULL DEFAULT 0, " +
            CNJ_SPORT + " INTEGER NOT NULL DEFAULT 0, " +
            CNJ_TOXIC + " INTEGER NOT NULL DEFAULT 0, " +
            CNJ_TOXIC_CANNABIS + " INTEGER NOT NULL DEFAULT 0, " +
            CNJ_TOXIC_OTHER + " TEXT NULL" +
            ");"; 

    /**
     * Dropping the table removes all stored profile data with it; IF EXISTS keeps the statement
     * from failing when the table is absent.
     */
    public static final String DROP =
        "DROP TABLE IF EXISTS " + TABLE_NAME; 
}
