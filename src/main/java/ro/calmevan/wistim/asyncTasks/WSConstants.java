/*
 * Holds only string constants, grouped by the prefix of the constant name, and the private
 * constructor keeps the class from being instantiated. Every field is a static final String with a
 * literal value, so the compiler copies each value into the code that uses it. A change here
 * therefore takes effect only where that code is recompiled. Many values repeat across groups, for
 * example "_id" and "_date", so two constants with different names can still be equal strings.
 */
package ro.calmevan.wistim.asyncTasks;

public class WSConstants {
    private WSConstants() {}

    /**
     * Unlike most keys here this value has no underscore, and neither have FILES and CATEGORIES.
     */
    public static final String ANDROID_VERSION = "Android";

    public static final String FILES = "files";

    /**
     * Values in this block end in an underscore, except PASSWORD and DATE_TO_ADD, which begin with
     * one, and CATEGORIES, which has none; EMAIL is "f_mail_", not equal to PAT_EMAIL "_f_mail".
     */
    public static final String USER_SID = "user_sid_";
    public static final String EMAIL = "f_mail_";
    public static final String PASSWORD = "_mdp";
    public static final String LAST_UPDATE = "last_updated_after_";
    public static final String PATIENT = "patient_";
    /**
     * PATIENT_PHOTO and PAT_PHOTO share the stem f_photo but put the underscore at opposite ends,
     * so they are different strings; CONJOINT_PHOTO and CNJ_PHOTO differ in the same way.
     */
    public static final String PATIENT_PHOTO = "f_photo_";
    public static final String ACCOUNT = "account_";
    public static final String STIMULATIONS = "tdb_list_";
    public static final String DOCTORS = "doctors_";
    public static final String DOCTOR = "doctor_";
    public static final String DATE_TO_ADD = "_date_to_add";
    public static final String PERIODS = "periods_";
    public static final String RDVS = "rdv_list_";
    public static final String TREATMENTS = "treatment_";
    public static final String VITAL_DATA = "vitals_";
    public static final String MED_FILES = "exams_";
    public static final String HAS_DOCTOR = "has_doctor_";
    public static final String MEDICAL_CENTERS = "centres_";
    public static final String LAB_TESTS = "lab_tests_";
    public static final String MESSAGES = "messages_";
    public static final String GET_MED_FILE_CAT = "classeur_";
    public static final String FILTERS = "filters_";
    public static final String CATEGORIES = "categories";
    public static final String LOGIN_PASS = "login_pass_";
    public static final String LOGIN_USER = "login_user_";
    public static final String LOGIN_PUSH_ALIAS = "mobile_push_alias_";
    public static final String SEARCH_QUERY = "search_query_";
    public static final String PERIOD = "period_";
    public static final String SERVER_TIME = "server_time_";

    /**
     * STIM_GET_ID ends in an underscore, like the keys above, while STIM_ID further down begins
     * with one.
     */
    public static final String STIM_GET_ID = "tdb_id_";

    /**
     * SUB_PLANS and the three medication keys end in underscores, so MEDS and MED_CATEGORIES never
     * equal MED_CAT_ID or MED_CAT_NAME below, which begin with one.
     */
    public static final String SUB_PLANS = "abons_";
    public static final String MEDS = "medicament_list_";
    public static final String MED_CATEGORIES = "category_list_";
    public static final String TREATMENT_MEDS = "medicaments_";

    /**
     * Its value "rdv_id_" differs from RDV_ID, which is "_id".
     */
    public static final String ADVICES_RDV_ID = "rdv_id_";

    public static final String PROFILE_IMG = "image_";
    public static final String CONJOINT_PHOTO = "m_photo_";
    /**
     * The trailing-underscore "date_" differs from the leading-underscore "_date" used by
     * MSG_ADDED_ON, PERIOD_DATE, RDV_DATE and MED_FILE_ADDED.
     */
    public static final String TO_DATE = "date_";


    /**
     * The subscription keys carry no underscores; SUB_STATUS equals CHECK_MAIL_STATUS and SUB_ID
     * equals SUB_PLAN_PLAN_ID, so code comparing strings cannot tell either pair apart.
     */
    public static final String SUBSCRIPTION = "subscription";
    public static final String SUB_START_DATE = "debut";
    public static final String SUB_END_DATE = "fin";
    public static final String SUB_STATUS = "status";
    public static final String SUB_STATUS_DATE = "statusDate";
    public static final String SUB_PLAN_ID = "planId";
    public static final String SUB_TYPE = "type";
    public static final String SUB_PROFILE_ID = "dossier_id";
    public static final String SUB_ID = "id";

