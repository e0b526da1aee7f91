/*
 * Swaps the global searchable list for an empty one when Robolectric uses this shadow, so code
 * walking that list finds no entries instead of null.
 */
package com.fendavel.fileexplorer;

import android.app.SearchManager;
import android.app.SearchableInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Robolectric's search service answers null where Android lists the global searchables: here, as
 * on a device with none, the list is empty.
 */
@Implements(SearchManager.class)
public class ShadowGlobalSearch extends ShadowSearchManager {

	@Implementation
	protected List<SearchableInfo> getSearchablesInGlobalSearch() {
		// A new list on each call, so a caller that changes it affects no other caller.
		return new ArrayList<SearchableInfo>();
	}
}
