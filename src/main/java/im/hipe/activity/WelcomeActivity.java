package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import im.hipe.R;

/**
 * First screen of a logged-out user: the tilting welcome background and the two ways in,
 * registration and login. Both auth screens bring this screen back (as a new task) on Back, so
 * this one closes when it opens them.
 */
public class WelcomeActivity extends GyroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);

        setBgView((ImageView) findViewById(R.id.ivBg));

        View bRegistration = findViewById(R.id.bRegistration);
        bRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(AuthRegistrationActivity.class);
            }
        });

        View bLogin = findViewById(R.id.bLogin);
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(AuthLoginActivity.class);
            }
        });
    }

    private void open(Class<? extends AuthActivity> authScreen) {
        Intent intent = new Intent(this, authScreen);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_small);
    }
}