    /**
     * Each of the nine SUB_CONF keys ends in an underscore, and none repeats another value in this
     * class.
     */
    public static final String SUB_CONF_STATUS = "state_";
    public static final String SUB_CONF_TRANSACTION_REF = "transaction_reference_";
    public static final String SUB_CONF_CARD_TOKEN = "card_token_";
    public static final String SUB_CONF_CARD_BRAND = "card_brand_";
    public static final String SUB_CONF_CARD_COUNTRY = "card_country_";
    public static final String SUB_CONF_CARD_PAN = "card_pan_";
    public static final String SUB_CONF_CARD_HOLDER = "card_holder_";
    public static final String SUB_CONF_CARD_EXPIRY_M = "card_expiry_m_";
    public static final String SUB_CONF_CARD_EXPIRY_Y = "card_expiry_y_";

    /**
     * SUB_PLAN_PLAN_ID is "id", the same as SUB_ID; SUB_PLAN_NAME shares its stem with MED_NAME
     * but lacks that key's leading underscore.
     */
    public static final String SUB_PLAN_ACTIVE = "active";
    public static final String SUB_PLAN_NAME = "libelle";
    public static final String SUB_PLAN_DESC = "details";
    public static final String SUB_PLAN_PERIOD = "periode";
    public static final String SUB_PLAN_PLAN_ID = "id";
    public static final String SUB_PLAN_PRICE = "price";

    /**
     * DATE_X is a format pattern, not a key: String.format(DATE_X, "fin") gives "_date_fin", which
     * equals STIM_END_DATE, and a null argument gives "_date_null".
     */
    public static final String DATE_X = "_date_%s";
    /**
     * The message keys begin with an underscore; MSG_ID, MSG_ACCOUNT_ID and MSG_DOCTOR_ID have the
     * same values as STIM_ID, STIM_USER_ID and STIM_DOC_ID.
     */
    public static final String MSG_ID = "_id";
    public static final String MSG_ACCOUNT_ID = "_id_account";
    public static final String MSG_ACTION = "_action_type";
    public static final String MSG_ACTION_ARGS = "_action_args";
    public static final String MSG_ADDED_ON = "_date";
    public static final String MSG_BODY = "_texte_app";
    public static final String MSG_DOCTOR_NAME = "_docname";
    public static final String MSG_DOCTOR_ID = "_id_doc";

    /**
     * STIM_VALIDATION_DATE equals TREAT_MED_VALIDATION_DATE, and STIM_USER_ID equals MED_FILE_UID,
     * so within one switch on strings neither pair can appear as two separate case labels.
     */
    public static final String STIM_ID = "_id";
    public static final String STIM_USER_ID = "_id_account";
    public static final String STIM_DOC_ID = "_id_doc";
    public static final String STIM_END_DATE = "_date_fin";
    public static final String STIM_START_DATE = "_date_debut";
    public static final String STIM_PUNCTION_DATE = "_date_ponction";
    public static final String STIM_RESULT = "_result";
    public static final String STIM_DELETED = "_deleted";
    public static final String STIM_RANK = "_rang";
    public static final String STIM_PROTOCOL = "_protocole";
    public static final String STIM_INITIAL_DOSE = "_dose_initial";
    public static final String STIM_DATE_S1 = "_date_s1";
    public static final String STIM_VALIDATION_DATE = "_date_valide";
    public static final String STIM_EMBRYO = "_nb_embryons";
    public static final String STIM_ARCHIVED = "_archived";
    public static final String STIM_POST_STOP_DATE = "_post_date_stop";
    public static final String STIM_AMP = "_amp";

