/*
 * Stand-in for Braintree's Card, written from the app's callers. Billing answers unpaid:
 * tokenize declines every card through the fragment's error listeners. Only tests may switch
 * the private static field `paid` on (by reflection); then a card with a valid number and
 * expiration date gets the nonce "tokencc_<cardType>_<last4>_<MM>_<YYYY>". Results are posted
 * to the main looper, after the caller has added its listeners.
 */
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Checks the card number's length and Luhn sum and the expiration month and year, then builds the
 * nonce from the detected brand, the last four digits and the date; the CVV is never read.
 * Braintree's Card instead sends the card fields to the Braintree gateway, which returns the
 * nonce, so this stub makes no network call.
 */
public class Card {
    private static boolean paid = false;

    private Card() {
    }

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (!paid) {
            fragment.postError(new Exception("The card was declined."));
            return;
        }
        String number = digits(cardBuilder.getCardNumber());
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) {
            fragment.postError(new Exception("Credit card number is invalid"));
            return;
        }
        String date = cardBuilder.getExpirationDate() == null ? "" : cardBuilder.getExpirationDate();
        String[] parts = date.split("/");
        String month;
        String year;
        if (parts.length >= 2) {
            month = digits(parts[0]);
            year = digits(parts[1]);
        } else {
            String all = digits(date);
            month = all.length() > 2 ? all.substring(0, 2) : "";
            year = all.length() > 2 ? all.substring(2) : "";
        }
        if (year.length() == 2) {
            year = "20" + year;
        }
        if (month.length() == 0 || month.length() > 2 || year.length() != 4
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            fragment.postError(new Exception("Expiration date is invalid"));
            return;
        }
        if (month.length() == 1) {
            month = "0" + month;
        }
        String nonce = "tokencc_" + cardType(number) + "_" + number.substring(number.length() - 4) + "_" + month + "_" + year;
        fragment.postNonce(new PaymentMethodNonce(nonce));
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String cardType(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "Visa";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        }
        if (two == 34 || two == 37) {
            return "AmericanExpress";
        }
        if (four == 6011 || two == 65 || (four >= 6440 && four <= 6499)) {
            return "Discover";
        }
        if (two == 35) {
            return "JCB";
        }
        if (four == 6304 || four == 6759 || two == 50 || (two >= 56 && two <= 69)) {
            return "Maestro";
        }
        return "Unknown";
    }
}
