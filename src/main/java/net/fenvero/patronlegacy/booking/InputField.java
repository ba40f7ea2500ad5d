/*
 * Models one field of a payment and contact form whose rules depend on its CardField type. The
 * constructor loads a starting value (saved SharedPreferences entries for name, email and
 * telephone, the store's loyalty setting for loyalty, empty otherwise), picks the localized label,
 * error and help texts, and validates once. After construction, setValue and markRequired are the
 * only writers, and both revalidate, so isValid reflects the last change. Date fields keep the
 * month in value and a second two-character part in secondaryValue.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.content.SharedPreferences;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.CardField;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;

public class InputField {
    private String label;
    private String value = "";
    /**
     * Cached result of validate, recomputed whenever value, secondaryValue or required changes.
     */
    private Boolean valid = false;
    private CardField type;
    private String secondaryValue = "";
    private String errorMessage = "";
    private String helpText = "";
    /**
     * Set only for CardNumber fields; stays empty for every other type.
     */
    private String acceptedCards = "";
    /**
     * Only the Telephone check reads this flag; markRequired turns it on.
     */
    private Boolean required = false;

    /**
     * Sets up the field for valueType, reading saved values from the private Prefs preferences
     * file. The first validation passes store.resultEmpty as the loyaltyRequired flag.
     */
    public InputField(CardField valueType, final AppStore store, String acceptedCards, final Context context){
        type = valueType;
        if (type == CardField.CardNumber) {
            this.acceptedCards = acceptedCards;
        }
        SharedPreferences prefs = context.getSharedPreferences("Prefs", context.MODE_PRIVATE);
        switch (type){
            case Name:
                value = prefs.getString("settingName", "");
                label = context.getResources().getString(PatronLegacyResourceIds.nameOnCard);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.nameRequired);
                helpText = "";
                break;
            case Email:
                value = prefs.getString("settingEmail", "");
                label = context.getResources().getString(PatronLegacyResourceIds.emailAddress);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.emailAddressIncorrect);
                helpText = context.getResources().getString(PatronLegacyResourceIds.bespokeEmailInfo);
                break;
            case Telephone:
                value = prefs.getString("settingTelephone", "");
                label = context.getResources().getString(PatronLegacyResourceIds.telephone);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.telephoneNumberMust);
                helpText = context.getResources().getString(PatronLegacyResourceIds.bespokeTelephoneInfo);
                break;
            case Loyalty:
                // Loyalty fields start from the store rather than saved preferences; the error
                // text fills #LOYALTYLENGTH# with store.loyaltyLength, so a length of 10 puts 10
                // in the message.
                value = store.loyaltySetting;
                label = store.loyaltyName;
                errorMessage = store.loyaltyName + " " + context.getResources().getString(PatronLegacyResourceIds.numberInvalid).replace("#LOYALTYLENGTH#", Integer.toString(store.loyaltyLength));
                helpText = context.getResources().getString(PatronLegacyResourceIds.ifYouHaveOneStart) + " " + store.loyaltyName + " " + context.getResources().getString(PatronLegacyResourceIds.ifYouHaveOneEnd);

                break;
            case CardNumber:
                value = "";
                label = context.getResources().getString(PatronLegacyResourceIds.cardNumber);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.cardNumberIncorrect);
                helpText = "";
                break;
            case CVV:
                value = "";
                label = context.getResources().getString(PatronLegacyResourceIds.cvvCode);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.cvvCodeMissing);
                helpText = context.getResources().getString(PatronLegacyResourceIds.yourCVVcode);
                break;
            case ExpDate:
                value = "";
                label = context.getResources().getString(PatronLegacyResourceIds.expiryDate);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.expiryDateIsIncorrect);
                helpText = "";
                break;
            case StartDate:
                value = "";
                label = context.getResources().getString(PatronLegacyResourceIds.startDate);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.startDateIsIncorrect);
                helpText = context.getResources().getString(PatronLegacyResourceIds.startDateIsOnly);
                break;
            case IssueNo:
                value = "";
                label = context.getResources().getString(PatronLegacyResourceIds.issueNumber);
                errorMessage = context.getResources().getString(PatronLegacyResourceIds.issueNumberIsRequired);
                helpText = context.getResources().getString(PatronLegacyResourceIds.issueNumberIsOnly);
                break;
            // Any other type gets empty texts and fails validation.
            default:
                value = "";
                label = "";
                errorMessage = "";
                helpText = "";
                break;
        }
        secondaryValue = "";
        valid = validate(store.resultEmpty);

    }

    /**
     * Checks value and secondaryValue against the rules of this field's type; loyaltyRequired is
     * read only for Loyalty fields.
     */
    private Boolean validate(Boolean loyaltyRequired){
        switch (type){
            case Name:
                return !value.equals("");
            case Email:
                if (value.equals("")) {
                    return false;
                } else {
                    return AppUtils.isValidEmail(value);
                }
            // When required, the number must be non-empty and pass AppUtils.isNumeric; when
            // optional, empty is accepted and any entry must be numeric.
            case Telephone:
                if (required) {
                    if (value.equals("")) {
                        return false;
                    } else {
                        return AppUtils.isNumeric(value);
                    }
                } else {
                    if (!value.equals("")) {
                        return AppUtils.isNumeric(value);
                    } else {
                        return true;
                    }
                }
            case Loyalty:
                if (!value.equals("") && (value.equals("") || !loyaltyRequired)) {
                    return false;
                } else {
                    return true;
                }
            // Card numbers are checked by length only: 12 to 20 characters pass, so 16 digits pass
            // and 11 fail.
            case CardNumber:
                if ((value.length() > 11) && (value.length() < 21)) {
                    return true;
                } else {
                    return false;
                }
            // CVV accepts 3 or 4 characters.
            case CVV:
                if ((value.length() > 2) && (value.length() < 5)) {
                    return true;
                } else {
                    return false;
                }
            // Expiry needs a valid two-digit month in value and exactly two characters in
            // secondaryValue.
            case ExpDate:
                if (isValidMonth() && (secondaryValue.length() == 2)){
                    return true;
                } else {
                    return false;
                }
            // Start date is optional: both parts empty passes, otherwise the same checks as expiry
            // apply.
            case StartDate:
                if ((value.equals("") && secondaryValue.equals("")) || (isValidMonth() && (secondaryValue.length() == 2))) {
                    return true;
                } else {
                    return false;
                }
            // Issue number passes with 0 to 2 characters, so 12 passes and 123 fails.
            case IssueNo:
                if ((value.equals("")) || (value.length() < 3)) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * The month must be exactly two characters and parse to 1 through 12: 05 passes, 5 and 13
     * fail, and non-numbers get the default 0 and fail.
     */
    private Boolean isValidMonth(){
        if (value.length() != 2){
            return false;
        } else {
            int month = AppUtils.parseIntOrDefault(value, 0);
            return ((month < 13) && (month > 0));
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Writes the secondary part when secondary is true, otherwise the main value, then revalidates
     * with the given loyaltyRequired flag.
     */
    public void setValue(final String input, final Boolean secondary, final Boolean loyaltyRequired) {
        if (secondary) {
            secondaryValue = input;
        } else {
            value = input;
        }
        valid = validate(loyaltyRequired);
    }

    public String getAcceptedCards() {
        return acceptedCards;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getHelpText() {
        return helpText;
    }

    public Boolean isValid() {
        return valid;
    }

    public CardField getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    /**
     * Makes the field mandatory and revalidates with loyaltyRequired false; only Telephone
     * validation reads required.
     */
    public void markRequired(){
        required = true;
        valid = validate(false);
    }
}
