// Stand-in for the Facebook SDK (a sign-in service; see README): a plain button.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Clicking it starts no Facebook login, unlike the SDK's LoginButton.
 */
public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
