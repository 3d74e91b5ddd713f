package beep.az.client.PaymentMethod;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import beep.az.client.R;

/**
 * Shows a web page (help page, bank card page) inside the app. Extras: "URL" to load and
 * "activity_name" as the title. The open instance is kept so a payment message can close it.
 */
public class InnerBrowser extends AppCompatActivity {

    private static InnerBrowser current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inner_browser);
        // The newest instance replaces any earlier one, so with two open only the last one created
        // is closed by CLOSE_PAY_ACTIVITY.
        current = this;
        Intent intent = getIntent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(intent.getStringExtra("activity_name"));
        }

        WebView web_view = findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Links and the card page's redirects stay inside this WebView.
        web_view.setWebViewClient(new WebViewClient());
        web_view.loadUrl(intent.getStringExtra("URL"));
    }

    /**
     * Closes the open browser, if any.
     */
    public static void CLOSE_PAY_ACTIVITY() {
        if (current != null) {
            current.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clear it only while this is still the kept instance, so an older browser being destroyed
        // does not forget a newer one that is still open.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
