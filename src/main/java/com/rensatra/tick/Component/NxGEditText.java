/*
 * An EditText whose constructors all set a 13 sp text size, with methods that switch its
 * background between default and error borders.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rensatra.azee.R;

public class NxGEditText extends EditText{

	public NxGEditText(Context context) {
		super(context);
		this.setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTextSize(13);
	}

	public NxGEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTextSize(13);
	}

	public void applyDefaultBorder() {
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultborder));
	}

	/**
	 * Only this method sets padding (10 px left, 0 elsewhere); applyDefaultBorder leaves that
	 * padding unchanged.
	 */
	public void applyErrorBorder() {
		this.setPadding(10, 0, 0, 0);
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.errorborder));
	}
}