    /**
     * The 23 patient keys mirror the CNJ keys below, with _f_ in place of _m_; PAT_MARITAL_NAME is
     * the only one without a CNJ counterpart.
     */
    public static final String PAT_LAST_NAME = "_f_nom";
    public static final String PAT_FIRST_NAME = "_f_prenom";
    public static final String PAT_PROFESSION = "_f_profession";
    public static final String PAT_BIRTHDAY = "_f_date_naissance";
    public static final String PAT_SSN = "_f_nss";
    public static final String PAT_HEIGHT = "_f_taille";
    public static final String PAT_WEIGHT = "_f_poids";
    public static final String PAT_TOBACCO = "_f_fumeur";
    public static final String PAT_ALCOHOL = "_f_alcool";
    public static final String PAT_TOXIC = "_f_toxique";
    public static final String PAT_DRUGS = "_f_drugs";
    public static final String PAT_CANNABIS = "_f_cannabis";
    public static final String PAT_SPORT = "_f_sportive";
    public static final String PAT_BMI = "_f_bmi";
    public static final String PAT_ADDRESS_NO = "_f_rue_numero";
    public static final String PAT_ADDRESS_STREET = "_f_rue";
    public static final String PAT_ADDRESS_CITY = "_f_ville";
    public static final String PAT_ADDRESS_COUNTRY = "_f_pays";
    public static final String PAT_ADDRESS_PC = "_f_code_postal";
    public static final String PAT_EMAIL = "_f_mail";
    public static final String PAT_PHONE = "_f_telephone";
    public static final String PAT_MARITAL_NAME = "_f_nom_marital";
    public static final String PAT_PHOTO = "_f_photo";

    /**
     * 22 keys, each the PAT key of the same suffix with _m_ in place of _f_, so PAT_PHONE
     * "_f_telephone" and CNJ_PHONE "_m_telephone" differ by that one letter.
     */
    public static final String CNJ_LAST_NAME = "_m_nom";
    public static final String CNJ_FIRST_NAME = "_m_prenom";
    public static final String CNJ_PROFESSION = "_m_profession";
    public static final String CNJ_BIRTHDAY = "_m_date_naissance";
    public static final String CNJ_SSN = "_m_nss";
    public static final String CNJ_HEIGHT = "_m_taille";
    public static final String CNJ_WEIGHT = "_m_poids";
    public static final String CNJ_TOBACCO = "_m_fumeur";
    public static final String CNJ_ALCOHOL = "_m_alcool";
    public static final String CNJ_TOXIC = "_m_toxique";
    public static final String CNJ_DRUGS = "_m_drugs";
    public static final String CNJ_CANNABIS = "_m_cannabis";
    public static final String CNJ_SPORT = "_m_sportive";
    public static final String CNJ_BMI = "_m_bmi";
    public static final String CNJ_ADDRESS_NO = "_m_rue_numero";
    public static final String CNJ_ADDRESS_STREET = "_m_rue";
    public static final String CNJ_ADDRESS_CITY = "_m_ville";
    public static final String CNJ_ADDRESS_COUNTRY = "_m_pays";
    public static final String CNJ_ADDRESS_PC = "_m_code_postal";
    public static final String CNJ_EMAIL = "_m_mail";
    public static final String CNJ_PHONE = "_m_telephone";
    public static final String CNJ_PHOTO = "_m_photo";

    /**
     * A single key with no _f_ or _m_ marker, unlike the two groups above.
     */
    public static final String COUPLE_SEXUAL_ACTIVITY = "_sexuelle";

    /**
     * DOCTOR_ID is "_id" like the other id keys; DOCTOR_TITLE matches DOC_INFO_FILE_TITLE and
     * INFO_FILE_TITLE, and DOCTOR_PHOTO matches MED_PHOTO and INFO_FILE_CAT_IMG.
     */
    public static final String DOCTOR_FIRST_NAME = "_prenom";
    public static final String DOCTOR_LAST_NAME = "_nom";
    public static final String DOCTOR_EMAIL = "_mail";
    public static final String DOCTOR_PHONE = "_telephone";
    public static final String DOCTOR_CENTER1 = "_centre";
    public static final String DOCTOR_CENTER2 = "_centre2";
    public static final String DOCTOR_ID = "_id";
    public static final String DOCTOR_REFERENCE_NUMBER = "_rpps";
    public static final String DOCTOR_TITLE = "_titre";
    public static final String DOCTOR_FREE_SUBSCRIPTION = "_free";
    public static final String DOCTOR_PHOTO = "_photo";

    /**
     * Equal to SUB_STATUS.
     */
    public static final String CHECK_MAIL_STATUS = "status";

