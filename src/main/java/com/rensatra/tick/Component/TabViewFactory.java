/*
 * Returns a new, empty View for every tag; the tag is ignored and the views hold nothing.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view. The tabs' fragments are shown in R.id.realtabcontent instead.
 */
public class TabViewFactory implements TabHost.TabContentFactory {

	private final Context context;

	public TabViewFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
}
