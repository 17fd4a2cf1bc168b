/*
 * Shows the purchase screen. Tapping the buy button starts a view intent for the pro package's
 * store page, built from a string resource, and the system picks the app that handles market URIs.
 */
package drarotro.follow.unfollow;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Says why the pro app is needed and opens its store page.
 */
public class BuyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getString(R.string.pro_package)));
                startActivity(intent);
            }
        });
    }
}
