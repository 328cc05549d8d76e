package com.briretix.student.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briretix.student.lib.R;

/**
 * Shown when the server says the token is no longer valid: the user has to log in again.
 */
public class TokenErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_error);
        findViewById(R.id.bt_relogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login logs in by itself only if a saved name and md5 remain.
                startActivity(new Intent(TokenErrorActivity.this, Login.class));
                // Closed so the back key does not return to this screen.
                finish();
            }
        });
    }
}