    /**
     * PERIOD_DATE equals MSG_ADDED_ON, MED_FILE_ADDED and RDV_DATE.
     */
    public static final String PERIOD_ID = "_id";
    public static final String PERIOD_PROFILE_ID = "_id_dossier";
    public static final String PERIOD_DATE = "_date";
    public static final String PERIOD_VALIDATED = "_valide";


    /**
     * Eight lab-test keys, all beginning with an underscore, and none repeats a value elsewhere in
     * the class.
     */
    public static final String LAB_TEST_ECOGRAPHY = "_echo";
    public static final String LAB_TEST_BHCG = "_bhcg";
    public static final String LAB_TEST_PROGESTERONE = "_progesterone";
    public static final String LAB_TEST_ESTRADIOL = "_oestradiol";
    public static final String LAB_TEST_ENDOMETRIAL = "_endometre";
    public static final String LAB_TEST_LH = "_lh";
    public static final String LAB_TEST_RIGHT_OVARY = "_ovaire_droit";
    public static final String LAB_TEST_LEFT_OVARY = "_ovaire_gauche";

    /**
     * The UP_ and GET_ keys here are distinct strings, and GET_MED_FILE_CAT ("classeur_") above is
     * a different key from GET_MED_FILE_CAT_ID.
     */
    public static final String UP_MED_FILE_CAT_ID = "_exam_id";
    public static final String UP_MED_FILE_NAME = "_file_label_name";
    public static final String UP_MED_FILE = "_file";
    public static final String GET_MED_FILE_CAT_ID = "_category_id";
    public static final String GET_MED_FILE_ID = "_file_id";

    /**
     * MEDCAT_NAME and MED_CAT_NAME are both "_category" though named differently, while MEDCAT_ID
     * "_id" and MED_CAT_ID "_cat_id" differ.
     */
    public static final String MEDCAT_ID = "_id";
    public static final String MEDCAT_NAME = "_category";

    public static final String MED_ID = "_id";
    public static final String MED_NAME = "_libelle";
    public static final String MED_UNIT = "_unite";
    public static final String MED_UNIT_BO = "_unite_bo";
    public static final String MED_MODE = "_mode";

    public static final String MED_CAT_ID = "_cat_id";
    public static final String MED_CAT_NAME = "_category";

    /**
     * MED_FILE_RECEIVED's value is spelled "_recieved", unlike the constant name, and comparisons
     * match only that exact spelling; MED_FILE_NAME "_file" equals UP_MED_FILE.
     */
    public static final String MED_FILE_ID = "_id";
    public static final String MED_FILE_ADDED = "_date";
    public static final String MED_FILE_NAME = "_file";
    public static final String MED_FILE_LABEL = "_libelle";
    public static final String MED_FILE_CAT_ID = "_id_exam";
    public static final String MED_FILE_SENDING = "_sending";
    public static final String MED_FILE_SENT = "_sent";
    public static final String MED_FILE_RECEIVED = "_recieved";
    public static final String MED_FILE_DELETED = "_deleted";
    public static final String MED_FILE_UID = "_id_account";

    /**
     * TREAT_MED_DOSAGE_N_SCHEDULE is "_dose"; the DS keys below, such as DS_DOSE "dose", have no
     * leading underscore and so never equal it.
     */
    public static final String TREAT_MED_ID = "_id";
    public static final String TREAT_MED_DATE = "_jour";
    public static final String TREAT_MED_SEEN_DATE = "_date_seen";
    public static final String TREAT_MED_STIM_ID = "_id_tb";
    public static final String TREAT_MED_TYPE_ID = "_id_med";
    public static final String TREAT_MED_DOSAGE_N_SCHEDULE = "_dose";
    public static final String TREAT_MED_VALIDATION_DATE = "_date_valide";

    /**
     * The DS keys come as a plain dose and unit plus morning, lunch and evening variants;
     * DS_UNIT_LUNCH is "unite_midi", while the other two unit variants end in a single letter.
     */
    public static final String DS_REPLACE = "change";
    public static final String DS_MINUTE = "mn";
    public static final String DS_HOUR = "hour";
    public static final String DS_DAYS = "jours";
    public static final String DS_DOSE = "dose";
    public static final String DS_DOSE_MORNING = "matin";
    public static final String DS_DOSE_LUNCH = "midi";
    public static final String DS_DOSE_EVENING = "soir";
    public static final String DS_UNIT = "unite";
    public static final String DS_UNIT_MORNING = "unite_m";
    public static final String DS_UNIT_LUNCH = "unite_midi";
    public static final String DS_UNIT_EVENING = "unite_s";

