/*
 * Replacement for the Zendesk SDK's anonymous identity: a name identifier.
 */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private final String nameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    /**
     * Only a name can be set here; the Zendesk builder also takes an email identifier.
     */
    public static class Builder {
        private String nameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            this.nameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(nameIdentifier);
        }
    }
}
