/*
 * A process-wide singleton that holds the signed-in session: the uid and token pair, the current
 * user, the friend and group maps, the dialog set, message cache keys and two settings flags. The
 * friends, groups, dialogs and current user live only in memory. The token pair, cache keys and
 * flags are written to the private SharedPreferences file "Storage" with a synchronous commit.
 * getInstance must run with a Context before anyone reads Storage.instance directly. logout wipes
 * the preferences and replaces the instance, so references taken before logout still point to the
 * old object.
 */
package im.hipe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import im.hipe.model.AssetsObject;
import im.hipe.model.CountryPhoneNumberMap;
import im.hipe.model.DialogObject;
import im.hipe.model.DialogStatus;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.TokenObject;
import im.hipe.model.User;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Storage {
	/**
	 * Sentinel returned by getMyUid when no token exists; it is also the default when reading
	 * PREF_UID.
	 */
	public static final long INVALID_UID = -3L;
	public final static String CACHE_TOKEN = "CACHE_TOKEN";
	public final static String CACHE_CURRENT_USER = "CACHE_CURRENT_USER";
	public final static String CACHE_CLIENT_OBJECT = "CACHE_CLIENT_OBJECT";
	private static final String TAG = "hipe.TAG";

	/**
	 * Guards the paired uid and token preference writes and reads, so a reader does not see one
	 * key updated without the other.
	 */
	private final Object LOCK = new Object();
	public static final String PREF_TOKEN = "PREF_TOKEN";
	public static final String PREF_UID = "PREF_UID";
	public static final String PREF_NAME = "Storage";
	public static final String PREF_MESSAGE_CACHE_KEYS = "PREF_CACHE_KEYS";
	private static final String PREF_WAS_IN_SETTINGS_ATTENTION = "PREF_WAS_IN_SETTINGS_ATTENTION";
	private static final String PREF_WAS_IN_SETTINGS_COMPLETED = "PREF_WAS_IN_SETTINGS_COMPLETED";
	public static Storage instance;
	public Context mContext;
	private TokenObject mTokenObject;
	private User mCurrentUser;
	private String mAvailableContactsCacheKey;
	/**
	 * Starts as an immutable empty map, so getFriend, isFriend and getFriendCount work before
	 * setFriendMap is called. setFriendMap keeps the caller's map itself.
	 */
	private Map<Long, Friend> mFriendMap = Collections.emptyMap();//contact list.
	private Map<Long, String> mFriendNames;
	private String mVersionString;
	private Map<String, Group> mGroups = Collections.emptyMap();
	private Set<String> mMessageCacheKeys;
	private boolean mWasInSettingsAttention;
	private boolean mWasInSettingsCompleted;

	private Storage(@NotNull Context context) {
		mContext = context;
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		// On NameNotFoundException info stays null, and the version string falls back to "nulled".
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		mVersionString = "nulled";
		if (info != null) {
			mVersionString = info.versionName;
		}
		// The dialog set is created here, although the field is declared further down; addDialog
		// and updateDialog rely on it being non-null.
		mDialogSet = new HashSet<>();
		// Copy: the set returned by SharedPreferences must not be modified in place
		mMessageCacheKeys = new HashSet<String>(getPreferences().getStringSet(PREF_MESSAGE_CACHE_KEYS, new HashSet<String>()));
		// The flags are loaded once; after this, the getters read only the fields, and the setters
		// keep the fields and preferences in step.
		mWasInSettingsAttention = getPreferences().getBoolean(PREF_WAS_IN_SETTINGS_ATTENTION, false);
		mWasInSettingsCompleted = getPreferences().getBoolean(PREF_WAS_IN_SETTINGS_COMPLETED, false);
	}

	public static Storage getInstance(@NotNull Context context) {
		// Lazy creation: the Context from the first call is kept for the instance's whole life,
		// and later arguments are ignored.
		if (instance == null) {
			instance = new Storage(context);
		}
		return instance;
	}

	public void logout() {
		// clear removes every key, including cache keys and settings flags. recreate then builds a
		// fresh instance from empty preferences, with no token, no user and empty maps.
		getPreferences().edit().clear().commit();
		recreate();
	}

	private void recreate() {
		instance = new Storage(mContext);
	}

	public boolean isLogin() {
		// A stored token alone does not count as logged in until setCurrentUser has supplied a
		// user.
		return mTokenObject != null && mCurrentUser != null;
	}

	public void setTokenObject(TokenObject tokenObject) {
		mTokenObject = tokenObject;
		synchronized (LOCK) {
			if (tokenObject != null) {
				getPreferences().edit()
						.putLong(PREF_UID, tokenObject.uid)
						.putString(PREF_TOKEN, tokenObject.token)
						.commit();
			} else {
				getPreferences().edit().remove(PREF_UID).remove(PREF_TOKEN).commit();
			}
		}
	}

	public TokenObject getTokenObject() {
		synchronized (LOCK) {
			// Preferences take priority. When a uid is stored, a new TokenObject is built on every
			// call and replaces the field. Otherwise the field is returned, which is null on a
			// fresh instance.
			long uid = getPreferences().getLong(PREF_UID, INVALID_UID);
			if (uid != INVALID_UID) {
				String token = getPreferences().getString(PREF_TOKEN, "");
				mTokenObject = new TokenObject(uid, token);
			}
		}
		return mTokenObject;
	}

	public long getMyUid() {
		TokenObject tokenObject = getTokenObject();
		return tokenObject == null ? INVALID_UID : tokenObject.uid;
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(User currentUser) {
		User oldUser = mCurrentUser;
		mCurrentUser = currentUser;
		// A broadcast goes out only when one user replaces another whose code differs ignoring
		// case. Setting the first user (old value null) sends none, and "abc" to "ABC" sends none.
		if ((oldUser != null) && (mCurrentUser != null) && (!(oldUser.code.equalsIgnoreCase(mCurrentUser.code)))) {
			notifyHipeIdChange(mCurrentUser.code);
		}
	}

	public void setHipeId(@NotNull String hipeId) {
		// Requires a current user to be set; otherwise this dereferences null.
		mCurrentUser.code = hipeId;
		notifyHipeIdChange(hipeId);
	}

	private void notifyHipeIdChange(@NotNull String hipeId) {
		Intent intent = new Intent(Constants.ACTION_HIPE_ID_CHANGED);
		// The extra is read from mCurrentUser.code; both callers have already made it equal to
		// hipeId.
		intent.putExtra(Constants.EXTRA_HIPE_ID, mCurrentUser.code);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public String getContactsCacheKey() {
		return mAvailableContactsCacheKey;
	}

	public void setAvailableContactsCacheKey(String availableContactsCacheKey) {
		mAvailableContactsCacheKey = availableContactsCacheKey;
	}

	public Friend getFriend(long uid) {
		return mFriendMap.get(uid);
	}

	public String getFriendName(long uid) {
		Friend friend = mFriendMap.get(uid);
		if (friend == null) {
			// Unlike getFriend, an unknown uid throws instead of returning null.
			throw new IllegalStateException("Friend " + uid + " wasn't stored! Stored friend count is " + getFriendCount() + ".");
		}
		return friend.name;
	}

	public void renameFriend(long uid, String name) {
		Friend friend = mFriendMap.get(uid);
		if (friend == null) {
			throw new IllegalStateException("Friend " + uid + " wasn't stored! Stored friend count is " + getFriendCount() + ".");
		}
		// Changes the Friend object in place; the map itself is not touched.
		friend.name = name;
	}

	public boolean isFriend(long uid) {
		return mFriendMap.containsKey(uid);
	}

	public void setFriendMap(Map<Long, Friend> friendMap) {
		mFriendMap = friendMap;
	}

	public int getFriendCount() {
		return mFriendMap.size();
	}

	public Group getGroup(@NotNull String dialogId) {
		return mGroups.get(dialogId);
	}

	public Map<String, Group> getGroups() {
		return mGroups;
	}

	public void setGroups(Map<String, Group> groups) {
		mGroups = groups;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getVersion() {
		return mVersionString;
	}

	public void setDialogs(Set<DialogObject> set) {
		mDialogSet = set;
	}

	public void addDialog(DialogObject dialog) {
		mDialogSet.add(dialog);
	}

	public void updateDialog(DialogObject dialog) {
		// HashSet.add keeps an existing equal element. Removing first makes the new object replace
		// the stored one, so a changed status takes effect.
		if (mDialogSet.contains(dialog)) {
			mDialogSet.remove(dialog);
		}
		mDialogSet.add(dialog);
	}

	public int getNewDialogCount() {
		int count = 0;
		for (DialogObject dialog : mDialogSet) {
			// Only dialogs in RECEIVED status are counted as new.
			if (dialog.status == DialogStatus.RECEIVED) {
				count++;
			}
		}
		return count;
	}

	private Set<DialogObject> mDialogSet;

	public void saveMessageCacheKey(String cacheKey) {
		mMessageCacheKeys.add(cacheKey);
		// A fresh copy is handed to SharedPreferences each time, so the set it stores is never the
		// one mutated later.
		getPreferences().edit().putStringSet(PREF_MESSAGE_CACHE_KEYS, new HashSet<String>(mMessageCacheKeys)).commit();
	}

	public void removeMessageCacheKey(String cacheKey) {
		mMessageCacheKeys.remove(cacheKey);
		getPreferences().edit().putStringSet(PREF_MESSAGE_CACHE_KEYS, new HashSet<String>(mMessageCacheKeys)).commit();
	}

	public Set<String> getMessageCacheKeys() {
		// Returns the live internal set; changes made through it are not written to preferences.
		return mMessageCacheKeys;
	}

	public void setWasInSettingsAttention(boolean was) {
		mWasInSettingsAttention = was;
		getPreferences().edit().putBoolean(PREF_WAS_IN_SETTINGS_ATTENTION, was).commit();
	}

	public boolean isWasInSettingsAttention() {
		return mWasInSettingsAttention;
	}

	public void setWasInSettingsCompleted(boolean was) {
		mWasInSettingsCompleted = was;
		getPreferences().edit().putBoolean(PREF_WAS_IN_SETTINGS_COMPLETED, was).commit();
	}

	public boolean isWasInSettingsCompleted() {
		return mWasInSettingsCompleted;
	}

	public CountryPhoneNumberMap mCountryPhoneNumberMap;
	public AssetsObject mAssets;
}