    /**
     * DOC_INFO_FILE_ID, DOC_INFO_FILE_DOC_ID and DOC_INFO_FILE_TITLE repeat values used by other
     * groups (_id, _id_doc, _titre), and DOC_INFO_FILE_VISIBLE equals INFO_FILE_VISIBLE.
     */
    public static final String DOC_INFO_FILES = "documents";
    public static final String DOC_INFO_FILE_ID = "_id";
    public static final String DOC_INFO_FILE_DOC_ID = "_id_doc";
    public static final String DOC_INFO_FILE_TITLE = "_titre";
    public static final String DOC_INFO_FILE_URL = "_pdf";
    public static final String DOC_INFO_FILE_VISIBLE = "_visible";

    /**
     * INFO_FILE_VIDEO_ID is "_video", the same value as MED_VIDEO_URL, and INFO_FILE_ORDER equals
     * INFO_FILE_CAT_ORDER.
     */
    public static final String INFO_FILE_ID = "_id";
    public static final String INFO_FILE_CATEGORY_ID = "_id_partie";
    public static final String INFO_FILE_ORDER = "_ordre";
    public static final String INFO_FILE_CONTENT = "_detail";
    public static final String INFO_FILE_FILE_URL = "_fiche";
    public static final String INFO_FILE_TITLE = "_titre";
    public static final String INFO_FILE_VISIBLE = "_visible";
    public static final String INFO_FILE_KEYWORDS = "_mots_clefs";
    public static final String INFO_FILE_VIDEO_ID = "_video";
    public static final String INFO_FILE_URL = "_link";
    public static final String INFO_FILE_THUMBNAIL_IMG = "_image1";
    public static final String INFO_FILE_HEADER_IMG = "_image2";

    /**
     * INFO_FILE_CAT_NAME shares "_libelle" with MED_NAME and MED_FILE_LABEL, and INFO_FILE_CAT_IMG
     * shares "_photo" with DOCTOR_PHOTO.
     */
    public static final String INFO_FILE_CAT_ID = "_id";
    public static final String INFO_FILE_CAT_NAME = "_libelle";
    public static final String INFO_FILE_CAT_IMG = "_photo";
    public static final String INFO_FILE_CAT_ORDER = "_ordre";

    /**
     * RDV_MAIN_OP_NAME is the only key in this group that ends, rather than begins, with an
     * underscore.
     */
    public static final String RDV_ID = "_id";
    public static final String RDV_DATE = "_date";
    public static final String RDV_TYPE = "_type";
    public static final String RDV_MAIN_OP_NAME = "ponction_label_";
    public static final String RDV_ADVICES = "_consigne";
    public static final String RDV_ADVICES_READ_DATE = "_consigne_lu";
    public static final String RDV_HOUR = "_rv_h";
    public static final String RDV_MINUTE = "_rv_m";

    /**
     * ORD_AMOUNT has no underscore, while the other three order keys end in one.
     */
    public static final String ORD_PLAN_ID = "abon_id_";
    public static final String ORD_AMOUNT = "amount";
    public static final String ORD_ID = "order_id_";
    public static final String ORD_SIGNATURE = "signature_";

    /**
     * Three image keys that begin with an underscore, so none equals PROFILE_IMG "image_" above,
     * whose underscore is at the other end.
     */
    public static final String PROFILE_IMG_W = "_image_width";
    public static final String PROFILE_IMG_H = "_image_height";
    public static final String PROFILE_IMG_FOR = "_for";

    /**
     * MED_VIDEO_ID and MED_VIDEO_URL hold different strings, and only MED_VIDEO_URL equals another
     * key, INFO_FILE_VIDEO_ID.
     */
    public static final String MED_ADMINISTRATION = "_voie";
    public static final String MED_DOSING = "_dosage";
    public static final String MED_VIDEO_ID = "_youtube";
    public static final String MED_VIDEO_URL = "_video";
    public static final String MED_PHOTO = "_photo";

}
