package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import host.AppHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Paying on the payment page (site RVS uses it), the test playing the web view's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class RedirectPaymentTest {

    /**
     * Books one Live Adult ticket for P2003, fills in the details and goes through Confirmation to
     * the payment page that Secure Payment opens.
     */
    static Activity paymentPage() throws Exception {
        Activity details = bookNow(startHome(1), "P2003", "Live Adult", 1);
        // For this site the card fields are hidden, because the card is entered on the payment
        // page.
        assertEquals(View.GONE, details.findViewById(R.id.bookingItemCardHolder).getVisibility());
        type(details, R.id.bookingItemNameEdit, "Ada Lovelace");
        type(details, R.id.bookingItemEmailEdit, "ada@example.com");
        tap(details, "Next");
        // Without a telephone number Next is refused, so this path must type one before going on.
        assertEquals("Processing Error: Please enter a valid telephone number.", dialogTitle() + ": " + dialogMessage());
        type(details, R.id.bookingItemPhoneEdit, "01496010200");
        tap(details, "Next");
        Activity confirmation = AppHost.follow(details);
        tap(confirmation, "Secure Payment");
        return AppHost.follow(confirmation);
    }

    /** As the web view: opens the loaded page, pays on it with this card and hands the page's next URL to the app. */
    static String pay(Activity payment, String card) throws Exception {
        WebView web = payment.findViewById(R.id.redirectWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // The test's web view loads nothing, so the page is fetched here to read its hidden
        // fields.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        client.onPageFinished(web, url);
        StringBuilder form = new StringBuilder("card=" + card + "&ex=1230&cvv=123");
        // The pattern needs the attributes in exactly this order: type, then name, then value.
        // Each value is URL-encoded before it is posted.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        // An absolute path, so the page URL's own path and query are dropped.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), "/payment.php").openConnection();
        // Redirects are off so that the Location header can go to the app rather than be followed.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request.
        String next = post.getHeaderField("Location");
        client.shouldOverrideUrlLoading(web, next);
        AppHost.settle();
        return page;
    }

    @Test
    public void paysOnThePaymentPageAndOpensBookings() throws Exception {
        Activity payment = paymentPage();
        String handle = AppStore.getInstance(payment).selectedPerformance.getHandle();
        // tot is in cents: 2075 is the €20.75 the page shows. Spaces and @ are percent-encoded.
        assertEquals(AppHost.server().paymentUrl() + "s=RVS&hdl=" + handle + "&tot=2075&fee=75&name=Ada%20Lovelace&email=ada%40example.com"
                + "&telephone=01496010200", shadowOf((WebView) payment.findViewById(R.id.redirectWebView)).getLastLoadedUrl());

        String page = pay(payment, "4111111111111111");
        assertTrue(page.contains("Amount to pay: <b id=\"amount\">&euro;20.75</b>"));
        // A successful payment leaves the payment page for the booking list.
        assertTrue(AppHost.follow(payment) instanceof BookingList);
        assertEquals("Booking Complete", dialogTitle());
        assertTrue(dialogMessage(), dialogMessage().endsWith(".\n\nYou will pay on our secure payment page."));
        assertEquals("ada@example.com", AppHost.server().sentEmails().get(AppHost.server().sentEmails().size() - 1).get("email"));
    }

    @Test
    public void aDeclinedPaymentShowsTheErrorAndBackAsksBeforeLeaving() throws Exception {
        Activity payment = paymentPage();
        pay(payment, "4000000000000002");
        assertEquals("Payment Error: Error While Processing Card declined by the bank\nError code: 23", dialogTitle() + ": " + dialogMessage());

        AppHost.tap(payment.findViewById(R.id.redirectListNavBackButton));
        assertEquals("Cancel Payment", dialogTitle());
        assertTrue(dialogMessage().startsWith("Are you sure you wish to cancel your payment?"));
        // The positive button confirms the cancel and finishes the payment page.
        AppHost.tap(AppHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(payment.isFinishing());
    }
}
