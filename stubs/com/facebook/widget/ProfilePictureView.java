// Stand-in for the Facebook SDK (a sign-in service; see README): keeps the profile id and shows a
// placeholder in place of the picture.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {
	public static final int SMALL = -2;

	private String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF3B5998);
	}

	/**
	 * Ignored here, as is setPresetSize; the SDK's view uses both to shape the picture.
	 */
	public void setCropped(boolean cropped) {
	}

	public void setPresetSize(int size) {
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileId() {
		return profileId;
	}
}
