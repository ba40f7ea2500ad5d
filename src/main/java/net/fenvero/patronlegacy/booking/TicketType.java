package net.fenvero.patronlegacy.booking;

import android.view.View;
import android.widget.TextView;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;

import org.json.JSONObject;

/**
 * Describes a ticket type
 */
public class TicketType {
    // Ticket type code
    private String code;

    // Short name
    private String name;

    // Description
    private String description;

    // Price
    private int price;

    // Terms and conditions for this ticket type
    private String terms;

    // If this ticket type is ticket specific (true) or group specific (false)
    private Boolean perTicket;

    // Has the user selected this ticket type? Not JSON
    private Boolean selected;

    /**
     * Missing keys give empty text, price 0 and perTicket false. selected always starts false and
     * is never read from JSON.
     */
    public TicketType(final JSONObject obj) {
        code = BookingParser.optText(obj, "code", "");
        name = BookingParser.optText(obj, "name", "");
        description = BookingParser.optText(obj, "description", "");
        price = BookingParser.optInt(obj, "price", 0);
        terms = BookingParser.optText(obj, "terms", "");
        perTicket = BookingParser.optFlag(obj, "perTicket", false);
        selected = false;
    }

    /**
     * Returns a coded representation of this ticket
     *
     * @param count Total selected ticket count
     * @return a formatted string containing ticket details
     */
    public String getCodeWithQuantity(int count) {
        // For a per-ticket type, code "AD", price 850 and count 2 give "AD:850:2:2", with the
        // count repeated. A group type gives "AD:850".
        if (perTicket) {
            // Ticket specific types also carry the quantity
            return code + ":" + Integer.toString(price) + ":" + Integer.toString(count) + ":" + Integer.toString(count);
        } else {
            return code + ":" + Integer.toString(price);
        }
    }

    /**
     * Returns this ticket type's name with its price
     *
     * @param store Application settings
     * @param count Total ticket count
     * @return a formatted string containing the ticket name and price
     */
    public String getLabelWithPrice(AppStore store, int count) {
        // A per-ticket price is multiplied by count, so 150 × 3 formats 450. A group price is
        // charged once.
        if (perTicket) {
            return name + " " + AppUtils.formatPrice(price * count, store);
        } else {
            return name + " " + AppUtils.formatPrice(price, store);

        }
    }

    /**
     * Applies this ticket type's parameters to labels
     *
     * @param nameLabel        Where we're putting this object's name
     * @param descriptionLabel Where we're putting this object's description
     * @param termsLabel       Where we're putting this object's terms
     */
    public void bindViews(TextView nameLabel, TextView descriptionLabel, TextView termsLabel) {
        nameLabel.setText(name);
        descriptionLabel.setText(description);
        // The terms go into the view's tag, not its text. With no terms the label is hidden.
        if (terms.equals("")) {
            termsLabel.setVisibility(View.GONE);
        } else {
            termsLabel.setVisibility(View.VISIBLE);
            termsLabel.setTag(terms);
        }
    }

    /**
     * @return If this ticket type is selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return If this ticket type is ticket or transaction specific
     */
    public Boolean getPerTicket() {
        return perTicket;
    }

    /**
     * @return The price of this ticket type
     */
    public int getPrice() {
        return price;
    }

    /**
     * Toggles the selected state of this object
     */
    public void toggleSelected() {
        selected = !selected;
    }
}
