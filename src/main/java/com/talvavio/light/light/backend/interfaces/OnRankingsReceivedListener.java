/*
 * Delivers the user's name, level, category name and icon together with a list of ranking entries
 * as Bundles, or an error.
 */
package com.talvavio.light.light.backend.interfaces;

import android.os.Bundle;

import java.util.ArrayList;

public interface OnRankingsReceivedListener {

    void onRankingsReceived(String userName, String userLevel, String userCategoryName, String userCategoryIcon, ArrayList<Bundle> ranks);

    void onError(String error, int code, int status);
}
