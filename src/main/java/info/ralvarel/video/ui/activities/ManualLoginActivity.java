/*
 * Builds the manual login screen, which takes an account name and password from two fields and
 * passes them to the inherited handleLogin, either as typed or as fixed demo credentials. A switch
 * controls whether the password is masked.
 */
package info.ralvarel.video.ui.activities;

import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import info.ralvarel.video.R;
import info.ralvarel.video.Utils;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;

/**
 * Special activity for manual login using Login and Password.
 * Manages switch for showing or hiding the password.
 *
 */
public class ManualLoginActivity extends LoginActivity {
    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private Switch mSavePassSwitch;
    private View mOkButton;
    private View mDemoButton;

    @Override
    protected void initLayout() {
        setContentView(R.layout.screen_login);

        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mPasswordEdit = (EditText) findViewById(R.id.passEdit);
        mSavePassSwitch = (Switch) findViewById(R.id.switch1);
        mSavePassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text. Unchecked restores the password
                // variation, which masks the characters again.
                if (isChecked) {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });
        // Prefills the account field with the inherited username. When one is present, focus moves
        // to the password field because only that field still needs typing.
        mEmailEdit.setText(mUsername);
        if (mUsername != null) {
            mPasswordEdit.requestFocusFromTouch();
        }

        mOkButton = findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(ManualLoginActivity.this);
                // Passes the raw, unchecked text of both fields to handleLogin. An empty field
                // arrives as an empty string.
                handleLogin(mEmailEdit.getText().toString(), mPasswordEdit.getText().toString());
            }
        });

        mDemoButton = findViewById(R.id.demo_button);
        mDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyBoard(ManualLoginActivity.this);
                // The demo button logs in as the demo account and ignores whatever is typed in the
                // fields.
                handleLogin(DiamondAuthUtils.DEMO_ACCOUNT, DiamondAuthUtils.DEMO_PWD);
            }
        });
    }

}
