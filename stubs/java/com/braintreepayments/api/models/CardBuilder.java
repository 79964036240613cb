/*
 * Stand-in for Braintree's CardBuilder, written from the app's callers: holds the card fields
 * as typed for Card.tokenize.
 */
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardNumber;
    private String expirationDate;
    private String cvv;

    public CardBuilder cardNumber(String number) {
        cardNumber = number;
        return this;
    }

    public CardBuilder expirationDate(String date) {
        expirationDate = date;
        return this;
    }

    public CardBuilder cvv(String code) {
        cvv = code;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCvv() {
        return cvv;
    }
}
