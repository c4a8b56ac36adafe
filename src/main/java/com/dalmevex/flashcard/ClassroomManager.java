/*
 * Keeps the user's list of classrooms in memory, stores it in the default SharedPreferences and
 * sends create, edit, delete, search, join and exit requests to the manage_class.php endpoint.
 * loadData rebuilds mClassrooms from a string set, and saveData writes the whole list back. The
 * local-edit methods change only the in-memory list, so callers must call saveData to keep the
 * change. Server replies come back as tab-separated key=value pairs that getKeyValWebResult
 * parses. Results reach the caller through executeWebListener, which a subclass overrides.
 */
package com.dalmevex.flashcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dalmevex.flashcard.web.HttpPostAsync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ClassroomManager {
	final String TAG = "ClassroomManager";

	/** web */
	final static String CLASS_ID = "class_id";
	/**
	 * Query and reply keys shared with the server; the same strings are used to build requests and
	 * to read parsed replies.
	 */
	final static String USER_ID = "user_id";
	final static String CLASS_PW = "pw";
	final static String CLASS_TITLE = "class_title";
	final static String CNT_USERS = "cnt_users";
	final static String CLASS_IS_MINE = "is_mine";
	/**
	 * Values of isMine; only IS_MINE marks a classroom created by this user.
	 */
	final static String IS_MINE = "1";
	final static String IS_NOT_MINE = "0";

	/**
	 * Request codes sent as the "code" parameter and passed back as webRequestCode to
	 * executeWebListener, so one override can tell the replies apart.
	 */
	final static public int CODE_WEB_CREATE_CLASSROOM = 0;
	final static public int CODE_WEB_EDIT_CLASSROOM = 1;
	final static public int CODE_WEB_DELETE_CLASSROOM = 2;
	final static public int CODE_WEB_SEARCH_CLASSROOM = 3;
	final static public int CODE_WEB_JOIN_CLASSROOM = 4;
	final static public int CODE_WEB_EXIT_CLASSROOM = 5;

	/**
	 * save field
	 */
	Context mContext;

	/** pref */
	SharedPreferences mPrefs;

	/** web endpoint and pref key */
	final String URL_MANAGE_CLASSROOM = "manage_class.php";
	/**
	 * Preference key holding one getString() line per classroom.
	 */
	final String KEY_CLASSROOM_DATA_PREF = "key_classroom_data_pref";

	/** manage data */
	public ArrayList<ClassroomInfo> mClassrooms = new ArrayList<ClassroomInfo>();

	/**
	 * The list is filled from preferences at once, so it holds the saved classrooms as soon as the
	 * object exists.
	 */
	public ClassroomManager(Context context) {
		mContext = context;
		mClassrooms.clear();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		loadData();
	}

	public void setData() {
	}

	public void addClassroom(ClassroomInfo classroom) {
		mClassrooms.add(classroom);
	}

	/**
	 * Removes only the first classroom whose sID matches; if none matches the loop ends with i
	 * equal to size and nothing is removed.
	 */
	public void removeClassroom(String classId) {
		int i = 0;
		for (i = 0; i < mClassrooms.size(); i++) {
			if (mClassrooms.get(i).sID.equals(classId)) {
				break;
			}
		}

		if (i < mClassrooms.size())
			mClassrooms.remove(i);
	}

	/**
	 * Changes the first match only; the user count is replaced only when classCntUsers passes
	 * isNumber, otherwise the old count stays.
	 */
	public void updateClassroom(String classId, String classTitle, String classCntUsers) {
		for (int i = 0; i < mClassrooms.size(); i++) {
			if (mClassrooms.get(i).sID.equals(classId)) {
				mClassrooms.get(i).sTitle = classTitle;
				if (FlashCardManager.isNumber(classCntUsers))
					mClassrooms.get(i).iCntUsers = Integer.parseInt(classCntUsers);
				break;
			}
		}
	}

	public boolean isClassroomAlreadyJoined(String classId) {
		for (ClassroomInfo classroomInfo : mClassrooms) {
			if (classId.equals(classroomInfo.sID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A set keeps no order, so the list is sorted after loading to put the newest sDate first.
	 */
	public void loadData() {
		mClassrooms.clear();
		HashSet<String> defaultData = new HashSet<String>();
		Set<String> set = mPrefs.getStringSet(KEY_CLASSROOM_DATA_PREF, defaultData);
		for (String s : set) {
			ClassroomInfo classroomInfo = new ClassroomInfo();
			classroomInfo.setDataFromString(s);
			mClassrooms.add(classroomInfo);
		}
		Collections.sort(mClassrooms);
	}

	/**
	 * Writes a fresh set built from the whole list; two classrooms with identical strings collapse
	 * into one entry, and apply() writes in the background.
	 */
	public void saveData() {
		SharedPreferences.Editor editor = mPrefs.edit();

		Set<String> set = new HashSet<String>();
		for (ClassroomInfo classroomInfo : mClassrooms) {
			set.add(classroomInfo.getString());
		}
		editor.putStringSet(KEY_CLASSROOM_DATA_PREF, set);
		editor.apply();
	}

	/**
	 * Only the title is URL-encoded here; userId goes into the query as given.
	 */
	public void webCreateClassroom(String userId, final String title) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = USER_ID + "=" + userId
				+ "&" + CLASS_TITLE + "=" + Uri.encode(title)
				+ "&" + "code" + "=" + CODE_WEB_CREATE_CLASSROOM;
		hpa.setListener(new HttpPostAsync.Listener() {
			@Override
			public void onSuccess(String result) {
				// the result carries the classroom password, so it is not logged
				Log.d(TAG, "onSuccess");
				HashMap<String, String> map = getKeyValWebResult(result);
				// A classroom is added only when the reply has both an id and a password; it goes
				// to the front with one user and IS_MINE, matching newest-first order, and is
				// saved at once.
				if (map.containsKey(CLASS_PW) & map.containsKey(CLASS_ID)) {
					ClassroomInfo classroomInfo = new ClassroomInfo();
					classroomInfo.setData(map.get(CLASS_ID), map.get(CLASS_PW), title, 1, IS_MINE);
					mClassrooms.add(0, classroomInfo);
					saveData();
				}
				// The listener runs with empty strings whether or not the classroom was added, so
				// callers learn of success by checking mClassrooms.
				executeWebListener(CODE_WEB_CREATE_CLASSROOM, "", "", "");
			}
		});
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	/**
	 * No listener is set, so the reply is not handled here and executeWebListener is not called.
	 */
	public void webEditClassroom(String userId, String classId, String classPW, String title) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = USER_ID + "=" + userId
				+ "&" + CLASS_ID + "=" + Uri.encode(classId)
				+ "&" + CLASS_PW + "=" + Uri.encode(classPW)
				+ "&" + CLASS_TITLE + "=" + Uri.encode(title)
				+ "&" + "code" + "=" + CODE_WEB_EDIT_CLASSROOM;
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	public void webDeleteClassroom(String userId, String classId, String classPW) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = USER_ID + "=" + userId
				+ "&" + CLASS_ID + "=" + Uri.encode(classId)
				+ "&" + CLASS_PW + "=" + Uri.encode(classPW)
				+ "&" + "code" + "=" + CODE_WEB_DELETE_CLASSROOM;
		hpa.setListener(new HttpPostAsync.Listener() {
			@Override
			public void onSuccess(String result) {
				Log.d(TAG, "onSuccess: " + result);
				// The raw reply is passed on unparsed in the first argument.
				executeWebListener(CODE_WEB_DELETE_CLASSROOM, result, "", "");
			}
		});
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	public void webSearchClassroom(String userId, String classId, String classPW) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = USER_ID + "=" + userId
				+ "&" + CLASS_ID + "=" + Uri.encode(classId)
				+ "&" + CLASS_PW + "=" + Uri.encode(classPW)
				+ "&" + "code" + "=" + CODE_WEB_SEARCH_CLASSROOM;
		hpa.setListener(new HttpPostAsync.Listener() {
			@Override
			public void onSuccess(String result) {
				boolean isSearched = false;
				Log.d(TAG, "onSuccess: " + result);
				HashMap<String, String> map = getKeyValWebResult(result);
				// A match needs both title and user count; is_mine is optional and defaults to
				// IS_NOT_MINE.
				if (map.containsKey(CLASS_TITLE) & map.containsKey(CNT_USERS)) {
					isSearched = true;
					String isMine = IS_NOT_MINE;
					if (map.containsKey(CLASS_IS_MINE))
						isMine = map.get(CLASS_IS_MINE);
					executeWebListener(CODE_WEB_SEARCH_CLASSROOM, map.get(CLASS_TITLE), isMine, map.get(CNT_USERS));
				}
				// Each reply leads to exactly one callback; an empty title signals that nothing
				// was found.
				if (!isSearched)
					executeWebListener(CODE_WEB_SEARCH_CLASSROOM, "", IS_NOT_MINE, "");
			}
		});
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	/**
	 * Like the edit request, this sets no listener and sends no user id.
	 */
	public void webJoinClassroom(String classId, String classPW) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = CLASS_ID + "=" + Uri.encode(classId)
				+ "&" + CLASS_PW + "=" + Uri.encode(classPW)
				+ "&" + "code" + "=" + CODE_WEB_JOIN_CLASSROOM;
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	public void webExitClassroom(final String classId, String classPW) {
		HttpPostAsync hpa = new HttpPostAsync();
		String query = CLASS_ID + "=" + Uri.encode(classId)
				+ "&" + CLASS_PW + "=" + Uri.encode(classPW)
				+ "&" + "code" + "=" + CODE_WEB_EXIT_CLASSROOM;
		hpa.setListener(new HttpPostAsync.Listener() {
			@Override
			public void onSuccess(String result) {
				Log.d(TAG, "onSuccess: " + result);
				executeWebListener(CODE_WEB_EXIT_CLASSROOM, result, "", "");
			}
		});
		hpa.execute(URL_MANAGE_CLASSROOM, query);
	}

	/**
	 * Hook called from the request callbacks with (title, isMine, count) for search, the raw reply
	 * in the first argument for delete and exit, and empty strings for create.
	 */
	public void executeWebListener(int webRequestCode, String one, String two, String three) {
		// override this
	}

	/**
	 * Splits on tabs, then on the first '=' only, so "class_title=a=b\tjunk" yields {class_title:
	 * "a=b"} and "junk" is dropped because it has no '='.
	 */
	private HashMap<String, String> getKeyValWebResult(String result) {
		HashMap<String, String> map = new HashMap<>();
		String[] keysAndVals = result.split("\t");
		for (String keyVal : keysAndVals) {
			String[] kv = keyVal.split("=", 2);
			if (kv.length > 1) {
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}

	/**
	 * One classroom as stored locally; sDate is a fixed-width yyyyMMddHHmmss stamp used only for
	 * ordering.
	 */
	public static class ClassroomInfo implements Comparable<ClassroomInfo> {
		public String sDate = "19991231235959";
		public String sID = "";
		public String sPW = "";
		public String sTitle = "";
		public int iCntUsers = 1;
		public String isMine = IS_NOT_MINE;

		public void setData(String classID, String classPW, String classTitle, int usersCount, String is_mine) {
			Calendar c = Calendar.getInstance();
			// Locale.ENGLISH keeps the digits ASCII so stamps compare correctly as strings.
			sDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(c.getTime());

			sID = classID;
			sPW = classPW;
			sTitle = classTitle;
			iCntUsers = usersCount;
			isMine = is_mine;
		}

		/**
		 * Needs at least six tab-separated fields in getString's order (date, id, pw, title,
		 * isMine, count); shorter lines leave every default in place.
		 */
		private void setDataFromString(String s) {
			String[] sArr = s.split("\t");
			if (sArr.length > 5) {
				sDate = sArr[0];
				sID = sArr[1];
				sPW = sArr[2];
				sTitle = sArr[3];
				isMine = sArr[4];
				iCntUsers = FlashCardManager.isNumber(sArr[5]) ? Integer.parseInt(sArr[5]) : iCntUsers;
			}
		}

		private String getString() {
			return sDate + "\t" + sID + "\t" + sPW + "\t" + sTitle + "\t" + isMine + "\t" + iCntUsers;
		}

		@Override
		public int compareTo(ClassroomInfo s) {
			// Compares the argument against this, reversing the order, so the later stamp sorts
			// first; with equal-length digit strings the text order matches time order.
			return s.sDate.compareTo(sDate);
		}
	}
}
