/*
 * Defines the schema of the app's local SQLite database and drives its creation and migration
 * through Android's SQLiteOpenHelper. Table and column names are public constants so other code
 * can build queries from them, and the CREATE TABLE strings are assembled from those same
 * constants when the class loads. The framework calls onCreate when the database file is new and
 * onUpgrade when the file's stored version is lower than DB_VERSION. onUpgrade adds the columns
 * that older schemas lack and then calls onCreate to add any tables they lack. Every statement
 * runs in its own try block, so one failure never stops the rest. getDb opens a separate read-only
 * connection to the same file.
 */
package com.gardemex.jambite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Extending SQLiteOpenHelper means the file is opened, and onCreate or onUpgrade run, only on the
 * first getWritableDatabase or getReadableDatabase call, not when the helper is constructed.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Log tag used by onUpgrade.
	 */
	static final String TAG = "DbHelper";
	/**
	 * Set by the constructor; getDb needs it to resolve the database file's path, so getDb must
	 * only be called on an instance built with a non-null context.
	 */
	Context context;
	/**
	 * File name of the database inside the app's database directory; the constructor and getDb
	 * both use it, so they always refer to the same file. Changing it makes the helper start a new
	 * empty file through onCreate.
	 */
	static final String DB_NAME = "jamb.jpg";
	/**
	 * Stored in the database file's user_version; on open SQLiteOpenHelper compares the two, e.g.
	 * a file at 34 triggers onUpgrade(db, 34, 35). It must be raised for new ALTER statements in
	 * onUpgrade to reach installed copies, and lowering it routes to onDowngrade, which by default
	 * throws.
	 */
	static final int DB_VERSION = 35;
	
	public static String DB_PATH = "data/data/com.gardemex.jambite/databases/";

	/////// Entity Tables ///////////////  
	public static final String USER_TABLE = "user";

	/**
	 * Contact tables: user_contact keeps profile and follow/block flags per contact, while
	 * import_contact only pairs an id with a phone number.
	 */
	public static final String USER_CONTACT_TABLE = "user_contact";
	public static final String IMPORT_CONTACT_TABLE = "import_contact";


	/**
	 * Unlike most tables here, school and import_contact key their rows on a column named "id",
	 * not C_ID, so queries on these two must use "id".
	 */
	public static final String SCHOOL_TABLE = "school";
	public static final String REQUIREMENT_TABLE = "requirement";
	public static final String COURSE_REQUIREMENT_TABLE = "course_requirement";
	public static final String COURSE_TABLE = "school_course";
	public static final String FAVORITE_TABLE = "favorite";
	public static final String LOCATION_TABLE = "location";
	public static final String FACULTY_TABLE = "faculty";
	public static final String SCHOOL_FACULTY_TABLE = "school_faculty";

	/**
	 * Primary key name used by most tables; Android's CursorAdapter requires a column named _id,
	 * which these tables provide.
	 */
	public static final String C_ID = "_id";
	public static final String C_TYPE = "type";
	/**
	 * Used as a text column in the exam type table but declared integer in the tag table.
	 */
	public static final String C_NAME = "name";
	public static final String C_STATE = "state";
	
	/**
	 * Table names used by the CREATE strings and the ALTERs in onUpgrade; queries must use these
	 * constants because the exact string values are the stored table names.
	 */
	public static final String TABLE_NOTIFICATION = "notificationtbl";
	public static final String TABLE_QUESTION = "questiontbl";
	public static final String TABLE_TAG = "tagtbl";
	public static final String TABLE_SUBJECT = "subjecttbl";
	public static final String TABLE_YEAR = "yeartbl";
	public static final String TABLE_EXAM_TYPE = "examtypetbl";
	public static final String TABLE_ANSWER = "answertbl";
	public static final String TABLE_EXAM_SUMMARY = "summmarytbl";
	/**
	 * Flash-card table holding a required batch number and an optional word index.
	 */
	public static final String TABLE_FLASH_CARD_PREF = "flashCardPref";
	public static final String DIRECT_MESSAGING_TBL = "directmessagingtbl";

	/**
	 * Column names, several of them shared across tables: tagID appears in both the question and
	 * tag tables, totalQuestion in the subject and summary tables, and year in the year and
	 * summary tables.
	 */
	public static final String COLUMN_EXAM_SERVER_ID = "exam_server_id";
	public static final String COLUMN_IMAGE = "imagePath";
	public static final String COLUMN_QUESTION = "question";
	public static final String COLUMN_ANSWER = "answer";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_TAGID = "tagID";
	public static final String COLUMN_TIMEID = "timeID";
	public static final String COLUMN_SUBJECTID = "subjectID";
	public static final String COLUMN_YEARID = "yearID";
	public static final String COLUMN_EXAM_TYPEID = "examtypeID";
	/**
	 * The value equals SCHOOL_TABLE's table name, but here it names an integer column of the
	 * subject table.
	 */
	public static final String COLUMN_SCHOOOLID = "school";
	public static final String COLUMN_OPTIONA = "optionA";
	public static final String COLUMN_OPTIONB = "optionB";
	public static final String COLUMN_OPTIONC = "optionC";
	public static final String COLUMN_OPTIOND = "optionD";
	public static final String COLUMN_OPTIONE = "optionE";
	public static final String COLUMN_COMPREHENSION = "comprehension";
	public static final String COLUMN_INSTRUCTION = "instruction";
	public static final String COLUMN_EX = "explanationText";
	public static final String COLUMN_EX_IMG = "explanationImagePath";
	public static final String COLUMN_EX_TAG = "explanationTag";
	public static final String COLUMN_EX_TAG_IM = "explanationTagImagePath";
	public static final String COLUMN_EX_RATING = "explanationRating";
	/**
	 * Each answer option A to E has a has-image flag and an image path column, and the question
	 * itself has its own image path.
	 */
	public static final String COLUMN_OPTIONA_HASIMAGE = "ahasImage";
	public static final String COLUMN_OPTIONA_IMAGE = "aimagePath";
	public static final String COLUMN_OPTIONB_HASIMAGE = "bhasImage";
	public static final String COLUMN_OPTIONB_IMAGE = "bimagePath";
	public static final String COLUMN_OPTIONC_HASIMAGE = "chasImage";
	public static final String COLUMN_OPTIONC_IMAGE = "cimagePath";
	public static final String COLUMN_OPTIOND_HASIMAGE = "dhasImage";
	public static final String COLUMN_OPTIOND_IMAGE = "dimagePath";
	public static final String COLUMN_OPTIONE_HASIMAGE = "ehasImage";
	public static final String COLUMN_OPTIONE_IMAGE = "eimagePath";
	public static final String COLUMN_SUMMARYID = "summaryId";
	/**
	 * SVG content: svg belongs to the question and asvg to esvg to options A to E, matching the
	 * option image columns above.
	 */
	public static final String COLUMN_SVG = "svg";
	public static final String COLUMN_ASVG = "asvg";
	public static final String COLUMN_BSVG = "bsvg";
	public static final String COLUMN_CSVG = "csvg";
	public static final String COLUMN_DSVG = "dsvg";
	public static final String COLUMN_ESVG = "esvg";

	/**
	 * Columns of the exam summary table, plus user_phone and questionId, which belong to the
	 * answer table.
	 */
	public static final String COLUMN_EXAM_TIME = "exam_time";
	public static final String COLUMN_QUESTIONID = "questionId";
	public static final String COLUMN_USERPHONE = "user_phone";
	public static final String COLUMN_EXAM_TYPE = "exam_type";
	public static final String COLUMN_EXAM_SCHOOL = "exam_school";
	public static final String COLUMN_EXAM_SCORE = "exam_score";
	public static final String COLUMN_EXAM_NAME = "exam_name";
	public static final String COLUMN_DURATION = "exam_duration";
	public static final String COLUMN_QUESTION_ID = "question_id";
	public static final String COLUMN_REPORT_QUESTION = "reportQuestion";
	public static final String COLUMN_EXPLANATION_COUNT = "explanationCount";
	public static final String COLUMN_TOTAL_QUESTION = "totalQuestion";
	/**
	 * Flash-card columns: batch is required, while word_index may be null.
	 */
	public static final String COLUMN_FCP_BATCH = "batch";
	public static final String COLUMN_FCP_WORD_INDEX = "word_index";
	
	/////Course Tables

	public static final String COURSE_TBL = "coursetbl";
	/**
	 * Lesson table columns; all are nullable in COURSE_LESSON_TABLE_CREATE, so inserts may leave
	 * any of them out.
	 */
	public static final String COLUMN_CL_CAN_PREVIEW = "can_preview";
	public static final String COLUMN_CL_CS_SERVER_ID = "ms_server_id";
	public static final String COLUMN_CL_MOD_SERVER_ID = "mod_server_id";
	public static final String COLUMN_CL_DOWNLOAD_STATUS = "download_status";
	public static final String COLUMN_CL_FOLDER_PATH = "folder_path";
	public static final String COLUMN_CL_SERVER_ID = "server_id";
	public static final String COLUMN_CL_HAS_QUIZ = "has_quiz";
	/**
	 * Table name for lesson rows, used by COURSE_LESSON_TABLE_CREATE and the lesson ALTERs in
	 * onUpgrade.
	 */
	public static final String COURSE_LESSON_NOTIFICATION = "courselessontbl";
	public static final String COLUMN_CL_INDEX = "q_index";
	/**
	 * Same string as C_TYPE, so both constants name the same column in the lesson table.
	 */
	public static final String COLUMN_CL_TYPE = "type";
	public static final String COLUMN_CL_QUIZ = "quiz";
	public static final String COLUMN_CL_SIZE = "size";
	public static final String COLUMN_CL_QUIZ_ID = "quiz_id";
	public static final String COLUMN_CL_SEEN = "seen";
	public static final String COLUMN_CL_SEEN_SERVER = "seen_on_server";
	public static final String COLUMN_CL_TITLE = "title";
	public static final String COLUMN_CL_DOWNLOADED= "downloaded";
	
	/**
	 * COLUMN_C_DOWNLOADED and COLUMN_CL_DOWNLOADED hold the same value, as do the three server_id
	 * constants, so either constant of a pair reaches the same column.
	 */
	public static final String COLUMN_C_DOWNLOADED= "downloaded";
	public static final String COLUMN_C_BODY = "course_body";
	public static final String COLUMN_C_SERVER_ID = "server_id";
	
	public static final String COLUMN_CM_BODY = "module_body";
	public static final String COLUMN_CM_SERVER_ID = "server_id";
	public static final String COLUMN_CM_C_SERVER_ID = "course_server_id";
	
	/**
	 * Module table name; its rows pair a module server id with the server id of its course.
	 */
	public static final String COURSE_MD_TBL = "coursemoduletbl";
	
	// NOtifications Table
	
	public static final String COLUMN_NT_TITLE = "title";
	public static final String COLUMN_NT_MSG= "message";
	public static final String COLUMN_NT_BUNDLE = "bundle";
	public static final String COLUMN_NT_SEEN= "seen";
	public static final String COLUMN_NT_NOT_ID= "notificationId";
	public static final String COLUMN_NT_NOT_TIME = "notificationTime";
	public static final String COLUMN_NT_USER_NAME = "userName";
	public static final String COLUMN_NT_USER_PIC = "userPic";
	public static final String COLUMN_NT_USER_ID = "userId";
	public static final String COLUMN_NT_PHONE_NUMBER = "phoneNumber";
	public static final String COLUMN_NT_TYPE = "notificationType";
	
	/**
	 * Single-column table with no declared key; its rows are identified only by SQLite's implicit
	 * rowid.
	 */
	public static final String EX_LOADED_TABLE = "exam_loaded";
	public static final String EX_LOADED_DATA = "data";
	

	// DIRECT MESSAGING
	public static final String COLUMN_DM_TIME = "update_time";
	public static final String COLUMN_DM_TOPIC_ID = "topic_id";
	public static final String COLUMN_DM_CONTENT = "messgae_content";
	public static final String COLUMN_USER = "user";

	// Modelcreate statement
	private static final String QUESTION_TABLE_CREATE = "create table "
			+ TABLE_QUESTION + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_QUESTION + " text not null,"
			+ COLUMN_OPTIONA + " text not null,"
			+ COLUMN_OPTIONB + " text not null,"
			+ COLUMN_OPTIONC + " text not null,"
			+ COLUMN_OPTIOND + " text not null,"
			+ COLUMN_OPTIONE + " text null,"
			+ COLUMN_ANSWER + " text not null,"		
			+ COLUMN_IMAGE + " text null,"
			+ COLUMN_TAGID + " integer null,"
			+ COLUMN_SUBJECTID + " integer not null,"
			+ COLUMN_COMPREHENSION + " text null,"
			+ COLUMN_INSTRUCTION + " text null,"			
			+ COLUMN_OPTIONA_HASIMAGE + " INTEGER null,"
			+ COLUMN_OPTIONA_IMAGE + " text null,"
			+ COLUMN_OPTIONB_HASIMAGE + " INTEGER null,"
			+ COLUMN_OPTIONB_IMAGE + " text null,"
			+ COLUMN_OPTIONC_HASIMAGE + " INTEGER null,"
			+ COLUMN_OPTIONC_IMAGE + " text null,"
			+ COLUMN_OPTIOND_HASIMAGE + " INTEGER null,"
			+ COLUMN_OPTIOND_IMAGE + " text null,"
			+ COLUMN_OPTIONE_HASIMAGE + " INTEGER null,"
			+ COLUMN_OPTIONE_IMAGE + " text null,"
			+ COLUMN_EX + " text null,"
			+ COLUMN_EX_IMG + " text null,"
			+ COLUMN_EX_TAG + " text null,"		
			+ COLUMN_EX_TAG_IM + " text null,"	
			+ COLUMN_EX_RATING + " INTEGER null,"	
			+ COLUMN_SVG + " text null,"
			+ COLUMN_ASVG + " text null,"
			+ COLUMN_BSVG + " text null,"
			+ COLUMN_CSVG + " text null,"
			+ COLUMN_DSVG + " text null,"
			+ COLUMN_ESVG + " text null,"
			+ COLUMN_REPORT_QUESTION + " INTEGER null);";
			
	
	/**
	 * Flash-card preference table; an insert without a batch value fails the NOT NULL constraint.
	 */
	private static final String FLASH_CARD_PREF_TABLE_CREATE = "create table "
			+ TABLE_FLASH_CARD_PREF + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_FCP_BATCH + " INTEGER not null," 
			+ COLUMN_FCP_WORD_INDEX + " INTEGER null);";
			
	
	/**
	 * Notification table: an insert missing title, message, bundle or seen throws a constraint
	 * exception, while the sender details and the type may be null.
	 */
	private static final String NOTIFICATION_TABLE_CREATE = "create table "
			+ TABLE_NOTIFICATION + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_NT_TITLE + " text not null," 
			+ COLUMN_NT_MSG+ " text not null," 
			+ COLUMN_NT_BUNDLE + " text not null," 
			+ COLUMN_NT_SEEN + " INTEGER not null," 
			+ COLUMN_NT_NOT_ID + " INTEGER null," 
			+ COLUMN_NT_NOT_TIME + " INTEGER null," 
			+ COLUMN_NT_USER_NAME + " text null," 
			+ COLUMN_NT_USER_PIC + " text null," 
			+ COLUMN_NT_USER_ID + " INTEGER null," 
			+ COLUMN_NT_PHONE_NUMBER + " text null," 
			+ COLUMN_NT_TYPE + " text null);";
			

	/**
	 * Lesson table: every column is nullable, so nothing in the schema prevents duplicate server
	 * ids or incomplete rows.
	 */
	private static final String COURSE_LESSON_TABLE_CREATE = "create table "
			+ COURSE_LESSON_NOTIFICATION + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_CL_TITLE + " text  null," 
			+ COLUMN_CL_INDEX+ " INTEGER null," 
			+ COLUMN_CL_SERVER_ID + " INTEGER  null," 
			+ COLUMN_CL_TYPE + " text null," 
			+ COLUMN_CL_QUIZ + " text null," 
			+ COLUMN_CL_SIZE + " INTEGER null," 
			+ COLUMN_CL_HAS_QUIZ + " INTEGER null," 
			+ COLUMN_CL_QUIZ_ID + " INTEGER null," 
			+ COLUMN_CL_SEEN + " INTEGER null," 
			+ COLUMN_CL_CAN_PREVIEW + " INTEGER null," 
			+ COLUMN_CL_FOLDER_PATH + " text null," 
			+ COLUMN_CL_DOWNLOADED + " INTEGER null," 
			+ COLUMN_CL_SEEN_SERVER + " INTEGER null," 
			+ COLUMN_CL_CS_SERVER_ID + " INTEGER null," 
			+ COLUMN_CL_DOWNLOAD_STATUS + " INTEGER null," 
			+ COLUMN_USER + " text null," 
			+ COLUMN_CL_MOD_SERVER_ID + " INTEGER null);";
			
	/**
	 * Module table: server ids stored as integers, the module body as text, tagged with a user
	 * string.
	 */
	private static final String COURSE_MD_TABLE_CREATE = "create table "
			+ COURSE_MD_TBL + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_CM_SERVER_ID + " INTEGER null," 
			+ COLUMN_CM_C_SERVER_ID+ " INTEGER null," 
			+ COLUMN_USER+ " text null," 
			+ COLUMN_CM_BODY+ " text null);";
			
	
	/**
	 * Course table: its server id column comes from COLUMN_CL_SERVER_ID, whose value matches
	 * COLUMN_C_SERVER_ID, so either constant works in queries.
	 */
	private static final String COURSE_TABLE_CREATE = "create table "
			+ COURSE_TBL + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_CL_SERVER_ID + " INTEGER null," 
			+ COLUMN_C_BODY+ " text null," 
			+ COLUMN_USER+ " text null," 
			+ COLUMN_C_DOWNLOADED+ " INTEGER null);";
			
	/**
	 * Answer table: answer, user_phone and questionId are required; summaryId is nullable, and
	 * onUpgrade adds it to files created without it.
	 */
	private static final String ANSWER_TABLE_CREATE = "create table "
			+ TABLE_ANSWER + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_ANSWER + " text not null,"
			+ COLUMN_USERPHONE + " text not null,"
			+ COLUMN_SUMMARYID + " integer null,"
			+ COLUMN_QUESTIONID + " integer not null);";
	
	/**
	 * Direct-message table; every non-key column is nullable, and the update time is stored as
	 * text, not as an integer.
	 */
	private static final String DIRECT_MESSAGING_CREATE = "create table "
			+ DIRECT_MESSAGING_TBL + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_USER + " text null,"
			+ COLUMN_DM_TIME + " text null,"
			+ COLUMN_DM_TOPIC_ID + " INTEGER null,"
			+ COLUMN_DM_CONTENT + " text null);";
			
	/**
	 * Table with a single text column and no primary key.
	 */
	private static final String CREATE_EX_LOADED_TABLE = "create table "
			+ EX_LOADED_TABLE + "(" 
			+ EX_LOADED_DATA + " text);";
	
	private static final String YEAR_TABLE_CREATE = "create table "
			+ TABLE_YEAR + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_YEAR + " text not null);";
	
	/**
	 * Subject table: the subject name and yearID are required, while the exam type, school, time
	 * and counts may be null.
	 */
	private static final String SUBJECT_TABLE_CREATE = "create table "
			+ TABLE_SUBJECT + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_SUBJECT + " text not null,"
			+ COLUMN_YEARID + " integer not null, " 
			+ COLUMN_EXAM_TYPEID + " INTEGER null, " 
			+ COLUMN_SCHOOOLID + " INTEGER null, " 
			+ COLUMN_TIMEID + " INTEGER null, " 
			+ COLUMN_TOTAL_QUESTION + " INTEGER null, " 
			+ COLUMN_EXPLANATION_COUNT + " INTEGER null );"; 
	
	private static final String EXAM_TYPE_TABLE_CREATE = "create table "
			+ TABLE_EXAM_TYPE + "(" + C_ID + " integer primary key autoincrement, "
			+ C_NAME + " text not null);";
	
	/**
	 * Tag table: name is declared integer not null; under SQLite's type affinity, a text value
	 * that cannot convert to a number is still stored as text.
	 */
	private static final String TAG_TABLE_CREATE = "create table "
			+ TABLE_TAG + "(" + C_ID + " integer primary key autoincrement, "
			+ C_NAME + " integer not null, "
			+ COLUMN_QUESTION_ID + " integer  null, " 
			+ COLUMN_TAGID + " integer  null);";
	
	/**
	 * Summary table: only subjectID is required, with duration, time, score and totals as optional
	 * integers and the names as optional text.
	 */
	private static final String SUMMARY_TABLE_CREATE = "create table "
			+ TABLE_EXAM_SUMMARY + "(" + C_ID + " integer primary key autoincrement, "
			+ COLUMN_SUBJECTID + " integer not null, " 
			+ COLUMN_DURATION + " INTEGER null, " 
			+ COLUMN_EXAM_TIME + " INTEGER null, " 
			+ COLUMN_EXAM_NAME + " text null, " 
			+ COLUMN_EXAM_TYPE + " text null, " 
			+ COLUMN_EXAM_SCHOOL + " text null, " 
			+ COLUMN_EXAM_SCORE + " INTEGER null, " 
			+ COLUMN_YEAR + " text null, " 
			+ COLUMN_TOTAL_QUESTION + " INTEGER null, " 
			+ COLUMN_EXAM_SERVER_ID + " INTEGER null );"; 


	/**
	 * Passes DB_NAME and DB_VERSION to the framework and a null cursor factory, so default cursors
	 * are used; nothing is opened here.
	 */
	public DbHelper(Context context) 
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Runs for a new file, and is also called at the end of onUpgrade. The statements are plain
	 * CREATE TABLE without IF NOT EXISTS, so on a second call every existing table raises an error
	 * that is caught, and its rows are kept. Creation order doesn't matter because no table
	 * declares foreign keys.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create table(s); each is attempted on its own so an existing table doesn't stop the rest
		
		try {
			db.execSQL(CREATE_EX_LOADED_TABLE);
		} catch (Exception e1) {
		}
		
		try {
			// INTEGER PRIMARY KEY without AUTOINCREMENT makes _id an alias of the rowid, so an
			// insert without _id takes the highest existing id plus one.
			String CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE + "(" + 
					C_ID + " INTEGER PRIMARY KEY, username varchar(100), password varchar(100), email varchar(100), phone varchar(100), country varchar(100), firstName varchar(100), lastName varchar(100),  schoolAttended TEXT)";
			db.execSQL(CREATE_USER_TABLE);
		} catch (Exception e) {
		}
		
		try {
			// inviteSent and realNumber also appear in onUpgrade's ALTER list, so files whose
			// contact table predates them gain the columns there.
			String CREATE_USER__CONTACT_TABLE = "CREATE TABLE " + USER_CONTACT_TABLE + "(" + 
					C_ID + " INTEGER PRIMARY KEY, bio TEXT, photo TEXT, isBlocked INTEGER, phone varchar(100), isFollowing INTEGER, firstName varchar(100), lastName varchar(100),  realNumber varchar(100),  inviteSent INTEGER NULL,  uid INTEGER)";
			db.execSQL(CREATE_USER__CONTACT_TABLE);
		} catch (Exception e) {
		}
		try {
			// Primary key column is "id", and favorite, cost and the review fields are stored as
			// integers.
			String CREATE_SCHOOL_TABLE = "CREATE TABLE " + SCHOOL_TABLE + "(" + 
					"id INTEGER PRIMARY KEY, abbreviationName varchar(100), ownership varchar(100), email varchar(100), name varchar(100), type varchar(100), website varchar(100), telephone varchar(100), favorite INTEGER, cost INTEGER,  hostelAccomodation INTEGER,  reviewCount INTEGER,  reviewRating INTEGER)";
			db.execSQL(CREATE_SCHOOL_TABLE);

		} catch (Exception e) {
		}
		// Built outside the try because concatenating strings cannot throw; only the execSQL below
		// can fail.
		String CREATE_IMPORT_CONTACT_TABLE = "CREATE TABLE " + IMPORT_CONTACT_TABLE + "( " + 
					"id INTEGER PRIMARY KEY, phoneNumber varchar(100))";

				try {
					db.execSQL(CREATE_IMPORT_CONTACT_TABLE);

				} catch (Exception e) {
				}
		
		try {
			
			// Year, subject and question tables are created in sequence; subject rows store a
			// yearID, but the schema doesn't enforce it.
			db.execSQL(YEAR_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(SUBJECT_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		
		try {
			
			db.execSQL(QUESTION_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(DIRECT_MESSAGING_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(ANSWER_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(EXAM_TYPE_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(SUMMARY_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(TAG_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(EXAM_TYPE_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(NOTIFICATION_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(FLASH_CARD_PREF_TABLE_CREATE);
			
		} catch (Exception e) {
		}
		
		try {
			
			db.execSQL(COURSE_LESSON_TABLE_CREATE);
			
		} catch (Exception e) {
			// Only the three course-related tables print a stack trace on failure; every other
			// table's failure is swallowed silently.
			e.printStackTrace();
		}
		
		try {
			
			db.execSQL(COURSE_TABLE_CREATE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			
			db.execSQL(COURSE_MD_TABLE_CREATE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	/**
	 * Runs once inside the framework's upgrade transaction whenever the stored version is below
	 * DB_VERSION. oldVersion is never read, so the full ALTER list runs whatever the starting
	 * version; an ALTER for a column that already exists throws "duplicate column" and is caught.
	 * Because nothing escapes, the method always returns normally and the framework records
	 * newVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpdated called - NO OP");
		
		// Add columns missing from older schemas; failures (column already there) are ignored
		try { 
			// Each ALTER adds one nullable column; ADD COLUMN leaves existing rows with NULL in
			// the new column, which the schema allows because every added column is nullable.
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN " + COLUMN_REPORT_QUESTION + " INTEGER NULL"); 
		} catch (Exception e) { 
		}
		try { 
			// If an older file has no notification table at all, these ALTERs fail with "no such
			// table", and the onCreate call at the end then creates the table with every column
			// already present.
			db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_NT_TYPE + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_NT_USER_NAME + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_NT_USER_PIC + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_NT_USER_ID + " INTEGER NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD COLUMN " + COLUMN_NT_PHONE_NUMBER + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			// Lesson table additions; they match columns already present in
			// COURSE_LESSON_TABLE_CREATE, so on newer files they fail and are ignored.
			db.execSQL("ALTER TABLE " + COURSE_LESSON_NOTIFICATION + " ADD COLUMN " + COLUMN_CL_CS_SERVER_ID + " INTEGER NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + COURSE_LESSON_NOTIFICATION + " ADD COLUMN " + COLUMN_CL_DOWNLOAD_STATUS + " INTEGER NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + COURSE_LESSON_NOTIFICATION + " ADD COLUMN " + COLUMN_USER + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + COURSE_LESSON_NOTIFICATION + " ADD COLUMN " + COLUMN_CL_SEEN_SERVER + " INTEGER NULL");  
		} catch (Exception e) { 
			 }
		try { 
			// The module and course tables each gain the user column that their create statements
			// already include.
			db.execSQL("ALTER TABLE " + COURSE_MD_TBL + " ADD COLUMN " + COLUMN_USER + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + COURSE_TBL + " ADD COLUMN " + COLUMN_USER + " TEXT NULL");  
		} catch (Exception e) { 
			 }
		try { 
			// Contact columns are written as literals here because they have no constants; their
			// names must stay in step with the CREATE statement in onCreate.
			db.execSQL("ALTER TABLE " + USER_CONTACT_TABLE + " ADD COLUMN inviteSent INTEGER NULL");  
		} catch (Exception e) { 
			 }
		try { 
			db.execSQL("ALTER TABLE " + USER_CONTACT_TABLE + " ADD COLUMN realNumber varchar(100) NULL");  
		} catch (Exception e) { 
			 }
		
		// Question table additions for comprehension text, instructions and the per-option image
		// fields.
		try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_COMPREHENSION + " TEXT NULL");
		} catch (Exception e) {
		}
		
		try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_INSTRUCTION + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONA_HASIMAGE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONA_IMAGE + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONB_HASIMAGE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONB_IMAGE + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONC_HASIMAGE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONC_IMAGE + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIOND_HASIMAGE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIOND_IMAGE + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONE_HASIMAGE + " TEXT NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_OPTIONE_IMAGE + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			// Subject table additions for exam type, school and the question and explanation
			// counts.
			db.execSQL("ALTER TABLE " + TABLE_SUBJECT + " ADD COLUMN "
					+ COLUMN_EXAM_TYPEID + " INTEGER NULL");
		} catch (Exception e) {
		} try {
			db.execSQL("ALTER TABLE " + TABLE_SUBJECT + " ADD COLUMN "
					+ COLUMN_SCHOOOLID + " INTEGER NULL");
		} catch (Exception e) {
		}  try {
			db.execSQL("ALTER TABLE " + TABLE_SUBJECT + " ADD COLUMN "
					+ COLUMN_TOTAL_QUESTION + " INTEGER NULL");
		} catch (Exception e) {
		}  try {
			db.execSQL("ALTER TABLE " + TABLE_SUBJECT + " ADD COLUMN "
					+ COLUMN_EXPLANATION_COUNT + " INTEGER NULL");
		} catch (Exception e) {
		}
		  try {
			db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
					+ COLUMN_TAGID + " INTEGER NULL");
		} catch (Exception e) {
		} 
		  // Adds summary, answer and tag columns that link rows by server or question ids.
		  try {
			db.execSQL("ALTER TABLE " + TABLE_EXAM_SUMMARY + " ADD COLUMN "
					+ COLUMN_EXAM_SERVER_ID + " INTEGER NULL");
		} catch (Exception e) {
		}
		  try {
			db.execSQL("ALTER TABLE " + TABLE_ANSWER + " ADD COLUMN "
					+ COLUMN_SUMMARYID + " INTEGER NULL");
		} catch (Exception e) {
		}
		  try {
			db.execSQL("ALTER TABLE " + TABLE_TAG + " ADD COLUMN "
					+ COLUMN_QUESTION_ID + " INTEGER NULL");
		} catch (Exception e) {
		}
		  try {
				db.execSQL("ALTER TABLE " + TABLE_TAG + " ADD COLUMN "
						+ COLUMN_TAGID + " INTEGER NULL");
			} catch (Exception e) {
			}
		 
		  // Explanation fields for questions: text, image path, tag, tag image and a rating.
		  try {
				db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
						+ COLUMN_EX + " TEXT NULL");
			} catch (Exception e) {
			} 
		  	  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_EX_IMG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_EX_TAG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_EX_TAG_IM + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_EX_RATING + " INTEGER NULL");
				} catch (Exception e) {
				} 
			  
			  // SVG columns for the question and for each option.
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_SVG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_ASVG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_BSVG + " TEXT NULL");
				} catch (Exception e) {
				}	  
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_CSVG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_DSVG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  try {
					db.execSQL("ALTER TABLE " + TABLE_QUESTION + " ADD COLUMN "
							+ COLUMN_ESVG + " TEXT NULL");
				} catch (Exception e) {
				} 
			  
			  // The last ALTER adds timeID to the subject table; after it, onCreate runs.
			  try {
					db.execSQL("ALTER TABLE " + TABLE_SUBJECT + " ADD COLUMN "
							+ COLUMN_TIMEID + " INTEGER NULL");
				} catch (Exception e) {
				}
		
		// Creates any table the older file lacked. For tables that already exist, CREATE TABLE
		// fails, is caught, and leaves the data untouched. Running it after the ALTERs keeps
		// existing tables migrated in place, while new tables get the full current schema.
		onCreate(db);
	}
	
	/**
	 * Opens a new, independent read-only connection on the file that getDatabasePath(DB_NAME)
	 * points to, bypassing the helper so that neither onCreate nor onUpgrade runs. If the file
	 * doesn't exist yet, the open throws instead of creating it. Each call returns another
	 * connection, which the caller owns and must close, and any write through it throws.
	 */
	public SQLiteDatabase getDb()
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), 
				null, SQLiteDatabase.OPEN_READONLY);
		return db;
	}
	
	public void findSchoolById() {
	}
}
