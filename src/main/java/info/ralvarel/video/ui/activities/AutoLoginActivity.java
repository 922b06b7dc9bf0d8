/*
 * Login screen variant that uses its own layout and logs in right away with credentials from
 * string resources.
 */
package info.ralvarel.video.ui.activities;

import info.ralvarel.video.R;

public class AutoLoginActivity extends LoginActivity{

	@Override
	protected void initLayout() {
		setContentView(R.layout.screen_autologin);
		handleLogin(getString(R.string.auto_login), getString(R.string.auto_password));
	}
	
}
