/*
 * Holds the outcome of a user update as one int code per field and builds it from a JSON response
 * string. Every code starts as NULL, so a field the parser does not reach or whose value matches
 * no case stays NULL. The parser sets the username, email, profile picture and terms codes; name
 * and second-name codes keep NULL unless set by a caller.
 */
package com.talvavio.light.light.domain;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserResult {

	public static final int SUCCESSFUL = 1;
	public static final int ALREADY_IN_USE = 2;
	public static final int INVALID = 3;
	public static final int NULL = 4;
	public static final int ERROR = 5;

	private int usernameResult = NULL;
	private int emailResult = NULL;
	private int nameResult = NULL;
	private int secondNameResult = NULL;
	private int profilePicResult = NULL;
	private int termsResult = NULL;
	private String usernameResultErrorText = "";

	public int getUsernameResult() {
		return usernameResult;
	}

	public void setUsernameResult(int usernameResult) {
		this.usernameResult = usernameResult;
	}

	public String getUsernameResultErrorText() {
		return usernameResultErrorText;
	}

	public void setUsernameResultErrorText(String usernameResultErrorText) {
		this.usernameResultErrorText = usernameResultErrorText;
	}

	public void setUsernameResult(int usernameResult, String usernameResultErrorText) {
		this.usernameResult = usernameResult;
		this.usernameResultErrorText = usernameResultErrorText;
	}

	public int getEmailResult() {
		return emailResult;
	}

	public void setEmailResult(int emailResult) {
		this.emailResult = emailResult;
	}

	public int getNameResult() {
		return nameResult;
	}

	public void setNameResult(int nameResult) {
		this.nameResult = nameResult;
	}

	public int getSecondNameResult() {
		return secondNameResult;
	}

	public void setSecondNameResult(int secondNameResult) {
		this.secondNameResult = secondNameResult;
	}

	public int getProfilePicResult() {
		return profilePicResult;
	}

	public void setProfilePicResult(int profilePicResult) {
		this.profilePicResult = profilePicResult;
	}

	public int getTermsResult() {
		return termsResult;
	}

	public void setTermsResult(int termsResult) {
		this.termsResult = termsResult;
	}

	/**
	 * Logs the raw response and parses keys in order: username, email, profile_pic, terms. A
	 * missing key or malformed JSON throws JSONException, which is caught, so the fields already
	 * parsed keep their codes and the rest stay NULL. For example, without "profile_pic" the
	 * username and email are set and the profile picture and terms stay NULL.
	 */
	public static UpdateUserResult getResultFromJSONString(String jsonResult) {
		Log.wtf("TAG","jsonResult: "+jsonResult);
		UpdateUserResult result = new UpdateUserResult();
		JSONObject resultJSON;
		try {
			resultJSON = new JSONObject(jsonResult);
			// username
			if (resultJSON.getString("username").equals("ok")) {
				result.setUsernameResult(SUCCESSFUL);
			}  else if (resultJSON.getString("username").contains("already_in_use")) {
				result.setUsernameResult(ALREADY_IN_USE);
			} else {
				result.setUsernameResult(INVALID);
				try {
					// For "invalid:too short" the colon is at 7 and the error text becomes "too
					// short"; with no colon, or one at index 0, the text stays "".
					int posColon = resultJSON.getString("username").indexOf(':');
					if (posColon > 0) {
						result.setUsernameResultErrorText(resultJSON.getString("username").substring(posColon + 1));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// email
			switch (resultJSON.getString("email")) {
			case "ok":
				result.setEmailResult(SUCCESSFUL);
				break;
			case "already_in_use":
				result.setEmailResult(ALREADY_IN_USE);
				break;
			case "invalid":
				result.setEmailResult(INVALID);
				break;
			}
			// profile_pic
			switch (resultJSON.getString("profile_pic")) {
			case "ok":
				result.setProfilePicResult(SUCCESSFUL);
				break;
			case "invalid":
				result.setProfilePicResult(INVALID);
				break;
			}
			// terms
			switch(resultJSON.getString("terms")){
			case "ok":
				result.setTermsResult(SUCCESSFUL);
				break;
			// The terms field reports failure as ERROR, not INVALID.
			case "error":
				result.setTermsResult(ERROR);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
